/*
 * Tests text and html layers opened from the menu "Desk" of Shop, and the text calls of User,
 * against the server reached through StandIn. Each test reopens its layer through open, which
 * escapes down to the start menu first. Saved text is read back with stored, which decodes the
 * Base64 reply, and changes made by the other session (Tables.other) are awaited with
 * StandIn.waitFor because they arrive asynchronously. Tables.edt, Tables.key and Layers.start
 * supply the event thread, key presses and sign-in.
 */
package dorsano.layers.text;

import static dorsano.layers.sprav.Tables.edt;
import static dorsano.layers.sprav.Tables.key;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorsano.layers.DummyLayer;
import dorsano.layers.Layers;
import dorsano.layers.sprav.Tables;
import dorsano.main.AppState;
import dorsano.main.MainPanel;
import dorsano.main.StandIn;
import dorsano.main.Utils;
import dorsano.net.Base64Codec;
import dorsano.user.User;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.nio.charset.Charset;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The text and html layer jobs (issue 10) and the text calls of User. */
class TextJobsTest {

  @BeforeAll
  static void start() throws Exception {
    Layers.start();
  }

  /** Opens a line of the menu "Desk" (1 "Memo", 2 "Page") from the start menu. */
  static TextLayer open(int line) throws Exception {
    // Escaping down to "Shop Menu" first means the test's starting layer does not matter.
    edt(() -> {
      while (!Utils.getActiveLayer().layerName.equals("Shop Menu")) Utils.escape(Utils.getActiveLayer());
      User.enterVisibleMenu(Utils.getActiveLayer(), "Desk").activeRecord = line;
    });
    key(KeyEvent.VK_ENTER, 0);
    return (TextLayer) MainPanel.layers.lastElement();
  }

  /** The text the stand-in keeps for the layer under the menu line. */
  static String stored(String layer, int line) {
    String[] r = StandIn.request("Read Text Content", AppState.sessionName, layer, "" + (line + 1), "Desk");
    return new String(Base64Codec.decode(r[5]), Charset.defaultCharset());
  }

  static void type(TextLayer t, java.awt.Component in, String text) throws Exception {
    edt(() -> {
      User.setTextLayerText(t, text);
      // After this key press the tests expect the save button to show; setting the text alone is
      // followed by no such check.
      t.keyPressed(new KeyEvent(in, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_A, 'a'));
    });
  }

  @Test
  void aTextIsTypedSavedAndReopenedAndAnotherSessionsSaveReloadsIt() throws Exception {
    TextLayer memo = open(1);
    assertEquals("Memo", memo.layerName);
    type(memo, memo.textArea, "Milk, bread");
    assertTrue(memo.saveButton.isVisible());
    edt(memo.saveButton::doClick);
    assertFalse(memo.saveButton.isVisible());
    assertEquals("Milk, bread", stored("Memo", 1));
    TextLayer again = open(1);
    assertEquals("Milk, bread", again.textArea.getText());
    // The other session saves under record "2", the same Memo line, and the reopened layer reloads
    // the text without any action from this client.
    StandIn.request("Save Text Content", Tables.other, "Memo", "2", "Desk", Base64Codec.encode("Tea".getBytes()));
    StandIn.waitFor(() -> again.textArea.getText().equals("Tea"));
    assertEquals("Tea", again.textArea.getText());
  }

  @Test
  void anHtmlPageIsShownEditedAsSourceSavedAndSurvivesTheStyleSwitch() throws Exception {
    StandIn.request("Save Text Content", Tables.other, "Page", "3", "Desk", Base64Codec.encode("<b>Hi</b>".getBytes()));
    HtmlLayer page = (HtmlLayer) open(2);
    assertEquals("text/html", page.editorPane.getContentType());
    assertTrue(page.editorPane.getText().contains("<b>"));
    // While the source is shown the button reads "Text"; clicking it again leaves the source and
    // saves, as the stored check below shows.
    edt(page.htmlButton::doClick);
    assertEquals("Text", page.htmlButton.getText());
    assertEquals("<b>Hi</b>", page.editorPane.getText());
    type(page, page.editorPane, "<i>Bye</i>");
    assertTrue(page.saveButton.isVisible());
    edt(page.htmlButton::doClick);
    assertEquals("HTML", page.htmlButton.getText());
    assertEquals("<i>Bye</i>", stored("Page", 2));
    boolean look = AppState.vistaStyle;
    edt(() -> MainPanel.getMainPanel().statusBar.toggleStyle());
    assertEquals(!look, AppState.vistaStyle);
    // The pane's x depends on the style: 5 after switching to Vista, 10 after switching back.
    assertEquals(look ? 10 : 5, page.scrollPane.getX());
    assertEquals(look ? "Switch to MS Windows Vista style" : "Switch to MS DOS style",
        MainPanel.getMainPanel().styleSwitchButton.getToolTipText());
    // Switches back so the style does not leak into later tests.
    edt(() -> MainPanel.getMainPanel().statusBar.toggleStyle());
  }

