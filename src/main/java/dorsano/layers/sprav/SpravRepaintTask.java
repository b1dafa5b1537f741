/*
 * Repaints the main panel, then the layer last given to SpravRepaintThread.
 */
package dorsano.layers.sprav;

final class SpravRepaintTask implements Runnable {
	@Override
	public final void run () {
			SpravRepaintThread.spravLayer.mainPanel.repaint ();
			SpravRepaintThread.spravLayer.repaint ();
	}
}
