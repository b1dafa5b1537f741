package dorsano.layers.sprav;

import dorsano.main.MainFrame;

final class MainRepaintTask implements Runnable {
	MainRepaintTask (SpravLayer SpravLayer) {
	}

	@Override
	public final void run () {
		// Repaints the whole main frame; the layer argument is not kept.
		MainFrame.currentFrame.repaint ();
	}
}
