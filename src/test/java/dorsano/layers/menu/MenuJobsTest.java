/*
 * Drives the 30-line Desk menu, opened over the start menu, with keys, painted clicks and User
 * calls. The checks cover the selected line, the first row shown, the layers its lines open, and
 * that loading a form's design leaves the menu unchanged. Each click paints the menu first, so
 * that row positions follow the current scroll.
 */
package dorsano.layers.menu;

import static dorsano.layers.sprav.Tables.edt;
import static dorsano.layers.sprav.Tables.key;
import static dorsano.layers.sprav.Tables.later;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorsano.layers.Layer;
import dorsano.layers.Layers;
import dorsano.layers.custom.CustomLayer;
import dorsano.layers.sprav.Tables;
import dorsano.main.MainPanel;
import dorsano.main.StandIn;
import dorsano.main.Utils;
import dorsano.user.User;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The menu jobs (issue 10): a menu longer than its window, its links, and the menu calls of User. */
class MenuJobsTest {

  @BeforeAll
  static void start() throws Exception {
    Layers.start();
  }

  /** The menu "Desk" (30 lines) opened over the start menu with User.enterVisibleMenu. */
  static MenuLayer desk() throws Exception {
    // The one-element array carries the menu out of the lambda run by edt.
    MenuLayer[] m = new MenuLayer[1];
    edt(() -> {
      while (!Utils.getActiveLayer().layerName.equals("Shop Menu")) Utils.escape(Utils.getActiveLayer());
      m[0] = User.enterVisibleMenu(Utils.getActiveLayer(), "Desk");
      // Painted at once, as the screen would do, before any click reaches it.
      paint(m[0]);
    });
    return m[0];
  }

  /** Paints the menu as the screen does, then clicks the shown row; answers the line it selects. */
  static int click(MenuLayer d, int row, int count) throws Exception {
    edt(() -> paint(d));
    // x 40 lies inside the list, and y is the middle of the given shown row. With a 25 px caption
    // and 20 px rows, row 2 is at 25 + 40 + 10 = 75.
    Tables.click(d, 40, d.captionHeight + row * d.verticalSpread + d.verticalSpread / 2, MouseEvent.BUTTON1, count);
    return d.activeRecord;
  }

  static void paint(MenuLayer d) {
    d.paint(new BufferedImage(d.dx, d.dy, BufferedImage.TYPE_INT_RGB).getGraphics());
  }

  static int rows(MenuLayer d) {
    // Counts the rows that fit below the caption with 10 px spare. For example, a 300 px menu with
    // a 25 px caption and 20 px rows gives (300 - 25 - 10) / 20 = 13.
    return (d.dy - d.captionHeight - 10) / d.verticalSpread;
  }

  static Layer top() {
    return (Layer) MainPanel.layers.lastElement();
  }

  @Test
  void keysAndTheMouseReachEveryLineEnterOpensItsLinkAndEscReturns() throws Exception {
    MenuLayer d = desk();
    assertEquals("Desk", top().layerName);
    for (int i = 1; i < 30; i++) key(KeyEvent.VK_DOWN, 0);
    assertEquals(29, d.activeRecord);
    assertEquals(29, click(d, rows(d) - 1, 1));
    key(KeyEvent.VK_HOME, 0);
    assertEquals(0, d.activeRecord);
    key(KeyEvent.VK_END, 0);
    assertEquals(29, d.activeRecord);
    assertEquals(30 - rows(d), click(d, 0, 1));
    // Each pair gives the name and type of the layer that the line at that index opens.
    String[][] links = {{"Goods", "Table Layer"}, {"Memo", "Text Layer"}, {"Page", "Html Layer"}, {"Form", "Custom Layer"},
        {"Goods Service", "Menu Layer"}};
    key(KeyEvent.VK_HOME, 0);
    for (int i = 0; i < links.length; i++) {
      assertEquals(i, click(d, i, 1));
      key(KeyEvent.VK_ENTER, 0);
      assertEquals(links[i][0] + " " + links[i][1], top().layerName + " " + top().layerType);
      key(KeyEvent.VK_ESCAPE, 0);
      assertEquals(d, top());
    }
    click(d, 3, 2);
    assertEquals("Form", top().layerName);
    edt(() -> Utils.escape(top()));
    // The line is picked by its text and ends up as index 20.
    edt(() -> User.setActiveMenuRecord(d, "Line 20"));
    assertEquals(20, d.activeRecord);
    edt(() -> User.enterMenuLine("Memo"));
    assertEquals("Memo", top().layerName);
  }

  @Test
  void theFirstRowShownMovesOnlyAsFarAsTheSelectionLeavesTheWindow() throws Exception {
    MenuLayer d = desk();
    int n = rows(d);
    key(KeyEvent.VK_END, 0);
    click(d, n - 1, 1);
    key(KeyEvent.VK_UP, 0);
    key(KeyEvent.VK_UP, 0);
    assertEquals(30 - n, click(d, 0, 1), "rows stay while the selection is inside");
    key(KeyEvent.VK_UP, 0);
    assertEquals(29 - n, click(d, 0, 1), "one up from the first row shown scrolls one row");
    key(KeyEvent.VK_HOME, 0);
    for (int i = 0; i < n; i++) key(KeyEvent.VK_DOWN, 0);
    assertEquals(1, click(d, 0, 1), "one down from the last row shown scrolls one row");
    assertEquals(29, click(d, 40, 1), "a click below the list takes the last line");
  }

  @Test
  void aClickAboveTheFirstRowTakesTheFirstRowShownAndEnterOpensIt() throws Exception {
    edt(() -> MainPanel.getMainPanel().statusBar.toggleStyle());
    MenuLayer d = desk();
    d.verticalSpread = 20; // rows of a 10 pt font, as the menu options set them, under a 25 px caption
    // y 2 lies above the first row, inside the caption.
    Tables.click(d, 40, 2, MouseEvent.BUTTON1, 1);
    edt(() -> MainPanel.getMainPanel().statusBar.toggleStyle());
    assertEquals(0, d.activeRecord);
    key(KeyEvent.VK_ENTER, 0);
    assertEquals("Goods", top().layerName);
  }

  @Test
  void importingAFormsDesignIntoAMenuFailsAndLeavesTheMenuAsItWas() throws Exception {
    MenuLayer d = desk();
    edt(() -> d.activeRecord = 3);
    key(KeyEvent.VK_ENTER, 0);
    File file = File.createTempFile("form", ".design");
    // Run through later so that this thread can answer the file chooser; get then waits for the
    // export to end.
    CompletableFuture<Void> export = later(((CustomLayer) top())::exportCustomDesign);
    Tables.choose(file);
    export.get(20, TimeUnit.SECONDS);
    key(KeyEvent.VK_ESCAPE, 0);
    CompletableFuture<Void> load = later(d::importMenuDesign);
    Tables.choose(file);
    load.get(20, TimeUnit.SECONDS);
    // The failure shows up only as this message; the checks after it confirm the menu's name and
    // its 30 lines survived.
    assertTrue(StandIn.message().startsWith("MenuLayer : importDesign : e = "));
    assertEquals(d, top());
    assertEquals("Desk", d.layerName);
    assertEquals(30, d.records.size());
  }
}
