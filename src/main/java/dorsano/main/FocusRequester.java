package dorsano.main;

import java.awt.Component;

/**
 * Moves keyboard focus to the given component, calling both requestFocus and requestFocusInWindow.
 */
final class FocusRequester
  implements Runnable
{
  private Component component;
  
  FocusRequester(Component component)
  {
    this.component = component;
  }
  
  public final void run()
  {
    this.component.requestFocus();
    this.component.requestFocusInWindow();
  }
}
