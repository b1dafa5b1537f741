/*
 * Runs in order against one client and one StandIn server. A wrong password leaves no session; the
 * admin's sign-in gives a titled window and a feedback channel that keeps pinging; rows written
 * before a stop are read back after a restart on the same data. Last, a second client JVM started
 * through main locks a row and closes its window; the lock count seen from another session must go
 * from 1 back to 0 once that process ends, showing that closing signs out and frees the lock.
 */
package dorsano.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorsano.gui.StatusButton;
import dorsano.main.AppState;
import dorsano.main.MainFrame;
import dorsano.main.MainPanel;
import dorsano.main.StandIn;
import java.io.File;
import java.util.concurrent.TimeUnit;
import javax.swing.JFrame;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Sessions against the stand-in: the admin's sign-in, the feedback channel, sign-out, restart. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StandInSessionTest {

  static String admin;
  static String password;

  @BeforeAll
  static void start() throws Exception {
    StandIn.start();
    admin = StandIn.settings.getProperty("admin.id");
    password = StandIn.settings.getProperty("admin.password");
  }

  /**
   * Runs first because it expects an empty session name, which the sign-in of the next test sets.
   */
  @Test
  @Order(1)
  void wrongPasswordIsRefusedAndTheDialogStays() throws Exception {
    assertFalse(StandIn.signIn("", admin, password + "x"));
    assertTrue(StandIn.message().startsWith("D : *"), StandIn.message());
    assertEquals("", AppState.sessionName);
  }

  @Test
  @Order(2)
  void adminSignsInAndTheFeedbackChannelKeepsPinging() throws Exception {
    assertTrue(StandIn.signIn("", admin, password), StandIn.message());
    // The title ends with the user and the address the client connected from, here loopback.
    assertTrue(((JFrame) MainFrame.currentFrame).getTitle().endsWith(" as " + admin + " from 127.0.0.1"));
    assertEquals("admin", AppState.connectionKey);
    assertEquals("Connected to Server as Admin", StandIn.message());
    StatusButton led = MainPanel.getMainPanel().statusBar.feedbackLight;
    // pingSentTime stays 0 until the first ping; waiting for a later value and a connected light
    // shows that pinging goes on rather than happening once.
    StandIn.waitFor(() -> FeedbackChannel.instance.pingSentTime != 0);
    long firstPing = FeedbackChannel.instance.pingSentTime;
    StandIn.waitFor(() -> FeedbackChannel.instance.pingSentTime != firstPing
        && led.getStatus() == StatusButton.STATUS_CONNECTED);
    assertTrue(FeedbackChannel.instance.pingSentTime > firstPing);
    assertEquals(StatusButton.STATUS_CONNECTED, led.getStatus());
  }

  @Test
  @Order(3)
  void rowsSurviveARestartOfTheStandIn() throws Exception {
    String[] added = StandIn.request("Append Sprav Record", AppState.sessionName, "Application Owners",
        "Main Admin Menu", "-1", "0", "3", "zoe", "secret", "Active");
    assertFalse(added[0].startsWith("*"), added[0]);
    // Fixing the ports makes the restart reuse them, and the data folder setting is unchanged, so
    // the appended row must still be there.
    StandIn.settings.setProperty("port", "" + StandIn.server.getPort());
    StandIn.settings.setProperty("feedbackPort", "" + StandIn.server.getFeedbackPort());
    StandIn.server.stop();
    StandIn.startServer();
    String session = StandIn.signInOther("", admin, password)[0];
    String[] rows = StandIn.request("Read Sprav Content", session, "Application Owners", "", "", "3");
    // zoe's is the only owner row in this fresh data folder, so the count is 1, her id is at index
    // 1 and her name at index 5 with 3 fields.
    assertEquals("1", rows[0]);
    assertEquals(added[1], rows[1]);
    assertEquals("zoe", rows[5]);
  }

  @Test
  @Order(4)
  void closingTheWindowSignsOutAndFreesTheLocks() throws Exception {
    String session = StandIn.signInOther("", admin, password)[0];
    String id = StandIn.request("Append Sprav Record", session, "Application Owners", "Main Admin Menu",
        "-1", "0", "3", "max", "pw", "Active")[1];
    // The child gets the ports, admin credentials and the row id as arguments and runs this
    // class's main.
    Process client = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), StandInSessionTest.class.getName(),
        "" + StandIn.server.getPort(), "" + StandIn.server.getFeedbackPort(), admin, password, id)
        .inheritIO().start();
    // The count stays "0" until the child has signed in and locked; waitFor returns anyway after
    // 40 seconds, so the count is asserted next.
    StandIn.waitFor(() -> !StandIn.request("Get Edit Lock Owners", session, "Application Owners", id)[0].equals("0"));
    assertEquals("1", StandIn.request("Get Edit Lock Owners", session, "Application Owners", id)[0]);
    assertTrue(client.waitFor(60, TimeUnit.SECONDS));
    assertEquals(0, client.exitValue());
    // Exit 0 means the child locked the row and closing its window ended it; a count of 0 shows
    // the lock went with its sign-out.
    assertEquals("0", StandIn.request("Get Edit Lock Owners", session, "Application Owners", id)[0]);
  }

  /** The other client of closingTheWindowSignsOutAndFreesTheLocks: signs in, locks the row, closes. */
  public static void main(String[] args) throws Exception {
    // The user code is set before the client starts, as StandIn.start does.
    dorsano.user.User.setUserCode();
    javax.swing.SwingUtilities.invokeAndWait(() -> dorsano.user.User.startClientApplication(50, 40, 1200, 800,
        "", "", Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2], args[3], ""));
    // With credentials passed in as arguments, pressing Enter is enough to sign in.
    javax.swing.SwingUtilities.invokeAndWait(() -> StandIn.button(MainFrame.currentFrame, "Enter").doClick());
    StandIn.waitFor(() -> ((JFrame) MainFrame.currentFrame).getTitle().contains(" as "));
    String[] lock = StandIn.request("Lock Record To Edit", AppState.sessionName, "Application Owners", args[4]);
    // Exit code 4 reports a lock held by another session, so the parent sees a nonzero exit.
    if (!lock[1].equals(AppState.sessionName)) {
      System.exit(4);
    }
    JFrame frame = (JFrame) MainFrame.currentFrame;
    // Closing is queued on the event thread while main sleeps; exit code 3 after 30 seconds is
    // reached only if closing did not end the process.
    javax.swing.SwingUtilities.invokeLater(() -> frame.dispatchEvent(
        new java.awt.event.WindowEvent(frame, java.awt.event.WindowEvent.WINDOW_CLOSING)));
    Thread.sleep(30000);
    System.exit(3);
  }
}
