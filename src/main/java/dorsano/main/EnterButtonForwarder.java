package dorsano.main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards every action event to the dialog's enterButtonPressed handler.
 */
final class EnterButtonForwarder
  implements ActionListener
{
  private ConnectionDialog dialog;
  
  EnterButtonForwarder(ConnectionDialog connectionDialog)
  {
    this.dialog = connectionDialog;
  }
  
  public final void actionPerformed(ActionEvent event)
  {
    this.dialog.enterButtonPressed(event);
  }
}
