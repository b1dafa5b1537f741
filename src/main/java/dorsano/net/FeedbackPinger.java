package dorsano.net;

import dorsano.gui.StatusButton;
import dorsano.main.AppState;
import dorsano.main.MainPanel;
import dorsano.main.Utils;

/**
 * Daemon thread that starts itself and sets the status to connected. Every 5 s it sends a ping
 * stamped with the send time, which FeedbackChannel compares with the echo.
 */
final class FeedbackPinger extends Thread {
  private FeedbackChannel server = null;
  private String[] pingRequest = { "Feedback Ping", AppState.sessionName, "" };
  boolean flagRun = false;
  
  private int missedPings = 0;

  public FeedbackPinger(FeedbackChannel sc) {
    this.server = sc;
    this.setDaemon(true);
    this.server.status.setStatus(StatusButton.STATUS_CONNECTED);
    this.start();
  }

  @Override
  public final void run() {
    this.flagRun = true;
    while (this.flagRun) {
      // Nothing is sent while stopped or disconnected
      if ((this.server.status.getStatus() == StatusButton.STATUS_STOPPED) || (this.server.status.getStatus() == 0) || (this.server.status.getStatus() == StatusButton.STATUS_PINGING)) {
        // While still pinging, each 5 s cycle without an echo counts as a miss. Five misses in a
        // row (about 25 s) end the loop and trigger a reconnect.
        if (this.server.status.getStatus() == StatusButton.STATUS_PINGING) {
          ++this.missedPings;
          if (this.missedPings >= 5) {
            break;
          }
        }
      } else {
        this.server.pingSentTime = System.currentTimeMillis();
        this.pingRequest[2] = ("" + this.server.pingSentTime);
        this.server.status.setStatus(StatusButton.STATUS_PINGING);
        try {
          FeedbackChannel.out.println("BDCP 1.0");
          String payload = ZipCodec.encode(this.pingRequest);
          FeedbackChannel.out.println(payload.length());
          FeedbackChannel.out.println(payload);
          FeedbackChannel.out.flush();
          // totalSent grows by the header, the length line and the payload, then by the payload
          // again. A 100-char payload adds 111, then 100.
          AppState.lastSent = payload.length() + "BDCP 1.0".length() + ("" + payload.length()).length();
          AppState.totalSent += AppState.lastSent;
          AppState.lastSent = payload.length();
          AppState.totalSent += AppState.lastSent;
          Utils.refreshMainPanel();
        } catch (Error e) {
        }
        // Any send resets the miss count.
        this.missedPings = 0;
      }
      try {
        Thread.sleep(5000L);
      } catch (Exception e) {
      }
      if (this.server.status.getStatus() == 0) {
        break;
      }
    }
    // When flagRun, or the connection's own (cleared at sign-out), was cleared, the thread exits
    // without reconnecting.
    if (!this.flagRun || !this.server.flagRun) {
      return;
    }
    FeedbackChannel.start(AppState.feedbackPort, MainPanel.mainPanel.getStatusBar().feedbackLight);
  }
}
