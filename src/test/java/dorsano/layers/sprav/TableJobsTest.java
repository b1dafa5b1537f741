/*
 * Opens the Goods table from the first menu line in each test and works it through keys, mouse
 * events, its form and User calls. Each check compares the rows shown with the rows stored, read
 * through Tables.stored. Changes by another session are sent with StandIn.request as Tables.other,
 * while the client acts as AppState.sessionName. Calls that open a dialog or file chooser run
 * through later, so that the test thread can answer with Tables.answer or Tables.choose and then
 * wait up to 20 seconds on the future.
 */
package dorsano.layers.sprav;

import static dorsano.layers.sprav.Tables.edt;
import static dorsano.layers.sprav.Tables.field;
import static dorsano.layers.sprav.Tables.key;
import static dorsano.layers.sprav.Tables.later;
import static dorsano.layers.sprav.Tables.shown;
import static dorsano.layers.sprav.Tables.top;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorsano.layers.InputField;
import dorsano.layers.LayerWindow;
import dorsano.layers.docs.DocsLayer;
import dorsano.layers.menu.MenuLayer;
import dorsano.main.AppState;
import dorsano.main.MainPanel;
import dorsano.main.StandIn;
import dorsano.main.Utils;
import dorsano.net.Base64Codec;
import dorsano.user.User;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The jobs of a table (issue 5), one test each, through the client's own classes against the stand-in. */
class TableJobsTest {

  @BeforeAll
  static void start() throws Exception {
    Tables.start();
  }

  static SpravLayer goods() throws Exception {
    return Tables.enterMenuLine(0);
  }

  static List<String> stored(String layer) {
    // Rows are compared as id=name text, for example 7=grape.
    return Tables.stored(layer, "", "");
  }

  static SpravRecord active(SpravLayer t) {
    return (SpravRecord) t.getActiveRecord();
  }

  static void select(SpravLayer t, int row) throws Exception {
    // Sets the selection directly inside edt, without moving through keys.
    edt(() -> t.activeRecord = row);
  }

  @Test
  void openFromAMenuLineShowsDesignAndRowsAndKeysScrollBarAndMouseMove() throws Exception {
    SpravLayer g = goods();
    assertEquals("Goods", g.layerName);
    List<String> captions = new ArrayList<>();
    // Window 0 is skipped; windows 1 to 4 are the field captions.
    for (int i = 1; i < g.layerWindows.size(); i++) captions.add(((LayerWindow) g.layerWindows.get(i)).name);
    assertEquals(List.of("Name", "Qty", "Arrived", "Picture"), captions);
    assertEquals(stored("Goods"), shown(g));
    int last = g.records.size() - 1;
    key(KeyEvent.VK_DOWN, 0);
    assertEquals(1, g.activeRecord);
    key(KeyEvent.VK_END, 0);
    assertEquals(last, g.activeRecord);
    key(KeyEvent.VK_UP, 0);
    assertEquals(last - 1, g.activeRecord);
    key(KeyEvent.VK_HOME, 0);
    assertEquals(0, g.activeRecord);
    // Moving the scroll bar moves the selection with it.
    edt(() -> g.scrollBar.setValue(2));
    assertEquals(2, g.activeRecord);
    Tables.clickRow(g, 1, 1, 30);
    assertEquals(1, g.activeRecord);
  }

  @Test
  void findStartingAndFindContainingMoveToTheMatchingRow() throws Exception {
    SpravLayer g = goods();
    edt(g::openInput);
    // The expected results show that mode 2 matches text anywhere in the name, so ppl finds apple.
    // Mode 1, set below, matches only at the start, ignoring case.
    edt(() -> Utils.switchInputMode(g.inputLayer, 2));
    assertEquals(2, g.inputLayer.editMode);
    edt(() -> g.findString("ppl", 0, 0));
    assertEquals("apple", active(g).content[0]);
    edt(() -> Utils.switchInputMode(g.inputLayer, 1));
    edt(() -> g.findString("ябл", 0, 0));
    assertEquals("Яблоко", active(g).content[0]);
    edt(() -> g.findString("pp", 0, 0));
    // pp starts no name, so the selection stays on the previous match.
    assertEquals("Яблоко", active(g).content[0], "find starting does not match inside");
  }

