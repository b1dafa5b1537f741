package dorsano.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javax.swing.AbstractButton;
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

  static JFrame frame;
  static ConnectionDialog dialog;

  @BeforeAll
  static void start() throws Exception {
    SwingUtilities.invokeAndWait(new ClientStartTask());
    frame = (JFrame) MainFrame.currentFrame;
    SwingUtilities.invokeAndWait(() -> dialog = find(frame.getLayeredPane(), ConnectionDialog.class).get(0));
  }

  @Test
  @Order(1)
  void windowOpensWithConnectionDialog() {
    assertEquals(1200, frame.getWidth());
    assertEquals(800, frame.getHeight());
    assertTrue(frame.getTitle().startsWith("Dorsano 3.1"));
    assertTrue(dialog.isShowing());
    List<String> labels = new ArrayList<>();
    for (JLabel l : find(dialog, JLabel.class)) {
      labels.add(l.getText());
    }
    assertTrue(labels.containsAll(List.of("Server Name:", "Application Name:", "Server Port:",
        "Service Port:", "User Name :", "Password:")), labels.toString());
    assertEquals("8081", dialog.serverPortField.getText());
    assertEquals("8082", dialog.feedbackPortField.getText());
    assertTrue(button(dialog, "Enter") != null && button(dialog, "Cancel") != null);
  }

  @Test
  void portThatIsNotANumberIsMarked() throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      dialog.serverPortField.setText("80x1");
      button(dialog, "Enter").doClick();
    });
    assertEquals(Color.red, dialog.serverPortField.getBackground());
    assertEquals(Color.white, dialog.feedbackPortField.getBackground());
    assertEquals("Please check your input", statusMessage());
  }

  @Test
  void noServerListeningShowsTheFailureAndDialogStays() throws Exception {
    int port;
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    String freePort = "" + port;
    SwingUtilities.invokeAndWait(() -> {
      dialog.serverPortField.setText(freePort);
      button(dialog, "Enter").doClick();
    });
    long end = System.currentTimeMillis() + 10000;
    while (!statusMessage().startsWith("D : *") && System.currentTimeMillis() < end) {
      Thread.sleep(100);
    }
    assertTrue(statusMessage().startsWith("D : *"), statusMessage());
    assertTrue(dialog.isShowing() && button(dialog, "Enter").isEnabled());
    assertEquals(Color.white, dialog.serverPortField.getBackground());
  }

  @Test
  void cancelAndCloseBoxEndTheProgram() throws Exception {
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
    SwingUtilities.invokeLater(() -> {
      if (args[0].equals("cancel")) {
        button(dialog, "Cancel").doClick();
      } else {
        frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
      }
    });
    Thread.sleep(20000);
    System.exit(3);
  }

  static String statusMessage() throws Exception {
    Field f = MainPanel.getMainPanel().statusBar.getClass().getDeclaredField("message");
    f.setAccessible(true);
    return (String) f.get(MainPanel.getMainPanel().statusBar);
  }

  static AbstractButton button(Container c, String text) {
    for (AbstractButton b : find(c, AbstractButton.class)) {
      if (text.equals(b.getText())) {
        return b;
      }
    }
    return null;
  }

  static <T> List<T> find(Container c, Class<T> type) {
    List<T> found = new ArrayList<>();
    for (Component child : c.getComponents()) {
      if (type.isInstance(child)) {
        found.add(type.cast(child));
      }
      if (child instanceof Container) {
        found.addAll(find((Container) child, type));
      }
    }
    return found;
  }
}
