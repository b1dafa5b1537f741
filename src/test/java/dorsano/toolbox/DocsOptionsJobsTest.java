/*
 * Drives the Filtered Table options toolbox on the event thread. Each test picks its own line of
 * the Goods Service menu, opens the toolbox on the placeholder Enter shows there, then designs,
 * saves, reopens, filters, exports or deletes by clicking real buttons, combos and keys. The
 * helpers build on each other: serviceLine feeds create, and create with design and save makes
 * saved. filter and row work the filter form and the input form, and stored and shown compare what
 * StandIn.request keeps with what the layer shows. AppState, MainPanel.layers and the toolbox are
 * static and shared, so serviceLine requires that no toolbox is left open from an earlier step.
 */
package dorsano.toolbox;

import static dorsano.layers.sprav.Tables.edt;
import static dorsano.layers.sprav.Tables.key;
import static dorsano.layers.sprav.Tables.later;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorsano.layers.FilterField;
import dorsano.layers.FilterLayer;
import dorsano.layers.InputField;
import dorsano.layers.Layer;
import dorsano.layers.LayerWindow;
import dorsano.layers.docs.DocsLayer;
import dorsano.layers.menu.MenuLayer;
import dorsano.layers.sprav.SpravLayer;
import dorsano.layers.sprav.SpravRecord;
import dorsano.layers.sprav.Tables;
import dorsano.main.AppState;
import dorsano.main.MainPanel;
import dorsano.main.StandIn;
import dorsano.main.Utils;
import dorsano.user.User;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JTabbedPane;
import javax.swing.table.TableModel;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the Filtered Table options (issue 13), one test each, through the toolbox's own
 * classes against the stand-in. Filtered tables are made from lines of the menu F2 opens on Goods.
 */
class DocsOptionsJobsTest {

  @BeforeAll
  static void start() throws Exception {
    Tables.start();
    // Builds the Goods Service menu as Tables.other, on the event thread. Its nine lines have
    // indexes 0 (Back to work) to 8 (Kids), the numbers the tests pass to create and saved, and no
    // two tests use the same line.
    edt(() -> StandIn.as(Tables.other, () -> Tables.menu("Goods Service", new String[] {"Back to work", "", ""},
        new String[] {"Orders", "", ""}, new String[] {"Returns", "", ""}, new String[] {"Refunds", "", ""},
        new String[] {"Invoices", "", ""}, new String[] {"Quotes", "", ""}, new String[] {"Carts", "", ""},
        new String[] {"Copies", "", ""}, new String[] {"Kids", "", ""})));
  }

  /** Line n of the menu F2 opens on Goods: what Enter opens there (a placeholder while unlinked). */
  static Layer serviceLine(int n) throws Exception {
    // Fails at once if an earlier step left the toolbox open, because the keys below are meant for
    // the main layers.
    assertNull(AppState.toolBox);
    Tables.enterMenuLine(0);
    key(KeyEvent.VK_F2, 0);
    // The line is chosen by setting activeRecord on the event thread rather than by pressing Down
    // n times, so the Enter that follows acts on line n.
    edt(() -> Utils.getActiveLayer().activeRecord = n);
    key(KeyEvent.VK_ENTER, 0);
    // The layer Enter opened is the newest on MainPanel.layers, so the last element is the result.
    return (Layer) MainPanel.layers.lastElement();
  }

  /** The toolbox on the placeholder of line n; a new "Filtered Table" described in it. */
  static DocsOptions create(int line, String name) throws Exception {
    Toolboxes.open(serviceLine(line));
    // The type is chosen first and then the name is entered, which turns the placeholder into a
    // new Filtered Table with that name. The options panel is then fetched through getInstance.
    Toolboxes.choose("Filtered Table");
    Toolboxes.enterName(name);
    return DocsOptions.getInstance();
  }

