/*
 * Tests the table rules of SpravLayer against the server reached through StandIn, with Tables
 * providing the Shop application, a second session (Tables.other) and helpers that run on the
 * event thread. Most tests build their own empty Parts table through parts, which appends a new
 * Goods row and opens Parts under it, so rows left by one test do not reach another. Changes come
 * either from this client through keys, clicks and form calls, or from the other session through
 * raw requests. Results are checked both as shown (Tables.shown) and as stored (stored). Locks and
 * transactions started by the other session reach the client asynchronously, so tests poll with
 * StandIn.waitFor before asserting.
 */
package dorsano.layers.sprav;

import static dorsano.layers.sprav.Tables.edt;
import static dorsano.layers.sprav.Tables.key;
import static dorsano.layers.sprav.Tables.shown;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorsano.layers.InputField;
import dorsano.layers.Layer;
import dorsano.layers.LayerWindow;
import dorsano.main.AppState;
import dorsano.main.MainPanel;
import dorsano.main.StandIn;
import dorsano.main.Utils;
import dorsano.user.User;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import javax.swing.JComponent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules the table jobs rest on: insert position, sort order, delete cascade and rollback, lock refusal. */
class TableRulesTest {

  @BeforeAll
  static void start() throws Exception {
    // Signs in once for the whole class; every test below shares this session and the one in
    // Tables.other.
    Tables.start();
  }

  /** Deletes go without the warning, as after "Do not show warning again". */
  @BeforeEach
  void noWarning() {
    AppState.showingWaitCursor = true;
  }

  /** A fresh table "Parts" under a new Goods row, holding the given rows. */
  static SpravLayer parts(String... rows) throws Exception {
    // The Goods row is appended by the other session, so each call gets a new parent id and
    // therefore a Parts table that holds only the rows given here.
    String goods = Tables.append("Goods", "Shop Menu", "1", "box", "1", "", "");
    for (String r : rows) Tables.append("Parts", "Goods", goods, r);
    SpravLayer g = Tables.enterMenuLine(0);
    // Selects the last Goods row, where the row appended above is expected, so the Enter below
    // opens Parts under it rather than under an older row.
    edt(() -> g.activeRecord = g.records.size() - 1);
    key(KeyEvent.VK_ENTER, 0);
    return Tables.top();
  }

  /**
   * Reads the rows the server keeps under the same parent as the table, in stored order, to
   * compare with what the client shows.
   */
  static List<String> stored(SpravLayer t) {
    return Tables.stored(t.layerName, "" + t.parentRecordId, t.parentLayerName);
  }

  static void add(SpravLayer t, int row, String part, int modifiers) throws Exception {
    edt(() -> {
      t.activeRecord = row;
      // The form is opened only when it is not already showing, so repeated adds reuse one form.
      if (t.inputLayer == null || !t.inputLayer.isShowing()) t.openInput();
      Tables.field(t, "Part").textField.setText(part);
      // The modifiers decide where the row goes; the first test shows that only CTRL puts it
      // before the highlighted row.
      t.addRecord(t.findFocusedField(), modifiers);
    });
  }

  static String lock(SpravLayer t, int row) {
    SpravRecord r = (SpravRecord) t.records.get(row);
    // Asks for the lock as the other session and answers the first reply cell, which starts with
    // "*" when the lock is refused.
    return StandIn.request("Lock Record To Edit", Tables.other, t.layerName, "" + r.recordId)[0];
  }

  @Test
  void aNewRowGoesAfterTheHighlightedOneBeforeItOnlyWithCtrlAndNoRowIsSentTwice() throws Exception {
    SpravLayer p = parts("a", "b");
    // Traced: [a,b] becomes [a, after a, b]; with SHIFT, row 2 (b) gets "after last" behind it, so
    // SHIFT adds after just as no modifier does.
    add(p, 0, "after a", 0);
    add(p, 2, "after last", InputEvent.SHIFT_MASK);
    add(p, 1, "before after-a", InputEvent.CTRL_MASK);
    add(p, 0, "alt after a", InputEvent.ALT_MASK);
    // ALT also adds after, and CTRL before, giving the seven rows asserted below.
    add(p, 0, "before a", InputEvent.CTRL_MASK);
    List<String> rows = shown(p);
    assertEquals(List.of("before a", "a", "alt after a", "before after-a", "after a", "b", "after last"),
        rows.stream().map(r -> r.substring(r.indexOf('=') + 1)).toList());
    assertEquals(rows, stored(p));
    // Seven distinct ids for seven adds show that each add reached the server exactly once.
    assertEquals(7, rows.stream().map(r -> r.substring(0, r.indexOf('='))).distinct().count());
  }

