package dorsano.layers;

import dorsano.layers.docs.DocsLayer;
import dorsano.layers.sprav.SpravLayer;
import dorsano.main.AppState;
import dorsano.main.MainPanel;
import dorsano.main.Utils;
import dorsano.layers.access.FieldDescriptor;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Control bar (including closing button) of a layer
 */

public final class LayerControlBar extends JPanel implements ActionListener {

	// Keeping reference to parent layer
	private Layer layer = null;

	public JPanel buttonPanel = null;	
	
	private static Color transparentColor = new Color(0,0,0,0);
	
	private static ImageIcon closeIcon = new ImageIcon(MainPanel.class.getResource("pics/windows_close_mouse_off.png"));
	private static ImageIcon closeRolloverIcon = new ImageIcon(MainPanel.class.getResource("pics/windows_close_mouse_on.png"));
	
	private static ImageIcon browseIcon = new ImageIcon(MainPanel.class.getResource("pics/browse.png"));
	private static ImageIcon deleteIcon = new ImageIcon(MainPanel.class.getResource("pics/delete.png"));
	private static ImageIcon newIcon = new ImageIcon(MainPanel.class.getResource("pics/new.png"));
	private static ImageIcon homeIcon = new ImageIcon(MainPanel.class.getResource("pics/home.png"));
	private static ImageIcon endIcon = new ImageIcon(MainPanel.class.getResource("pics/end.png"));
	private static ImageIcon editIcon = new ImageIcon(MainPanel.class.getResource("pics/edit.png"));
	private static ImageIcon searchStartsIcon = new ImageIcon(MainPanel.class.getResource("pics/searchstarts.png"));
	private static ImageIcon searchContainsIcon = new ImageIcon(MainPanel.class.getResource("pics/searchcontains.png"));
	private static ImageIcon moveDownIcon = new ImageIcon(MainPanel.class.getResource("pics/movedown.png"));
	private static ImageIcon moveUpIcon = new ImageIcon(MainPanel.class.getResource("pics/moveup.png"));
	private static ImageIcon toolsIcon = new ImageIcon(MainPanel.class.getResource("pics/tools.png"));
	private static ImageIcon serviceMenuIcon = new ImageIcon(MainPanel.class.getResource("pics/servicemenu.png"));
	private static ImageIcon switchModeIcon = new ImageIcon(MainPanel.class.getResource("pics/switchmode.png"));

	
	// Width of the bar
	int width = 0;
	
	private JButton closeButton = new JButton(closeIcon);	
	
	// Group of buttons in the upper-right corner on Sprav Layers
	private IconButton browseButton = null;
	
	private IconButton homeButton = null;
	private IconButton endButton = null;
	private IconButton newButton = null;
	private IconButton deleteButton = null;
	private IconButton editButton = null;
	
	private IconButton searchStartsButton = null;
	private IconButton searchContainsButton = null;
	
	private IconButton moveDownButton = null;
	private IconButton moveUpButton = null;

	private IconButton toolsButton = null;		
	private IconButton serviceMenuButton = null;
	private IconButton switchModeButton = null;
	