  /** Details Item, Qty; keys Customer (from the table Suppliers) and Date (calendar). */
  static void design(DocsOptions o) throws Exception {
    // All the edits run as one event-thread task, so the table models and combos change on the
    // Swing thread.
    edt(() -> {
      tab(o, "Fields");
      press(o, "Fields", "Add");
      press(o, "Fields", "Add");
      TableModel m = o.fieldsPanel.table.getModel();
      m.setValueAt("Item", 0, 0);
      m.setValueAt("Qty", 1, 0);
      // Only Qty is given a type. Item keeps the default, which the saves in these tests read back
      // as String.
      m.setValueAt("Integer", 1, 1);
      tab(o, "Filter Fields");
      press(o, "Filter Fields", "Add");
      press(o, "Filter Fields", "Add");
      m = o.filterFieldsPanel.table.getModel();
      m.setValueAt("Customer", 0, 0);
      // The first key gets its link typed straight into column 1. The second key gets its link
      // from the combo below, so both ways of linking a key are covered.
      m.setValueAt("Table Layer:l:Suppliers:f:Name", 0, 1);
      m.setValueAt("Date", 1, 0);
      // keyLinkCombo acts on the selected filter-field row, so row 1 (Date) must be selected
      // before (Calendar) is chosen. The reopen test reads that value back from cell (1, 1).
      o.filterFieldsPanel.table.setRowSelectionInterval(1, 1);
      o.keyLinkCombo.setSelectedItem("(Calendar)");
    });
  }

  static void tab(DocsOptions o, String title) {
    // Finds the first JTabbedPane inside the options panel and selects a tab by title. An unknown
    // title gives index -1, which clears the selection instead of failing.
    JTabbedPane tabs = StandIn.find(o, JTabbedPane.class).get(0);
    tabs.setSelectedIndex(tabs.indexOfTab(title));
  }

  static void press(DocsOptions o, String tab, String button) {
    JTabbedPane tabs = StandIn.find(o, JTabbedPane.class).get(0);
    // The button is searched for only inside the named tab's component, so buttons with the same
    // caption on different tabs, such as Add on Fields and on Filter Fields, are kept apart.
    StandIn.button((Container) tabs.getComponentAt(tabs.indexOfTab(tab)), button).doClick();
  }

  static void save(DocsOptions o) throws Exception {
    edt(() -> StandIn.button(o, "Save").doClick());
  }

  /** The docs layer opened last (the top of the stack is its filter form). */
  static DocsLayer docs() {
    Layer top = (Layer) MainPanel.layers.lastElement();
    // Either way a docs layer comes back. When the filter form is on top, it comes through the
    // form's docsLayer field. Otherwise the top layer is cast directly, which throws
    // ClassCastException if it is neither kind.
    return top instanceof FilterLayer ? ((FilterLayer) top).docsLayer : (DocsLayer) top;
  }

  /** The toolbox opened again on a saved docs layer. */
  static DocsOptions reopen(DocsLayer d) throws Exception {
    // startToolbox runs on the event thread, and the options panel it opens is then read back.
    edt(d::startToolbox);
    return DocsOptions.getInstance();
  }

  static List<String> names(java.util.Vector fields) {
    List<String> v = new ArrayList<>();
    // Each field becomes name:type:supportedField, so a field with an empty supportedField ends in
    // a bare colon ("Item:String:") and a linked one ends in its link ("Date:String:(Calendar)").
    for (Object f : fields) v.add(((InputField) f).name + ":" + ((InputField) f).type + ":" + ((InputField) f).supportedField);
    return v;
  }

  static MenuLayer serviceMenu() {
    // Looks the menu up by layer name among the open layers. It returns null when Goods Service is
    // not open, and the cast fails if a layer of another kind has that name.
    for (Object l : MainPanel.layers) if (((Layer) l).layerName.equals("Goods Service")) return (MenuLayer) l;
    return null;
  }

