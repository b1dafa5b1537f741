/*
 * Sleeps the given number of milliseconds, then repaints the main background and each layer in
 * MainPanel.layers in list order, calling repaint followed by paintImmediately. An interrupt only
 * ends the wait early.
 */
package dorsano.main;

import dorsano.layers.Layer;

final class DelayedRepaintTask
  implements Runnable
{
  private long delayMillis;
  
  DelayedRepaintTask(long delayMillis)
  {
    this.delayMillis = delayMillis;
  }
  
  public final void run()
  {
    try
    {
      Thread.sleep(this.delayMillis);
    }
    catch (InterruptedException e) {}
    MainFrame.mainPanel.background.repaint();
    for (int i = 0; i < MainPanel.layers.size(); i++)
    {
      ((Layer)MainPanel.layers.elementAt(i)).repaint();
      ((Layer)MainPanel.layers.elementAt(i)).paintImmediately();
    }
  }
}
