/*
 * A small icon button for a layer's control bar. It paints its image over a raised light-blue
 * rectangle while the pointer is over it, and over a fully transparent fill otherwise. It listens
 * to its own mouse events: entering and exiting toggle the hover flag, and a press clears it and
 * hands the event to the control bar, which tells buttons apart by event source.
 */
package dorsano.layers;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Basic Buttons in the Layer Toolbar 
 */
final class IconButton extends JPanel implements MouseListener {

	private boolean flagHovered = false;
	
	private Layer layer = null;
	
	private Image image = null;
	
	private LayerControlBar toolbar = null;
	
	private static Color transparentColor = new Color(0,0,0,0);

	private static Color hoverColor = new Color(80,180,250);
	
	public IconButton(Layer layer, ImageIcon icon, LayerControlBar toolbar) {
		super();		
		this.layer = layer;
		this.image = icon.getImage();
		this.toolbar = toolbar;
		this.addMouseListener(this);
	}
	

	/**
	 * Indicate mouse hover with a light-blue background
	 */
	protected final void paintComponent(Graphics pg) {

		Graphics2D g = (Graphics2D)pg;
		
		if(flagHovered) {
			g.setColor(hoverColor);
			g.fill3DRect(0,0,this.getWidth()-1,this.getHeight()-1,true);
		}				
		else {	
			g.setColor(transparentColor);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());					
		}
		
		g.drawImage(image,0,0,null);
	}
		
	
	public final void mouseClicked(MouseEvent e) {
	
	}

	
	/**
	 * Handle mouse presses in here and dispatch them to the toolbar
	 */
	public final void mousePressed(MouseEvent e) {
		
		// Hover is cleared and painted synchronously so the button shows unhighlighted before the
		// toolbar's action runs.
		flagHovered = false;
		
		this.paintImmediately(0, 0, this.getWidth(), this.getHeight());

		toolbar.handleButtonClick(e);
	}

	
	public final void mouseReleased(MouseEvent e) {

	}

	/**
	 * Handle mouse hover
	 */
	public final void mouseEntered(MouseEvent e) {
		flagHovered = true;
		// The whole owning layer is repainted, not only this button.
		layer.repaint();
	}
	
	public final void mouseExited(MouseEvent e) {
		flagHovered = false;
		layer.repaint();
	}	
	
}