  @Test
  void createFromAMenuLineOpensOnItsFilterFormAndReopensAsSaved() throws Exception {
    DocsOptions o = create(1, "Orders");
    design(o);
    save(o);
    // Saving closes the toolbox and leaves the new table showing its filter form, not the docs
    // layer itself.
    assertNull(AppState.toolBox);
    assertTrue(MainPanel.layers.lastElement() instanceof FilterLayer);
    DocsLayer d = docs();
    assertEquals("Orders", d.layerName);
    // Item was never given a type yet is stored as String, and neither detail has a link, so both
    // end in a colon.
    assertEquals(List.of("Item:String:", "Qty:Integer:"), names(d.fields));
    assertEquals(List.of("Customer:String:Table Layer:l:Suppliers:f:Name", "Date:String:(Calendar)"), names(d.filterFields));
    // The toolbox's Layers table gains a row made of the type and the name.
    assertTrue(Toolboxes.layersRows().contains("Filtered Table:Orders"));

    o = reopen(d);
    // After reopening, the options panel is identified by the name of the first window of the top
    // layer on the toolbox's own stack.
    assertEquals("Filtered Table Options Panel", ((LayerWindow) ((Layer) ToolboxPanel.layerStack.lastElement()).layerWindows.firstElement()).name);
    assertEquals(2, o.fieldsPanel.table.getRowCount());
    assertEquals("Qty", o.fieldsPanel.table.getValueAt(1, 0));
    assertEquals("(Calendar)", o.filterFieldsPanel.table.getValueAt(1, 1));
    // o was reassigned above, and a lambda can only capture an effectively final variable, so a
    // final copy is made for the Cancel click.
    DocsOptions opened = o;
    edt(() -> StandIn.button(opened, "Cancel").doClick());
    assertNull(AppState.toolBox);
  }

  @Test
  void stopCancelOfALinkLeavesTheKeysAndFieldsTablesUsable() throws Exception {
    DocsOptions o = create(0, "Links");
    design(o);
    // Starting a link and stopping it at once must leave the filter-fields table enabled.
    edt(() -> o.keyLinkCombo.setSelectedItem("Set The Link"));
    edt(() -> StandIn.button(o, "Stop/Cancel").doClick());
    assertTrue(o.filterFieldsPanel.table.isEnabled());
    // The filter form of the layer being designed is kept, so the test can check later that the
    // escapes really closed it.
    FilterLayer form = ((DocsLayer) ToolBox.currentLayer).filterLayer;
    edt(() -> {
      o.filterFieldsPanel.table.setRowSelectionInterval(0, 0);
      o.keyLinkCombo.setSelectedItem("Set The Link");
    });
    for (int i = 0; i < 3; i++) key(KeyEvent.VK_ESCAPE, 0); // the menu, the rows, the filter form
    // The three escapes walk out past the filter form, so the next Stop/Cancel has no form to
    // return to.
    assertFalse(MainPanel.layers.contains(form));
    int left = MainPanel.layers.size();
    edt(() -> StandIn.button(o, "Stop/Cancel").doClick());
    // With the form already closed, Stop/Cancel must not push or reopen any layer, so the layer
    // count stays the same.
    assertEquals(left, MainPanel.layers.size());
    assertTrue(o.filterFieldsPanel.table.isEnabled());
    assertNull(AppState.glassPane);
    edt(() -> tab(o, "Fields"));
    // The starting layer is swapped only while Set The Link is chosen, so link picking runs in an
    // app without a start menu. It is put back right after, so later tests start normally.
    String entry = AppState.startingLayer;
    AppState.startingLayer = "No Starting Layer";
    edt(() -> {
      o.fieldsPanel.table.setRowSelectionInterval(0, 0);
      o.fieldLinkCombo.setSelectedItem("Set The Link");
    });
    AppState.startingLayer = entry;
    // This time a single Escape is pressed before Stop/Cancel, and the fields table and the glass
    // pane must come back the same way the keys table did.
    key(KeyEvent.VK_ESCAPE, 0);
    edt(() -> StandIn.button(o, "Stop/Cancel").doClick());
    assertTrue(o.fieldsPanel.table.isEnabled());
    assertNull(AppState.glassPane);
    edt(() -> StandIn.button(o, "Cancel").doClick());
    assertNull(AppState.toolBox);
  }

  static LayerWindow window(Layer l) {
    return (LayerWindow) l.layerWindows.firstElement();
  }

