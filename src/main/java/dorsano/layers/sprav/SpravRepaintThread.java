package dorsano.layers.sprav;

import javax.swing.SwingUtilities;

public final class SpravRepaintThread extends Thread {
	public static volatile SpravLayer spravLayer = null;
	private static long repaintQuantum = 200;
	public static volatile boolean repaintReady = false;
	private static volatile boolean started = false;
	private static  SpravRepaintThread singleObject = null;

	public SpravRepaintThread () {
		singleObject = this;
		setDaemon (true);
	}
	
	/**
	 * Each call pushes back the repaint time through lastNavigationTime; only one thread runs at a
	 * time, and later calls just extend its wait.
	 */
	public synchronized static void turnOn (SpravLayer layer) {
		spravLayer = layer;		
		spravLayer.lastNavigationTime = System.currentTimeMillis ();
		if (! started) {
			started = true;
			singleObject = new SpravRepaintThread ();
			singleObject.start ();
		}
	}

	@Override
	public final void run () {
		repaintReady = false;
		try {
			sleep (repaintQuantum);
		} catch (Exception error) { 
		}
		
		// wait until no new request arrived for one quantum
		while (System.currentTimeMillis () - spravLayer.lastNavigationTime < repaintQuantum) {
			try {
				sleep (repaintQuantum);
			} catch (Exception error) { 
			}
		}
		
		final SpravRepaintTask spravRepaintTask = new SpravRepaintTask ();
		repaintReady = true;					
		// started is cleared before the repaint is queued, so the next turnOn starts a fresh
		// thread.
		started = false;
		SwingUtilities.invokeLater (spravRepaintTask);
	}
}
