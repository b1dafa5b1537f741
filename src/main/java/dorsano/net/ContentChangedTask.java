/*
 * Carries a decoded Content Changed message so FeedbackChannel can handle it on the Swing event
 * thread.
 */
package dorsano.net;

final class ContentChangedTask implements Runnable {
  private FeedbackChannel server;
  private String[] content;

  ContentChangedTask(FeedbackChannel server, String[] content) {
    this.server = server;
    this.content = content;
  }
  
  @Override
  public final void run() {
    this.server.handleContentChanged(this.content);
  }
}
