/*
 * Starts the client the way its launcher does, by running ClientStartTask on the event thread, and
 * keeps the frame and its connection dialog in statics for every test. The tests check the window
 * and the dialog's fields and buttons, a malformed port, a failed connect, and the status bar's
 * progress thread. Order puts the layout test first, before others change the port fields. The two
 * exits are checked in child JVMs that run this class's main, since cancelling or closing the
 * window ends the process.
 */
package dorsano.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorsano.gui.StatusBar;
import java.awt.Color;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The client as Main starts it: the window, the connection dialog and its checks, and the exits. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientStartTest {

  /**
   * Shared by all tests and by main in the child JVM; set once by start.
   */
  static JFrame frame;
  static ConnectionDialog dialog;

  @BeforeAll
  static void start() throws Exception {
    SwingUtilities.invokeAndWait(new ClientStartTask());
    frame = (JFrame) MainFrame.currentFrame;
    // The lookup walks live Swing components, so it runs on the event thread; get(0) expects the
    // dialog to exist as soon as the task returns.
    SwingUtilities.invokeAndWait(() -> dialog = StandIn.find(frame.getLayeredPane(), ConnectionDialog.class).get(0));
  }

  @Test
  @Order(1)
  void windowOpensWithConnectionDialog() {
    assertEquals(1200, frame.getWidth());
    assertEquals(800, frame.getHeight());
    assertTrue(frame.getTitle().startsWith("Dorsano 3.1"));
    assertTrue(dialog.isShowing());
    List<String> labels = new ArrayList<>();
    for (JLabel l : StandIn.find(dialog, JLabel.class)) {
      labels.add(l.getText());
    }
    assertTrue(labels.containsAll(List.of("Server Name:", "Application Name:", "Server Port:",
        "Service Port:", "User Name :", "Password:")), labels.toString());
    // With no ports given, the fields show 8081 and 8082.
    assertEquals("8081", dialog.serverPortField.getText());
    assertEquals("8082", dialog.feedbackPortField.getText());
    assertTrue(StandIn.button(dialog, "Enter") != null && StandIn.button(dialog, "Cancel") != null);
  }

  @Test
  void portThatIsNotANumberIsMarked() throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      // "80x1" is not a number, so Enter must mark only this field red and leave the service port
      // white.
      dialog.serverPortField.setText("80x1");
      StandIn.button(dialog, "Enter").doClick();
    });
    assertEquals(Color.red, dialog.serverPortField.getBackground());
    assertEquals(Color.white, dialog.feedbackPortField.getBackground());
    assertEquals("Please check your input", StandIn.message());
  }

  @Test
  void noServerListeningShowsTheFailureAndDialogStays() throws Exception {
    int port;
    // Opening and closing a socket on port 0 yields a port that was just free, so a connect there
    // should find no listener.
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    String freePort = "" + port;
    SwingUtilities.invokeAndWait(() -> {
      dialog.serverPortField.setText(freePort);
      StandIn.button(dialog, "Enter").doClick();
    });
    // Failures show in the status bar with the "D : *" prefix; the dialog must stay up with Enter
    // enabled, and the port field stays white because the number itself was valid.
    StandIn.waitFor(() -> StandIn.message().startsWith("D : *"));
    assertTrue(StandIn.message().startsWith("D : *"), StandIn.message());
    assertTrue(dialog.isShowing() && StandIn.button(dialog, "Enter").isEnabled());
    assertEquals(Color.white, dialog.serverPortField.getBackground());
  }

  @Test
  void busyAnimationStoppedRightAfterItsStartEnds() throws Exception {
    StatusBar bar = MainPanel.getMainPanel().statusBar;
    // The private thread field is read by reflection; it must be null again after each start-stop
    // pair.
    Field thread = StatusBar.class.getDeclaredField("thread");
    thread.setAccessible(true);
    // Five rounds with a 300 ms pause each check that a stop right after a start leaves no thread
    // behind.
    for (int i = 0; i < 5; i++) {
      SwingUtilities.invokeAndWait(() -> {
        bar.startProgress();
        bar.stopProgress();
      });
      Thread.sleep(300);
      assertNull(thread.get(bar), "run " + i);
    }
  }

  @Test
  void cancelAndCloseBoxEndTheProgram() throws Exception {
    // Each way runs in a fresh JVM with the same classpath, since ending the program ends that
    // JVM; exit code 0 within 30 seconds counts as success.
    for (String how : new String[] {"cancel", "close"}) {
      Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
          "-cp", System.getProperty("java.class.path"), ClientStartTest.class.getName(), how)
          .inheritIO().start();
      assertTrue(p.waitFor(30, TimeUnit.SECONDS), how);
      assertEquals(0, p.exitValue(), how);
    }
  }

  /** Started by cancelAndCloseBoxEndTheProgram in a second JVM: opens the client and leaves it. */
  public static void main(String[] args) throws Exception {
    start();
    // The action is queued on the event thread so that main can go on to its sleep.
    SwingUtilities.invokeLater(() -> {
      if (args[0].equals("cancel")) {
        StandIn.button(dialog, "Cancel").doClick();
      } else {
        frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
      }
    });
    // If the chosen exit does not end the process within 20 seconds, exit code 3 makes the
    // parent's check for 0 fail.
    Thread.sleep(20000);
    System.exit(3);
  }
}
