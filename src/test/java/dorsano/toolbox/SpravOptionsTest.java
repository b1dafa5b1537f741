/*
 * Drives the table options toolbox (SpravOptions) on the event thread through its tabs, buttons,
 * lists, combos and keys. The Builds menu gives ten lines, and Enter on one opens a placeholder
 * that newTable turns into a new table; every test starts with newTable. addFields, selectField
 * and click change the design, Save writes it, and reopen loads the saved table on top back into
 * the toolbox for checking. columns, fields, column and window read a SpravLayer, where
 * layerWindows[0] is the main window and the later entries are column windows. AppState,
 * MainPanel.layers and the toolbox are static and shared, so a test that swaps
 * AppState.startingLayer restores it.
 */
package dorsano.toolbox;

import static dorsano.layers.sprav.Tables.edt;
import static dorsano.layers.sprav.Tables.field;
import static dorsano.layers.sprav.Tables.key;
import static dorsano.layers.sprav.Tables.top;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorsano.layers.DummyLayer;
import dorsano.layers.InputField;
import dorsano.layers.LayerElement;
import dorsano.layers.LayerWindow;
import dorsano.layers.access.ReportLayer;
import dorsano.layers.menu.MenuLayer;
import dorsano.layers.menu.MenuRecord;
import dorsano.layers.sprav.SpravLayer;
import dorsano.layers.sprav.Tables;
import dorsano.main.AppState;
import dorsano.main.MainFrame;
import dorsano.main.MainPanel;
import dorsano.main.StandIn;
import dorsano.main.Utils;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableModel;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The jobs of the table options (issue 12), one test each, through the toolbox against the stand-in. */
class SpravOptionsTest {

  @BeforeAll
  static void start() throws Exception {
    Tables.start();
    edt(() -> {
      StandIn.as(Tables.other, () -> {
        // The menu is built as Tables.other, then registered and taken off the main panel. Later
        // code reaches it with new MenuLayer("Builds") rather than from the screen.
        MenuLayer m = new MenuLayer(40, 40, 300, 200, "Builds", "Menu Layer", new Vector(), MainFrame.mainPanel);
        m.records = new Vector();
        for (int i = 0; i < 10; i++) m.records.add(new MenuRecord("Line " + i, "", "", "" + (i + 1)));
        m.registerNewLayer(true);
        MainPanel.getMainPanel().removeLayer(m);
      });
      // Runs after the menu is registered and before any test opens the toolbox.
      ToolBox.createDefaultLayers();
    });
  }

  /** Enter on an empty line of the menu "Builds" gives the placeholder; in the toolbox it becomes a new Table. */
  static SpravOptions newTable(String name, int line) throws Exception {
    edt(() -> {
      // Escapes back to Shop Menu from whatever the previous test left open, stopping after 20
      // tries so a stack that never reaches it cannot loop forever.
      for (int i = 0; i < 20 && !Utils.getActiveLayer().layerName.equals("Shop Menu"); i++) {
        Utils.escape(Utils.getActiveLayer());
      }
      // The line is set directly on a MenuLayer built from the name Builds, and the Enter below
      // acts on that line.
      new MenuLayer("Builds").activeRecord = line;
    });
    key(KeyEvent.VK_ENTER, 0);
    assertTrue(Utils.getActiveLayer() instanceof DummyLayer);
    edt(() -> Utils.getActiveLayer().startToolbox());
    edt(() -> {
      ToolboxSpravLayer layers = ToolBox.layersSpravLayer;
      // Typing Table and the name into the toolbox's Layers table and adding the row creates the
      // table. tableOptions then holds its options panel.
      field(layers, "Type").textField.setText("Table");
      field(layers, "Name").textField.setText(name);
      layers.addRecord(layers.findFocusedField(), 0);
    });
    return AppState.toolBox.tableOptions;
  }