  @Test
  void sortingOrdersByTheTextThenTheIdAndKeepsNonAsciiText() throws Exception {
    SpravLayer p = parts();
    String[] rows = {"15", "ab", "7", "ab", "9", "ab0", "12", "b", "11", "Яблоко", "10", "Як", "20", "", "3", "ab"};
    // Pairs of id and text become 8 rows of 8 cells each, with the count in front: 1 + 8 * 8 = 65
    // cells.
    String[] reply = new String[1 + rows.length / 2 * 8];
    reply[0] = "" + rows.length / 2;
    for (int i = 0; i < rows.length / 2; i++) {
      String[] r = {rows[2 * i], "0", "", "", rows[2 * i + 1], "", "", ""};
      System.arraycopy(r, 0, reply, 1 + 8 * i, 8);
    }
    edt(() -> p.loadRecords(reply));
    LayerWindow part = (LayerWindow) p.layerWindows.get(1);
    // A double-click on the Part column's heading turns sorting on.
    Tables.click(p, part.x + 20, part.y + 5, MouseEvent.BUTTON1, 2);
    assertTrue(p.sorted);
    // The empty text comes first; the three "ab" rows follow by numeric id, 3, 7, 15, which a
    // string order would not give ("15" before "3"); Cyrillic text stays intact and sorts after
    // Latin.
    assertEquals(List.of("20=", "3=ab", "7=ab", "15=ab", "9=ab0", "12=b", "11=Яблоко", "10=Як"), shown(p));
  }

  @Test
  void whileSortedTheLockCheckTheDeleteAndTheAddActOnTheHighlightedRow() throws Exception {
    SpravLayer p = parts("d", "c", "b", "a");
    LayerWindow part = (LayerWindow) p.layerWindows.get(1);
    Tables.click(p, part.x + 20, part.y + 5, MouseEvent.BUTTON1, 2);
    List<String> sorted = shown(p);
    assertTrue(sorted.get(0).endsWith("=a"));
    // Row 3 of the unsorted records is "a", which is row 0 of the sorted view, so the lock lands
    // on the row highlighted next.
    lock(p, 3);
    StandIn.waitFor(() -> !((SpravRecord) p.sortedRecords.get(0)).editLock.isEmpty());
    edt(() -> {
      p.activeRecord = 0;
      // Clears the message so the assertion below reads only what the delete reports.
      Utils.showMessage("");
    });
    key(KeyEvent.VK_DELETE, 0);
    assertEquals("Record locked down. Cannot delete.", StandIn.message());
    assertEquals(4, stored(p).size());
    edt(() -> p.activeRecord = 1);
    key(KeyEvent.VK_DELETE, 0);
    // Highlighted row 1 of the sorted view is "b"; it is the one removed, while the locked "a"
    // stays.
    assertFalse(stored(p).contains(sorted.get(1)));
    assertTrue(stored(p).contains(sorted.get(0)));
    add(p, 0, "after a", 0);
    // Adding a row ends the sorted view, and the new row is stored right after the sorted row it
    // was added to.
    assertFalse(p.sorted);
    List<String> rows = stored(p);
    assertEquals(rows, shown(p));
    assertTrue(rows.get(rows.indexOf(sorted.get(0)) + 1).endsWith("=after a"), rows.toString());
  }