  @Test
  void sortByACaptionSaveThatOrderAndClearIt() throws Exception {
    SpravLayer g = goods();
    List<String> byName = new ArrayList<>(shown(g));
    // Sorted on the part from = on, so the record ids take no part in the order.
    byName.sort((a, b) -> a.substring(a.indexOf('=')).compareTo(b.substring(b.indexOf('='))));
    LayerWindow name = (LayerWindow) g.layerWindows.get(1);
    // A double click on the Name caption sorts the shown rows by name.
    Tables.click(g, name.x + 20, name.y + 5, MouseEvent.BUTTON1, 2);
    assertTrue(g.sorted);
    assertEquals(byName, shown(g));
    List<String> before = stored("Goods");
    CompletableFuture<Void> closed = later(g::applyCustomOrder);
    StandIn.waitFor(() -> Tables.dialogButton("Cancel") != null);
    edt(() -> {
      Window d = SwingUtilities.getWindowAncestor(Tables.dialogButton("Cancel"));
      // Closing the dialog window, rather than pressing a button, must save nothing and keep the
      // sort.
      d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
    });
    closed.get(20, TimeUnit.SECONDS);
    assertTrue(g.sorted);
    assertEquals(before, stored("Goods"));
    CompletableFuture<Void> saved = later(g::applyCustomOrder);
    // Choosing this answer writes the sorted order to storage and clears the sorted flag.
    Tables.answer("Save records in that order");
    saved.get(20, TimeUnit.SECONDS);
    assertFalse(g.sorted);
    assertEquals(byName, stored("Goods"));
    SpravLayer again = goods();
    assertEquals(byName, shown(again));
    // Two more double clicks on the caption leave the reopened table unsorted, and the caption
    // still reads Name.
    Tables.click(again, name.x + 20, name.y + 5, MouseEvent.BUTTON1, 2);
    Tables.click(again, name.x + 20, name.y + 5, MouseEvent.BUTTON1, 2);
    assertFalse(again.sorted);
    assertEquals("Name", ((LayerWindow) again.layerWindows.get(1)).name);
  }

  @Test
  void ctrlArrowsMoveARowAndTheOrderIsKept() throws Exception {
    SpravLayer g = goods();
    List<String> rows = new ArrayList<>(shown(g));
    key(KeyEvent.VK_HOME, 0);
    // Ctrl+Down swaps the first two rows and the selection follows to row 1.
    key(KeyEvent.VK_DOWN, InputEvent.CTRL_MASK);
    Collections.swap(rows, 0, 1);
    assertEquals(1, g.activeRecord);
    assertEquals(rows, shown(g));
    // A reopened table shows the swapped order, so the move was stored.
    assertEquals(rows, shown(goods()));
    // Keys now reach the table just reopened, whose selection starts at row 0. Down then Ctrl+Up
    // swaps rows 1 and 0 back.
    key(KeyEvent.VK_DOWN, 0);
    key(KeyEvent.VK_UP, InputEvent.CTRL_MASK);
    Collections.swap(rows, 0, 1);
    assertEquals(rows, stored("Goods"));
  }

  @Test
  void aResizeBelowTheCaptionLeavesTheLayerItsSize() throws Exception {
    SpravLayer g = goods();
    int w = g.getWidth(), h = g.getHeight();
    edt(() -> {
      // A press near the bottom-right corner followed by a drag to (5, 5) would shrink the layer
      // to a few pixels; dx and dy must stay w and h.
      g.mousePressed(new MouseEvent(g, MouseEvent.MOUSE_PRESSED, 0, 0, w - 2, h - 2, 1, false, MouseEvent.BUTTON1));
      g.mouseDragged(new MouseEvent(g, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false,
          MouseEvent.BUTTON1));
    });
    assertEquals(List.of(w, h), List.of(g.dx, g.dy));
  }

  @Test
  void enterAddsAfterTheHighlightedRowAndCtrlEnterInsertsBefore() throws Exception {
    SpravLayer g = goods();
    select(g, 0);
    edt(g::openInput);
    assertEquals(0, g.inputLayer.editMode);
    edt(() -> {
      field(g, "Name").textField.setText("kiwi");
      // With no modifier the new row goes after the selected row 0, and the selection moves to the
      // new row at 1.
      g.addRecord(g.findFocusedField(), 0);
    });
    assertEquals(1, g.activeRecord);
    edt(() -> {
      field(g, "Name").textField.setText("fig");
      // Ctrl inserts before the selected row 1, so fig takes index 1, pushes kiwi to 2, and the
      // selection stays at 1.
      g.addRecord(g.findFocusedField(), InputEvent.CTRL_MASK);
    });
    assertEquals(1, g.activeRecord);
    List<String> rows = shown(g);
    assertTrue(rows.get(1).endsWith("=fig") && rows.get(2).endsWith("=kiwi"), rows.toString());
    assertEquals(stored("Goods"), rows);
  }

