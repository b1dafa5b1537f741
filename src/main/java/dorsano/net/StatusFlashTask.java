/*
 * Saves the feedback light's status, shows status 4 for 300 ms, then restores the saved status;
 * FeedbackChannel uses it when another session changes something.
 */
package dorsano.net;

import dorsano.main.MainPanel;

final class StatusFlashTask implements Runnable {
  StatusFlashTask(FeedbackChannel server) {
  }
  
  @Override
  public final void run() {
    int statusSaved = MainPanel.getMainPanel().statusBar.feedbackLight.getStatus();
    MainPanel.getMainPanel().statusBar.feedbackLight.setStatus(4);
    try {
      Thread.sleep(300L);
    } catch (Exception e) {
    }
    MainPanel.getMainPanel().statusBar.feedbackLight.setStatus(statusSaved);
  }
}
