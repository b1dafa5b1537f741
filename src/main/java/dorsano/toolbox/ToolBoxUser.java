/*
 * Supplies the event hooks that layers call while the toolbox is open, acting by name on the
 * "Layers" table, its input window and the "Available Styles" table. preAddRecord checks each new
 * Layers row. postAddRecord then either opens options for the existing layer or replaces the
 * placeholder "Dummy Layer" with a new layer of the chosen type, placed below the active one.
 * openStylesLayer disables the options controls while the styles table is open, and
 * postEscapeLayer re-enables them on escape. Enter or a click applies the picked style, and
 * saveStyle stores the selected window's colours and fonts as a new row. State is shared through
 * ToolBox.currentLayer, AppState.toolBox and the options singletons, and escapeInProgress links
 * postAddRecord to preEscapeLayer.
 */
package dorsano.toolbox;

import dorsano.layers.InputField;
import dorsano.layers.Layer;
import dorsano.layers.LayerWindow;
import dorsano.layers.RecordValue;
import dorsano.layers.custom.CustomLayer;
import dorsano.layers.docs.DocsLayer;
import dorsano.layers.menu.MenuLayer;
import dorsano.layers.sprav.SpravLayer;
import dorsano.layers.sprav.SpravRecord;
import dorsano.layers.text.HtmlLayer;
import dorsano.layers.text.TextLayer;
import dorsano.main.AppState;
import dorsano.main.MainFrame;
import dorsano.main.Utils;
import dorsano.net.ServerClient;
import dorsano.net.SpravRequests;
import dorsano.user.User;

import java.awt.Color;
import java.awt.KeyboardFocusManager;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JTextField;

public class ToolBoxUser extends User {

	/**
	 * This is set only around the input-window escape in postAddRecord, so that preEscapeLayer
	 * lets that escape through instead of closing the toolbox.
	 */
	private boolean escapeInProgress = false;

	@Override
	public boolean preAddRecord(SpravLayer activeLayer,SpravRecord record) {

		if (activeLayer.layerName.equals("Layers"))
		{
			String type = "Component type ?";

			String typeReceived = User.getField(activeLayer, record, "Type");
			
			// An empty Type, or one still holding the prompt, puts the prompt back. For example, a
			// Type left as "Component type ?" is rejected again.
			if (typeReceived.isEmpty() || typeReceived.equals(type)) {
				User.getInputField(activeLayer, "Type").setText(type);
				return false;
			}

			String nameReceived = User.getField(activeLayer, record, "Name");
			// From here on, type is reused to hold the name prompt.
			type = "Component name ?";
			
			// Quotes are refused only for the Text and HTML Page types, so a name like a'b with
			// type Table passes this test. The type is written back and the Name field is turned
			// white on red.
			if (!nameReceived.isEmpty() && 
					(nameReceived.contains("'") || nameReceived.contains("\"")) && 
					(typeReceived.equals("Text") || typeReceived.equals("HTML Page")))
			{
				User.getInputField(activeLayer, "Type").setText(typeReceived);
				User.getInputField(activeLayer, "Name").setText("Cannot contain quotes");
				User.getInputField(activeLayer, "Name").setBackground(Color.red);
				User.getInputField(activeLayer, "Name").setForeground(Color.white);
				return false;
			}

			// An empty name, or a prompt or marker left from a previous attempt, is replaced by the
			// "Component name ?" prompt.
			if (nameReceived.isEmpty() || nameReceived.equals(type) || nameReceived.equals("Name Exist")
					|| nameReceived.equals("Cannot contain quotes")) {
				User.getInputField(activeLayer, "Name").setText(type);
				return false;
			}

			// The server is asked about duplicates only after all local checks have passed. A layer
			// opened without a Layers row may take its own name.
			boolean ownName = !ToolBox.currentLayer.layerType.equals("Dummy Layer") && nameReceived.equals(ToolBox.currentLayer.layerName);
			if (!ownName && ServerClient.getInstance().checkNameForDuplicates(nameReceived)) {
				User.getInputField(activeLayer, "Name").setText("Name Exist");
				return false;
			}
		}

		return true;
	}

