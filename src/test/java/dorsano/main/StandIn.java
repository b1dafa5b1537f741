package dorsano.main;

import dorsano.gui.StatusButton;
import dorsano.net.ServerClient;
import java.awt.Component;
import java.awt.Container;
import dorsano.user.User;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.nio.file.Files;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import standin.StandInServer;

/**
 * Test fixture: the stand-in server on free ports with a fresh data folder, and the client window
 * pointed at it, as the program starts it. Each test class runs in a JVM of its own (see the pom),
 * since the client keeps its state in statics.
 */
public final class StandIn {

  public static StandInServer server;
  public static Properties settings = new Properties();

  /** Starts the stand-in with the settings file's admin, then the client with its dialog. */
  public static void start() throws Exception {
    try (InputStream in = new FileInputStream("stubs/standin.properties")) {
      settings.load(in);
    }
    settings.setProperty("port", "0");
    settings.setProperty("feedbackPort", "0");
    settings.setProperty("log", "false");
    settings.setProperty("data", Files.createTempDirectory("standin").toString());
    startServer();
    SwingUtilities.invokeAndWait(() -> {
      User.setUserCode();
      User.startClientApplication(50, 40, 1200, 800, "", "", server.getPort(), server.getFeedbackPort(), "", "", "");
    });
  }

  /** Starts the stand-in again on the same data (after stop(), or the first time). */
  public static void startServer() throws Exception {
    server = new StandInServer(settings);
    server.start();
    AppState.serverPort = server.getPort();
    AppState.feedbackPort = server.getFeedbackPort();
    ServerClient.serverAddress = InetAddress.getByName("");
    ServerClient.socketAddress = new InetSocketAddress(ServerClient.serverAddress, server.getPort());
  }

  /** Signs in through the connection dialog as a user does; true once signed in, false when refused. */
  public static boolean signIn(String application, String user, String password) throws Exception {
    ConnectionDialog dialog = find(MainFrame.currentFrame, ConnectionDialog.class).get(0);
    String before = AppState.sessionName;
    SwingUtilities.invokeAndWait(() -> {
      Utils.showMessage("");
      dialog.serverPortField.setText("" + server.getPort());
      dialog.feedbackPortField.setText("" + server.getFeedbackPort());
      dialog.applicationField.setText(application);
      dialog.userField.setText(user);
      dialog.passwordField.setText(password);
      button(dialog, "Enter").doClick();
    });
    waitFor(() -> message().startsWith("D : *") || ((JFrame) MainFrame.currentFrame).getTitle().contains(" as "));
    if (!((JFrame) MainFrame.currentFrame).getTitle().contains(" as " + user + " ")) {
      return false;
    }
    // The first ping binds the feedback channel to the session; its echo turns the light back on.
    StatusButton light = MainPanel.getMainPanel().statusBar.feedbackLight;
    waitFor(() -> light.getStatus() == StatusButton.STATUS_PINGING);
    waitFor(() -> light.getStatus() == StatusButton.STATUS_CONNECTED);
    return !AppState.sessionName.equals(before);
  }

  /** Signs in a second session beside the client's own, through the client's request code. */
  public static String[] signInOther(String application, String user, String password) {
    return request("Sign in", application, user, password, "");
  }

  /** Sends a request through the client's own channel. */
  public static String[] request(String... request) {
    return ServerClient.getInstance().talkToServer(request);
  }

  /**
   * Runs the body with AppState.sessionName set to another session, as that session's client would;
   * a starting menu it saves leaves this client's AppState.startingLayer as it was.
   */
  public static void as(String session, Runnable body) {
    String own = AppState.sessionName, entry = AppState.startingLayer;
    AppState.sessionName = session;
    try {
      body.run();
    } finally {
      AppState.sessionName = own;
      AppState.startingLayer = entry;
    }
  }

  public static String message() {
    try {
      Field f = MainPanel.getMainPanel().statusBar.getClass().getDeclaredField("message");
      f.setAccessible(true);
      return (String) f.get(MainPanel.getMainPanel().statusBar);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  public static AbstractButton button(Container c, String text) {
    for (AbstractButton b : find(c, AbstractButton.class)) {
      if (text.equals(b.getText())) {
        return b;
      }
    }
    return null;
  }

  public static <T> List<T> find(Container c, Class<T> type) {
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

  public static void waitFor(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 40000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
  }
}
