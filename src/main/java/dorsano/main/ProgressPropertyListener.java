/*
 * Passes "progress" property changes to the main panel's status bar and ignores every other
 * property. The dialog given to the constructor is not kept.
 */
package dorsano.main;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class ProgressPropertyListener
  implements PropertyChangeListener
{
  ProgressPropertyListener(ConnectionDialog connectionDialog) {}
  
  public final void propertyChange(PropertyChangeEvent event)
  {
    if ("progress".equals(event.getPropertyName()))
    {
      // The new value must be an Integer; any other type throws ClassCastException.
      int progress = ((Integer)event.getNewValue()).intValue();
      MainPanel.getMainPanel().getStatusBar().setProgress(progress);
    }
  }
}