  @Test
  void coloursFontsAndBorderOfTheThreeWindowsAreSavedAndSeenAfterReopening() throws Exception {
    DocsOptions o = create(2, "Returns");
    design(o);
    edt(() -> tab(o, "Design"));
    // Set before any window is picked in the list, this colour lands on the docs layer's own
    // window, as the first check after saving shows.
    Toolboxes.color("Content Background", Color.orange);
    edt(() -> {
      // The radios decide where the font settings go. Input Form gets border index 2 and a caption
      // style, and Filter Form gets a content size of 20.
      o.windowList.setSelectedValue("Input Form", false);
      o.borderCombo.setSelectedIndex(2);
      o.captionRadio.setSelected(true);
      // Style index 1 is read back as Font.BOLD on the input form's caption font.
      o.fontStyleCombo.setSelectedIndex(1);
      o.windowList.setSelectedValue("Filter Form", false);
      o.contentRadio.setSelected(true);
      o.fontSizeCombo.setSelectedItem("20");
    });
    // Filter Form is still selected, so this green caption background belongs to the filter form.
    Toolboxes.color("Caption Background", Color.green);
    save(o);
    DocsLayer d = docs();
    // Colours are compared by getRGB, the packed ARGB int, rather than as Color objects.
    assertEquals(Color.orange.getRGB(), window(d).backColor.getRGB());
    assertEquals(2, window(d.inputLayer).borderStyle);
    assertEquals(Font.BOLD, d.inputLayer.captionFont.getStyle());
    assertEquals(20, d.filterLayer.font.getSize());
    assertEquals(Color.green.getRGB(), window(d.filterLayer).captionBackColor.getRGB());

    // Each window's saved values are loaded into the controls when that window is selected in the
    // reopened panel.
    DocsOptions again = reopen(d);
    edt(() -> again.windowList.setSelectedValue("Filter Form", false));
    assertEquals("20", again.fontSizeCombo.getSelectedItem());
    edt(() -> again.windowList.setSelectedValue("Input Form", false));
    assertEquals(2, again.borderCombo.getSelectedIndex());
    edt(() -> StandIn.button(again, "Cancel").doClick());
  }

  @Test
  void cancelDropsUnsavedChangesAndDeleteRemovesTheLayerItsRowAndTheLink() throws Exception {
    DocsOptions o = create(3, "Refunds");
    design(o);
    save(o);
    DocsOptions changed = reopen(docs());
    // Add and Cancel run in one task, so the added field is never saved.
    edt(() -> {
      tab(changed, "Fields");
      press(changed, "Fields", "Add");
      StandIn.button(changed, "Cancel").doClick();
    });
    assertNull(AppState.toolBox);
    // The docs layer keeps exactly the two fields saved before the cancelled edit.
    assertEquals(List.of("Item:String:", "Qty:Integer:"), names(docs().fields));

    DocsOptions deleting = reopen(docs());
    edt(() -> StandIn.button(deleting, "Delete").doClick());
    assertNull(AppState.toolBox);
    assertTrue(!Toolboxes.layersRows().contains("Filtered Table:Refunds"));
    // After Delete, the first string of the design read back for Refunds must start with an
    // asterisk, the check that the stored design was removed.
    assertTrue(StandIn.request("Read Sprav Design", AppState.sessionName, "Refunds")[0].startsWith("*"));
    assertEquals("", ((SpravRecord) serviceMenu().records.elementAt(3)).link);
    // Enter on the same line gives a placeholder again.
    assertTrue(serviceLine(3).layerType.equals("Dummy Layer"));
  }

  /** A Filtered Table made and saved from line n, open on its filter form. */
  static DocsLayer saved(int line, String name) throws Exception {
    DocsOptions o = create(line, name);
    design(o);
    save(o);
    return docs();
  }

  /** Types the keys into the filter form and applies it, as the apply button does. */
  static void filter(DocsLayer d, String... keys) throws Exception {
    edt(() -> {
      // If the docs layer is showing, its filter form is closed before the keys are typed, and
      // enter then applies them.
      if (d.isShowing()) d.filterLayer.close();
      // Keys go to the filter fields by position. Passing more keys than there are fields throws,
      // and passing fewer leaves the later fields as they were.
      for (int i = 0; i < keys.length; i++) ((FilterField) d.filterFields.get(i)).textField.setText(keys[i]);
      d.filterLayer.enter();
    });
  }