  /** Adds fields {name, type} through Add Field and the fields table's cells. */
  static void addFields(SpravOptions o, String[]... fields) throws Exception {
    edt(() -> {
      // Index 1 is the fields tab. Each Add Field appends a row, and the name and type go into
      // that last row's columns 0 and 1.
      o.tabPane.setSelectedIndex(1);
      for (String[] f : fields) {
        StandIn.button(o, "Add Field").doClick();
        TableModel m = o.fieldsPanel.table.getModel();
        m.setValueAt(f[0], m.getRowCount() - 1, 0);
        m.setValueAt(f[1], m.getRowCount() - 1, 1);
      }
    });
  }

  static void click(SpravOptions o, String button) throws Exception {
    edt(() -> StandIn.button(o, button).doClick());
  }

  static void selectField(SpravOptions o, int row) throws Exception {
    edt(() -> o.fieldsPanel.table.setRowSelectionInterval(row, row));
  }

  /** Opens the toolbox on the table on top, which has its Layers row. */
  static SpravOptions reopen() throws Exception {
    // The table on top must already be saved, because it is reopened from its own layer.
    edt(() -> top().startToolbox());
    return AppState.toolBox.tableOptions;
  }

  static List<String> columns(SpravLayer t) {
    List<String> v = new ArrayList<>();
    // Skips layerWindows[0], the main window, so the list holds the column windows in order, for
    // example [Name, Qty].
    for (int i = 1; i < t.layerWindows.size(); i++) v.add(((LayerWindow) t.layerWindows.get(i)).name);
    return v;
  }

  static List<String> fields(SpravLayer t) {
    List<String> v = new ArrayList<>();
    // Each field becomes name:type, for example Qty:Integer.
    for (Object o : t.fields) v.add(((InputField) o).name + ":" + ((InputField) o).type);
    return v;
  }

  @Test
  void aNewTableGetsItsFieldsSavedAndOpensFromItsMenuLineAsSaved() throws Exception {
    SpravOptions o = newTable("Stock", 0);
    addFields(o, new String[] {"Name", "String"}, new String[] {"Price", "Currency"}, new String[] {"Qty", "Integer"},
        new String[] {"Spare", "String"}, new String[] {"Arrived", "Date"}, new String[] {"At", "Time"},
        new String[] {"Picture", "Image"});
    // Moving Price down gives Name, Qty, Price, Spare, Arrived, At, Picture. Removing row 3
    // (Spare) then leaves the six fields listed below.
    selectField(o, 1);
    click(o, "Move Down");
    selectField(o, 3);
    click(o, "Remove Field");
    List<String> saved = List.of("Name:String", "Qty:Integer", "Price:Currency", "Arrived:Date", "At:Time", "Picture:Image");
    assertEquals(saved, fields(o.spravLayer));
    click(o, "Save");
    SpravLayer t = top();
    assertEquals("Stock", t.layerName);
    assertEquals(List.of("Name", "Qty", "Price", "Arrived", "At", "Picture"), columns(t));
    // A new table starts with no rows.
    assertEquals(0, t.records.size());
    assertEquals(null, AppState.toolBox);
    SpravOptions again = reopen();
    assertNotNull(again);
    assertEquals(saved, fields(again.spravLayer));
    // The reopened fields tab shows the six saved rows, with the removed field gone.
    assertEquals(6, again.fieldsPanel.table.getRowCount());
    click(again, "Cancel");
  }

  /** A colour button of the Design tab, answered in the colour chooser. */
  static void color(SpravOptions o, String button, Color c) throws Exception {
    // The button opens a colour chooser dialog, so the click runs through Tables.later. The test
    // waits for the dialog, sets the colour on the event thread, answers OK, and waits up to 20
    // seconds for the click to return.
    CompletableFuture<Void> done = Tables.later(() -> StandIn.button(o, button).doClick());
    StandIn.waitFor(() -> colorChooser() != null);
    edt(() -> colorChooser().setColor(c));
    Tables.answer("OK");
    done.get(20, TimeUnit.SECONDS);
  }

