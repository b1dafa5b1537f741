/*
 * Fills the connection dialog's six text fields from the applet parameters in AppState after a
 * half-second wait. An exception during the wait or any setText is caught and only printed to
 * standard output. Fields set before the failure keep their new text, and the rest stay unchanged.
 */
package dorsano.main;

final class ConnectionFieldUpdater
  implements Runnable
{
  private ConnectionDialog dialog;
  
  ConnectionFieldUpdater(ConnectionDialog connectionDialog)
  {
    this.dialog = connectionDialog;
  }
  
  public final void run()
  {
    try
    {
      Thread.sleep(500L);
      this.dialog.applicationField.setText(AppState.appNameParam);
      this.dialog.serverField.setText(AppState.ipAddress);
      this.dialog.serverPortField.setText(AppState.port1);
      this.dialog.feedbackPortField.setText(AppState.port2);
      this.dialog.userField.setText(AppState.id);
      this.dialog.passwordField.setText(AppState.passValue);
    }
    catch (Exception e)
    {
      System.out.println("Connectiondialog : constructor : e = " + e);
      System.out.println("Connectiondialog : constructor : If you got this message :");
      System.out.println("Connectiondialog : constructor : - that is Oracle Java 1.7.0 JRE - 1.7.0_01-b08 Java HotSpot(TM) Client VM");
      System.out.println("Connectiondialog : constructor : - only when running an applet cannot do validateTree()");
      System.out.println("Connectiondialog : constructor : - and that causes NullPointer for not null textField(invalidated)");
      System.out.println("Connectiondialog : constructor : - and not null text to set into the textField");
      System.out.println("Connectiondialog : constructor : - just wait for the next JRE 7 release. 10-28-2011");
    }
  }
}