	@Override
	public void postAddRecord(SpravLayer layersLayer,SpravRecord record) {

		if (!layersLayer.layerName.equals("Layers") || User.getRecordsNumber(layersLayer) <= 0)
		{
			return;
		}
		
		// Column 0 of the row just added holds the type and column 1 holds the name.
		SpravRecord currentRecord = (SpravRecord) layersLayer.records.elementAt(layersLayer.activeRecord);
		String layerName = currentRecord.content[1];
		String layerType = currentRecord.content[0];

		// closing the input window here must not close the whole toolbox
		this.escapeInProgress = true;
		// With escapeInProgress set, preEscapeLayer returns true, so this escape closes only the
		// input window.
		layersLayer.inputLayer.escape();
		this.escapeInProgress = false;

		layersLayer.shadow.setVisible(true);
    	layersLayer.setVisible(true);

    	// The root is read before the placeholder is removed; the new layer is built on that same
    	// root.
    	Vector root = ToolBox.currentLayer.root;

		// A real layer that had no Layers row only needs its options panel now that the row
		// exists.
		if (!ToolBox.currentLayer.layerType.equals("Dummy Layer"))
		{
			ToolBox.constructionMode = false;
			AppState.toolBox.openOptions();
			return;
		}
		
		// Otherwise currentLayer is the placeholder "Dummy Layer", which is taken off screen
		// before the real layer is built.
		Utils.removeLayer(ToolBox.currentLayer);

    	Layer activeLayer = User.getActiveLayer();
		// These defaults apply when no layer is active: position (10,10) and a 300 by 300 size.
		int x = 10;
		int y = 10;
		int dx = 300;
		int dy = 300;

		ToolBox.constructionMode = true;

    	if (activeLayer != null)
    	{
    		// place the new layer just below the active one
    		x = activeLayer.x + 10;
    		// For example, an active layer at x 100, y 50 with captionHeight 20 and verticalSpread
    		// 8 gives x 110 and y 83, and its size is copied.
    		y = activeLayer.y + activeLayer.captionHeight + activeLayer.verticalSpread + 5;
    		dx = activeLayer.dx;
    		dy = activeLayer.dy;

    		if (activeLayer != null && activeLayer.records != null && activeLayer.records.size() > 0)
    		{
    			RecordValue currentRecordValue = (RecordValue)activeLayer.records.elementAt(activeLayer.activeRecord);
    			long activeRecord = currentRecordValue.recordId;
    		}
    	}

    	String[] lines;
		
		// One Options Panel is built here and handed to whichever options class matches the type
		// below.
		lines = ToolboxOptionsLayer.loadLines("Options Panel.png");
		ToolboxOptionsLayer optionsLayer = new ToolboxOptionsLayer(lines);
		LayerWindow mainWindow = (LayerWindow)optionsLayer.layerWindows.firstElement();
		
		// Menu and Table use the prefix-of-literal test, as ToolBox.openOptions does. The other
		// branches test the start of layerType, so "Filtered ..." builds a Docs Layer and "Empty
		// ..." builds a Custom Layer.
		if ("Menu Layer".startsWith(layerType))
		{
			ToolBox.currentLayer = new MenuLayer(x,y,dx,dy,layerName,"Menu Layer",root,MainFrame.mainPanel);
			AppState.toolBox.menuOptions = new MenuOptions(optionsLayer);
			mainWindow.name = "Menu Options Panel";
			mainWindow.repaint();
		}
		if ("Table Layer".startsWith(layerType))
		{
			ToolBox.currentLayer = new SpravLayer(x,y,dx,dy,layerName,"Table Layer",root,MainFrame.mainPanel);
			AppState.toolBox.tableOptions = new SpravOptions(optionsLayer);
			mainWindow.name = "Table Options Panel";
		}
		if (layerType.startsWith("Filtered"))
		{
			ToolBox.currentLayer = new DocsLayer(x,y,dx,dy,layerName,"Docs Layer",root,MainFrame.mainPanel);
			AppState.toolBox.docsOptions = new DocsOptions(optionsLayer);
			mainWindow.name = "Filtered Table Options Panel";
		}
		if (layerType.startsWith("Empty"))
		{
			ToolBox.currentLayer = new CustomLayer(x,y,dx,dy,layerName,"Custom Layer",root,MainFrame.mainPanel);
	  		AppState.toolBox.customOptions = new CustomOptions(optionsLayer);
			mainWindow.name = "Custom Layer Options Panel";
		}
		if (layerType.startsWith("Text"))
		{
			ToolBox.currentLayer = new TextLayer(x,y,dx,dy,layerName,root,MainFrame.mainPanel);
	  		AppState.toolBox.textOptions = new TextOptions(optionsLayer);
			mainWindow.name = "Text Layer Options Panel";
		}
		if (layerType.startsWith("HTML Page"))
		{
			ToolBox.currentLayer = new HtmlLayer(x,y,dx,dy,layerName,root,MainFrame.mainPanel);
	  		AppState.toolBox.textOptions = new TextOptions(optionsLayer);
			mainWindow.name = "HTML Page Options Panel";
		}
		// This repaints the options window for every branch; the Menu branch has already repainted
		// inside its block.
		mainWindow.repaint();

		// Links the new layer to the active layer as its parent, by reference, name and type. When
		// the active layer has rows, it also takes the id of that layer's current record. With no
		// active layer the parent is null and no parent name or record id is set here.
		ToolBox.currentLayer.parentLayer = activeLayer;
		if (activeLayer != null)
		{
			ToolBox.currentLayer.parentLayerName = activeLayer.layerName;
			ToolBox.currentLayer.parentLayerType = activeLayer.layerType;
			if (activeLayer.records != null && activeLayer.records.size() > 0)
				ToolBox.currentLayer.parentRecordId = ((RecordValue)activeLayer.records.elementAt(activeLayer.activeRecord)).recordId;
		}
	}

