package dorsano.layers.sprav;

import dorsano.main.AppState;
import dorsano.main.Utils;

final class SpravContentDeleter extends Thread {
	private SpravLayer layer = null;
	// The "Do not show warning again" choice as found before the deletes, put back after them.
	private final boolean noWarning = AppState.showingWaitCursor;

	SpravContentDeleter (SpravLayer layer) {
		super ();

		this.layer = layer;
	} 

	@Override
	public final void run () {
		int nDeleted = 0;
		// Deletes until the active record reaches the end. Clearing importing elsewhere stops the
		// loop after the current deletion, and so does a refused deletion.
		while (layer.importing && layer.activeRecord < layer.records.size ()) {
			int before = layer.records.size ();
			layer.deleteRecord ();
			if (layer.records.size () == before) break;
			Utils.showMessage ("Deleting all content : deleted " + ++nDeleted + " records.");
		}
		
		// Both are reset whether the loop finished or was stopped.
		AppState.showingWaitCursor = noWarning;
		layer.importing = false;

		Utils.showMessage ("All content deleted : " + nDeleted + " records.");
	}
}
