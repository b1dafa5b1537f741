/*
 * Shows pinging for 200 ms and then sets connected, which lets FeedbackPinger send its next ping.
 */
package dorsano.net;

import dorsano.gui.StatusButton;

final class PingOkTask implements Runnable {
  PingOkTask(FeedbackChannel server) {
  }
  
  @Override
  public final void run() {
    FeedbackChannel.instance.status.setStatus(StatusButton.STATUS_PINGING);
    try {
      Thread.sleep(200L);
    } catch (Exception e) {
    }
    FeedbackChannel.instance.status.setStatus(StatusButton.STATUS_CONNECTED);
  }
}
