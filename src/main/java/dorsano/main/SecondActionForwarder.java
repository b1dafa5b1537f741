package dorsano.main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards every action event to the dialog's enterButtonPressed handler.
 */
final class SecondActionForwarder
  implements ActionListener
{
  private ConnectionDialog dialog;
  
  SecondActionForwarder(ConnectionDialog connectionDialog)
  {
    this.dialog = connectionDialog;
  }
  
  public final void actionPerformed(ActionEvent event)
  {
    this.dialog.enterButtonPressed(event);
  }
}
