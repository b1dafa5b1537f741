/*
 * Runs each job of the docs layer "Notes" through the client's own classes: opening it with its
 * key filter, applying filters, adding, ordering, copying, editing and deleting rows, importing,
 * lookups and linked layers. Rows are added as the other session through Docs.add and read back
 * with "Read Docs Content". Most tests open the layer with Docs.open, set key operators and values
 * with filter(), and show the matching rows with apply(). Until apply() is used the docs layer
 * stays hidden and its filter layer is active; one Escape hides the rows again and a second one
 * closes both layers. Rows added by earlier tests stay stored, so the tests pick key values that
 * only their own rows carry.
 */
package dorsano.layers.docs;

import static dorsano.layers.docs.Docs.apply;
import static dorsano.layers.docs.Docs.filter;
import static dorsano.layers.docs.Docs.items;
import static dorsano.layers.docs.Docs.key;
import static dorsano.layers.sprav.Tables.edt;
import static dorsano.layers.sprav.Tables.field;
import static dorsano.layers.sprav.Tables.later;
import static dorsano.layers.sprav.Tables.top;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorsano.layers.FilterField;
import dorsano.layers.FilterLayer;
import dorsano.layers.InputField;
import dorsano.layers.InputTextField;
import dorsano.layers.Layer;
import dorsano.layers.LayerWindow;
import dorsano.layers.OperatorCombo;
import dorsano.layers.menu.MenuLayer;
import dorsano.layers.sprav.SpravFieldWindow;
import dorsano.layers.sprav.SpravLayer;
import dorsano.layers.sprav.SpravRecord;
import dorsano.layers.sprav.Tables;
import dorsano.main.AppState;
import dorsano.main.MainPanel;
import dorsano.main.StandIn;
import dorsano.main.Utils;
import dorsano.user.User;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The jobs of a docs layer (issue 9), one test each, through the client's own classes against the stand-in. */
class DocsJobsTest {

  @BeforeAll
  static void start() throws Exception {
    // Three rows with items pen, cup and ink are shared by several tests; pen and ink share a
    // client, and cup has a different one.
    Docs.start();
    Docs.add("pen", "10", "2025-01-02", "Acme");
    Docs.add("cup", "9", "2025-01-05", "Globex");
    Docs.add("ink", "2", "2025-01-03", "Acme");
  }

  static void click(Layer layer, Object on, int x, int y, int modifiers) throws Exception {
    // The click is built with a click count of 1 and left button, with the given source and
    // modifiers, and is handed straight to the layer's handler on the event thread.
    edt(() -> layer.mouseClicked(new MouseEvent((java.awt.Component) on, MouseEvent.MOUSE_CLICKED, 0, modifiers, x, y, 1,
        false, MouseEvent.BUTTON1)));
  }

  static void clickRow(DocsLayer d, int row, int modifiers) throws Exception {
    SpravFieldWindow w = (SpravFieldWindow) d.layerWindows.elementAt(1);
    // The y is the middle of the row's line: window top, plus caption, plus rows below the first
    // shown one, plus half a row. With window y 50, caption 20, row 2, top row 0 and spread 16
    // this gives 50 + 20 + 32 + 8 = 110.
    click(d, d, w.x + 30, w.y + d.captionHeight + (row - w.topRecord) * d.verticalSpread + d.verticalSpread / 2, modifiers);
  }

  static int boxes(DocsLayer d) {
    // Text boxes are counted to see whether a range operator has added its second box.
    return StandIn.find(d.filterLayer, InputTextField.class).size();
  }

  /** The keys the stand-in keeps for the row: Day, Client. */
  static List<String> storedKeys(String id) {
    // Every row of "Notes" is read with empty conditions, the answer is searched for the id, and
    // the two cells three and four places after it are taken as the row's Day and Client.
    String[] r = StandIn.request("Read Docs Content", AppState.sessionName, "Notes", "0", "2", "", "", "", "=", "", "", "",
        "", "", "=", "", "");
    int at = List.of(r).indexOf(id);
    return List.of(r[at + 3], r[at + 4]);
  }

