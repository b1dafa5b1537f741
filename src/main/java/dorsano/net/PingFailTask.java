package dorsano.net;

import dorsano.gui.StatusButton;

final class PingFailTask implements Runnable {
  PingFailTask(ServerClient2 server) {
  }
  
  @Override
  public final void run() {
    // Switches the status between 0 and pinging five times, 50 ms apart, ending on pinging.
    int i = 0;
    while (i < 5) {
      ServerClient2.instance.status.setStatus(0);
      try {
        Thread.sleep(50L);
      } catch (Exception e) {
      }
      ServerClient2.instance.status.setStatus(StatusButton.STATUS_PINGING);
      ++i;
    }
  }
}
