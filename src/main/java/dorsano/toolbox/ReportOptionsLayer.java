/*
 * Builds a toolbox layer from one split definition line and pushes it onto
 * ToolboxPanel.layerStack. The constructor reads name, type, bounds, spacing and two fonts from
 * fixed positions, creates the windows, then restores the first window from position 24 onward.
 * readResourceLines loads a text resource from the pics folder beside MainPanel and splits it into
 * lines.
 */
package dorsano.toolbox;

import dorsano.layers.Layer;
import dorsano.layers.LayerWindow;
import dorsano.main.AppState;
import dorsano.main.MainPanel;

import java.awt.Font;
import java.io.InputStream;
import java.net.URL;

public class ReportOptionsLayer extends Layer {
  
  /**
   * Returns null if the resource is missing or cannot be read; only CRLF separates lines, so
   * LF-only text comes back as one string.
   */
  public static String[] readResourceLines(String r) {
      URL url;
      InputStream in;
      try {
      String options;
      url = MainPanel.class.getResource("pics/" + r);
      in = url.openStream();
      byte[] bytes = in.readAllBytes();
       options = new String(bytes);
      in.close();
      return options.split("\r\n");
      }
      catch (Exception c) {
        return null;
      }
    }

   public ReportOptionsLayer(String[] lineparts) {
    root = ToolboxPanel.layerStack;
    // The parent is the active record of the layer currently on top, or 0 when the stack is empty.
    parentRecordId = 0L;
    if (root.size() > 0) {
      Layer l = (Layer) root.lastElement();
      if (l != null) parentRecordId = l.getActiveRecordId();
    }
    layerName = lineparts[3];
    layerType = lineparts[4];
    x = Integer.parseInt(lineparts[6]);
    y = Integer.parseInt(lineparts[7]);
    dx = Integer.parseInt(lineparts[8]);
    dy = Integer.parseInt(lineparts[9]);
    verticalSpread = Integer.parseInt(lineparts[10]);
    // Each font uses three positions for name, style and size; "Dialog", 1, 12 gives a bold
    // 12-point font.
    int f = Integer.parseInt(lineparts[12]);
    int s = Integer.parseInt(lineparts[13]);
    font = new Font(lineparts[11], f, s);
    f = Integer.parseInt(lineparts[15]);
    s = Integer.parseInt(lineparts[16]);
    captionFont = new Font(lineparts[14], f, s);
    createLayerWindows();
    setBounds(x, y, dx, dy);
    setLayout(null);
    LayerWindow lw = (LayerWindow) layerWindows.firstElement();
    lw.deserialize(lineparts, 24);
    addMouseMotionListener(this);
    addMouseListener(this);
    mainPanel = ToolBox.toolboxPanel;
    addLayer(ToolboxPanel.layerStack);
    // The layer and its shadow stay hidden while AppState.suppressRepaint is set.
    shadow.setVisible(!AppState.suppressRepaint);
    setVisible(!AppState.suppressRepaint);
  }
}
