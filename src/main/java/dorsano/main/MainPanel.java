/*
 * Root layered container of the client. The three-argument constructor stores itself and the top
 * container in static fields and adds a background panel, status bar and style switch button to
 * the given layered pane. removeLayer also drops a layer's shadow, its input layer and a docs
 * layer's filter layer, and may report the change to the server. logOff escapes layers from the
 * top down, signs out and ends in exitOrRestart. exitOrRestart exits the process in application
 * mode; in applet mode it rebuilds the status bar and reopens the connection dialog.
 */
package dorsano.main;

import dorsano.gui.BackgroundPanel;
import dorsano.gui.StatusBar;
import dorsano.gui.StyleSwitchButton;
import dorsano.layers.FilterLayer;
import dorsano.layers.InputLayer;
import dorsano.layers.Layer;
import dorsano.layers.docs.DocsLayer;
import dorsano.net.ServerClient;
import dorsano.net.tasks.ResponseListener;
import dorsano.user.User;

import java.awt.Container;
import java.awt.event.ComponentEvent;
import java.util.Vector;

import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class MainPanel
  extends JLayeredPane
  implements ResponseListener
{
  /**
   * Set only by the three-argument constructor; the no-argument constructor leaves it as it was.
   */
  public static MainPanel mainPanel = null;
  private static Container topContainer = null;
  /**
   * Shared list of open layers read by the repaint tasks and by logOff; nothing in this class adds
   * to or removes from it.
   */
  public static Vector layers = new Vector();
  public JLayeredPane layeredPane = null;
  public BackgroundPanel background = null;
  public StatusBar statusBar = null;
  public StyleSwitchButton styleSwitchButton = null;
  /**
   * Kept so exitOrRestart can take the previous dialog out of the layered pane before showing a
   * new one.
   */
  private static ConnectionDialog connectionDialog = null;
  
  public MainPanel() {}
  
  public MainPanel(Container container, JLayeredPane pane, String name)
  {
    mainPanel = this;
    topContainer = container;
    // Panel and background take the container's current size. The status bar is 20 high and 22
    // above the bottom, e.g. y = 578 in a 600-pixel container.
    setBounds(0, 0, container.getWidth(), container.getHeight());
    this.layeredPane = pane;
    this.background = new BackgroundPanel(name);
    this.background.setBounds(0, 0, container.getWidth(), container.getHeight());
    // Depths are background 0, status bar 100 and style switch button 101, so the button draws
    // above the status bar and both above the background.
    this.layeredPane.add(this.background, new Integer(0));
    this.statusBar = new StatusBar(this);
    this.statusBar.setBounds(0, mainPanel.getHeight() - 22, mainPanel.getWidth(), 20);
    // Offsets are measured from the bar's right edge: on an 800-wide bar the progress bar starts
    // at x 660 and the feedback light at x 640.
    this.statusBar.progressBar.setBounds(this.statusBar.getWidth() - 140, 2, 100, 17);
    this.statusBar.feedbackLight.setBounds(this.statusBar.getWidth() - 160, 2, 17, 17);
    this.layeredPane.add(this.statusBar, new Integer(100));
    this.styleSwitchButton = new StyleSwitchButton(this);
    this.styleSwitchButton.resize();
    this.layeredPane.add(this.styleSwitchButton, new Integer(101));
  }
  
  /**
   * Replaces the static reference, so exitOrRestart later removes only the newest dialog.
   */
  public final void showConnectionDialog()
  {
    connectionDialog = new ConnectionDialog(topContainer, this);
    connectionDialog.setVisible(true);
  }
  
  public final void addPanel(JPanel panel, Integer depth)
  {
    this.layeredPane.add(panel, depth);
    Utils.runAfterDelay(0L);
  }
  
  public final void removeLayer(Layer layer)
  {
    // Each piece is removed from both the layered pane and the layer's root container; removing a
    // component that is not a child changes nothing.
    this.layeredPane.remove(layer);
    if (layer.shadow != null) {
      this.layeredPane.remove(layer.shadow);
    }
    layer.root.remove(layer);
    if (layer.inputLayer != null)
    {
      this.layeredPane.remove(layer.inputLayer);
      if (layer.inputLayer.shadow != null) {
        this.layeredPane.remove(layer.inputLayer.shadow);
      }
      layer.root.remove(layer.inputLayer);
    }
    // The cast relies only on layerType, so a layer typed "Docs Layer" must be a DocsLayer.
    if (layer.layerType.equals("Docs Layer"))
    {
      DocsLayer docsLayer = (DocsLayer)layer;
      if (docsLayer.filterLayer != null)
      {
        this.layeredPane.remove(docsLayer.filterLayer);
        if (docsLayer.filterLayer.shadow != null) {
          this.layeredPane.remove(docsLayer.filterLayer.shadow);
        }
        layer.root.remove(docsLayer.filterLayer);
      }
    }
    // With suppressRepaint set, repainting is left to the caller.
    if (!AppState.suppressRepaint) {
      this.layeredPane.repaint();
    }
    // The server hears of the change only when no toolbox is open, the layer's floor is above 1
    // and the user code's preReportChangingLayer hook returns true.
    if ((AppState.toolBox == null) && (layer.layerFloor > 1) && 
      (User.getUserCode().preReportChangingLayer(layer, Utils.getActiveLayer(), false)))
    {
      ServerClient.reportLayerChange(layer, Utils.getActiveLayer(), false);
    }
  }
  
  public final void closeLayer(InputLayer layer)
  {
    // Takes an input or filter form off screen without escape(), which the toolbox refuses.
    layer.setVisible(false);
    if (layer.shadow != null) {
      layer.shadow.setVisible(false);
    }
    removeLayer(layer);
  }
  
  public static void logOff()
  {
    // Set first so getServerResponce and exitOrRestart treat every later call as part of this
    // sign-out.
    AppState.loggingOff = true;
    try
    {
      // Queued before teardown, so a further exitOrRestart(2) follows three seconds after the
      // event thread runs it.
      DelayedExitTask exitTask = new DelayedExitTask();
      SwingUtilities.invokeLater(exitTask);
      if (AppState.toolBox != null) {
        AppState.toolBox.close();
      }
      if ((layers != null) && (layers.size() > 0))
      {
        Layer activeLayer = Utils.getActiveLayer();
        // An open input or filter form is left through its own escape or close before the general
        // loop runs.
        if (activeLayer.layerType.equals("Input Layer"))
        {
          Utils.showMessageImmediately("Logging off : leaving Input Form...");
          ((InputLayer)activeLayer).escape();
        }
        if (activeLayer.layerType.equals("Filter Layer"))
        {
          Utils.showMessageImmediately("Logging off : leaving Filter Form...");
          ((FilterLayer)activeLayer).close();
        }
        // The top layer is escaped until only the bottom one is left. An input form whose escape is
        // refused (its edit lock cannot be released) is taken off without it, so the loop ends.
        while (layers.size() > 1)
        {
          activeLayer = Utils.getActiveLayer();
          Utils.showMessageImmediately("Logging off : leaving : " + activeLayer.layerName);
          Utils.getActiveLayer().escape();
          if (Utils.getActiveLayer() == activeLayer && activeLayer.layerType.equals("Input Layer")) {
            mainPanel.closeLayer((InputLayer) activeLayer);
          }
        }
      }
      Utils.showMessageImmediately("Logging off : shutting down... ");
      ServerClient.getInstance().signOut();
    }
    catch (Exception e) {}
    // Failures in teardown or sign-out are ignored so this call always happens.
    exitOrRestart(0);
  }
  
  /**
   * Outside a sign-out every response is ignored; during one, any response triggers
   * exitOrRestart(1).
   */
  public void getServerResponce(String[] response)
  {
    if (AppState.loggingOff) {
      exitOrRestart(1);
    }
  }
  
  public String getReportableLayerName()
  {
    return "Main Panel";
  }
  
  public static void exitOrRestart(int status)
  {
    // A null or already stopped feedback channel throws inside the try, and that is ignored so the
    // exit path continues.
    Utils.stopDownload();
    try
    {
      AppState.feedbackChannel.flagRun = false;
      AppState.feedbackChannel.interrupt();
      AppState.feedbackChannel.stop();
    }
    catch (Exception e) {}
    // Status 0 comes from logOff, 1 from a server response and 2 from DelayedExitTask. In
    // application mode the first of these ends the process with its code.
    if (AppState.runMode.equals("Application"))
    {
      System.exit(status);
      return;
    }
    // Applet mode: clear the session, rebuild the status bar and ask for a new connection, once per
    // sign-out (logOff and its DelayedExitTask both come here)
    if (!AppState.loggingOff) {
      return;
    }
    // Cleared before the rebuild, so the first of the three calls restarts and the later ones
    // return at the check above.
    AppState.loggingOff = false;
    // Only the current top layer is removed here.
    Layer activeLayer = Utils.getActiveLayer();
    if (activeLayer != null) {
      mainPanel.removeLayer(activeLayer);
    }
    // The status bar is replaced by a new one with the constructor's geometry, and the application
    // and session names are cleared.
    mainPanel.layeredPane.remove(mainPanel.statusBar);
    AppState.applicationName = "";
    AppState.sessionName = "";
    mainPanel.statusBar = new StatusBar(mainPanel);
    mainPanel.statusBar.setBounds(0, mainPanel.getHeight() - 22, mainPanel.getWidth(), 20);
    mainPanel.statusBar.progressBar.setBounds(mainPanel.statusBar.getWidth() - 140, 2, 100, 17);
    mainPanel.statusBar.feedbackLight.setBounds(mainPanel.statusBar.getWidth() - 160, 2, 17, 17);
    mainPanel.layeredPane.add(mainPanel.statusBar, new Integer(100));
    // The old dialog is taken out of the layered pane before a new one is made and shown.
    if (connectionDialog != null) {
      mainPanel.layeredPane.remove(connectionDialog);
    }
    connectionDialog = new ConnectionDialog(topContainer, mainPanel);
    connectionDialog.setVisible(true);
  }
  
  /**
   * Fits panel and background to the resized component. The status bar goes 56 pixels above the
   * bottom, not 22 as in the constructor, e.g. y = 544 for a 600-pixel applet, then lays out its
   * contents with resize().
   */
  public final void resizeTo(ComponentEvent event)
  {
    setSize(event.getComponent().getWidth(), event.getComponent().getHeight());
    this.background.setBounds(0, 0, event.getComponent().getWidth(), event.getComponent().getHeight());
    this.statusBar.setBounds(0, getHeight() - 56, getWidth(), 20);
    this.statusBar.resize();
  }
  
  public static Container getTopContainer()
  {
    return topContainer;
  }
  
  /**
   * Null until a MainPanel is built with the three-argument constructor.
   */
  public static MainPanel getMainPanel()
  {
    return mainPanel;
  }
  
  public final StatusBar getStatusBar()
  {
    return this.statusBar;
  }
}
