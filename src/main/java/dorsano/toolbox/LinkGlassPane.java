/*
 * Lets the user pick a layer, or a window inside one, as the source for an input field, using a
 * glass pane laid over the whole applet or frame. Mouse moves hit-test the topmost layer and
 * record the hovered layer and window. Painting outlines that target in red, boxes the input field
 * in magenta and draws a yellow line from the pointer to it. A click builds a descriptor string
 * from the target, passes left clicks on to the layer, stores the string in
 * inputField.supportedField and refreshes the table so the new link shows.
 */
package dorsano.toolbox;

import dorsano.layers.FilterLayer;
import dorsano.layers.InputField;
import dorsano.layers.InputLayer;
import dorsano.layers.Layer;
import dorsano.layers.LayerWindow;
import dorsano.main.AppState;
import dorsano.main.MainFrame;
import dorsano.main.MainPanel;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class LinkGlassPane extends JComponent {

    private Container topContainer = null;
    Layer hoveredLayer = null;
    LayerWindow hoveredWindow = null;
    private InputLayer inputLayer = null;
    InputField inputField = null;
    int mouseX, mouseY;
    Cursor waitCursor;
    /**
     * Installs itself as the glass pane of the top container, which is cast to JApplet in "Applet"
     * run mode and to JFrame otherwise.
     */
    public LinkGlassPane(InputLayer _inputLayer,InputField _inputField,final JTable table) {
      Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
      waitCursor = new Cursor(Cursor.WAIT_CURSOR);
      topContainer = MainPanel.getTopContainer();
      Container pane;
      MouseAdapter adapter;
      if (AppState.runMode.equals("Applet")) pane = ((JApplet) topContainer).getContentPane();
      else pane = ((JFrame) topContainer).getContentPane();
      inputLayer = _inputLayer;
      inputField = _inputField;
      adapter = new MouseAdapter() {
        public void mouseClicked(MouseEvent e){
          String hf = "";
          if (hoveredLayer != null) {
            // Descriptor format: a "Table Layer" named Orders with hovered window Total gives
            // "Table Layer:l:Orders:f:Total".
            hf = hoveredLayer.layerType + ":l:" + hoveredLayer.layerName;
            if (hoveredWindow != null) {
              hf = hf + ":f:" + hoveredWindow.name;
            }
            if (e.getButton() == MouseEvent.BUTTON1) {
              // The glass pane covers the whole frame, so the point is moved into layer
              // coordinates; a click at x=130 on a layer at x=100 reaches the layer as x=30.
              e.translatePoint(-hoveredLayer.x, -hoveredLayer.y);
              hoveredLayer.mouseClicked(e);
              MainFrame.currentFrame.setCursor(waitCursor);
              // A double click drops the hover, so the outline disappears until the next mouse
              // move; the descriptor was already built above.
              if (e.getClickCount() == 2) {
                hoveredLayer = null;
                hoveredWindow = null;
              }
            }
            // Any single non-left click makes the layer escape and drops the hover, but the
            // descriptor built above is still stored.
            if (e.getClickCount() == 1 && e.getButton() != MouseEvent.BUTTON1) {
              hoveredLayer.escape();
              MainFrame.currentFrame.setCursor(waitCursor);
              hoveredLayer = null;
              hoveredWindow = null;
            }
          }
          // Dummy layers yield an empty link, as does a click with nothing hovered.
          if (hf.startsWith("Dummy Layer:l:")) hf = "";
          inputField.supportedField = hf;
          ((AbstractTableModel) table.getModel()).fireTableDataChanged();
        }
      };
      addMouseListener(adapter);
      MouseMotionAdapter madapter = new MouseMotionAdapter() {
        public void mouseMoved(MouseEvent e){
          mouseX = e.getX(); mouseY = e.getY();
          Layer l;
          // Cleared on every move so that leaving the target also removes its highlight.
          hoveredLayer = null;
          hoveredWindow = null;
          // Only the last, topmost layer is tested; a filter layer is replaced by its docsLayer.
          l = (Layer) MainPanel.layers.lastElement();
          if (l.layerType.equals("Filter Layer")) l = ((FilterLayer) l).docsLayer;
          // Strict comparisons: a pointer exactly on the layer's edge counts as outside.
          if (l.x < mouseX && l.x + l.dx > mouseX && l.y < mouseY && l.y + l.dy > mouseY) {
            hoveredLayer = l;
            if (l.layerType.equals("Table Layer") || l.layerType.equals("Docs Layer")) {
              // Window index 0 is skipped, window coordinates are relative to the layer, and the
              // first window that contains the pointer wins.
              for (int r = 1; r < l.layerWindows.size(); r++) {
                LayerWindow lw = (LayerWindow) l.layerWindows.elementAt(r);
                if (l.x + lw.x < mouseX && l.x + lw.x + lw.dx > mouseX && l.y + lw.y < mouseY && l.y + lw.y + lw.dy > mouseY) {
                  hoveredWindow = lw;
                  break;
                }
              }
            }
          }
          repaint();
        }
      };
      addMouseMotionListener(madapter);
      if (AppState.runMode.equals("Applet")) ((JApplet) topContainer).setGlassPane(this);
      else((JFrame) topContainer).setGlassPane(this);
      topContainer.requestFocus();
      MainFrame.currentFrame.setCursor(waitCursor);
    }

    /**
     * Each outline is three nested rectangles, one pixel apart, to make a 3-pixel-thick border; a
     * hovered window is outlined instead of its layer.
     */
    protected void paintComponent(Graphics g) {
      g.setColor(Color.red);
      if (hoveredLayer != null && hoveredWindow == null) {
        g.drawRect(hoveredLayer.x, hoveredLayer.y, hoveredLayer.dx, hoveredLayer.dy);
        g.drawRect(hoveredLayer.x + 1, hoveredLayer.y + 1, hoveredLayer.dx - 2, hoveredLayer.dy - 2);
        g.drawRect(hoveredLayer.x + 2, hoveredLayer.y + 2, hoveredLayer.dx - 4, hoveredLayer.dy - 4);
      }
      if (hoveredLayer != null && hoveredWindow != null) {
        g.drawRect(hoveredLayer.x + hoveredWindow.x, hoveredLayer.y + hoveredWindow.y, hoveredWindow.dx, hoveredWindow.dy);
        g.drawRect(hoveredLayer.x + hoveredWindow.x + 1, hoveredLayer.y + hoveredWindow.y + 1, hoveredWindow.dx - 2, hoveredWindow.dy - 2);
        g.drawRect(hoveredLayer.x + hoveredWindow.x + 2, hoveredLayer.y + hoveredWindow.y + 2, hoveredWindow.dx - 4, hoveredWindow.dy - 4);
      }
      if (inputLayer != null) {
        // The text field's position is relative to its layer, so the layer origin is added.
        int ix = inputLayer.x + inputField.textField.getX();
        int iy = inputLayer.y + inputField.textField.getY();
        int dx = inputField.textField.getWidth();
        int dy = inputField.textField.getHeight();
        g.setColor(Color.magenta);
        g.drawRect(ix,iy,dx,dy);
        g.drawRect(ix+1,iy+1,dx-2,dy-2);
        g.drawRect(ix+2,iy+2,dx-4,dy-4);
        g.setColor(Color.yellow);
        // Three lines one pixel apart horizontally make a thick connector ending at the field's
        // centre.
        g.drawLine(mouseX,mouseY,ix+dx/2,iy+dy/2);
        g.drawLine(mouseX+1,mouseY,ix+dx/2+1,iy+dy/2);
        g.drawLine(mouseX-1,mouseY,ix+dx/2-1,iy+dy/2);
      }
    }

}
