package dorsano.main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards every action event to the dialog's cancelButtonPressed handler.
 */
final class CancelButtonForwarder
  implements ActionListener
{
  private ConnectionDialog dialog;
  
  CancelButtonForwarder(ConnectionDialog connectionDialog)
  {
    this.dialog = connectionDialog;
  }
  
  public final void actionPerformed(ActionEvent event)
  {
    this.dialog.cancelButtonPressed(event);
  }
}