  @Test
  void aDeleteTakesTheChildRowsInOneTransactionAndARefusedDeleteRollsThemBack() throws Exception {
    SpravLayer g = Tables.enterMenuLine(0);
    String boxId = Tables.append("Goods", "Shop Menu", "1", "crate", "1", "", "");
    Tables.append("Parts", "Goods", boxId, "lid");
    Tables.append("Parts", "Goods", boxId, "wall");
    Utils.reloadContentAndWait(g);
    SpravRecord crate = (SpravRecord) g.records.lastElement();
    StandIn.request("Lock Record To Edit", Tables.other, "Goods", boxId);
    StandIn.waitFor(() -> ((SpravRecord) g.records.lastElement()).editLock.equals(Tables.other));
    // The lock on the parent makes the delete fail, and the child deletes done with it must be
    // undone.
    edt(() -> User.deleteRecord(g, crate));
    assertTrue(Tables.stored("Goods", "", "").contains(boxId + "=crate"));
    // The first reply cell is the row count: both Parts rows are still there after the refused
    // delete.
    assertEquals("2", StandIn.request("Read Sprav Content", Tables.other, "Parts", boxId, "Goods", "1")[0]);
    StandIn.request("Unlock Record To Edit", Tables.other, "Goods", boxId);
    StandIn.waitFor(() -> ((SpravRecord) g.records.lastElement()).editLock.isEmpty());
    edt(() -> User.deleteRecord(g, crate));
    assertFalse(Tables.stored("Goods", "", "").contains(boxId + "=crate"));
    // Once the lock is released, the same delete removes the parent and both children.
    assertEquals("0", StandIn.request("Read Sprav Content", Tables.other, "Parts", boxId, "Goods", "1")[0]);
  }

  @Test
  void aRowLockedOrEnteredByAnotherSessionCannotBeEditedOrDeleted() throws Exception {
    SpravLayer p = parts("x", "y");
    lock(p, 0);
    SpravRecord x = (SpravRecord) p.records.get(0);
    StandIn.waitFor(() -> x.editLock.equals(Tables.other));
    edt(() -> Utils.showMessage(""));
    key(KeyEvent.VK_HOME, 0);
    key(KeyEvent.VK_DELETE, 0);
    assertEquals("Record locked down. Cannot delete.", StandIn.message());
    edt(p::openInput);
    // Mode 4 is asked for; staying at 0 means the edit was refused because the other session holds
    // the lock.
    edt(() -> Utils.switchInputMode(p.inputLayer, 4));
    assertEquals(0, p.inputLayer.editMode);
    assertEquals("IL : Record Locked for Editing by " + Tables.OWNER, StandIn.message());
    SpravRecord y = (SpravRecord) p.records.get(1);
    // The other session reports entering Notes under row y; this sets y.enterLock, which also
    // blocks the delete below.
    StandIn.request("Report Changing Layer", Tables.other, "Parts", "Notes", "" + y.recordId, "true");
    StandIn.waitFor(() -> y.enterLock.equals("1"));
    edt(() -> p.inputLayer.escape());
    edt(() -> {
      p.activeRecord = 1;
      Utils.showMessage("");
    });
    key(KeyEvent.VK_DELETE, 0);
    assertEquals("Record locked down. Cannot delete.", StandIn.message());
    assertEquals(2, stored(p).size());
  }

  @Test
  void ctrlArrowsInTheFormOfAnEmptyTableLeaveItInInputMode() throws Exception {
    SpravLayer p = parts();
    edt(p::openInput);
    InputField part = Tables.field(p, "Part");
    for (int code : new int[] {KeyEvent.VK_DOWN, KeyEvent.VK_UP}) {
      // Sent through later with a timeout, so a step that blocks the event thread, such as a modal
      // dialog, fails the test instead of hanging it.
      Tables.later(() -> p.inputLayer.keyPressed(new KeyEvent(part.textField, KeyEvent.KEY_PRESSED, 0,
          InputEvent.CTRL_MASK, code, KeyEvent.CHAR_UNDEFINED))).get(10, TimeUnit.SECONDS);
    }
    assertEquals(0, p.inputLayer.editMode);
    edt(() -> p.inputLayer.escape());
  }

  @Test
  void theBarsBrowseFindAndMoveButtonsOnAnEmptyTableLeaveTheFormInInputMode() throws Exception {
    SpravLayer p = parts();
    for (String tip : new String[] {"Open a form to browse", "Open a form to find a record containing",
        "Open a form to find a record starting", "Move to the next record down", "Move to the next record up"}) {
      // The three "Open" tips come first, so the form exists by the time the "Move" tips look in
      // the input layer's control bar.
      Layer layer = tip.startsWith("Move") ? p.inputLayer : p;
      for (JComponent b : StandIn.find(layer.controlBar, JComponent.class)) {
        if (b.getToolTipText() != null && b.getToolTipText().startsWith(tip)) Tables.later(() -> b.dispatchEvent(
            new MouseEvent(b, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1))).get(10, TimeUnit.SECONDS);
      }
    }
    assertEquals(0, p.inputLayer.editMode);
    edt(() -> p.inputLayer.escape());
  }