	@Override
	public boolean preFocusGainedInputField(Layer focusableLayer,InputField inputField) {
	    if (focusableLayer.layerName.equals("Layers") && inputField.name.equals("Type") && 
	    		AppState.toolBox != null)
	    {
	        if (inputField.textField.supportMenuShown) {
	            return false;
	        }

	        inputField.textField.supportMenuShown = true;

	        // The input layer stops taking focus while the support menu is open.
	        focusableLayer.inputLayer.setUIFocusable(false);
	        String[] lines = ToolboxMenuLayer.loadLines("Layers Support Menu.png");
	        new ToolboxMenuLayer(lines,false);

	        // The top of layerStack is taken as the menu just built, and it is linked back to the
	        // Layers table and the Type field it serves.
	        Layer active = (Layer) ToolboxPanel.layerStack.lastElement();
	        active.parentLayer = focusableLayer;
	        active.parentLayerSupportedInputField = inputField;

	        // Focus returns to the dialog so that its keyPressed forwards keys to the menu.
	        KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
			AppState.toolBox.requestFocusInWindow();

	        return false;
	    }

		return true;
	}

	@Override
	public boolean preOpenInputWindow(SpravLayer spravLayer)
	{
		if (spravLayer.layerName.equals("Available Styles"))
    		return false;

		return true;
	}

	@Override
	public void postEscapeLayer(Layer layer) {
		if (layer.layerName.equals("Available Styles"))
		{
			if (ToolBox.currentLayer.layerType.equals("Menu Layer"))
				MenuOptions.getInstance().setAllComponentsEnabled(true);
			if (ToolBox.currentLayer.layerType.equals("Table Layer"))
				SpravOptions.getInstance().setControlsEnabled(true);
			if (ToolBox.currentLayer.layerType.equals("Docs Layer"))
				DocsOptions.getInstance().setControlsEnabled(true);
			if (ToolBox.currentLayer.layerType.equals("Custom Layer"))
				CustomOptions.getInstance().setControlsEnabled(true);
			if (ToolBox.currentLayer.layerType.equals("Text Layer") || ToolBox.currentLayer.layerType.equals("Html Layer"))
				TextOptions.getInstance().setControlsEnabled(true);
		}
	}

