package dorsano.net;

import dorsano.gui.StatusButton;

final class PingOkTask implements Runnable {
  PingOkTask(ServerClient2 server) {
  }
  
  @Override
  public final void run() {
    // Shows pinging, waits 200 ms on the running thread, then shows connected.
    ServerClient2.instance.status.setStatus(StatusButton.STATUS_PINGING);
    try {
      Thread.sleep(200L);
    } catch (Exception e) {
    }
    ServerClient2.instance.status.setStatus(StatusButton.STATUS_CONNECTED);
  }
}