  @Test
  void editTakesTheLockSavesAndReleasesItOnLeaving() throws Exception {
    SpravLayer g = goods();
    select(g, 0);
    edt(g::openInput);
    // Switching to mode 4 takes the row's edit lock for this session.
    edt(() -> Utils.switchInputMode(g.inputLayer, 4));
    assertEquals(4, g.inputLayer.editMode);
    SpravRecord r = active(g);
    assertEquals(AppState.sessionName, r.editLock);
    // While this session holds the lock, another session's lock request gets a reply starting with
    // *.
    assertTrue(StandIn.request("Lock Record To Edit", Tables.other, "Goods", "" + r.recordId)[0].startsWith("*"));
    edt(() -> {
      field(g, "Qty").textField.setText("42");
      // Saving returns the form to mode 1 and frees the lock, so the owner count reads 0.
      g.replaceRecord(g.findFocusedField(), 0);
    });
    assertEquals(1, g.inputLayer.editMode);
    assertEquals("0", StandIn.request("Get Edit Lock Owners", Tables.other, "Goods", "" + r.recordId)[0]);
    String[] row = StandIn.request("Read Sprav Content", Tables.other, "Goods", "", "", "2");
    assertEquals("42", row[List.of(row).indexOf("" + r.recordId) + 5]);
    // Asking for mode 3 puts the form back in mode 4 and takes the lock again (one owner).
    edt(() -> Utils.switchInputMode(g.inputLayer, 3));
    assertEquals(4, g.inputLayer.editMode);
    assertEquals("1", StandIn.request("Get Edit Lock Owners", Tables.other, "Goods", "" + r.recordId)[0]);
    // Leaving the form with Esc frees the lock and empties the record's editLock.
    edt(() -> g.inputLayer.escape());
    assertEquals("0", StandIn.request("Get Edit Lock Owners", Tables.other, "Goods", "" + r.recordId)[0]);
    assertEquals("", r.editLock);
  }

  @Test
  void ctrlArrowsInTheFormBrowseTheRows() throws Exception {
    SpravLayer g = goods();
    select(g, 0);
    edt(g::openInput);
    InputField name = field(g, "Name");
    // Ctrl+Down inside a form field selects the next row and refills the field. Ctrl+Up refills it
    // from the first row again.
    edt(() -> g.inputLayer.keyPressed(new KeyEvent(name.textField, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_MASK,
        KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED)));
    assertEquals(1, g.inputLayer.editMode);
    assertEquals(1, g.activeRecord);
    assertEquals(((SpravRecord) g.records.get(1)).content[0], name.textField.getText());
    edt(() -> g.inputLayer.keyPressed(new KeyEvent(name.textField, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_MASK,
        KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED)));
    assertEquals(((SpravRecord) g.records.get(0)).content[0], name.textField.getText());
  }

  @Test
  void deleteWarnsCascadesToChildRowsAndDeleteAllEmptiesATable() throws Exception {
    // A plum row with one child row in Parts, so the delete below has something to cascade to.
    String plum = Tables.append("Goods", "Shop Menu", "1", "plum", "1", "", "");
    Tables.append("Parts", "Goods", plum, "stone");
    SpravLayer g = goods();
    select(g, g.records.size() - 1);
    AppState.showingWaitCursor = false;
    // The first Delete shows a warning; it runs through later so that the dialog can be answered.
    CompletableFuture<Void> asked = later(() -> Utils.handleKeyPress(new KeyEvent(g, KeyEvent.KEY_PRESSED, 0, 0,
        KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED)));
    Tables.answer("Do not show warning again");
    asked.get(20, TimeUnit.SECONDS);
    // Turning the warning off does not delete anything, so plum is still stored.
    assertTrue(stored("Goods").contains(plum + "=plum"));
    // This Delete meets no warning; it removes plum, and its child count in Parts reads 0.
    key(KeyEvent.VK_DELETE, 0);
    assertFalse(stored("Goods").contains(plum + "=plum"));
    assertEquals("0", StandIn.request("Read Sprav Content", AppState.sessionName, "Parts", plum, "Goods", "1")[0]);
    AppState.showingWaitCursor = false;

    select(g, 0);
    key(KeyEvent.VK_ENTER, 0);
    SpravLayer parts = top();
    String under = "" + parts.parentRecordId;
    // added by this session, so no Content Changed push reloads the rows while they are deleted
    for (String p : new String[] {"a", "b", "c"})
      StandIn.request("Append Sprav Record", AppState.sessionName, "Parts", "Goods", under, "0", "1", p);
    Utils.reloadContentAndWait(parts);
    assertEquals(3, parts.records.size());
    // Deleting all rows runs in the background; importing stays true until it ends, and the wait
    // cursor must be off afterwards.
    edt(parts::deleteAllContentInBackground);
    StandIn.waitFor(() -> !parts.importing);
    assertEquals("0", StandIn.request("Read Sprav Content", AppState.sessionName, "Parts", under, "Goods", "1")[0]);
    assertFalse(AppState.showingWaitCursor);
  }

