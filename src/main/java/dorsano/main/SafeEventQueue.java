/*
 * Event queue that pushes itself onto the system queue when constructed and from then on
 * dispatches AWT events. An OutOfMemoryError during dispatch shows a heap message instead of
 * propagating, and other exceptions are dropped without notice.
 */
package dorsano.main;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;

public final class SafeEventQueue extends EventQueue
{
  public SafeEventQueue()
  {
    Toolkit.getDefaultToolkit().getSystemEventQueue().push(this);
  }
  
  protected final void dispatchEvent(AWTEvent event)
  {
    try
    {
      super.dispatchEvent(event);
    }
    catch (OutOfMemoryError e)
    {
      Utils.showMessage("NOT ENOUGH MEMORY. INCREASE JAVA HEAP. RESTART LIKE -Xmx256m");
    }
    catch (Exception e) {}
  }
}