  @Test
  void aClickOnAnEmptyTableOrAboveTheFirstRowAndADoubleClickAboveTheColumnsTakeTheFirstRow() throws Exception {
    SpravLayer p = parts();
    // A click on row 0 of an empty table still leaves row 0 active.
    Tables.clickRow(p, 0, 0, 5);
    assertEquals(0, p.activeRecord);
    SpravLayer g = Tables.enterMenuLine(0);
    LayerWindow name = (LayerWindow) g.layerWindows.get(1);
    edt(() -> g.activeRecord = 2);
    // vistaStyle is reset in finally so the style change cannot leak into later tests.
    AppState.vistaStyle = true;
    try {
      Tables.click(g, name.x + 20, name.y + 2, MouseEvent.BUTTON1, 1);
    } finally {
      AppState.vistaStyle = false;
    }
    assertEquals(0, g.activeRecord);
    // y = 2 lies above the column windows; the double-click there opens Parts under the first
    // Goods row.
    Tables.click(g, name.x + 20, 2, MouseEvent.BUTTON1, 2);
    assertEquals("Parts", Tables.top().layerName);
    assertEquals(((SpravRecord) g.records.get(0)).recordId, Tables.top().parentRecordId);
  }

  @Test
  void deleteAllStopsAtARowItMayNotDelete() throws Exception {
    SpravLayer p = parts("1", "2", "3");
    lock(p, 1);
    SpravRecord two = (SpravRecord) p.records.get(1);
    StandIn.waitFor(() -> !two.editLock.isEmpty());
    edt(() -> p.activeRecord = 0);
    // Deleting runs in the background; importing stays true until it stops.
    edt(p::deleteAllContentInBackground);
    StandIn.waitFor(() -> !p.importing);
    assertFalse(p.importing);
    // Traced: starting at row 0, "1" is deleted, then the delete stops at the locked "2", so "2"
    // and "3" remain.
    assertEquals(List.of("2", "3"), stored(p).stream().map(r -> r.substring(r.indexOf('=') + 1)).toList());
  }

  @Test
  void aNumberColumnSortsByValueWithEmptyAndNonNumberCellsFirst() throws Exception {
    SpravLayer g = Tables.enterMenuLine(0);
    String[] qty = {"10", "2", "-3", "21", "", "1.5", "2", "x"};
    String[] reply = new String[1 + qty.length * 8];
    reply[0] = "" + qty.length;
    for (int i = 0; i < qty.length; i++) {
      // Rows get ids 1 to 8, names n0 to n7 and the Qty cell from qty; window 2 is the Qty column.
      String[] r = {"" + (i + 1), "0", "", "", "n" + i, qty[i], "", ""};
      System.arraycopy(r, 0, reply, 1 + 8 * i, 8);
    }
    edt(() -> g.loadRecords(reply));
    LayerWindow column = (LayerWindow) g.layerWindows.get(2);
    Tables.click(g, column.x + 20, column.y + 5, MouseEvent.BUTTON1, 2);
    // The empty cell (id 5) and "x" (id 8) come first, then -3, 1.5, the two 2s by id (2, 7), 10,
    // 21; compared as text, "10" would come before "2".
    assertEquals(List.of("5=n4", "8=n7", "3=n2", "6=n5", "2=n1", "7=n6", "1=n0", "4=n3"), shown(g));
  }

  @Test
  void editOnARowWhoseLockMarkerNoOneHoldsTakesTheLock() throws Exception {
    SpravLayer p = parts("x");
    SpravRecord x = (SpravRecord) p.records.get(0);
    edt(() -> {
      // Only the local marker is set; the server holds no lock, so the edit below can take it.
      x.editLock = Tables.other;
      p.openInput();
      Utils.switchInputMode(p.inputLayer, 4);
    });
    assertEquals(4, p.inputLayer.editMode);
    assertEquals(AppState.sessionName, x.editLock);
    // The other session is now refused, which shows that the lock is held on the server as well.
    assertTrue(lock(p, 0).startsWith("* record is being edited"));
    edt(() -> p.inputLayer.escape());
  }