  static JColorChooser colorChooser() {
    // Scans every window for a showing Dialog that contains a JColorChooser. It returns null until
    // one appears, which is what waitFor polls for.
    for (Window w : Window.getWindows()) {
      if (w instanceof Dialog && w.isShowing() && !StandIn.find(w, JColorChooser.class).isEmpty()) {
        return StandIn.find(w, JColorChooser.class).get(0);
      }
    }
    return null;
  }

  static LayerWindow column(SpravLayer t, String name) {
    // Looks a column window up by name, skipping index 0, and returns null when no column has that
    // name.
    for (int i = 1; i < t.layerWindows.size(); i++) {
      if (((LayerWindow) t.layerWindows.get(i)).name.equals(name)) return (LayerWindow) t.layerWindows.get(i);
    }
    return null;
  }

  static LayerWindow window(dorsano.layers.Layer l) {
    return (LayerWindow) l.layerWindows.firstElement();
  }

  /** A key pressed in the toolbox, which hands it to the toolbox layer on top (the styles list). */
  static void toolboxKey(int code) throws Exception {
    edt(() -> AppState.toolBox.keyPressed(new KeyEvent(AppState.toolBox, KeyEvent.KEY_PRESSED, 0, 0, code,
        KeyEvent.CHAR_UNDEFINED)));
  }

  @Test
  void coloursFontsBorderAndAStyleOfTheMainWindowAColumnAndTheInputFormAreSaved() throws Exception {
    SpravOptions o = newTable("Shelf", 1);
    addFields(o, new String[] {"Name", "String"}, new String[] {"Qty", "Integer"});
    edt(() -> o.tabPane.setSelectedIndex(0));
    // The window list starts with the main window and the input form, then has one entry per field
    // in field order.
    assertEquals(List.of("Main Window", "Input Form", "Name", "Qty"), Arrays.asList(((javax.swing.DefaultListModel) o.windowList.getModel()).toArray()));
    color(o, "Content Background", new Color(10, 20, 30));
    edt(() -> o.fontSizeCombo.setSelectedItem("16"));
    edt(() -> o.windowList.setSelectedValue("Qty", false));
    color(o, "Caption Background", new Color(200, 0, 0));
    // The border "Two lines" is saved as borderStyle 2, as read back below.
    edt(() -> o.borderCombo.setSelectedItem("Two lines"));
    // The style Dark is saved from the main window after its colour and size 16 are set. Input
    // Form is then selected to receive it.
    edt(() -> {
      o.windowList.setSelectedValue("Main Window", false);
      o.styleNameField.setText("Dark");
      StandIn.button(o, "Save Style").doClick();
      o.windowList.setSelectedValue("Input Form", false);
    });
    assertTrue(o.spravLayer.inputLayer.isShowing());
    // Enter on the styles list gives Input Form that style, and Escape closes the list. That is
    // how the input form ends up with the main window's colour and size 16, as checked after
    // saving.
    toolboxKey(KeyEvent.VK_ENTER);
    toolboxKey(KeyEvent.VK_ESCAPE);
    edt(() -> {
      // With the caption radio on, size 14 goes to the input form's caption font, while its
      // content font keeps 16.
      o.captionRadio.setSelected(true);
      o.fontSizeCombo.setSelectedItem("14");
    });
    click(o, "Save");
    SpravOptions again = reopen();
    SpravLayer t = again.spravLayer;
    assertEquals(new Color(10, 20, 30), window(t).backColor);
    assertEquals(16, t.font.getSize());
    assertEquals(new Color(200, 0, 0), column(t, "Qty").captionBackColor);
    assertEquals(2, column(t, "Qty").borderStyle);
    assertEquals(new Color(10, 20, 30), window(t.inputLayer).backColor);
    assertEquals(16, t.inputLayer.font.getSize());
    assertEquals(14, t.inputLayer.captionFont.getSize());
    click(again, "Cancel");
  }