  @Test
  void enterOpensTheLinkedLayerF2TheServiceMenuAndEscReturns() throws Exception {
    SpravLayer g = goods();
    select(g, 1);
    // Enter opens the linked Parts layer, filtered to the selected row's id.
    key(KeyEvent.VK_ENTER, 0);
    SpravLayer parts = top();
    assertEquals("Parts", parts.layerName);
    assertEquals(active(g).recordId, parts.parentRecordId);
    key(KeyEvent.VK_ESCAPE, 0);
    assertEquals(g, top());
    // F2 opens the table's service menu.
    key(KeyEvent.VK_F2, 0);
    assertEquals("Goods Service", top().layerName);
    assertTrue(((MenuLayer) top()).flagIsServiceMenu);
    key(KeyEvent.VK_ESCAPE, 0);
    assertEquals(g, top());
    edt(() -> {
      // With the link changed to a docs layer, Enter opens that layer instead.
      g.linkLayerName = "Notes";
      g.linkLayerType = "Docs Layer";
    });
    key(KeyEvent.VK_ENTER, 0);
    assertTrue(MainPanel.layers.stream().anyMatch(l -> l instanceof DocsLayer && ((DocsLayer) l).layerName.equals("Notes")));
  }

  @Test
  void lookupsFromATableAndAMenuAndTheDateAndTimeChoosersFillTheField() throws Exception {
    SpravLayer g = goods();
    select(g, 0);
    key(KeyEvent.VK_ENTER, 0);
    SpravLayer parts = top();
    edt(parts::openInput);
    // Support on Supplier opens the Suppliers table. Down then Enter takes its second row into the
    // field.
    edt(() -> parts.inputLayer.startSupport(field(parts, "Supplier").textField));
    assertEquals("Suppliers", top().layerName);
    key(KeyEvent.VK_DOWN, 0);
    key(KeyEvent.VK_ENTER, 0);
    assertEquals("Globex", field(parts, "Supplier").textField.getText());
    // Support on Kind opens the service menu, and Enter takes its first line.
    edt(() -> parts.inputLayer.startSupport(field(parts, "Kind").textField));
    assertEquals("Goods Service", top().layerName);
    key(KeyEvent.VK_ENTER, 0);
    assertEquals("Back to work", field(parts, "Kind").textField.getText());
    // The time and date choosers open dialogs, so they run through later while Tables.answer
    // responds. The time field keeps hours and minutes only.
    CompletableFuture<Void> time = later(() -> parts.inputLayer.startSupport(field(parts, "When").textField));
    Tables.answer("(?!00:00:00)\\d\\d:\\d\\d:\\d\\d");
    time.get(20, TimeUnit.SECONDS);
    assertTrue(field(parts, "When").textField.getText().matches("\\d\\d:\\d\\d"), field(parts, "When").textField.getText());
    SpravLayer goods = goods();
    edt(goods::openInput);
    CompletableFuture<Void> date = later(() -> goods.inputLayer.startSupport(field(goods, "Arrived").textField));
    Tables.answer("\\d{4}-\\d\\d-\\d\\d");
    date.get(20, TimeUnit.SECONDS);
    assertTrue(field(goods, "Arrived").textField.getText().matches("\\d{4}-\\d\\d-\\d\\d"));
  }

