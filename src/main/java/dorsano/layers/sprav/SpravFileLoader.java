/*
 * Runs layer.importContent on the given file in its own thread, so the import does not block the
 * caller.
 */
package dorsano.layers.sprav;

import java.io.File;


final class SpravFileLoader extends Thread {
	private SpravLayer layer = null;
	private File file = null;

	SpravFileLoader (SpravLayer layer, File file) {
		super ();

		this.layer = layer;
		this.file = file;
	} 

	@Override
	public final void run () {
		layer.importContent (file);
	}
}
