/*
 * A 20-pixel square panel painted with the printer image, placed 25 px left of the given combo box
 * on the top row.
 */
package dorsano.layers.sprav;

import java.awt.Graphics;

import javax.swing.JComboBox;
import javax.swing.JPanel;

final class SpravArrowPanel extends JPanel {

	public SpravArrowPanel (JComboBox reportSelector) {
		super ();

		this.setBounds (reportSelector.getX() - 25, 0, 20, 20);

	}

	@Override
	protected final void paintComponent (Graphics g) {

		g.drawImage (SpravFieldWindow.printerImage, 0, 0, getWidth(), getHeight(), null);
	}


}