  @Test
  void anImageIsUploadedShownEnlargedAndSavedToDisk() throws Exception {
    SpravLayer g = goods();
    select(g, 0);
    // Window 4 is the Picture field.
    SpravFieldWindow pic = (SpravFieldWindow) g.layerWindows.get(4);
    File png = File.createTempFile("picture", ".png");
    ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", png);
    // A click inside the picture field opens a file chooser and uploads the chosen image.
    CompletableFuture<Void> upload = later(() -> g.mouseClicked(new MouseEvent(g, MouseEvent.MOUSE_CLICKED, 0, 0,
        pic.x + 30, pic.y + 40, 1, false, MouseEvent.BUTTON1)));
    Tables.choose(png);
    upload.get(20, TimeUnit.SECONDS);
    // The record stores a key built from the table, the row id and the field, not the image
    // itself.
    String key = "Goods." + active(g).recordId + ".Picture";
    assertEquals(key, active(g).content[3]);
    // The image is read back as another session, and item 5 of the reply must be the Base64 of the
    // uploaded file.
    assertEquals(Base64Codec.encode(Files.readAllBytes(png.toPath())), StandIn.request("Download Image", Tables.other, key,
        "Picture", "" + active(g).recordId)[5]);

    SpravLayer reopened = goods();
    SpravFieldWindow shown = (SpravFieldWindow) reopened.layerWindows.get(4);
    // Down and Up reselect row 0, and the test waits until its image has loaded.
    key(KeyEvent.VK_DOWN, 0);
    key(KeyEvent.VK_UP, 0);
    StandIn.waitFor(() -> shown.image != null);
    assertEquals(8, shown.image.getWidth(null));

    // A left click near the field's bottom-right corner opens the full-size dialog; the future
    // ends only after that dialog is disposed.
    CompletableFuture<Void> enlarge = later(() -> shown.onClick(reopened, MouseEvent.BUTTON1, shown.x + shown.dx - 20,
        shown.y + shown.dy - 20));
    StandIn.waitFor(() -> openDialog("Dorsano Full Size Image.*") != null);
    Dialog big = openDialog("Dorsano Full Size Image.*");
    assertNotNull(big);
    later(big::dispose);
    enlarge.get(20, TimeUnit.SECONDS);

    File saved = File.createTempFile("saved", ".png");
    // A right click in the field saves the image to the chosen file.
    CompletableFuture<Void> save = later(() -> shown.onClick(reopened, MouseEvent.BUTTON3, shown.x + 30, shown.y + 40));
    Tables.choose(saved);
    save.get(20, TimeUnit.SECONDS);
    assertEquals(8, ImageIO.read(saved).getWidth());
  }

  @Test
  void contentImportedIntoANewTableWhoseRowsWereNeverReadIsAdded() throws Exception {
    File rows = File.createTempFile("crates", ".txt");
    // The first two lines name the field delimiter and the brackets, the third gives the captions,
    // and the fourth is one quoted row.
    Files.write(rows.toPath(), List.of("\t - field delimeter", "\" - field brackets", "Name\tQty", "\"lid\"\t\"2\""));
    SpravLayer[] crates = new SpravLayer[1];
    // A new table with Name and Qty fields, whose rows have never been read before the import.
    edt(() -> crates[0] = Tables.table("Crates", "", "", new String[][] {{"Name", "String"}, {"Qty", "Integer"}}));
    crates[0].importContent(rows);
    // The ids are cut off, so only the names are compared.
    assertEquals(List.of("lid"), stored("Crates").stream().map(r -> r.substring(r.indexOf('=') + 1)).toList());
  }

  @Test
  void importingAMenusDesignIntoATableFailsAndLeavesTheTableAsItWas() throws Exception {
    SpravLayer g = goods();
    File file = File.createTempFile("menu", ".design");
    // The design of the menu that holds Goods is exported, then loaded into the table.
    CompletableFuture<Void> export = later(((MenuLayer) g.parentLayer)::exportMenuDesign);
    Tables.choose(file);
    export.get(20, TimeUnit.SECONDS);
    CompletableFuture<Void> load = later(g::importDesign);
    Tables.choose(file);
    load.get(20, TimeUnit.SECONDS);
    assertTrue(StandIn.message().startsWith("SpravLayer : importDesign : e = "), StandIn.message());
    assertEquals(g, top());
    // Name, type and the four fields are unchanged after the failed import.
    assertEquals(List.of("Goods", "Table Layer", 4), List.of(g.layerName, g.layerType, g.fields.size()));
  }

  /**
   * Returns the first showing dialog whose title matches the given pattern, or null if none does.
   */
  static Dialog openDialog(String title) {
    for (Window w : Window.getWindows()) {
      if (w instanceof Dialog && w.isShowing() && ((Dialog) w).getTitle().matches(title)) return (Dialog) w;
    }
    return null;
  }