  /** Adds a row through the input form (Enter on its last field). */
  static void row(DocsLayer d, String... cells) throws Exception {
    edt(() -> {
      d.openInput();
      // Cells go to the fields by position after the input form is opened. addRecord on the
      // focused field stands for Enter on the last field.
      for (int i = 0; i < cells.length; i++) ((InputField) d.fields.get(i)).textField.setText(cells[i]);
      d.addRecord(d.findFocusedField(), 0);
    });
  }

  /** Every row of a Filtered Table with details Item, Qty and two keys, as the stand-in keeps them. */
  static List<String> stored(String layer) {
    // The answer gives the row count in r[0]. Each row then takes seven strings from index 4, of
    // which the first four are item, qty and the two keys.
    String[] r = StandIn.request("Read Docs Content", AppState.sessionName, layer, "2", "2", "", "", "", "=", "", "",
        "", "", "", "=", "", "");
    List<String> v = new ArrayList<>();
    for (int i = 0; i < Integer.parseInt(r[0]); i++) {
      // Row i is the slice from 4 + 7i to 8 + 7i, joined with "|". Row 0 is r[4..7] and row 1 is
      // r[11..14], giving for example "nails|5|Acme|2025-03-01".
      v.add(String.join("|", java.util.Arrays.copyOfRange(r, 4 + 7 * i, 8 + 7 * i)));
    }
    return v;
  }

  static List<String> shown(SpravLayer d) {
    List<String> v = new ArrayList<>();
    // Reads the first cell of each record the layer currently holds, which is what the filter
    // shows, not everything stored.
    for (Object r : d.records) v.add(((SpravRecord) r).content[0]);
    return v;
  }

  @Test
  void rowsAddedUnderTheFilterCarryItsKeys() throws Exception {
    DocsLayer d = saved(4, "Invoices");
    filter(d, "Acme", "2025-03-01");
    row(d, "nails", "5");
    filter(d, "Globex", "2025-03-02");
    row(d, "glue", "1");
    // With the date key empty only the customer narrows the view, so Acme shows nails alone. The
    // store still keeps both rows, each with the keys that were set when it was added.
    filter(d, "Acme", "");
    assertEquals(List.of("nails"), shown(d));
    assertEquals(List.of("nails|5|Acme|2025-03-01", "glue|1|Globex|2025-03-02"), stored("Invoices"));
  }

  @Test
  void aReportMadeInTheReportsEditorShowsTheFilteredRows() throws Exception {
    DocsLayer d = saved(5, "Quotes");
    filter(d, "Acme", "2025-03-01");
    row(d, "nails", "5");
    filter(d, "Globex", "2025-03-01");
    row(d, "glue", "1");
    DocsOptions o = reopen(d);
    edt(() -> {
      tab(o, "Reports");
      o.reportNameField.setText("By customer");
      press(o, "Reports", "New Report");
      // The report editor becomes reachable through AppState.toolBox.reportOptions once New Report
      // has run in this same task.
      ReportOptions editor = AppState.toolBox.reportOptions;
      // The colour is set on the selected window object directly, skipping the colour chooser,
      // before the style is saved under its name.
      editor.selectedWindow().backColor = Color.orange;
      editor.styleNameField.setText("Report Orange");
      StandIn.button(editor, "Save Style").doClick();
    });
    // Save Style leaves a styles table on top of the toolbox. Its newest record holds the colour
    // in field C2 as the decimal string of getRGB.
    SpravLayer styles = (SpravLayer) Toolboxes.top();
    assertEquals("" + Color.orange.getRGB(), User.getField(styles, (SpravRecord) styles.records.lastElement(), "C2"));
    // Escape closes the styles table, so that Save Report can be pressed next in the editor.
    Toolboxes.key(KeyEvent.VK_ESCAPE);
    edt(() -> StandIn.button(AppState.toolBox.reportOptions, "Save Report").doClick());
    assertEquals(1, o.reportList.getModel().getSize());
    save(o);
    DocsLayer q = docs();
    filter(q, "Acme", "");
    edt(() -> q.reportSelector.setSelectedItem("By customer"));
    dorsano.layers.access.ReportLayer r = (dorsano.layers.access.ReportLayer) MainPanel.layers.lastElement();
    // The report fills its records later, so the test waits until records is not null before
    // reading them.
    StandIn.waitFor(() -> r.records != null);
    assertEquals("By customer", r.layerName);
    // Only the Acme row appears, because the report follows the filter applied just before it was
    // chosen.
    assertEquals(List.of("nails"), shown(r));
    edt(() -> Utils.escape(r));
  }

