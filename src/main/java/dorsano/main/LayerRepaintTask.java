/*
 * Repaints the main background and then each layer in MainPanel.layers in list order, using
 * repaint followed by paintImmediately, with no delay.
 */
package dorsano.main;

import dorsano.layers.Layer;

final class LayerRepaintTask
  implements Runnable
{
  public final void run()
  {
    MainFrame.mainPanel.background.repaint();
    for (int i = 0; i < MainPanel.layers.size(); i++)
    {
      ((Layer)MainPanel.layers.elementAt(i)).repaint();
      ((Layer)MainPanel.layers.elementAt(i)).paintImmediately();
    }
  }
}