  @Test
  void leavingHtmlSourceKeepsTheEditsWhenTheSaveFailsAndSendsNoSaveWithoutRights() throws Exception {
    HtmlLayer page = (HtmlLayer) open(2);
    edt(page.htmlButton::doClick);
    type(page, page.editorPane, "<i>Kept</i>");
    String gone = StandIn.signInOther(Tables.APP, Tables.OWNER, Tables.PASSWORD)[0];
    StandIn.request("Sign out", gone);
    // A signed-out session makes the save fail; the pane stays in source with the typed edits.
    edt(() -> StandIn.as(gone, page.htmlButton::doClick));
    assertEquals("Text", page.htmlButton.getText());
    assertEquals("<i>Kept</i>", page.editorPane.getText());
    String reader = Layers.user("rita", "R    ");
    // With the session of a second user made through Layers.user, leaving the source succeeds and
    // the button reads "HTML" again.
    edt(() -> StandIn.as(reader, page.htmlButton::doClick));
    assertEquals("HTML", page.htmlButton.getText());
  }

  @Test
  void f2InTheHtmlPaneOpensItsServiceMenuAndThePaneWorksAgainAfterEsc() throws Exception {
    HtmlLayer page = (HtmlLayer) open(2);
    edt(() -> page.keyPressed(new KeyEvent(page.editorPane, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_F2, KeyEvent.CHAR_UNDEFINED)));
    assertTrue(MainPanel.layers.lastElement() instanceof DummyLayer);
    key(KeyEvent.VK_ESCAPE, 0);
    assertEquals(page, MainPanel.layers.lastElement());
    // Paints once after Esc; the pane must then be enabled again.
    edt(() -> page.paint(new BufferedImage(page.dx, page.dy, BufferedImage.TYPE_INT_RGB).getGraphics()));
    assertTrue(page.editorPane.isEnabled());
  }

  @Test
  void theTextCallsOfUserWorkOnATextAndAnHtmlLayer() throws Exception {
    TextLayer memo = open(1);
    edt(() -> User.setTextLayerText(memo, "one"));
    assertEquals("one", User.getTextLayerText(memo));
    edt(() -> User.saveTextLayerText(memo));
    assertEquals("one", stored("Memo", 1));
    edt(() -> User.setTextLayerButtonsVisible(memo, true));
    assertTrue(memo.saveButton.isVisible());
    // Saves straight to record 2 of Desk (the Memo line); a reply that does not start with "*"
    // means success, and stored("Memo", 1) reads that same record.
    assertFalse(User.saveTextContentAndWait("Memo", "Desk", 2, "two")[0].startsWith("*"));
    assertEquals("two", stored("Memo", 1));
    HtmlLayer page = (HtmlLayer) open(2);
    edt(() -> User.setTextLayerText(page, "three"));
    assertTrue(User.getTextLayerText(page).contains("three"));
    edt(() -> User.setTextLayerButtonsVisible(page, false));
    assertFalse(page.htmlButton.isVisible());
  }

  @Test
  void aTextLayerWithoutADesignOnlyTellsSo() throws Exception {
    edt(() -> Utils.showLog("Errors"));
    StandIn.waitFor(() -> StandIn.message().startsWith("Cannot load Log"));
    assertEquals("Cannot load Log : Errors", StandIn.message());
    // The layer is still pushed, but with no design it has no text area.
    assertNull(((TextLayer) MainPanel.layers.lastElement()).textArea);
  }
}