  @Test
  void openFromAMenuLineShowsTheKeysWithOperatorsALookupAndTheDateChooserFillThem() throws Exception {
    DocsLayer d = Docs.open();
    assertEquals(d.filterLayer, Utils.getActiveLayer());
    // Only the filter layer is shown at first; the rows stay hidden until a filter is applied.
    assertFalse(d.isVisible());
    assertEquals(2, StandIn.find(d.filterLayer, OperatorCombo.class).size());
    // Day, the date key, has a plain label, while Client, looked up in a table, has a button
    // coloured like the filter's frame.
    assertEquals("Day", key(d, 0).label.getText());
    assertEquals("Client", key(d, 1).button.getText());
    LayerWindow frame = (LayerWindow) d.filterLayer.layerWindows.firstElement();
    assertEquals(frame.backColor, key(d, 1).button.getBackground());

    // Clicking the Client box opens the "Suppliers" table; Down then Enter picks the next row and
    // writes its name into the box before focus returns to the filter.
    click(d.filterLayer, key(d, 1).textField, 5, 5, 0);
    assertEquals("Suppliers", top().layerName);
    Tables.key(KeyEvent.VK_DOWN, 0);
    Tables.key(KeyEvent.VK_ENTER, 0);
    assertEquals("Globex", key(d, 1).textField.getText());
    assertEquals(d.filterLayer, Utils.getActiveLayer());

    // The click opens the date chooser, which would block, so it runs through later() while
    // Tables.answer replies; the field must then hold a text of the yyyy-mm-dd form.
    CompletableFuture<Void> date = later(() -> d.filterLayer.mouseClicked(new MouseEvent(key(d, 0).textField,
        MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
    Tables.answer("\\d{4}-\\d\\d-\\d\\d");
    date.get(20, TimeUnit.SECONDS);
    assertTrue(key(d, 0).textField.getText().matches("\\d{4}-\\d\\d-\\d\\d"), key(d, 0).textField.getText());
  }

  @Test
  void applyShowsTheMatchingRowsEscHidesThemAndASecondEscClosesTheLayer() throws Exception {
    DocsLayer d = Docs.open();
    filter(d, 0, 0, "2025-01-02", null);
    filter(d, 1, 0, "", null);
    // A day with operator 0 and an empty client match only pen.
    assertEquals(List.of("pen"), apply(d));
    assertTrue(d.isVisible());
    // While rows are shown the key boxes are disabled; Escape hides the rows and enables the boxes
    // again.
    assertFalse(key(d, 0).textField.isEnabled());
    Tables.key(KeyEvent.VK_ESCAPE, 0);
    assertFalse(d.isVisible());
    assertTrue(key(d, 0).textField.isEnabled());

    int width = key(d, 0).textField.getWidth(), before = boxes(d);
    edt(() -> {
      // The range operator is picked twice, yet only one "to" box may be added, and the first box
      // shrinks to half its width less 2, for example 120 to 58.
      key(d, 0).operatorCombo.setSelectedIndex(3);
      key(d, 0).operatorCombo.setSelectedIndex(3);
    });
    assertEquals(before + 1, boxes(d));
    assertEquals(width / 2 - 2, key(d, 0).textField.getWidth());
    filter(d, 0, 3, "2025-01-02", "2025-01-03");
    // A range whose ends are pen's day and ink's day gives both rows, so both ends are included.
    assertEquals(List.of("pen", "ink"), apply(d));
    Tables.key(KeyEvent.VK_ESCAPE, 0);
    filter(d, 0, 0, "", null);
    // Going back to operator 0 restores the box's full width.
    assertEquals(width, key(d, 0).textField.getWidth());
    // Operator 7 with the text "lob" matches the one client containing it, which only cup has.
    filter(d, 1, 7, "lob", null);
    assertEquals(List.of("cup"), apply(d));

    // The first Escape hides the rows and the second closes the docs layer and its filter, leaving
    // the start menu active.
    Tables.key(KeyEvent.VK_ESCAPE, 0);
    Tables.key(KeyEvent.VK_ESCAPE, 0);
    assertFalse(MainPanel.layers.contains(d));
    assertFalse(MainPanel.layers.contains(d.filterLayer));
    assertEquals("Shop Menu", Utils.getActiveLayer().layerName);
  }

  @Test
  void withEveryKeyFilledF5AddsARowWithThoseKeysAndAnotherClientsRowArrives() throws Exception {
    DocsLayer d = Docs.open();
    filter(d, 0, 0, "2025-01-07", null);
    filter(d, 1, 0, "Acme", null);
    // The key values are chosen so that no stored row matches, and the new row is the only one
    // shown.
    assertEquals(List.of(), apply(d));
    // A click on the first line of an empty list still sets the active row to 0.
    clickRow(d, 0, 0);
    assertEquals(0, d.activeRecord);
    Tables.key(KeyEvent.VK_F5, 0);
    assertTrue(d.inputLayer.isShowing());
    assertEquals(0, d.inputLayer.editMode);
    edt(() -> {
      field(d, "Item").textField.setText("nib");
      field(d, "Qty").textField.setText("5");
      // The new row takes both keys from the filter, which is why it is saved only when every key
      // is filled.
      d.addRecord(d.findFocusedField(), 0);
    });
    SpravRecord nib = (SpravRecord) d.records.get(0);
    assertEquals(List.of("nib"), items(d));
    assertTrue(nib.recordId > 0);
    assertEquals(List.of("2025-01-07", "Acme"), storedKeys("" + nib.recordId));

    String quill = Docs.add("quill", "1", "2025-01-07", "Acme");
    // A row another session adds under the same keys must appear in the open layer by itself,
    // after the row added here, with the id the server returned.
    StandIn.waitFor(() -> items(d).contains("quill"));
    assertEquals(List.of("nib", "quill"), items(d));
    assertEquals(Long.parseLong(quill), ((SpravRecord) d.records.get(1)).recordId);
  }

  @Test
  void aRowFromTheFormGoesAfterTheHighlightedRowCtrlPutsItBeforeAndTheAppendPathAtTheEnd() throws Exception {
    Docs.add("p", "1", "2025-02-01", "Acme");
    Docs.add("q", "1", "2025-02-01", "Acme");
    DocsLayer d = Docs.open();
    filter(d, 0, 0, "2025-02-01", null);
    filter(d, 1, 0, "Acme", null);
    assertEquals(List.of("p", "q"), apply(d));
    Tables.key(KeyEvent.VK_F5, 0);
    // Row 0, p, is highlighted before the adds. A plain add puts r after p, Ctrl puts s before the
    // row then highlighted, and appendDocsRecord puts t at the end.
    edt(() -> {
      d.activeRecord = 0;
      field(d, "Item").textField.setText("r");
      d.addRecord(d.findFocusedField(), 0);
      field(d, "Item").textField.setText("s");
      d.addRecord(d.findFocusedField(), InputEvent.CTRL_MASK);
      SpravRecord t = new SpravRecord(2, 0);
      t.content[0] = "t";
      User.appendDocsRecord(d, t, new String[] {"2025-02-01", "Acme"});
    });
    List<String> all = Docs.stored();
    // Rows stored by earlier tests come before p, so the stored order is checked only from p
    // onwards.
    assertEquals(List.of("p", "s", "r", "q", "t"), all.subList(all.indexOf("p"), all.size()));
  }

  @Test
  void ctrlClickCopiesTheKeysOfItsRowAlsoAfterSortingAndDeleting() throws Exception {
    Docs.add("zeta", "1", "2025-03-02", "Initech");
    Docs.add("alpha", "2", "2025-03-01", "Initech");
    Docs.add("mid", "3", "2025-03-03", "Initech");
    DocsLayer d = Docs.open();
    filter(d, 0, 0, "", null);
    filter(d, 1, 0, "Initech", null);
    // Before sorting the rows appear in the order they were stored.
    assertEquals(List.of("zeta", "alpha", "mid"), apply(d));
    LayerWindow item = (LayerWindow) d.layerWindows.get(1);
    // vistaStyle is a shared static flag, so it is on only for this single click and reset in
    // finally, so that later tests find it off.
    AppState.vistaStyle = true;
    try {
      click(d, d, item.x + 20, item.y + 2, 0);
    } finally {
      AppState.vistaStyle = false;
    }
    assertEquals(0, d.activeRecord);
    // A double click near the Item caption sorts the rows by item.
    edt(() -> d.mouseClicked(new MouseEvent(d, MouseEvent.MOUSE_CLICKED, 0, 0, item.x + 20, item.y + 5, 2, false,
        MouseEvent.BUTTON1)));
    assertEquals(List.of("alpha", "mid", "zeta"), items(d));
    // Ctrl with a click copies the keys of the clicked row into the filter. Row 0 of the sorted
    // view is alpha and row 2 is zeta, so the sorted order is the one used.
    clickRow(d, 0, InputEvent.CTRL_MASK | InputEvent.BUTTON1_MASK);
    assertEquals("2025-03-01", key(d, 0).textField.getText());
    clickRow(d, 2, InputEvent.CTRL_MASK | InputEvent.BUTTON1_MASK);
    assertEquals("2025-03-02", key(d, 0).textField.getText());

    // After alpha is deleted, row 0 is mid, and its day and client are the ones copied.
    edt(() -> User.deleteRecord(d, 0));
    assertEquals(List.of("mid", "zeta"), items(d));
    clickRow(d, 0, InputEvent.CTRL_MASK | InputEvent.BUTTON1_MASK);
    assertEquals("2025-03-03", key(d, 0).textField.getText());
    assertEquals("Initech", key(d, 1).textField.getText());
  }

  @Test
  void contentImportedBeforeAnyRowsWereReadIsAdded() throws Exception {
    File rows = File.createTempFile("notes", ".txt");
    // The first two lines give the field delimiter and the brackets, then come the field names and
    // the key names, then a row's values and its keys, each in brackets.
    Files.write(rows.toPath(), List.of("\t - field delimeter", "\" - field brackets", "Item\tQty", "Day\tClient",
        "\"gum\"\t\"4\"", "\"2025-06-01\"\t\"Acme\""));
    DocsLayer d = Docs.open();
    // The layer is only opened, and no rows have been read into it before the import.
    edt(() -> d.importContentInBackground(rows));
    assertTrue(Docs.stored().contains("gum"));
  }

  @Test
  void importingATablesDesignIntoADocsLayerFailsAndLeavesItAsItWas() throws Exception {
    SpravLayer g = Tables.enterMenuLine(0);
    File file = File.createTempFile("goods", ".design");
    CompletableFuture<Void> export = later(g::exportDesign);
    Tables.choose(file);
    export.get(20, TimeUnit.SECONDS);
    DocsLayer d = Docs.open();
    CompletableFuture<Void> load = later(d::importDesign);
    Tables.choose(file);
    load.get(20, TimeUnit.SECONDS);
    // The import fails with the table's error message, and the docs layer keeps its name, type and
    // two keys.
    assertTrue(StandIn.message().startsWith("SpravLayer : importDesign : e = "), StandIn.message());
    assertTrue(MainPanel.layers.contains(d));
    assertEquals(List.of("Notes", "Docs Layer", 2), List.of(d.layerName, d.layerType, d.filterFields.size()));
  }

  @Test
  void editDeleteEnterAndF2WorkOnADocsRowAsInATable() throws Exception {
    String tmp = Docs.add("tmp", "0", "2025-04-01", "Globex");
    DocsLayer d = Docs.open();
    filter(d, 0, 0, "", null);
    filter(d, 1, 0, "Globex", null);
    assertEquals(List.of("cup", "tmp"), apply(d));
    edt(() -> d.activeRecord = 0);
    edt(d::openInput);
    // The mode change is given relative to the current edit mode, which leaves editMode at 4, as
    // asserted next.
    edt(() -> Utils.switchInputMode(d.inputLayer, 4 - d.inputLayer.editMode));
    assertEquals(4, d.inputLayer.editMode);
    edt(() -> {
      field(d, "Qty").textField.setText("11");
      d.replaceRecord(d.findFocusedField(), 0);
    });
    String[] row = StandIn.request("Read Docs Content", AppState.sessionName, "Notes", "2", "0");
    // The stored Qty cell of the edited row, four places after its id, must now read 11.
    assertEquals("11", row[List.of(row).indexOf("" + ((SpravRecord) d.records.get(0)).recordId) + 4]);
    edt(() -> d.inputLayer.escape());

    // Enter on a row opens the linked "Parts" table, filtered by that row's id, and Escape returns
    // to the filter layer.
    Tables.key(KeyEvent.VK_ENTER, 0);
    assertEquals("Parts", top().layerName);
    assertEquals(((SpravRecord) d.records.get(0)).recordId, top().parentRecordId);
    Tables.key(KeyEvent.VK_ESCAPE, 0);
    assertEquals(d.filterLayer, Utils.getActiveLayer());
    // F2 opens the "Goods Service" menu as a service menu, as it does in a table.
    Tables.key(KeyEvent.VK_F2, 0);
    assertEquals("Goods Service", top().layerName);
    assertTrue(((MenuLayer) top()).flagIsServiceMenu);
    Tables.key(KeyEvent.VK_ESCAPE, 0);

    // Deleting row 1 removes tmp both from the view and from storage.
    edt(() -> User.deleteRecord(d, 1));
    assertEquals(List.of("cup"), items(d));
    assertFalse(Docs.stored().contains("tmp"), tmp);
  }

  @Test
  void theUserFacadeFiltersAddsAndReloadsADocsLayer() throws Exception {
    Docs.add("h1", "1", "2025-05-01", "Hooli");
    Docs.add("h2", "2", "2025-05-03", "Hooli");
    // Opening and escaping from the filter leaves the start menu active, so the facade can start
    // from it.
    Docs.open();
    Tables.key(KeyEvent.VK_ESCAPE, 0);
    Layer menu = Utils.getActiveLayer();
    DocsLayer[] d = new DocsLayer[1];
    edt(() -> {
      d[0] = User.enterVisibleDocs(menu, "Notes");
      assertEquals(d[0].filterLayer, Utils.getActiveLayer());
      User.setFilterField(d[0], "Client", "Hooli");
      assertEquals("Hooli", User.getFilterField(d[0], "Client"));
      FilterField day = (FilterField) User.getFilterFields(d[0]).get(0);
      int before = boxes(d[0]);
      // The range operator and its second text are set through the facade, and the second text is
      // set twice to show it still adds only one box.
      User.setFilterFieldOperation(day, 3);
      User.setFilterFieldText(day, "2025-05-01");
      User.setAuxFilterFieldText(day, "2025-05-01");
      User.setAuxFilterFieldText(day, "2025-05-02");
      assertEquals(before + 1, boxes(d[0]));
      // The range ends a day before h2, so only h1 matches.
      User.enter(d[0]);
      assertEquals(List.of("h1"), items(d[0]));
      SpravRecord wax = new SpravRecord(2, 0);
      wax.content[0] = "wax";
      // appendDocsRecord answers the new id, and the stored keys are the ones passed, not those of
      // the filter.
      long id = User.appendDocsRecord(d[0], wax, new String[] {"2025-05-02", "Hooli"});
      assertEquals(List.of("2025-05-02", "Hooli"), storedKeys("" + id));
      // After reloading, wax appears because its day lies in the range and its client matches.
      User.reloadContentAndWait(d[0]);
      assertEquals(List.of("h1", "wax"), items(d[0]));
    });
    DocsLayer[] ghost = new DocsLayer[1];
    edt(() -> {
      // An invisible layer is never added to the shown layers, yet it still loads rows.
      ghost[0] = User.enterInvisibleDocs(menu, "Notes");
      User.setFilterField(ghost[0], "Client", "Hooli");
    });
    assertFalse(MainPanel.layers.contains(ghost[0]));
    Docs.add("seal", "1", "2025-01-09", "Hooli");
    // reloadContent does not wait, so the test polls until the rows are read and include seal;
    // with no day condition every row of the client shows, in stored order.
    edt(() -> User.reloadContent(ghost[0]));
    StandIn.waitFor(() -> ghost[0].records != null && items(ghost[0]).contains("seal"));
    assertEquals(List.of("h1", "h2", "wax", "seal"), items(ghost[0]));
  }

  @Test
  void aDocsLookupFillsTheFieldItsEscOnlyHidesTheRowsAndCancellingItLeavesTheFormWhole() throws Exception {
    SpravLayer goods = Tables.enterMenuLine(0);
    Tables.key(KeyEvent.VK_ENTER, 0);
    SpravLayer parts = top();
    edt(parts::openInput);
    InputField kind = field(parts, "Kind");
    // The Kind field of the "Parts" form is switched to a lookup in the Item field of "Notes".
    kind.supportedField = "Docs Layer:l:Notes:f:Item";
    edt(() -> parts.inputLayer.startSupport(kind.textField));
    DocsLayer lookup = ((FilterLayer) Utils.getActiveLayer()).docsLayer;
    filter(lookup, 0, 0, "2025-01-05", null);
    assertEquals(List.of("cup"), apply(lookup));
    // Escape in a lookup only hides the rows and keeps its filter active, so the rows can be shown
    // again.
    Tables.key(KeyEvent.VK_ESCAPE, 0);
    assertFalse(lookup.isVisible());
    assertEquals(lookup.filterLayer, Utils.getActiveLayer());
    apply(lookup);
    // Enter copies the chosen row's item into Kind and returns to the form.
    Tables.key(KeyEvent.VK_ENTER, 0);
    assertEquals("cup", kind.textField.getText());
    assertEquals(parts.inputLayer, Utils.getActiveLayer());

    edt(() -> parts.inputLayer.startSupport(kind.textField));
    // Escape at the lookup's filter cancels the lookup and returns to the form, with neither the
    // splash shown nor input locked.
    Tables.key(KeyEvent.VK_ESCAPE, 0);
    assertEquals(parts.inputLayer, Utils.getActiveLayer());
    assertFalse(AppState.splashShown);
    assertFalse(AppState.inputLocked);
    // The relative mode change brings editMode back to 0, and the goods table below is still
    // shown.
    edt(() -> Utils.switchInputMode(parts.inputLayer, 5 - parts.inputLayer.editMode));
    assertEquals(0, parts.inputLayer.editMode);
    assertTrue(goods.isShowing());
  }

  @Test
  void enterInADocsLayerOpenedFromAnotherOpensItsLinkedLayer() throws Exception {
    DocsLayer d = Docs.open();
    filter(d, 0, 0, "2025-01-02", null);
    apply(d);
    edt(() -> {
      // Changing the link at run time makes Enter open "Notes" again, as a new docs layer whose
      // parent is the first one.
      d.linkLayerName = "Notes";
      d.linkLayerType = "Docs Layer";
    });
    Tables.key(KeyEvent.VK_ENTER, 0);
    DocsLayer inner = ((FilterLayer) Utils.getActiveLayer()).docsLayer;
    assertTrue(inner != d && inner.parentLayer == d);
    filter(inner, 0, 0, "2025-01-05", null);
    assertEquals(List.of("cup"), apply(inner));
    // The inner layer's own link is unchanged, so its Enter opens "Parts" for the inner layer's
    // row.
    Tables.key(KeyEvent.VK_ENTER, 0);
    assertEquals("Parts", top().layerName);
    assertEquals(((SpravRecord) inner.records.get(0)).recordId, top().parentRecordId);
  }
}
