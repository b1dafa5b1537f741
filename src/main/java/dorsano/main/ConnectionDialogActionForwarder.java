package dorsano.main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards every action event to the dialog's cancelButtonPressed handler.
 */
final class ConnectionDialogActionForwarder
  implements ActionListener
{
  private ConnectionDialog dialog;
  
  ConnectionDialogActionForwarder(ConnectionDialog connectionDialog)
  {
    this.dialog = connectionDialog;
  }
  
  public final void actionPerformed(ActionEvent event)
  {
    this.dialog.cancelButtonPressed(event);
  }
}
