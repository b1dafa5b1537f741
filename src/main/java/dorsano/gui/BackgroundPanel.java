package dorsano.gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Desktop behind all layers: the old-style background colour and an optional image stretched over
 * the panel. It has no mouse listeners, so clicks on it reach the frame.
 */
public final class BackgroundPanel extends JPanel {
  /**
   * Desktop colour of the MS DOS style; the Vista style paints white.
   */
  public Color backColor = new Color(212, 208, 200);
  /**
   * Names that setBackground(String) accepts besides file paths; none are shipped.
   */
  public String[] backgroundNames = {};
  private Image image = null;

  public BackgroundPanel(String name) {
    this.setName(name);
    this.setLayout(null);
    this.setBackground(this.backColor);
  }

  /**
   * Loads the image from the named file; a file that cannot be read leaves the background as it
   * is.
   */
  public final void setBackground(String filename) {
    setBackground(new ImageIcon(filename).getImage());
  }

  public final boolean setBackground(Image backgroundImage) {
    if (backgroundImage == null || new ImageIcon(backgroundImage).getIconWidth() <= 0) return false;
    this.image = backgroundImage;
    repaint();
    return true;
  }

  @Override
  protected final void paintComponent(Graphics g) {
    super.paintComponent(g);
    if (this.image != null) g.drawImage(this.image, 0, 0, getWidth(), getHeight(), this);
  }
}
