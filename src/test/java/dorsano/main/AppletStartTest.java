/*
 * Runs the client through AppletHost against a StandIn server with a fresh temporary data folder,
 * then drives it with key and mouse events dispatched on the Swing event thread. The test waits
 * for a connection dialog prefilled with the admin id, signs in, moves between layers, signs out
 * with End and Enter, and checks that exactly one dialog comes back and stays single. It then
 * signs in again under a new session name, and signs out while an edit form holds a lock whose
 * session the server has already removed. Static helpers wrap dialog lookup, event dispatch and
 * the wait for the feedback light.
 */
package dorsano.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import applethost.AppletHost;
import dorsano.layers.sprav.SpravLayer;
import java.awt.AWTEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

/**
 * The client started as an applet by its host: sign-in, keys and clicks, sign-out and sign-in again,
 * and sign-out past an edit lock that cannot be released.
 */
class AppletStartTest {

  @Test
  void appletSignsInTakesKeysAndClicksSignsOutToOneDialogAndSignsInAgain() throws Exception {
    try (InputStream in = new FileInputStream("stubs/standin.properties")) {
      StandIn.settings.load(in);
    }
    StandIn.settings.setProperty("port", "0");
    StandIn.settings.setProperty("feedbackPort", "0");
    StandIn.settings.setProperty("log", "false");
    StandIn.settings.setProperty("data", Files.createTempDirectory("standin").toString());
    StandIn.startServer();
    String admin = StandIn.settings.getProperty("admin.id");
    // The host gets the ports the server reports, not the settings, and the admin's credentials as
    // name=value arguments, so the dialog must come up prefilled.
    AppletHost.main(new String[] {"port1=" + StandIn.server.getPort(), "port2=" + StandIn.server.getFeedbackPort(),
        "id=" + admin, "pass=" + StandIn.settings.getProperty("admin.password")});
    // Waiting on both the frame type and the user field makes sure the applet built the dialog and
    // copied the id argument into it before the dialog is read.
    StandIn.waitFor(() -> MainFrame.currentFrame instanceof MainApplet && dialogs().size() == 1
        && dialogs().get(0).userField.getText().equals(admin));
    ConnectionDialog dialog = dialogs().get(0);
    assertEquals("" + StandIn.server.getFeedbackPort(), dialog.feedbackPortField.getText());
    enter(dialog);
    assertEquals("admin", AppState.connectionKey);
    String first = AppState.sessionName;

    // Enter on the first admin layer opens "Application Owners"; a right click at (900, 600) with
    // button 3 then returns to "Main Admin Menu".
    send(new KeyEvent(MainFrame.currentFrame, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
    assertEquals("Application Owners", Utils.getActiveLayer().layerName);
    send(new MouseEvent(MainFrame.currentFrame, MouseEvent.MOUSE_CLICKED, 0, 0, 900, 600, 1, false, MouseEvent.BUTTON3));
    assertEquals("Main Admin Menu", Utils.getActiveLayer().layerName);

    // End then Enter picks the last menu line, which signs out here, since the wait that follows
    // expects the dialog back.
    send(new KeyEvent(MainFrame.currentFrame, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_END, KeyEvent.CHAR_UNDEFINED));
    send(new KeyEvent(MainFrame.currentFrame, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
    StandIn.waitFor(() -> dialogs().size() == 1 && dialogs().get(0).isShowing());
    ConnectionDialog again = dialogs().get(0);
    // The four-second pause gives a second dialog time to appear, so the list must still hold only
    // this one.
    Thread.sleep(4000);
    assertEquals(List.of(again), dialogs());
    assertTrue(again.isShowing());
    enter(again);
    // A new session name shows a fresh sign-in rather than a resumed session.
    assertTrue(!AppState.sessionName.equals(first) && !again.isShowing());

    // Signing out from "Edit Record" on a row whose lock can no longer be released (the session
    // was closed meanwhile) takes the form off and ends at the dialog.
    String session = AppState.sessionName;
    // Adds an owner row so that the table opened next has a row to edit.
    StandIn.request("Append Sprav Record", session, "Application Owners", "Main Admin Menu", "-1", "0", "3", "olga", "pw", "Active");
    send(new KeyEvent(MainFrame.currentFrame, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
    SpravLayer owners = (SpravLayer) Utils.getActiveLayer();
    // Opening the input form and switching its mode build Swing components, so both run on the
    // event thread and finish before the assert.
    SwingUtilities.invokeAndWait(() -> {
      owners.openInput();
      Utils.switchInputMode(owners.inputLayer, 4);
    });
    assertEquals(4, owners.inputLayer.editMode);
    String other = StandIn.signInOther("", admin, StandIn.settings.getProperty("admin.password"))[0];
    // The removal is sent from the second session because the client's own session is the one
    // being closed.
    StandIn.request("Remove Session", other, "AdminConsole", session, "Application Owners");
    SwingUtilities.invokeLater(MainPanel::logOff);
    StandIn.waitFor(() -> dialogs().size() == 1 && dialogs().get(0).isShowing());
    assertTrue(dialogs().get(0).isShowing());
    // After the sign-out no layer remains, so nothing of the edit form is left behind.
    assertTrue(MainPanel.layers.isEmpty());
  }

  /** Clicks Enter in the dialog and waits until the session's feedback light is on. */
  static void enter(ConnectionDialog dialog) throws Exception {
    // doClick must run on the event thread; invokeAndWait lets the click finish before polling
    // starts.
    SwingUtilities.invokeAndWait(() -> StandIn.button(dialog, "Enter").doClick());
    // Sign-in counts as done once a session name, an active layer and a non-zero light status all
    // exist; waitFor gives up after 40 seconds without failing, so callers assert afterwards.
    StandIn.waitFor(() -> !AppState.sessionName.isEmpty() && Utils.getActiveLayer() != null
        && MainPanel.getMainPanel().statusBar.feedbackLight.getStatus() != 0);
  }

  static void send(AWTEvent event) throws Exception {
    // dispatchEvent on the event thread has the frame handle the event as if typed, and the call
    // returns only after it is handled.
    SwingUtilities.invokeAndWait(() -> MainFrame.currentFrame.dispatchEvent(event));
  }

  static List<ConnectionDialog> dialogs() {
    // Dialogs sit in the main panel's layered pane; find walks it recursively, so nested
    // components are counted too.
    return StandIn.find(MainPanel.getMainPanel().layeredPane, ConnectionDialog.class);
  }
}
