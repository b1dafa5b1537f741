package dorsano.gui;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

/**
 * Small LED button of the status bar showing the state of the feedback channel: 0 = no
 * connection, connected, pinging, stopped, 4 = a short flash for a change made by another session.
 */
public final class StatusButton extends JButton {
  public static final int STATUS_CONNECTED = 1;
  public static final int STATUS_PINGING   = 2;
  public static final int STATUS_STOPPED   = 3;

  private static final Color[] colors = { Color.red, Color.green, Color.yellow, Color.gray, Color.blue };

  private volatile int status = 0;

  public StatusButton() {
    this.setFocusable(false);
    this.setBorderPainted(false);
    this.setContentAreaFilled(false);
  }

  public final int getStatus() {
    return this.status;
  }

  /**
   * Called from the reader, pinger and event threads. On the event thread the LED is painted at
   * once, because the callers there sleep before the next change.
   */
  public final void setStatus(int newStatus) {
    this.status = newStatus;
    if (SwingUtilities.isEventDispatchThread()) {
      paintImmediately(0, 0, getWidth(), getHeight());
    } else {
      repaint();
    }
  }

  @Override
  protected final void paintComponent(Graphics g) {
    int s = this.status;
    g.setColor((s >= 0 && s < colors.length) ? colors[s] : Color.black);
    g.fillOval(2, 2, getWidth() - 5, getHeight() - 5);
    g.setColor(Color.darkGray);
    g.drawOval(2, 2, getWidth() - 5, getHeight() - 5);
  }
}
