package dorsano.layers.sprav;

import dorsano.main.MainFrame;

final class MainRepaintTask implements Runnable {
	@Override
	public final void run () {
		// Repaints the whole main frame.
		MainFrame.currentFrame.repaint ();
	}
}
