package applethost;

import dorsano.main.MainApplet;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Properties;

/**
 * Stand-in for a browser's applet plug-in, which Java 17 no longer has: it does the host's part
 * and no more. A Frame holds dorsano.main.MainApplet, this stub answers the applet's parameters
 * (given as name=value arguments: AppName, ip, port1, port2, id, pass, pageParameter), then
 * init() and start() are called. Closing the frame ends the program.
 */
public final class AppletHost implements AppletStub {

  private final Properties parameters = new Properties();
  private final MainApplet applet;

  public AppletHost(MainApplet applet, String... nameValues) {
    this.applet = applet;
    for (String nameValue : nameValues) {
      int eq = nameValue.indexOf('=');
      parameters.setProperty(nameValue.substring(0, eq), nameValue.substring(eq + 1));
    }
  }

  public static void main(String[] args) {
    MainApplet applet = new MainApplet();
    applet.setStub(new AppletHost(applet, args));
    Frame frame = new Frame("Dorsano 3.1 applet");
    frame.add(applet);
    frame.setBounds(50, 40, 1200, 800);
    frame.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        applet.stop();
        applet.destroy();
        System.exit(0);
      }
    });
    frame.setVisible(true);
    applet.init();
    applet.start();
  }

  @Override
  public boolean isActive() {
    return true;
  }

  @Override
  public URL getDocumentBase() {
    return getCodeBase();
  }

  @Override
  public URL getCodeBase() {
    return MainApplet.class.getProtectionDomain().getCodeSource().getLocation();
  }

  @Override
  public String getParameter(String name) {
    return parameters.getProperty(name);
  }

  @Override
  public AppletContext getAppletContext() {
    return null;
  }

  @Override
  public void appletResize(int width, int height) {
    applet.setSize(width, height);
  }
}
