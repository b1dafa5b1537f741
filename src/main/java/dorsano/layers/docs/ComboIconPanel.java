/*
 * A 20-pixel square panel, placed 25 pixels left of the given combo box, that draws the printer
 * image scaled to fill it.
 */
package dorsano.layers.docs;

import java.awt.Graphics;

import javax.swing.JComboBox;
import javax.swing.JPanel;

import dorsano.layers.sprav.SpravFieldWindow;

final class ComboIconPanel extends JPanel {
  
  public ComboIconPanel(JComboBox cb) {
    super();
    setBounds(cb.getX() - 25, 0, 20, 20);
  }
  
  @Override
  protected final void paintComponent(Graphics g) {
    g.drawImage(SpravFieldWindow.printerImage, 0, 0, getWidth(), getHeight(), null);
  }

}