  @Test
  void theLockMarkerOfARowSomeoneWorksBelowListsWhoIsThere() throws Exception {
    SpravLayer g = goods();
    SpravRecord r = (SpravRecord) g.records.get(0);
    // Another session reports that it moved from Goods into Parts under row 0, which marks the
    // row's enterLock with 1.
    StandIn.request("Report Changing Layer", Tables.other, "Goods", "Parts", "" + r.recordId, "true");
    StandIn.waitFor(() -> r.enterLock.equals("1"));
    assertEquals("1", r.enterLock);
    // This click on the marker opens a list of the sessions below the row, each shown with the
    // layer it is in.
    Tables.clickRow(g, 0, 0, 5);
    assertEquals("Record Lock Owners", top().layerName);
    assertEquals(Tables.OWNER + " : Parts", ((SpravRecord) top().records.get(0)).content[0]);
    key(KeyEvent.VK_ESCAPE, 0);
    // Reporting the move back with false clears the marker.
    StandIn.request("Report Changing Layer", Tables.other, "Parts", "Goods", "" + r.recordId, "false");
    StandIn.waitFor(() -> r.enterLock.isEmpty());
    assertEquals("", r.enterLock);
  }

  @Test
  void theUserFacadeWorksOnAnOpenTable() throws Exception {
    SpravLayer g = goods();
    edt(() -> {
      // Every call in this block runs inside edt, including the ones that wait.
      SpravRecord first = User.getActiveRecord(g);
      assertEquals(first.content[0], User.getField(g, first, "Name"));
      SpravRecord grape = User.createSpravRecord(g);
      User.setField(g, grape, "Name", "grape");
      // Appending returns the new id, adds the record as the last in-memory row, and stores it.
      long id = User.appendSpravRecord(g, grape);
      assertEquals(grape, g.records.lastElement());
      assertTrue(stored("Goods").contains(id + "=grape"));
      User.setField(g, grape, "Qty", "12");
      User.replaceSpravRecordAndWait(g, grape);
      // A reply without a leading * means the lock was taken, and later freed.
      assertFalse(User.lockEditLock(g, grape).startsWith("*"));
      assertEquals(Tables.OWNER, User.getEditLockOwner(g, grape));
      assertFalse(User.releaseEditLock(g, grape).startsWith("*"));
      assertEquals("", User.getEditLockOwner(g, grape));
      assertEquals(0, User.getEnterLockOwners(g, grape).length);

      SpravRecord lime = User.createSpravRecord(g);
      User.setField(g, lime, "Name", "lime");
      // addActiveSpravRecord stores the selected record, so lime is added and selected first; the
      // call returns its new id.
      g.records.add(lime);
      g.activeRecord = g.records.size() - 1;
      lime.recordId = User.addActiveSpravRecord(g);
      List<String> rows = stored("Goods");
      assertEquals(lime.recordId + "=lime", rows.get(rows.size() - 1));
      User.deleteRecord(g, lime);
      assertFalse(stored("Goods").contains(lime.recordId + "=lime"));

      // An invisible layer holds the table's rows without being added to the shown layers.
      SpravLayer ghost = User.enterInvisibleSprav(g.parentLayer, "Goods");
      assertFalse(MainPanel.layers.contains(ghost));
      Tables.append("Goods", "Shop Menu", "1", "cherry", "", "", "");
      User.reloadContentAndWait(ghost);
      assertEquals(stored("Goods"), shown(ghost));
      User.openInput(g);
      assertTrue(g.inputLayer.isShowing());
    });
    SpravLayer[] ghost = new SpravLayer[1];
    edt(() -> ghost[0] = User.enterInvisibleSprav(g.parentLayer, "Goods"));
    String id = Tables.append("Goods", "Shop Menu", "1", "date", "", "", "");
    // reloadContent returns before the rows arrive, so the test polls until the newly stored row
    // shows.
    edt(() -> User.reloadContent(ghost[0]));
    StandIn.waitFor(() -> shown(ghost[0]).contains(id + "=date"));
    assertEquals(stored("Goods"), shown(ghost[0]));
    // enterVisibleSprav opens the named table on top of the shown layers.
    edt(() -> User.enterVisibleSprav(g, "Suppliers"));
    assertEquals("Suppliers", top().layerName);
  }
}
