package dorsano.toolbox;

import dorsano.layers.Layer;
import dorsano.layers.LayerWindow;

import java.awt.Component;

import javax.swing.JPanel;

/**
 * Table Layer Design Sub-Panel Facility. So far it holds only the members the toolbox calls; its
 * controls are not built yet.
 */
public class SpravOptions extends JPanel {

  private Layer hostLayer = null;
  private static SpravOptions instance = null;

  /** Creates the design panel and places it on the given layer */
  public SpravOptions(Layer hostLayer) {
    this.hostLayer = hostLayer;
    setBackground(((LayerWindow)this.hostLayer.layerWindows.firstElement()).backColor);
    setLayout(null);
    setBounds(10, 20, hostLayer.getWidth() - 20, hostLayer.getHeight() - 30);
    hostLayer.add(this);
    instance = this;
  }

  public static SpravOptions getInstance() {
    return instance;
  }

  public final void setControlsEnabled(boolean mode) {
    Component[] comps = getComponents();
    for (int i = 0; i < comps.length; i++)
      comps[i].setEnabled(mode);
  }

  /**
   * The input form's window while the form is showing, otherwise the table's main window: the
   * same choice SpravLayer.setStyle makes for the fonts.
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
}
