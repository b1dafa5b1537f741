package dorsano.net;

/**
 * Carries a decoded message to handleContentChanged on the event thread.
 */
final class ContentChangedTask implements Runnable {
  private ServerClient2 server;
  private String[] content;

  ContentChangedTask(ServerClient2 server, String[] content) {
    this.server = server;
    this.content = content;
  }
  
  @Override
  public final void run() {
    this.server.handleContentChanged(this.content);
  }
}
