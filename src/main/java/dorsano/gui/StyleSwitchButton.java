package dorsano.gui;

import dorsano.main.AppState;
import dorsano.main.MainPanel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Button that switches between the MS DOS and the MS Windows Vista style.
 */
public final class StyleSwitchButton extends JPanel implements MouseListener {

  /**
   * Shown only in Vista style; the other style draws the status bar's lcd65 image instead.
   */
  private static java.awt.Image winIcon =
  (new ImageIcon(MainPanel.class
      .getResource("pics/win.png")))
  .getImage();

  private MainPanel mainPanel = null;
  
  /**
   * Fully transparent. Under the default source-over composite, filling with it leaves the pixels
   * beneath unchanged.
   */
  private static Color transparentColor = new Color(0,0,0,0);
  
  private boolean hovered = false;
  // /////////////////////////////////////////////////////////////////////////////////
  // CONSTRUCTOR
  // /////////////////////////////////////////////////////////////////////////////////
  /**
   * Construct a style switch button component.
   * 
   * @param panel
   *        the main panel of the application
   */
  public StyleSwitchButton(final MainPanel panel) {
    this.mainPanel = panel;

    // No layout manager
    this.setLayout(null);

    // Hidden until made visible elsewhere. The tooltip starts in the MS DOS style wording that
    // toggleStyle sets later.
    this.setVisible(false);
    this.addMouseListener(this);

    this.setDoubleBuffered(false);

    this.setToolTipText("Switch to MS Windows Vista style");
  }

  // /////////////////////////////////////////////////////////////////////////////////
  // METHODS
  // /////////////////////////////////////////////////////////////////////////////////
  /**
   * Paint the component.
   */
  @Override
  protected final void paintComponent(final Graphics g) {
    
    if (AppState.vistaStyle == true) {
      Graphics2D g2 = (Graphics2D) g;
      
      if (this.hovered == false) {
        // Fill the whole area with the fully transparent color
        g2.setColor(transparentColor);
        g2.fillRect(0, 0, this.getWidth(), this.getHeight() );
        g2.drawImage(winIcon, 3, 3, null);
      } else {
        g2.setColor(Color.darkGray);
        g2.fill3DRect(0, 0, this.getWidth()-1, this.getHeight()-1, true);
        g2.drawImage(winIcon, 3, 3, null);
      }
    } else {
      // This relies on the status bar being created and its images loaded before this button
      // paints.
      g.drawImage(this.mainPanel.statusBar.lcd65, 0, 0, null);
      if (this.hovered) {
        g.setColor(Color.red);
      } else {
        g.setColor(Color.black);
      }
      g.drawString("Switch Style", 5, 15);
    }
  }
  /**
   * Resize this button
   */
  public final void resize() {
    // The button sits 580 px from the right edge. In Vista style it moves 20 px right as a 23×22
    // icon. Otherwise it moves 20 px left with a width of 65, matching the lcd65 image. Applet
    // mode adds 35 px, as in StatusBar.resize.
    int x = this.mainPanel.getWidth() - 500 - 80;
    int r = 0;
    
    if (AppState.runMode.equals("Applet")) {
      r = 35;
    }
    if (AppState.vistaStyle == true) {
      this.setBounds(x + 20, this.mainPanel.getHeight() - 65 + 3 + r, 23, 22);
    } else {
      this.setBounds(x - 20, this.mainPanel.getHeight() - 22 - 34 + r, 65, 20);
    }
  }

  /**
   * Respond to mouse events.
   * 
   * @param e mouse event
   */
  @Override
  public final void mouseClicked(final MouseEvent e) {
    // Any mouse button toggles the style.
    this.mainPanel.statusBar.toggleStyle();
  }

  /**
   * Respond to mouse events.
   * 
   * @param e mouse event
   */
  @Override
  public final void mousePressed(final MouseEvent e) {
    // do nothing
  }

  /**
   * Respond to mouse events.
   * 
   * @param e mouse event
   */
  @Override
  public final void mouseReleased(final MouseEvent e) {
    // do nothing
  }

  /**
   * Respond to mouse events.
   * 
   * @param e mouse event
   */
  @Override
  public final void mouseEntered(final MouseEvent e) {
    this.hovered = true;
    // The hover state changes the drawing, so a repaint is requested on entry and exit.
    this.mainPanel.statusBar.repaint();
  }

  /**
   * Respond to mouse events.
   * 
   * @param e mouse event
   */
  @Override
  public final void mouseExited(final MouseEvent e) {
    this.hovered = false;
    this.mainPanel.statusBar.repaint();
  }

}
