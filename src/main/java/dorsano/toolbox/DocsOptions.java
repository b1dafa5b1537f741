package dorsano.toolbox;

import dorsano.layers.Layer;
import dorsano.layers.LayerWindow;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.EventObject;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;

/**
 * Filtered Table (Docs Layer) Design Sub-Panel Facility. So far it holds only the members the
 * toolbox and the DocsOptions$N listeners call; its controls are not built yet.
 */
public class DocsOptions extends JPanel {

  /** Puts the docs layer back in the state saved in mainState; DocsOptions$47 calls it. */
  interface LayerHandler {
    void restore(Object state);
  }

  private Layer hostLayer = null;
  private static DocsOptions instance = null;
  /** Left null while nothing needs restoring; DocsOptions$47 then skips the restore. */
  LayerHandler layerHandler = null;
  Object mainState = null;

  /** Creates the design panel and places it on the given layer */
  public DocsOptions(Layer hostLayer) {
    this.hostLayer = hostLayer;
    setBackground(((LayerWindow)this.hostLayer.layerWindows.firstElement()).backColor);
    setLayout(null);
    setBounds(10, 20, hostLayer.getWidth() - 20, hostLayer.getHeight() - 30);
    hostLayer.add(this);
    instance = this;
  }

  public static DocsOptions getInstance() {
    return instance;
  }

  public final void setControlsEnabled(boolean mode) {
    Component[] comps = getComponents();
    for (int i = 0; i < comps.length; i++)
      comps[i].setEnabled(mode);
  }

  /**
   * The input form's window while the form is showing, otherwise the docs layer's main window:
   * the same choice SpravLayer.setStyle makes for the fonts.
   */
  public final LayerWindow getSelectedWindow() {
    Layer layer = ToolBox.currentLayer;
    if (layer.inputLayer != null && layer.inputLayer.isShowing())
      layer = layer.inputLayer;
    return (LayerWindow) layer.layerWindows.firstElement();
  }

  /** There are no font controls yet to bring in line with the layer. */
  public final void syncFontControls() {
  }

  // Entry points of the DocsOptions$N listeners. No control registers them yet, so each event
  // goes to one handler that does nothing.
  static void access$100(DocsOptions o, ActionEvent evt) { o.controlNotBuilt(evt); }
  static void access$200(DocsOptions o, ActionEvent evt) { o.controlNotBuilt(evt); }
  static void access$300(DocsOptions o, ActionEvent evt) { o.controlNotBuilt(evt); }
  static void access$400(DocsOptions o, ChangeEvent evt) { o.controlNotBuilt(evt); }
  static void access$500(DocsOptions o, ListSelectionEvent evt) { o.controlNotBuilt(evt); }
  static void access$600(DocsOptions o, ActionEvent evt) { o.controlNotBuilt(evt); }
  static void access$700(DocsOptions o, ActionEvent evt) { o.controlNotBuilt(evt); }
  static void access$800(DocsOptions o, ActionEvent evt) { o.controlNotBuilt(evt); }
  static void access$900(DocsOptions o, ActionEvent evt) { o.controlNotBuilt(evt); }
  static void access$1000(DocsOptions o, ActionEvent evt) { o.controlNotBuilt(evt); }
  static void access$1100(DocsOptions o, ActionEvent evt) { o.controlNotBuilt(evt); }
  static void access$1200(DocsOptions o, ActionEvent evt) { o.controlNotBuilt(evt); }
  static void access$1300(DocsOptions o, ActionEvent evt) { o.controlNotBuilt(evt); }
  static void access$1400(DocsOptions o, ActionEvent evt) { o.controlNotBuilt(evt); }
  static void access$1500(DocsOptions o, ActionEvent evt) { o.controlNotBuilt(evt); }
  static void access$1600(DocsOptions o, ActionEvent evt) { o.controlNotBuilt(evt); }
  static void access$1700(DocsOptions o, ActionEvent evt) { o.controlNotBuilt(evt); }
  static void access$1800(DocsOptions o, ActionEvent evt) { o.controlNotBuilt(evt); }
  static void access$1900(DocsOptions o, ActionEvent evt) { o.controlNotBuilt(evt); }
  static void access$2000(DocsOptions o, ActionEvent evt) { o.controlNotBuilt(evt); }
  static void access$2100(DocsOptions o, ActionEvent evt) { o.controlNotBuilt(evt); }
  static void access$2200(DocsOptions o, ActionEvent evt) { o.controlNotBuilt(evt); }
  static void access$2300(DocsOptions o, ActionEvent evt) { o.controlNotBuilt(evt); }
  static void access$2400(DocsOptions o, ActionEvent evt) { o.controlNotBuilt(evt); }
  static void access$2500(DocsOptions o, ActionEvent evt) { o.controlNotBuilt(evt); }
  static void access$2600(DocsOptions o, ActionEvent evt) { o.controlNotBuilt(evt); }
  static void access$2700(DocsOptions o, ActionEvent evt) { o.controlNotBuilt(evt); }
  static void access$2800(DocsOptions o, ActionEvent evt) { o.controlNotBuilt(evt); }
  static void access$2900(DocsOptions o, ActionEvent evt) { o.controlNotBuilt(evt); }
  static void access$3000(DocsOptions o, ActionEvent evt) { o.controlNotBuilt(evt); }
  static void access$3100(DocsOptions o, ActionEvent evt) { o.controlNotBuilt(evt); }
  static void access$3200(DocsOptions o, ActionEvent evt) { o.controlNotBuilt(evt); }
  static void access$3300(DocsOptions o, ActionEvent evt) { o.controlNotBuilt(evt); }
  static void access$3400(DocsOptions o, ActionEvent evt) { o.controlNotBuilt(evt); }
  static void access$3500(DocsOptions o, ActionEvent evt) { o.controlNotBuilt(evt); }
  static void access$3600(DocsOptions o, ActionEvent evt) { o.controlNotBuilt(evt); }
  static void access$3700(DocsOptions o, ActionEvent evt) { o.controlNotBuilt(evt); }
  static void access$3800(DocsOptions o, ActionEvent evt) { o.controlNotBuilt(evt); }
  static void access$3900(DocsOptions o, ActionEvent evt) { o.controlNotBuilt(evt); }
  static void access$4000(DocsOptions o, ActionEvent evt) { o.controlNotBuilt(evt); }
  static void access$4100(DocsOptions o, ListSelectionEvent evt) { o.controlNotBuilt(evt); }
  static void access$4200(DocsOptions o, ActionEvent evt) { o.controlNotBuilt(evt); }
  static void access$4300(DocsOptions o, ActionEvent evt) { o.controlNotBuilt(evt); }
  static void access$4400(DocsOptions o, ActionEvent evt) { o.controlNotBuilt(evt); }

  private void controlNotBuilt(EventObject evt) {
  }
}
