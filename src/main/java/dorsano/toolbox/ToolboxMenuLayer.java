/*
 * Builds a toolbox pop-up menu from a flat design array and handles confirm and cancel. The
 * constructor takes the parent record from the top of ToolboxPanel.layerStack, then loadDesign
 * parses geometry, fonts, the first window and the menu records and pushes the layer onto that
 * stack. As a pick list for an input field, enter and escape hand focus back to that field;
 * otherwise enter opens the record's linked layer between the user code's pre- and post-enter
 * hooks.
 */
package dorsano.toolbox;

import dorsano.layers.DummyLayer;
import dorsano.layers.Layer;
import dorsano.layers.LayerWindow;
import dorsano.layers.access.FieldDescriptor;
import dorsano.layers.menu.MenuLayer;
import dorsano.layers.menu.MenuRecord;
import dorsano.layers.sprav.SpravLayer;
import dorsano.layers.sprav.SpravRecord;
import dorsano.main.AppState;
import dorsano.main.MainPanel;
import dorsano.user.User;

import java.awt.Font;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

public class ToolboxMenuLayer extends MenuLayer {

	public ToolboxMenuLayer(String[] params, boolean suppressAdd) {
		root = ToolboxPanel.layerStack;

		parentRecordId = 0;
		// parentRecordId stays 0 when the stack is empty or its top entry is null.
		int sz = root.size();
		if (sz > 0) {
			Layer l = (Layer)root.lastElement();
			if (l != null)
				parentRecordId = l.getActiveRecordId();
		}

		loadDesign(params, suppressAdd, ToolboxPanel.layerStack);
		
	}

	/**
	 * Reads a resource under pics/ beside MainPanel with the platform default charset and splits
	 * on CRLF only, so bare LF files come back as one line; any failure, including a missing
	 * resource, returns null.
	 */
	public static String[] loadLines(String fileName) {
		try {
			URL url = MainPanel.class.getResource("pics/" + fileName);
			InputStream fin = url.openStream();
			byte[] b = fin.readAllBytes();
			String fileContent = new String(b);
			fin.close();
			String [] fileLines = fileContent.split("\r\n");
			return fileLines;
		} catch (Exception e) {
			return null;
		}
	}

    @Override
    public void enter(int mode){
		if (records == null || records.size() == 0)
			return;
			
		MenuRecord mr = (MenuRecord) records.elementAt(activeRecord);
		String linkCaption = mr.content[0];
		
		// Pick-list mode: the caption fills the owning text field, the parent input layer is made
		// focusable again before this layer closes, and only then does focus move past the field.
		if (parentLayerSupportedInputField != null) {
			parentLayerSupportedInputField.textField.setText(linkCaption);
			parentLayerSupportedInputField.textField.supportMenuShown = false;
			parentLayer.inputLayer.setUIFocusable(true);
			super.escape();
			parentLayer.inputLayer.moveFocusFurther(parentLayerSupportedInputField);
			return;
		}
		
		SpravRecord r = (SpravRecord) records.get(activeRecord);
		String linkContent = r.link;
		if (!User.getUserCode().preEnterLayer(this, r))
			return;

		// React accordingly to the link type
		if (linkContent.length() == 0) {
			// A record without a link opens a DummyLayer only in mode B; otherwise enter ends here
			// and postEnterLayer is skipped.
			if (FieldDescriptor.isModeB())
				new DummyLayer();
			else
				return;
		} else {
			if (r.linkType.equals("Menu Layer")) {
			}
			
			// Of the link types tested, only "Table Layer" creates a layer, built from the link
			// text and this layer.
			if (r.linkType.equals("Table Layer")) {
				new SpravLayer(linkContent, false, this);
			}

			if (r.linkType.equals("Docs Layer")) {
			}

			if (r.linkType.equals("Custom Layer")) {
			}

			if (r.linkType.equals("Text Layer")) {
			}
		}
		
		User.getUserCode().postEnterLayer(this, r);
	}
	

    @Override
    public void escape() {
		if (parentLayerSupportedInputField != null) {
			parentLayerSupportedInputField.textField.supportMenuShown = false;
			parentLayer.inputLayer.setUIFocusable(true);
			super.escape();
			parentLayer.inputLayer.moveFocusFurther(parentLayerSupportedInputField);
			return;
		}
    	super.escape();
    }

    
    @Override
    public final void loadDesign(String[] params, boolean suppressAdd, Vector root) {
		// Layout: [3] name, [4] type, [6]-[9] x, y, width, height, [10] vertical spread, [11]-[13]
		// and [14]-[16] font and caption font as name, style, size.
		layerName = params[3];
		layerType = params[4];

		x = Integer.parseInt(params[6]);
		y = Integer.parseInt(params[7]);
		dx = Integer.parseInt(params[8]);
		dy = Integer.parseInt(params[9]);
		verticalSpread = Integer.parseInt(params[10]);
		
		int fontType = Integer.parseInt(params[12]);
		int fontSize = Integer.parseInt(params[13]);
		font = new Font(params[11], fontType, fontSize);

		fontType = Integer.parseInt(params[15]);
		fontSize = Integer.parseInt(params[16]);
		captionFont = new Font(params[14], fontType, fontSize);
		
		createLayerWindows();

		setBounds(x, y, dx, dy);
		setLayout(null);

		// Load windows
		int baseIndex = 24;
		LayerWindow lw1 = (LayerWindow) layerWindows.firstElement();
		lw1.deserialize(params, baseIndex); baseIndex += 13;

		// The first window reads from 24 and spans 13 entries, so the record count is at 37 and
		// records follow; a count of 3 means params[38] to params[40].
		int recCnt = Integer.parseInt(params[baseIndex]); baseIndex++;

		records = new Vector(recCnt);
		for (int i = 0; i < recCnt; i++) {
			// Parse records
			MenuRecord rec = MenuRecord.createRecord(params[i + baseIndex], i);
			records.add(rec);
		}

		addMouseMotionListener(this);
		addMouseListener(this);

		// Installing the destination
		this.root = root;
		mainPanel = ToolBox.toolboxPanel;
		// With suppressAdd the layer is built but neither pushed onto root nor shown.
		if (!suppressAdd) {
			addLayer(root);
	
			shadow.setVisible(!AppState.suppressRepaint);
			this.setVisible(!AppState.suppressRepaint);
		}
	}

}