  @Test
  void designAndRowsGoToAnotherFilteredTableWhereDeleteAllContentEmptiesIt() throws Exception {
    DocsLayer d = saved(6, "Carts");
    filter(d, "Acme", "2025-03-01");
    row(d, "nails", "5");
    row(d, "bolts", "2");
    java.io.File design = java.nio.file.Files.createTempFile("carts", ".design").toFile();
    java.io.File rows = java.nio.file.Files.createTempFile("carts", ".txt").toFile();
    DocsOptions o = reopen(d);
    Toolboxes.file("Export Design", design);
    Toolboxes.file("Export Content", rows);
    edt(() -> StandIn.button(o, "Cancel").doClick());

    DocsOptions c = create(7, "Copies");
    Toolboxes.file("Import Design", design);
    // Save is clicked through Tables.later because it raises a question that would otherwise
    // block. answer picks the reply that goes on with the save, and the test then waits for the
    // toolbox to close.
    later(() -> StandIn.button(c, "Save").doClick());
    Tables.answer("Yes, Save it anyways");
    StandIn.waitFor(() -> AppState.toolBox == null);
    DocsLayer copies = docs();
    assertEquals("Copies", copies.layerName);
    assertEquals(List.of("Item:String:", "Qty:Integer:"), names(copies.fields));
    filter(copies, "", "");
    DocsOptions again = reopen(copies);
    Toolboxes.file("Import Content", rows);
    // The imported rows keep their stored keys, Acme and the date, even though the Copies filter
    // was applied with empty keys.
    assertEquals(List.of("nails|5|Acme|2025-03-01", "bolts|2|Acme|2025-03-01"), stored("Copies"));
    // Delete All Content is on the Special Ops tab. Its effect is awaited by polling the stored
    // rows until none are left.
    edt(() -> press(again, "Special Ops", "Delete All Content"));
    StandIn.waitFor(() -> stored("Copies").isEmpty());
    assertEquals(List.of(), stored("Copies"));
    // Carts still holds its two rows, so the delete touched only Copies.
    assertEquals(2, stored("Carts").size());
    edt(() -> StandIn.button(again, "Cancel").doClick());
  }

  @Test
  void deletingATextPageOrMenuOpenedFromARowUnlinksItsFilteredTable() throws Exception {
    DocsLayer d = saved(8, "Kids");
    filter(d, "Acme", "2025-03-01");
    row(d, "nails", "5");
    edt(() -> Utils.escape(Utils.getActiveLayer()));
    // The same steps run twice, first for a Text page and then for a Menu, each given as a type
    // and a name.
    for (String[] k : new String[][] {{"Text", "Kid Page"}, {"Menu", "Kid Menu"}}) {
      filter(d, "Acme", "");
      // Enter on the filtered row opens a placeholder, which the toolbox then turns into the new
      // layer.
      key(KeyEvent.VK_ENTER, 0);
      Toolboxes.create(k[0], k[1]);
      Toolboxes.press("Save");
      // Saving links the new layer to the docs layer through linkLayerName.
      assertEquals(k[1], d.linkLayerName);
      Toolboxes.open(Utils.getActiveLayer());
      Toolboxes.press("Delete");
      assertNull(AppState.toolBox);
      assertEquals("", d.linkLayerName);
      // The Kids design must no longer name the deleted layer.
      assertFalse(List.of(StandIn.request("Read Sprav Design", AppState.sessionName, "Kids")).contains(k[1]));
    }
  }
}
