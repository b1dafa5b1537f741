/*
 * Draws the backdrop of a layer. A dimmed frame is a semi-transparent dark fill; vista style gives
 * a ten-pixel blue ring around bounds 10 pixels larger per side; otherwise it is a dark shadow
 * offset 5 pixels per layerFloor. boundsApplied records which geometry was last set, so
 * paintComponent switches bounds once when the style changes, and updateBounds reapplies them
 * after the layer moves.
 */
package dorsano.layers;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import dorsano.layers.access.FieldDescriptor;
import dorsano.main.AppState;
import dorsano.main.MainPanel;

/**
 * Draws a frame around a layer in DesignMode, a shadow otherwise
 */
public final class LayerFrame extends JPanel {

	private static Color color = new Color(50,50,50,180);
	
	public boolean flagHighlighted = false;
	
	private Layer layer = null;

	private boolean boundsApplied = false;
	
	private static Image resizeIcon = new ImageIcon(MainPanel.class.getResource("pics/full screen_16.png")).getImage();
	
	public boolean flagDimmed = false;
	
	public LayerFrame(Layer layer) {
		this.layer = layer;
		
		if(FieldDescriptor.isModeB()) {
			this.layer.flagResizeAllowed = true;
		}
		else this.layer.flagResizeAllowed = false;

		this.setDoubleBuffered(false);
	}

	protected final void paintComponent(Graphics pg) {

		Graphics2D g = (Graphics2D)pg;
		
		// Paint with semi-transparent color
		if(flagDimmed) {
			g.setColor(color);
			g.fillRect(0,0,this.getWidth(),this.getHeight());
			return;
		}		
		
		if(AppState.vistaStyle) {

			if(!boundsApplied) {
				// A layer at (100,50) sized 300x200 gets a frame at (90,40) sized 320x220.
				this.setBounds(layer.getX()-10, layer.getY()-10, layer.getWidth()+20, layer.getHeight()+20);
				boundsApplied = true;
			}

			for(int i = 0; i < 10; ++i) {
				// Alpha rises from 10 on the outer line to 100 on the innermost.
				g.setColor(new Color(50,50,150,10+i*10));
				// Each line is inset i pixels per side, so it shrinks by 2i.
				g.drawRect(i,i,this.getWidth()-1-(i<<1),this.getHeight()-1-(i<<1));
			}
			
			// Draw the resize icon in the lower-right corner for the resizable layers 
			if( layer.flagResizeAllowed &&              				
				(AppState.toolBox != null ||
				(!layer.layerType.equals("Input Layer") && !layer.layerType.equals("Filter Layer")))
			  ) {
				g.drawImage(resizeIcon,this.getWidth()-20,this.getHeight()-20,this);
			}			

		}
		
		else {
			g.setColor(color);
						
			if(boundsApplied) {
				// With layerFloor 2 the shadow sits 10 pixels right and down.
				this.setBounds(layer.getX()+5*layer.layerFloor, layer.getY()+5*layer.layerFloor, layer.getWidth(), layer.getHeight());
				boundsApplied = false;
			}
			
			g.fillRect(0,0,this.getWidth(),this.getHeight());
		}

	}


	/**
	 * Resets bounds in case the layer's bounds are changed
	 */
	public final void updateBounds() {
		if(AppState.vistaStyle)
			this.setBounds(layer.getX()-10, layer.getY()-10, layer.getWidth()+20, layer.getHeight()+20);
		else
			this.setBounds(layer.getX()+5*layer.layerFloor, layer.getY()+5*layer.layerFloor, layer.getWidth(), layer.getHeight());
	}

	
}
