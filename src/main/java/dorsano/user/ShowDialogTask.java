/*
 * Runnable whose run makes the dialog given to its constructor visible.
 */
package dorsano.user;

import javax.swing.JDialog;

// Shows the given dialog when run
final class ShowDialogTask implements Runnable
{
  private JDialog dialog;

  ShowDialogTask(ServerAdminUser serverAdminUser,JDialog dialog)
  {
    this.dialog = dialog;
  }

  @Override
  public final void run()
  {
    dialog.setVisible(true);
  }
}