	/**
	 * Create the control bar and position it in the upper-right corner of the layer
	 */
	public LayerControlBar(final Layer layer) {
	
		// Keeping reference to parent layer
		this.layer = layer;
		
		// Turn off layout manager 
		this.setLayout(null);
		
		// The bar starts as wide as the close icon alone; Table, Docs and Input layers widen it
		// below, and any other layer type keeps only the close button.
		width=closeIcon.getIconWidth();
		
		// Set size of the bar
		this.setBounds(this.layer.getWidth()-width-2,4,width,18);
	
		// Adding a button to close the layer
		buttonPanel = new JPanel();
		// The button panel takes the bar's current size here, and each layer-type branch below
		// resizes it again.
		buttonPanel.setBounds(0,0,this.getWidth(),this.getHeight());
		buttonPanel.setLayout(null);
		buttonPanel.setBackground(transparentColor);
		this.add(buttonPanel);
		
		// The close button sits flush with the bar's right edge.
		int x = this.getWidth()-closeIcon.getIconWidth();
		closeButton.setBounds(x,0,closeIcon.getIconWidth(), closeIcon.getIconHeight());
		closeButton.setRolloverIcon(closeRolloverIcon);
		closeButton.setToolTipText("Exit (ESC, right-click on the background)");
		closeButton.addActionListener(this);
		buttonPanel.add(closeButton);	
		
		if(layer.layerType.equals("Table Layer") || layer.layerType.equals("Docs Layer")) {
			
			// Fixed bar width for table-style layers, which holds the whole row of buttons and the
			// close button.
			width=305;
			
			buttonPanel.setBounds(0,0,width,this.getHeight());
			this.setBounds(layer.getWidth()-width-2,4,width,18);		

			x = buttonPanel.getWidth()-closeButton.getWidth();
			closeButton.setBounds(x,0,closeIcon.getIconWidth(), closeIcon.getIconHeight());
			
			// Buttons are placed right to left, each one icon width plus a 5 px gap left of the
			// one before. With a 17 px icon, x drops by 22 per button, so the order of these
			// blocks is the on-screen order read from the right.
			x = x-deleteIcon.getIconWidth()-5;
			deleteButton = new IconButton(layer,deleteIcon,this);
			deleteButton.setBounds(x,2,17,17);
			deleteButton.setToolTipText("Delete the record (Del, F8)");
			buttonPanel.add(deleteButton);
			
			x = x-endIcon.getIconWidth()-5;
			endButton = new IconButton(layer,endIcon,this);
			endButton.setBounds(x,2,17,17);
			endButton.setToolTipText("Go to the last record (End)");
			buttonPanel.add(endButton);
			
			x = x-homeIcon.getIconWidth()-5;
			homeButton = new IconButton(layer,homeIcon,this);
			homeButton.setBounds(x,2,17,17);
			homeButton.setToolTipText("Go to the first record (Home)");
			buttonPanel.add(homeButton);
	
			x = x-editIcon.getIconWidth()-5;
			editButton = new IconButton(layer,editIcon,this);
			editButton.setBounds(x,2,17,17);
			editButton.setToolTipText("Open a form to edit the record(F7)");
			buttonPanel.add(editButton);		
			
			x = x-browseIcon.getIconWidth()-5;
			browseButton = new IconButton(layer,browseIcon,this);
			browseButton.setBounds(x,2,17,17);
			browseButton.setToolTipText("Open a form to browse a record (F6)");
			buttonPanel.add(browseButton);		
			
			// x moves left even when the new button is left out, so the buttons further left keep
			// the same places in both cases.
			x = x-newIcon.getIconWidth()-5;
			// For a Docs Layer the new button exists only if its filter is complete. This is
			// decided once, in the constructor, and is not updated later.
			if(!this.layer.layerType.equals("Docs Layer") || (this.layer.layerType.equals("Docs Layer") && ((DocsLayer)this.layer).isFilterComplete())) {
				newButton = new IconButton(layer,newIcon,this);
				newButton.setBounds(x,2,17,17);
				newButton.setToolTipText("Open a form to enter a new record (F5)");
				buttonPanel.add(newButton);
			}
			
			x = x-searchContainsIcon.getIconWidth()-5;
			searchContainsButton = new IconButton(layer,searchContainsIcon,this);
			searchContainsButton.setBounds(x,2,17,17);
			searchContainsButton.setToolTipText("Open a form to find a record containing ...(F4)");
			buttonPanel.add(searchContainsButton);

			x = x-searchStartsIcon.getIconWidth()-5;
			searchStartsButton = new IconButton(layer,searchStartsIcon,this);
			searchStartsButton.setBounds(x,2,17,17);
			searchStartsButton.setToolTipText("Open a form to find a record starting with ...(F3)");
			buttonPanel.add(searchStartsButton);	
			
			x = x-moveUpIcon.getIconWidth()-5;
			moveUpButton = new IconButton(layer,moveUpIcon,this);
			moveUpButton.setBounds(x,2,17,17);
			moveUpButton.setToolTipText("Move the record up (Ctrl/Up)");
			buttonPanel.add(moveUpButton);	
			
			x = x-moveDownIcon.getIconWidth()-5;
			moveDownButton = new IconButton(layer,moveDownIcon,this);
			moveDownButton.setBounds(x,2,17,17);
			moveDownButton.setToolTipText("Move the record down (Ctrl/Down)");
			buttonPanel.add(moveDownButton);	
	
			x = x-serviceMenuIcon.getIconWidth()-5;
			// Both Table and Docs layers are cast to SpravLayer here, so both must be SpravLayer
			// instances. The service menu button is added only when a non-empty f2LinkLayerName is
			// set.
			if(((SpravLayer)(this.layer)).f2LinkLayerName != null && !((SpravLayer)(this.layer)).f2LinkLayerName.isEmpty()) {
				serviceMenuButton = new IconButton(layer,serviceMenuIcon,this);
				serviceMenuButton.setBounds(x,2,17,17);
				serviceMenuButton.setToolTipText("Start the Service Menu (F2)");
				buttonPanel.add(serviceMenuButton);		
			}
			
			x = x-toolsIcon.getIconWidth()-5;
			// The tools button exists only in mode B.
			if(FieldDescriptor.isModeB()) {
				toolsButton = new IconButton(layer,toolsIcon,this);
				toolsButton.setBounds(x,2,17,17);
				toolsButton.setToolTipText("Start the Design Tool (Right Click on the Layer Name)");
				buttonPanel.add(toolsButton);	
			}			
		
		}
		
		
		// Input layers get a narrower bar with their own set of buttons.
		if(layer.layerType.equals("Input Layer")) {
			
			width=200;
			
			buttonPanel.setBounds(0,0,width,this.getHeight());
			this.setBounds(layer.getWidth()-width-2,4,width,18);		

			// Adding a button to close the layer
			x = buttonPanel.getWidth()-closeButton.getWidth();
			closeButton.setBounds(x,0,closeIcon.getIconWidth(), closeIcon.getIconHeight());

			
			x = x-switchModeIcon.getIconWidth()-5;
			switchModeButton = new IconButton(layer,switchModeIcon,this);
			switchModeButton.setBounds(x,2,17,17);
			switchModeButton.setToolTipText("Switch the form's mode (F5)");
			buttonPanel.add(switchModeButton);		

			x = x-moveUpIcon.getIconWidth()-5;
			moveUpButton = new IconButton(layer,moveUpIcon,this);
			moveUpButton.setBounds(x,2,17,17);
			moveUpButton.setToolTipText("Move to the next record up (Ctrl/Up)");
			buttonPanel.add(moveUpButton);	
			
			x = x-moveDownIcon.getIconWidth()-5;
			moveDownButton = new IconButton(layer,moveDownIcon,this);
			moveDownButton.setBounds(x,2,17,17);
			moveDownButton.setToolTipText("Move to the next record down (Ctrl/Down)");
			buttonPanel.add(moveDownButton);	
			
		}
		
		// Add our bar to the layer
		layer.add(this);
		
		// This is only the initial state; refreshVisibility and paintComponent decide visibility
		// later.
		if(AppState.vistaStyle)
			this.setVisible(true);
		else
			this.setVisible(false);
	}


