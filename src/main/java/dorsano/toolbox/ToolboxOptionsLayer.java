/*
 * Provides a plain toolbox layer without records: either a fixed 300 by 200 light gray panel at
 * (100, 100) titled "Options Layer", or one whose geometry, fonts and first window come from a
 * design array. Both constructors put the layer on ToolboxPanel.layerStack with
 * ToolBox.toolboxPanel as its panel.
 */
package dorsano.toolbox;

import dorsano.layers.Layer;
import dorsano.layers.LayerWindow;
import dorsano.main.AppState;
import dorsano.main.MainPanel;

import java.awt.Color;
import java.awt.Font;
import java.io.InputStream;
import java.net.URL;

public class ToolboxOptionsLayer extends Layer {
	
	/**
	 * Same reader as ToolboxMenuLayer.loadLines: CRLF-split text from pics/, or null on any
	 * failure.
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
	
	public ToolboxOptionsLayer() {
		super(100, 100, 300, 200, "Options Layer", "Options Layer", ToolboxPanel.layerStack, ToolBox.toolboxPanel);
		
		LayerWindow lw1 = (LayerWindow) layerWindows.firstElement();
		// The colour goes on both the first window and the component so they paint the same
		// background.
		lw1.backColor = Color.lightGray;
		this.setBackground(lw1.backColor);
	}
	
	public ToolboxOptionsLayer(String[] params) {
		root = ToolboxPanel.layerStack;

		parentRecordId = 0;
		int sz = root.size();
		if (sz > 0) {
			Layer l = (Layer)root.lastElement();
			if (l != null)
				parentRecordId = l.getActiveRecordId();
		}

		// Same index layout as the menu design, with the window read from 24; there is no
		// suppressAdd flag, so this layer is always pushed onto the stack and is shown unless
		// repaint is suppressed.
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

		addMouseMotionListener(this);
		addMouseListener(this);

		// Installing the destination
		mainPanel = ToolBox.toolboxPanel;
		addLayer(ToolboxPanel.layerStack);

		shadow.setVisible(!AppState.suppressRepaint);
		this.setVisible(!AppState.suppressRepaint);
	}
	

}
