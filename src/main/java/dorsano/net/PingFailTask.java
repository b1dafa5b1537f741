/*
 * Blinks the feedback light five times between status 0 and pinging, 50 ms apart, and leaves it at
 * pinging after a mismatched ping echo.
 */
package dorsano.net;

import dorsano.gui.StatusButton;

final class PingFailTask implements Runnable {
  PingFailTask(FeedbackChannel server) {
  }
  
  @Override
  public final void run() {
    int i = 0;
    while (i < 5) {
      FeedbackChannel.instance.status.setStatus(0);
      try {
        Thread.sleep(50L);
      } catch (Exception e) {
      }
      FeedbackChannel.instance.status.setStatus(StatusButton.STATUS_PINGING);
      ++i;
    }
  }
}