    @Override
    public boolean preEscapeLayer(Layer layer) {
        if (layer.layerName.equals("Options Panel"))
            return false;

        if (layer.layerName.equals("Report Options Panel"))
            return false;

        if (layer.layerName.equals("Input Record") && layer.parentLayer != null &&
        		layer.parentLayer.layerName.equals("Layers"))
        {
        	if (this.escapeInProgress)
        		return true;
        	AppState.toolBox.close();
            return false;
        }

        return true;
    }

    /**
     * Empties the style-name field before opening the styles table.
     */
    public static ToolboxSpravLayer clearAndOpenStyles(JTextField styleName) {
    	styleName.setText("");
        return openStylesLayer();
    }

    private static ToolboxSpravLayer openStylesLayer() {
    	
		if (ToolBox.currentLayer.layerType.equals("Custom Layer"))
			CustomOptions.getInstance().setControlsEnabled(false);
		if (ToolBox.currentLayer.layerType.equals("Menu Layer"))
			MenuOptions.getInstance().setAllComponentsEnabled(false);
		if (ToolBox.currentLayer.layerType.equals("Table Layer"))
			SpravOptions.getInstance().setControlsEnabled(false);
		if (ToolBox.currentLayer.layerType.equals("Docs Layer"))
			DocsOptions.getInstance().setControlsEnabled(false);
		if (ToolBox.currentLayer.layerType.equals("Text Layer") || ToolBox.currentLayer.layerType.equals("Html Layer"))
			TextOptions.getInstance().setControlsEnabled(false);
    	
        String[] lines = ToolboxSpravLayer.loadLines("Styles Sprav.png");
        ToolboxSpravLayer stylesLayer = new ToolboxSpravLayer(lines,false);

        stylesLayer.parentLayerName = "Main Menu Toolbox";
        stylesLayer.parentRecordId = 0L;
        stylesLayer.loadRecords(SpravRequests.getSpravInstance().fetchContent(stylesLayer));
		stylesLayer.activeRecord = 0;
        
        KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
		AppState.toolBox.requestFocusInWindow();

		return stylesLayer;
    }

