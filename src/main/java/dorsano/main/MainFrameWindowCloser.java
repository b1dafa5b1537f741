/*
 * Only windowClosing is overridden, so opened, iconified and other window events use
 * WindowAdapter's empty methods and never reach MainFrame.
 */
package dorsano.main;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Forwards the window-closing event to MainFrame.frameWindowClosing.
 */
final class MainFrameWindowCloser
  extends WindowAdapter
{
  private MainFrame frame;
  
  MainFrameWindowCloser(MainFrame mainFrame)
  {
    this.frame = mainFrame;
  }
  
  public final void windowClosing(WindowEvent event)
  {
    this.frame.frameWindowClosing(event);
  }
}