	/**
	 * Without calling super, this hides the bar whenever its layer is not active. A Docs Layer is
	 * the exception and stays visible while its filter layer is active.
	 */
	protected final void paintComponent(Graphics g) {
		
		if(	layer != Utils.getActiveLayer()) {
			
			if(	layer.layerType.equals("Docs Layer") &&
				((DocsLayer)layer).filterLayer == Utils.getActiveLayer())
				this.setVisible(true);
				
			else	
				this.setVisible(false);
			
		}
	}
	

	/**
	 * The bar shows for the active layer only when its layerFloor is above 1. An active Filter
	 * Layer with a visible docs layer shows the docs layer's bar and hides its own. Bounds are
	 * recomputed on every call, so the bar follows changes in the layer's width.
	 */
	public final void refreshVisibility() {

		Layer activeLayer = Utils.getActiveLayer();
		
		if(	this.layer == activeLayer &&
			this.layer.layerFloor > 1) {
			
			if(activeLayer.layerType.equals("Filter Layer")) {
				
				if(((FilterLayer)this.layer).docsLayer.isVisible()) {
					((FilterLayer)this.layer).docsLayer.controlBar.setVisible(true);
					((FilterLayer)this.layer).controlBar.setVisible(false);
				}
				else
					this.setVisible(true);				

			}
			else					
				this.setVisible(true);
			
		}
		
		else			
			if(	this.layer.layerType.equals("Docs Layer") && 
					((DocsLayer)this.layer).filterLayer == Utils.getActiveLayer())
				this.setVisible(true);
			else
				this.setVisible(false);

		// Set size of the bar
		this.setBounds(this.layer.getWidth()-width-2,4,width,18);		

	}
			
	
	/**
	 * Handles events from buttons in the toolbar of Sprav layers
	 */
	public final void handleButtonClick(MouseEvent e) {

		// Buttons are matched by identity with the event source. Buttons not created for this
		// layer type stay null and never match.
		if(e.getSource() == homeButton) {
			this.layer.home();
		}
		else 		
			
		if(e.getSource() == endButton) {
			this.layer.end();
		}
		else 
			
		if(e.getSource() == deleteButton) {			
			this.layer.deleteRecord();
		}
		else 	
			
		if(e.getSource() == newButton) {
			
			((SpravLayer)(this.layer)).openInput();
		}
		else 			
		
		if(e.getSource() == browseButton) {
			((SpravLayer)(this.layer)).openInput();
			
			// openInput has to run first so that inputLayer is set before its mode is read.
			InputLayer inputLayer = ((SpravLayer)(this.layer)).inputLayer;
			
			// Switch input form to "BROWSE" mode
			while(inputLayer.editMode != 1) {
				int mode = inputLayer.editMode;
				inputLayer.switchInputMode();
				if(inputLayer.editMode == mode) break;
			}
		}
		else 

		if(e.getSource() == searchContainsButton) {
			((SpravLayer)(this.layer)).openInput();
			
			// switchInputMode steps through the modes one at a time, so the loop repeats it until
			// editMode reaches the target value, or until a step leaves the mode as it was (no
			// records, or the hook refuses).
			InputLayer inputLayer = ((SpravLayer)(this.layer)).inputLayer;

			// Switch input form to "SEARCH CONTAINS" mode
			while(inputLayer.editMode != 2) {
				int mode = inputLayer.editMode;
				inputLayer.switchInputMode();
				if(inputLayer.editMode == mode) break;
			}
		}
		else 

		if(e.getSource() == searchStartsButton) {			
			((SpravLayer)(this.layer)).openInput();
		
			InputLayer inputLayer = ((SpravLayer)(this.layer)).inputLayer;
			
			// Switch input form to "SEARCH STARTS" mode
			while(inputLayer.editMode != 3) {
				int mode = inputLayer.editMode;
				inputLayer.switchInputMode();
				if(inputLayer.editMode == mode) break;
			}
		}
		else 
			
		if(e.getSource() == editButton) {			
			((SpravLayer)(this.layer)).openInput();
		
			InputLayer inputLayer = ((SpravLayer)(this.layer)).inputLayer;
			
			// The wait cursor covers the switch to edit mode, which may take several mode steps.
			Utils.setWaitCursor();
			
			// Switch input form to "EDIT" mode. Four steps go once round the modes: a row another
			// client edits falls back to input mode on the way, and the form stops where it began.
			for (int step = 0; step < 4 && inputLayer.editMode != 4; step++)
				inputLayer.switchInputMode();
			
			Utils.setDefaultCursor();
			
		}
		
		else 
		if(e.getSource() == moveDownButton) {			

			// On an Input Layer the form is first put back into browse mode, and then the move is
			// done on the SpravLayer behind it. A form that cannot reach browse mode does not move.
			if(this.layer.layerType.equals("Input Layer")) {
				InputLayer inputLayer = (InputLayer)this.layer;
				
				// Switch input form to "BROWSE" mode
				while(inputLayer.editMode != 1) {
					int mode = inputLayer.editMode;
					inputLayer.switchInputMode();
					if(inputLayer.editMode == mode) break;
				}

				if(inputLayer.editMode == 1)
					inputLayer.spravLayer.arrowDown(2);
			}
			else		
				this.layer.arrowDown(2);
		}
		
		else 
		if(e.getSource() == moveUpButton) {			
			
			if(this.layer.layerType.equals("Input Layer")) {
				InputLayer inputLayer = (InputLayer)this.layer;
				
				// Switch input form to "BROWSE" mode
				while(inputLayer.editMode != 1) {
					int mode = inputLayer.editMode;
					inputLayer.switchInputMode();
					if(inputLayer.editMode == mode) break;
				}
				
				if(inputLayer.editMode == 1)
					inputLayer.spravLayer.arrowUp(2);
			}
			else		
				this.layer.arrowUp(2);
		}
		
		else 
		if(e.getSource() == serviceMenuButton) {			
			
			this.layer.openServiceMenu();
		}
		else 
		if(e.getSource() == toolsButton) {			
			this.layer.startToolbox();
		}
		else 
		if(e.getSource() == switchModeButton) {
			InputLayer inputLayer = (InputLayer) this.layer;			
			inputLayer.switchInputMode();
		}		
		
		// The button area is repainted at once, 5 px taller than the bar, before the ordinary
		// queued repaint of the whole layer.
		this.layer.paintImmediately(0, 0, this.getWidth(), this.getHeight() + 5);
		
		this.layer.repaint();
		// Keyboard focus is restored after every click, whichever button was hit.
		Utils.restoreKeyboardFocus();
	}
		
	
	public final void actionPerformed(ActionEvent e) {
				
		// Closing parent layer
		if(e.getSource() == closeButton) {
			// Closing a Docs Layer closes its filter layer; every other layer type closes through
			// escape().
			if(this.layer.layerType.equals("Docs Layer")) {
				((DocsLayer)(this.layer)).filterLayer.close();
			}
			else this.layer.escape();
		}
			
		// Focus is restored even for events that did not come from the close button.
		Utils.restoreKeyboardFocus();				
	}		
	
}