    public static void saveStyle(JTextField styleName) {
        // A blank or whitespace-only name marks the field white on red and saves nothing;
        // otherwise the field colours are reset.
        if (styleName.getText().trim().length() == 0) {
            styleName.setBackground(Color.red);
            styleName.setForeground(Color.white);
            return;
        } else {
            styleName.setBackground(Color.white);
            styleName.setForeground(Color.black);
        }

        ToolboxSpravLayer stylesLayer = openStylesLayer();

        stylesLayer.end();
        // The record gets one value per styles column and id 0; its real id is set from the server
        // after it is appended.
        SpravRecord record = new SpravRecord(stylesLayer.fields.size(),0L);

        User.setField(stylesLayer, record, "Style Name", styleName.getText());

        LayerWindow layerWindow = null;

        // Each non-null options object overwrites the window chosen so far, so the order sets the
        // priority. Report options win over text, custom, docs, table and menu.
        if (AppState.toolBox.menuOptions != null)
        {
        	layerWindow = MenuOptions.getMainWindow();
        }

        if (AppState.toolBox.tableOptions != null)
        {
            layerWindow = AppState.toolBox.tableOptions.getSelectedWindow();
        }

        if (AppState.toolBox.docsOptions != null)
        {
            layerWindow = AppState.toolBox.docsOptions.getSelectedWindow();
        }

        if (AppState.toolBox.customOptions != null)
        {
            layerWindow = AppState.toolBox.customOptions.getSelectedLayerWindow();
        }

        if (AppState.toolBox.textOptions != null)
        {
            layerWindow = AppState.toolBox.textOptions.getSelectedWindow();
        }

        if (AppState.toolBox.reportOptions != null)
        {
            layerWindow = AppState.toolBox.reportOptions.selectedWindow();
        }
        
        // Without a selected window no row is added, though the styles table stays open.
        if (layerWindow == null)
        	return;

        // Colours are stored as the decimal of Color.getRGB, which packs alpha, red, green and
        // blue into one int. Opaque white, for example, is stored as -1.
        User.setField(stylesLayer, record, "C1", (layerWindow.textColor.getRGB()) + "");
        User.setField(stylesLayer, record, "C2", (layerWindow.backColor.getRGB()) + "");
        User.setField(stylesLayer, record, "C3", (layerWindow.selectedTextColor.getRGB()) + "");
        User.setField(stylesLayer, record, "C4", (layerWindow.selectionColor.getRGB()) + "");
        User.setField(stylesLayer, record, "C5", (layerWindow.captionTextColor.getRGB()) + "");
        User.setField(stylesLayer, record, "C6", (layerWindow.captionBackColor.getRGB()) + "");
        User.setField(stylesLayer, record, "C7", (layerWindow.frameColor.getRGB()) + "");

        // Fonts are stored as name, point size and the Font style int (0 plain, 1 bold, 2 italic,
        // 3 bold italic).
        User.setField(stylesLayer, record, "Border style", (layerWindow.borderStyle) + "");
        User.setField(stylesLayer, record, "Caption Font", layerWindow.layer.captionFont.getName());
        User.setField(stylesLayer, record, "Caption Font Size", layerWindow.layer.captionFont.getSize() + "");
        User.setField(stylesLayer, record, "Caption Font Style", layerWindow.layer.captionFont.getStyle() + "");
        User.setField(stylesLayer, record, "Content Font", layerWindow.layer.font.getName());
        User.setField(stylesLayer, record, "Content Font Size", layerWindow.layer.font.getSize() + "");
        User.setField(stylesLayer, record, "Content Font Style", layerWindow.layer.font.getStyle() + "");

        // The row is added to the local table first, then appended on the server, which returns
        // its id.
        stylesLayer.records.add(record);

		record.recordId = SpravRequests.getSpravInstance().appendRecord(stylesLayer);
		
        stylesLayer.arrowDown();

        styleName.setText("");
    }

	@Override
	public boolean preEnterLayer(Layer activeLayer,SpravRecord activeRecord) {

		if (activeLayer.layerName.equals("Available Styles") && AppState.toolBox != null)
		{
			String currentLayerStyleName = User.getField((SpravLayer)activeLayer,activeRecord,"Style Name");

			if (AppState.toolBox.reportOptions != null)
			{
				AppState.toolBox.reportOptions.report.setStyle((SpravLayer)activeLayer,activeRecord);
				AppState.toolBox.reportOptions.syncFontSelectors();
				AppState.toolBox.reportOptions.report.repaint();
			}
			else
			{

				 ToolBox.currentLayer.setStyle((SpravLayer)activeLayer,activeRecord);
				 if (ToolBox.currentLayer.layerType.equals("Menu Layer"))
	                    AppState.toolBox.menuOptions.loadCurrentFont();
				 if (ToolBox.currentLayer.layerType.equals("Table Layer"))
	                    AppState.toolBox.tableOptions.syncFontControls();
				 if (ToolBox.currentLayer.layerType.equals("Docs Layer"))
	                    AppState.toolBox.docsOptions.syncFontControls();
				 if (ToolBox.currentLayer.layerType.equals("Custom Layer"))
					 AppState.toolBox.customOptions.syncFontControls();
				 if (ToolBox.currentLayer.layerType.equals("Text Layer") || ToolBox.currentLayer.layerType.equals("Html Layer"))
	                    AppState.toolBox.textOptions.refreshFromLayer();
				 ToolBox.currentLayer.repaint();
			}

			return false;
		}

		return true;
	}

	@Override
	public void postMouseLeftClicked(SpravLayer spravLayer,MouseEvent mouseEvent) {
		if (spravLayer.layerName.equals("Available Styles") && AppState.toolBox != null)
		{
			preEnterLayer(spravLayer,(SpravRecord) spravLayer.records.elementAt(spravLayer.activeRecord));
		}
	}
}
