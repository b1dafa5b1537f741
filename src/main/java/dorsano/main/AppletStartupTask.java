/*
 * Runnable that waits two seconds, then copies the applet's parameters into AppState, turning each
 * missing one into an empty string. It then builds the MainPanel over the applet's layered pane
 * and installs the resize listener and SafeEventQueue. It opens the connection dialog when the
 * user code's preStartConnectionDialog hook asks for it. Last, it registers the applet itself as
 * key and mouse listener.
 */
package dorsano.main;

import dorsano.user.User;

import java.awt.event.KeyListener;
import java.awt.event.MouseListener;

import javax.swing.JApplet;

final class AppletStartupTask
  implements Runnable
{
  private JApplet applet;
  private String panelName;
  
  AppletStartupTask(JApplet applet, String panelName)
  {
    this.applet = applet;
    this.panelName = panelName;
  }
  
  public final void run()
  {
    try
    {
      Thread.sleep(2000L);
    }
    catch (Exception e) {}
    // Null becomes "" so ConnectionFieldUpdater always passes a string to setText.
    AppState.appNameParam = this.applet.getParameter("AppName");
    if (AppState.appNameParam == null) {
      AppState.appNameParam = "";
    }
    AppState.ipAddress = this.applet.getParameter("ip");
    if (AppState.ipAddress == null) {
      AppState.ipAddress = "";
    }
    AppState.port1 = this.applet.getParameter("port1");
    if (AppState.port1 == null) {
      AppState.port1 = "";
    }
    AppState.port2 = this.applet.getParameter("port2");
    if (AppState.port2 == null) {
      AppState.port2 = "";
    }
    AppState.id = this.applet.getParameter("id");
    if (AppState.id == null) {
      AppState.id = "";
    }
    AppState.passValue = this.applet.getParameter("pass");
    if (AppState.passValue == null) {
      AppState.passValue = "";
    }
    AppState.pageParameter = this.applet.getParameter("pageParameter");
    if (AppState.pageParameter == null) {
      AppState.pageParameter = "";
    }
    AppState.runMode = "Applet";
    AppState.appLabel = this.panelName;
    // A null layout means MainPanel and its children are placed only by their explicit setBounds
    // calls.
    this.applet.getContentPane().setLayout(null);
    MainFrame.mainPanel = new MainPanel(this.applet, this.applet.getRootPane().getLayeredPane(), "MainFrame");
    MainFrame.currentFrame = this.applet;
    // The constructor pushes this queue onto the system event queue, so errors in later event
    // dispatch are caught there.
    MainFrame.startupHelper = new SafeEventQueue();
    this.applet.addComponentListener(new AppletResizeListener(this));
    if (User.getUserCode().preStartConnectionDialog()) {
      MainPanel.getMainPanel().showConnectionDialog();
    }
    // The casts throw ClassCastException unless the applet implements KeyListener and
    // MouseListener.
    this.applet.addKeyListener((KeyListener)this.applet);
    this.applet.addMouseListener((MouseListener)this.applet);
  }
}
