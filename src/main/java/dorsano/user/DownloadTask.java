/*
 * Runnable that fetches one named file through User.downloadFile, passing empty strings for the
 * three password arguments and letting that call update the given progress bar and status label.
 * Non-null bytes are saved through ServerAdminUser and the close button is relabeled at once; a
 * null result skips all three steps.
 */
package dorsano.user;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

// Downloads a file, saves it and marks the dialog as done
final class DownloadTask implements Runnable
{
  private ServerAdminUser serverAdminUser;
  private String fileName;
  private JProgressBar progressBar;
  private JLabel statusLabel;
  private JButton closeButton;

  DownloadTask(ServerAdminUser serverAdminUser,String fileName,JProgressBar progressBar,
  JLabel statusLabel,JButton closeButton)
  {
    this.serverAdminUser = serverAdminUser;
    this.fileName = fileName;
    this.progressBar = progressBar;
    this.statusLabel = statusLabel;
    this.closeButton = closeButton;
  }

  @Override
  public final void run()
  {
    byte[] content;

    if ((content = User.downloadFile(fileName,"","","",progressBar,statusLabel)) != null)
    {
      ServerAdminUser.saveDownloadedFile(content,fileName);
      closeButton.setText("Done... Close");
      closeButton.paintImmediately(closeButton.getBounds());
      statusLabel.setVisible(false);
    }
  }
}