  @Test
  void aRowAddedThroughTheUserFacadeTakesTheServersIdAndCanBeDeleted() throws Exception {
    SpravLayer p = parts("a");
    edt(() -> {
      SpravRecord b = User.createSpravRecord(p);
      User.setField(p, b, "Part", "b");
      p.records.add(b);
      p.activeRecord = 1;
      // The id answered for the added row matches the id now set on the record, so the delete
      // below can find it.
      assertEquals(User.addActiveSpravRecord(p), b.recordId);
      User.deleteRecord(p, b);
    });
    assertEquals(List.of("a"), stored(p).stream().map(r -> r.substring(r.indexOf('=') + 1)).toList());
  }

  @Test
  void aRolledBackDeleteOfAnotherSessionShowsTheRowAgain() throws Exception {
    SpravLayer p = parts("kept", "back");
    long back = ((SpravRecord) p.records.get(1)).recordId;
    StandIn.request("Start Long Transaction", Tables.other);
    StandIn.request("Delete Sprav Record", Tables.other, "Parts", "" + back);
    // The other session's delete inside its long transaction reaches this client, which drops the
    // row.
    StandIn.waitFor(() -> p.records.size() == 1);
    assertEquals(1, p.records.size());
    StandIn.request("Rollback Long Transaction", Tables.other);
    StandIn.waitFor(() -> p.records.size() == 2);
    // After the rollback the row is back, in the stored order.
    assertEquals(stored(p), shown(p));
  }

  @Test
  void switchingTheStyleThereAndBackKeepsTheRowMetricsOfATableWithAnImageColumn() throws Exception {
    SpravLayer g = Tables.enterMenuLine(0);
    BufferedImage image = new BufferedImage(g.dx, g.dy, BufferedImage.TYPE_INT_RGB);
    edt(() -> {
      // Each paint recomputes the metrics, so painting after each switch lets the values change
      // and then come back.
      g.paintComponent(image.getGraphics());
      int[] before = {g.captionHeight, g.verticalSpread, g.contentOffset};
      MainPanel.mainPanel.statusBar.toggleStyle();
      g.paintComponent(image.getGraphics());
      MainPanel.mainPanel.statusBar.toggleStyle();
      g.paintComponent(image.getGraphics());
      assertArrayEquals(before, new int[] {g.captionHeight, g.verticalSpread, g.contentOffset});
    });
  }

  @Test
  void anEditOrAnImageTheServerRefusesLeavesTheRowAsStoredAndTheFormInEditMode() throws Exception {
    // added by this session, so no Content Changed push reloads the rows under the edit
    String id = StandIn.request("Append Sprav Record", AppState.sessionName, "Goods", "Shop Menu", "1", "0", "4", "fig", "1", "", "")[1];
    SpravLayer g = Tables.enterMenuLine(0);
    SpravRecord fig = (SpravRecord) g.records.lastElement();
    edt(() -> {
      g.activeRecord = g.records.size() - 1;
      g.openInput();
      Utils.switchInputMode(g.inputLayer, 4);
    });
    // deleted meanwhile by this session, so no Content Changed push reloads the rows
    StandIn.request("Delete Sprav Record", AppState.sessionName, "Goods", id);
    edt(() -> {
      Tables.field(g, "Qty").textField.setText("5");
      // The row is already deleted on the server, so the replace is refused.
      g.replaceRecord(g.findFocusedField(), 0);
    });
    assertEquals(4, g.inputLayer.editMode);
    // The cells still hold what was loaded, not the "5" typed into Qty.
    assertEquals(List.of("fig", "1", "", ""), List.of(fig.content));
    assertEquals(AppState.sessionName, fig.editLock);
    edt(() -> g.inputLayer.escape());
    SpravFieldWindow pic = (SpravFieldWindow) g.layerWindows.get(4);
    File png = File.createTempFile("picture", ".png");
    ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", png);
    // The click opens a modal file dialog, so it runs through later while choose picks the file
    // from this thread.
    CompletableFuture<Void> upload = Tables.later(() -> pic.onClick(g, MouseEvent.BUTTON1, pic.x + 30, pic.y + 40));
    Tables.choose(png);
    upload.get(20, TimeUnit.SECONDS);
    // The Picture cell stays empty because the server refuses the upload for the deleted row.
    assertEquals("", fig.content[3]);
  }
}
