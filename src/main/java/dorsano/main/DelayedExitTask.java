/*
 * Waits three seconds, then calls MainPanel.exitOrRestart with status 2.
 */
package dorsano.main;

final class DelayedExitTask
  implements Runnable
{
  public final void run()
  {
    try
    {
      Thread.sleep(3000L);
    }
    catch (Exception e) {}
    MainPanel.exitOrRestart(2);
  }
}
