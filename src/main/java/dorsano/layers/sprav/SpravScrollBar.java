package dorsano.layers.sprav;

import dorsano.main.AppState;

import javax.swing.JScrollBar;

public final class SpravScrollBar extends JScrollBar {							// used for visual navigation in records

	private SpravLayer layer = null;

	public SpravScrollBar(int x, int y, int dx, int dy, SpravLayer layer) {
		super (JScrollBar.VERTICAL) ;

		this.layer = layer;
		this.setBounds (x, y, dx, dy);
		this.setOpaque (true); 

		// The layer receives every scroll adjustment.
		this.addAdjustmentListener (this.layer);
	}

	
	public final void resize () {		
		SpravFieldWindow rightmostWindow = layer.getRightmostWindow ();
		// Placed flush against the right edge of the rightmost window with the same height; in
		// Vista style it starts 10 px lower.
		int x = rightmostWindow.x + rightmostWindow.dx;
		int y = rightmostWindow.y;
		int dy = rightmostWindow.dy;

		if (AppState.vistaStyle)
			this.setBounds (x, y + 10, SpravLayer.scrollbarWidth, dy - 10);
		else 
			this.setBounds (x, y, SpravLayer.scrollbarWidth, dy);	
		
		// initialise values
		if (layer.records != null)
			this.setValues (this.getValue (), 1, 0, layer.records.size ());

		layer.validate ();
	}
}
