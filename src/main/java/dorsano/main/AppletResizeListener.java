/*
 * Applet resize listener that hands each resize event to the shared MainPanel, which refits its
 * background and status bar.
 */
package dorsano.main;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

final class AppletResizeListener
  extends ComponentAdapter
{
  AppletResizeListener(AppletStartupTask startupTask) {}
  
  public final void componentResized(ComponentEvent event)
  {
    MainFrame.mainPanel.resizeTo(event);
  }
}