  @Test
  void aFieldLinkedToATableColumnAndOneToTheCalendarAreFilledInTheUsersInputForm() throws Exception {
    SpravOptions o = newTable("Orders", 2);
    addFields(o, new String[] {"Item", "String"}, new String[] {"Due", "Date"});
    selectField(o, 1);
    edt(() -> o.linkCombo.setSelectedItem("(Calendar)"));
    selectField(o, 0);
    edt(() -> o.linkCombo.setSelectedItem("Set The Link"));
    // After Set The Link, Shop Menu is the active layer, so the table to link is reached by the
    // ordinary menu navigation from there.
    assertEquals("Shop Menu", Utils.getActiveLayer().layerName);
    edt(() -> Utils.getActiveLayer().activeRecord = 0);
    key(KeyEvent.VK_ENTER, 0);
    SpravLayer goods = top();
    assertEquals("Goods", goods.layerName);
    LayerWindow name = column(goods, "Name");
    // The click goes to the glass pane, at 20 and 40 pixels into the Name column. The point is the
    // table's origin plus the column's own x and y plus those offsets.
    JComponent glass = AppState.glassPane;
    edt(() -> {
      int x = goods.x + name.x + 20, y = goods.y + name.y + 40;
      glass.dispatchEvent(new MouseEvent(glass, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false));
      glass.dispatchEvent(new MouseEvent(glass, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
    });
    click(o, "Stop/Cancel");
    // Stop/Cancel returns to the input form of the table being designed, with the fields table
    // enabled again.
    assertEquals(o.spravLayer.inputLayer, MainPanel.layers.lastElement());
    assertTrue(o.fieldsPanel.table.isEnabled());
    // Column 3 of the fields table holds each link as text: Table Layer:l:Goods:f:Name for Item
    // and (Calendar) for Due.
    assertEquals("Table Layer:l:Goods:f:Name", o.fieldsPanel.table.getModel().getValueAt(0, 3));
    assertEquals("(Calendar)", o.fieldsPanel.table.getModel().getValueAt(1, 3));
    click(o, "Save");
    SpravLayer orders = top();
    edt(orders::openInput);
    assertEquals(0, orders.inputLayer.editMode);
    // startSupport on the linked Item field opens Goods on top as a lookup.
    edt(() -> orders.inputLayer.startSupport(field(orders, "Item").textField));
    SpravLayer lookup = top();
    assertEquals("Goods", lookup.layerName);
    // Down moves from record 0 to record 1, and Enter copies that row's first cell into Item.
    key(KeyEvent.VK_DOWN, 0);
    key(KeyEvent.VK_ENTER, 0);
    assertEquals(((dorsano.layers.sprav.SpravRecord) lookup.records.get(1)).content[0], field(orders, "Item").textField.getText());
    // The calendar support blocks, so it runs through Tables.later. answer is given the same date
    // pattern the filled field is checked against below.
    CompletableFuture<Void> date = Tables.later(() -> orders.inputLayer.startSupport(field(orders, "Due").textField));
    Tables.answer("\\d{4}-\\d\\d-\\d\\d");
    date.get(20, TimeUnit.SECONDS);
    assertTrue(field(orders, "Due").textField.getText().matches("\\d{4}-\\d\\d-\\d\\d"));
  }

  @Test
  void aLabelAndAButtonAddedToTheInputFormShowInIt() throws Exception {
    SpravOptions o = newTable("Visits", 3);
    addFields(o, new String[] {"Guest", "String"});
    // Tab 2 holds the input form elements. The name field is read when Label or Button is pressed,
    // so it is set before each press.
    edt(() -> o.tabPane.setSelectedIndex(2));
    edt(() -> {
      o.elementNameField.setText("Welcome");
      StandIn.button(o, "Label").doClick();
      o.elementNameField.setText("Ring");
      StandIn.button(o, "Button").doClick();
    });
    assertEquals(List.of("Welcome", "Ring"), Arrays.asList(((javax.swing.DefaultListModel) o.elementList.getModel()).toArray()));
    click(o, "Save");
    SpravLayer t = top();
    edt(t::openInput);
    List<String> shown = new ArrayList<>();
    for (Object e : t.inputLayer.elements) {
      LayerElement le = (LayerElement) e;
      // Only elements whose component is showing and sits directly in the input form are counted,
      // in element order.
      if (le.component.isShowing() && le.component.getParent() == t.inputLayer) shown.add(le.type + ":" + le.name);
    }
    assertEquals(List.of("Label:Welcome", "Button:Ring"), shown);
  }

  @Test
  void aReportIsMadeInTheReportsEditorChosenByAUserEditedAndDeleted() throws Exception {
    SpravOptions o = newTable("Sales", 4);
    addFields(o, new String[] {"Item", "String"}, new String[] {"Amount", "Integer"});
    click(o, "Save");
    SpravLayer sales = top();
    edt(() -> {
      sales.openInput();
      for (String[] row : new String[][] {{"pen", "3"}, {"ink", "4"}}) {
        field(sales, "Item").textField.setText(row[0]);
        field(sales, "Amount").textField.setText(row[1]);
        sales.addRecord(sales.findFocusedField(), 0);
      }
      Utils.escape(sales.inputLayer);
    });
    SpravOptions again = reopen();
    edt(() -> {
      again.tabPane.setSelectedIndex(3);
      again.reportNameField.setText("Totals");
      StandIn.button(again, "New Report").doClick();
    });
    ReportOptions editor = AppState.toolBox.reportOptions;
    assertNotNull(editor);
    assertTrue(editor.report.isShowing());
    edt(() -> {
      TableModel columns = StandIn.find(editor, JTable.class).get(0).getModel();
      // Row 1 of the editor's first table is Amount. Ticking its columns 2 and 3 produces a report
      // that shows only the Amount column plus an element named Amount:Total=, as checked below.
      columns.setValueAt(true, 1, 2);
      columns.setValueAt(true, 1, 3);
      StandIn.button(editor, "Save Report").doClick();
    });
    // Save Report closes the editor, clearing reportOptions, and adds Totals to the report list.
    assertEquals(null, AppState.toolBox.reportOptions);
    assertEquals(List.of("Totals"), Arrays.asList(((javax.swing.DefaultListModel) again.reportList.getModel()).toArray()));
    click(again, "Save");
    SpravLayer t = top();
    // Choosing Totals in the report selector opens the report as the top layer. Its records arrive
    // later, hence the wait.
    edt(() -> t.reportSelector.setSelectedItem("Totals"));
    ReportLayer r = (ReportLayer) MainPanel.layers.lastElement();
    StandIn.waitFor(() -> r.records != null);
    assertEquals("Totals", r.layerName);
    assertTrue(r.isShowing());
    assertEquals(2, r.records.size());
    assertEquals(List.of("Amount"), columns(r));
    assertTrue(r.elements.stream().anyMatch(e -> ((LayerElement) e).name.equals("Amount:Total=")));
    edt(() -> Utils.escape(r));
    SpravOptions third = reopen();
    edt(() -> {
      third.tabPane.setSelectedIndex(3);
      third.reportList.setSelectedIndex(0);
      StandIn.button(third, "Edit Report").doClick();
    });
    // Edit Report opens the editor on the saved report, and Cancel leaves it unchanged.
    assertEquals("Totals", AppState.toolBox.reportOptions.report.layerName);
    edt(() -> StandIn.button(AppState.toolBox.reportOptions, "Cancel").doClick());
    edt(() -> {
      third.reportList.setSelectedIndex(0);
      StandIn.button(third, "Delete Report").doClick();
    });
    assertEquals(0, third.reportList.getModel().getSize());
    click(third, "Save");
    // With its only report deleted, the saved table has no report selector at all.
    assertEquals(null, top().reportSelector);
  }

  @Test
  void designAndRowsExportedAreImportedIntoAnotherNewTableAndDeleteAllContentEmptiesIt() throws Exception {
    SpravOptions o = newTable("Stock A", 5);
    addFields(o, new String[] {"Item", "String"}, new String[] {"Qty", "Integer"});
    click(o, "Save");
    SpravLayer a = top();
    edt(() -> {
      a.openInput();
      for (String[] row : new String[][] {{"nut", "30"}, {"bolt", "12"}, {"gear", "5"}}) {
        field(a, "Item").textField.setText(row[0]);
        field(a, "Qty").textField.setText(row[1]);
        a.addRecord(a.findFocusedField(), 0);
      }
      Utils.escape(a.inputLayer);
    });
    File design = File.createTempFile("design", ".txt"), rows = File.createTempFile("rows", ".txt");
    SpravOptions ao = reopen();
    edt(() -> ao.tabPane.setSelectedIndex(4));
    // Export opens a file chooser, so the click runs through Tables.later while choose answers it
    // with the temp file. get then waits up to 20 seconds for the click to return.
    CompletableFuture<Void> done = Tables.later(() -> StandIn.button(ao, "Export Design").doClick());
    Tables.choose(design);
    done.get(20, TimeUnit.SECONDS);
    done = Tables.later(() -> StandIn.button(ao, "Export Content").doClick());
    Tables.choose(rows);
    done.get(20, TimeUnit.SECONDS);
    click(ao, "Cancel");
    SpravOptions b = newTable("Stock B", 6);
    done = Tables.later(() -> StandIn.button(b, "Import Design").doClick());
    Tables.choose(design);
    done.get(20, TimeUnit.SECONDS);
    // The imported design gives Stock B the same name:type fields as Stock A.
    assertEquals(fields(a), fields(b.spravLayer));
    click(b, "Save");
    assertEquals("Stock B", top().layerName);
    SpravOptions bo = reopen();
    done = Tables.later(() -> StandIn.button(bo, "Import Content").doClick());
    Tables.choose(rows);
    done.get(20, TimeUnit.SECONDS);
    // Import finishes in the background, so the test polls both the record count and the importing
    // flag.
    StandIn.waitFor(() -> bo.spravLayer.records.size() == 3 && !bo.spravLayer.importing);
    // For each stored row, the second piece of the text split on = is compared, in the order the
    // rows were added to Stock A.
    assertEquals(List.of("nut", "bolt", "gear"), Tables.stored("Stock B", "7", "Builds").stream().map(r -> r.split("=")[1]).toList());
    click(bo, "Delete All Content");
    StandIn.waitFor(() -> bo.spravLayer.records.isEmpty() && !bo.spravLayer.importing);
    assertEquals(List.of(), Tables.stored("Stock B", "7", "Builds"));
    click(bo, "Cancel");
  }

  @Test
  void cancelDropsUnsavedChangesAndDeleteRemovesTheTableItsLayersRowAndTheMenuLink() throws Exception {
    SpravOptions o = newTable("Scratch", 7);
    // Cancelling a brand-new table leaves the placeholder active and adds no Layers row.
    click(o, "Cancel");
    assertTrue(Utils.getActiveLayer() instanceof DummyLayer);
    assertFalse(layersRows().contains("Scratch"));
    o = newTable("Temp", 8);
    addFields(o, new String[] {"Item", "String"});
    click(o, "Save");
    SpravOptions again = reopen();
    // The unsaved Extra field must vanish from both the fields and the column windows.
    addFields(again, new String[] {"Extra", "String"});
    click(again, "Cancel");
    assertEquals(List.of("Item:String"), fields(top()));
    assertEquals(List.of("Item"), columns(top()));
    SpravOptions third = reopen();
    click(third, "Delete");
    assertFalse(layersRows().contains("Temp"));
    assertTrue(StandIn.request("Read Sprav Design", AppState.sessionName, "Temp")[0].startsWith("*"));
    MenuLayer builds = new MenuLayer("Builds");
    assertEquals("", ((MenuRecord) builds.records.get(8)).link);
  }

  static List<String> layersRows() {
    // Splitting with limit 2 keeps any later = inside the value, so "a=b=c" gives "b=c".
    return Tables.stored("Layers", "0", "Main Menu Toolbox").stream().map(r -> r.split("=", 2)[1]).toList();
  }

  @Test
  void theDesignReadBackIsTheDesignWritten() throws Exception {
    SpravOptions o = newTable("Ledger", 9);
    addFields(o, new String[] {"Entry", "String"}, new String[] {"Sum", "Currency"}, new String[] {"On", "Date"});
    selectField(o, 2);
    edt(() -> {
      o.linkCombo.setSelectedItem("(Calendar)");
      o.tabPane.setSelectedIndex(2);
      o.elementNameField.setText("Note");
      StandIn.button(o, "Label").doClick();
      o.tabPane.setSelectedIndex(3);
      o.reportNameField.setText("Book");
      StandIn.button(o, "New Report").doClick();
      StandIn.button(AppState.toolBox.reportOptions, "Save Report").doClick();
    });
    click(o, "Save");
    SpravOptions again = reopen();
    // A second save with no changes must write the same design the layer builds from itself.
    click(again, "Save");
    String[] written = StandIn.request("Read Sprav Design", AppState.sessionName, "Ledger");
    String[] read = top().buildDesignStrings();
    // buildDesignStrings has three leading strings that the stored design lacks, so the comparison
    // starts at index 3. A read of length 10, for example, is matched against 7 written strings.
    assertEquals(Arrays.asList(written), Arrays.asList(read).subList(3, read.length));
  }

  @Test
  void stopCancelAfterEscOnTheInputFormOfAnAppWithoutAStartMenuKeepsTheTable() throws Exception {
    SpravOptions o = newTable("Link Rule", 7);
    addFields(o, new String[] {"A", "String"});
    selectField(o, 0);
    String entry = AppState.startingLayer;
    // The start menu is taken away only while Set The Link is chosen. The Escape below then closes
    // the input form, and Stop/Cancel must bring back the table itself.
    AppState.startingLayer = "No Starting Layer";
    edt(() -> o.linkCombo.setSelectedItem("Set The Link"));
    AppState.startingLayer = entry;
    key(KeyEvent.VK_ESCAPE, 0);
    click(o, "Stop/Cancel");
    // The table being designed is again the top layer, and the glass pane has been released.
    assertEquals(o.spravLayer, MainPanel.layers.lastElement());
    assertNull(AppState.glassPane);
    click(o, "Cancel");
    assertTrue(Utils.getActiveLayer() instanceof DummyLayer);
  }

  @Test
  void moveUpAndDownSwapNeighboursWithTheirPlacesAndStopAtTheEnds() throws Exception {
    SpravOptions o = newTable("Order Rule", 7);
    addFields(o, new String[] {"A", "String"}, new String[] {"B", "String"}, new String[] {"C", "String"});
    // The y positions of A and B are kept, so the test can check that the swap exchanges their
    // places as well as their order.
    int yA = field(o.spravLayer, "A").textField.getY(), yB = field(o.spravLayer, "B").textField.getY();
    selectField(o, 0);
    // Move Up on the first row and Move Down on the last must change nothing.
    click(o, "Move Up");
    selectField(o, 2);
    click(o, "Move Down");
    assertEquals(List.of("A:String", "B:String", "C:String"), fields(o.spravLayer));
    selectField(o, 0);
    click(o, "Move Down");
    assertEquals(List.of("B:String", "A:String", "C:String"), fields(o.spravLayer));
    assertEquals(List.of("B", "A", "C"), columns(o.spravLayer));
    // B now sits where A was and A where B was. If A was at y 40 and B at 70, B is now at 40 and A
    // at 70.
    assertEquals(yA, field(o.spravLayer, "B").textField.getY());
    assertEquals(yB, field(o.spravLayer, "A").textField.getY());
    // The selection follows the moved field to row 1.
    assertEquals(1, o.fieldsPanel.table.getSelectedRow());
    click(o, "Cancel");
  }
}
