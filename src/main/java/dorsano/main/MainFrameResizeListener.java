/*
 * Only componentResized is overridden, so moved, shown and hidden events fall back to
 * ComponentAdapter's empty methods and never reach MainFrame.
 */
package dorsano.main;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Forwards every resize event to MainFrame.frameComponentResized.
 */
final class MainFrameResizeListener
  extends ComponentAdapter
{
  private MainFrame frame;
  
  MainFrameResizeListener(MainFrame mainFrame)
  {
    this.frame = mainFrame;
  }
  
  public final void componentResized(ComponentEvent event)
  {
    this.frame.frameComponentResized(event);
  }
}
