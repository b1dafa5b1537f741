package dorsano.layers;

import java.awt.Graphics;

import javax.swing.JButton;

/**
 * Button that draws its name over the standard button painting
 */
final class NamedButton extends JButton {

	String name = "";
	
	public NamedButton(String name) {		
		super();		
		this.name = name;
	}
	

	/**
	 * The name is drawn at a fixed position, x 17 and baseline 15, on top of the normal button
	 * painting.
	 */
	protected final void paintComponent(Graphics g) {
		super.paintComponent(g);

		g.drawString(name,17,15);
	}
	
}
