/*
 * Builds a table-style toolbox layer and its attached input layer from a flat design array in one
 * constructor pass. The design is cached by layer name, then main geometry and fonts, the input
 * layer's geometry, fonts and window, the layer windows and the input fields are read at fixed or
 * computed offsets. Each field's text box is wired to the input layer's listeners and the last
 * field becomes a button. Unless suppressAdd is set, the layer's last field is set and it is
 * pushed onto ToolboxPanel.layerStack.
 */
package dorsano.toolbox;

import dorsano.cache.ArrayCache;
import dorsano.layers.InputField;
import dorsano.layers.InputLayer;
import dorsano.layers.Layer;
import dorsano.layers.LayerWindow;
import dorsano.layers.sprav.SpravFieldWindow;
import dorsano.layers.sprav.SpravLayer;
import dorsano.main.AppState;
import dorsano.main.MainPanel;

import java.awt.Font;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

public class ToolboxSpravLayer extends SpravLayer {
	
	public ToolboxSpravLayer(String[] params, boolean suppressAdd) {
		root = ToolboxPanel.layerStack;

		parentRecordId = 0;
		int sz = root.size();
		if (sz > 0) {
			Layer l = (Layer)root.lastElement();
			if (l != null)
				parentRecordId = l.getActiveRecordId();
		}

		// Cache the design lines without the three leading entries
		String[] design = new String[params.length - 3];
		for (int i = 0; i < params.length; i++)
			if (i > 2)
				design[i-3] = params[i];

		// design[0] is params[3], the value also used as layerName, so the cached copy is keyed by
		// layer name; params shorter than 3 fail earlier with NegativeArraySizeException.
		ArrayCache.put(design[0], design);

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

		// Input layer
		inputLayer = new InputLayer(this);
		// Input layer layout: [27]-[30] bounds, [31] vertical spread, [32]-[34] and [35]-[37] font
		// and caption font; its window is read from 45.
		inputLayer.x = Integer.parseInt(params[27]);
		inputLayer.y = Integer.parseInt(params[28]);
		inputLayer.dx = Integer.parseInt(params[29]);
		inputLayer.dy = Integer.parseInt(params[30]);
		inputLayer.verticalSpread = Integer.parseInt(params[31]);

		fontType = Integer.parseInt(params[33]);
		fontSize = Integer.parseInt(params[34]);
		inputLayer.font = new Font(params[32], fontType, fontSize);

		fontType = Integer.parseInt(params[36]);
		fontSize = Integer.parseInt(params[37]);
		inputLayer.captionFont = new Font(params[35], fontType, fontSize);

		inputLayer.createLayerWindows();
		inputLayer.setBounds(inputLayer.x, inputLayer.y, inputLayer.dx, inputLayer.dy);

		LayerWindow inputWindow = (LayerWindow) inputLayer.layerWindows.firstElement();
		inputWindow.deserialize(params, 45);

		// Load windows
		int windowCnt = Integer.parseInt(params[58]);
		LayerWindow lw1 = (LayerWindow) layerWindows.firstElement();
		lw1.deserialize(params, 60);
		for (int i = 0; i < windowCnt - 1; i++) {
			SpravFieldWindow fw = new SpravFieldWindow(0, 0, 0, 0, "", this, 0);
			fw.deserialize(params, 74 + i * 15);
			layerWindows.add(fw);
		}

		// Load fields
		int baseIndex = 74 + (windowCnt - 1) * 15;
		int fieldCnt = Integer.parseInt(params[baseIndex - 1]);
		fields = new Vector(fieldCnt);
		for (int i = 0; i < fieldCnt; i++) {
			InputField field = new InputField();
			field.readFieldParams(params, baseIndex + 1 + i * 13);
			fields.add(field);

			inputLayer.add(field.textField);
			field.textField.setFont(inputLayer.font);
			field.textField.addMouseListener(inputLayer);
			field.textField.addMouseMotionListener(inputLayer);
			field.textField.addKeyListener(inputLayer);
			field.textField.addFocusListener(inputLayer);
			field.textField.setText("");
			field.ownerLayer = inputLayer;

			// The last field is shown as a button
			if (i == fieldCnt - 1) {
				field.button.setText(field.name);
				field.button.setBounds(field.label.getBounds());
				field.button.setFont(inputLayer.font);
				field.button.setForeground(((LayerWindow) inputLayer.layerWindows.firstElement()).textColor);
				field.button.setBackground(((LayerWindow) inputLayer.layerWindows.firstElement()).backColor);
				field.button.addMouseListener(inputLayer);
				field.button.addKeyListener(inputLayer);
				field.button.addMouseMotionListener(inputLayer);
				inputLayer.add(field.button);
				// The button has already copied the full label bounds; the unadded label is then
				// cut to its height divided by 1.4, truncated, so 28 becomes 20.
				field.label.setSize(field.label.getWidth(), (int) (field.label.getHeight() / 1.4));
			} else {
				field.label.setText(field.name);
				field.label.setFont(inputLayer.font);
				field.label.setForeground(((LayerWindow) inputLayer.layerWindows.firstElement()).textColor);
				field.label.setBackground(((LayerWindow) inputLayer.layerWindows.firstElement()).backColor);
				field.label.addMouseListener(inputLayer);
				field.label.addMouseMotionListener(inputLayer);
				inputLayer.add(field.label);
			}

			// Fields outside the input layer are disabled
			if (field.label.getX() > inputLayer.dx || field.label.getY() > inputLayer.dy) {
				// The test compares the label's position with the input layer's width and height,
				// so a label at x 350 in a 300-wide input layer leaves its text box uneditable and
				// unfocusable.
				field.textField.setEnabled(false);
				field.textField.setFocusable(false);
			}
		}

		// Scroll bar setup runs only when repainting is on and the layer is being added, with all
		// four values set to 0.
		if (!AppState.suppressRepaint && !suppressAdd) {
			ensureScrollBar();
			scrollBar.setValues(0, 0, 0, 0);
		}

		if (!suppressAdd)
			setLastField(this);

		addMouseMotionListener(this);
		addMouseListener(this);

		// Installing the destination
		mainPanel = ToolBox.toolboxPanel;
		// With suppressAdd the layer is parsed and cached but neither stacked nor shown.
		if (!suppressAdd) {
			addLayer(ToolboxPanel.layerStack);

			shadow.setVisible(!AppState.suppressRepaint);
			this.setVisible(!AppState.suppressRepaint);
		}
	}

	/**
	 * Like the other toolbox loaders, but the first line is also trimmed of leading and trailing
	 * characters up to U+0020; any failure returns null.
	 */
	public static String[] loadLines(String fileName) {
		try {
			URL url = MainPanel.class.getResource("pics/" + fileName);
			InputStream fin = url.openStream();
			byte[] b = fin.readAllBytes();
			String fileContent = new String(b);
			fin.close();
			String [] fileLines = fileContent.split("\r\n");
			fileLines[0] = fileLines[0].trim();
			return fileLines;
		} catch (Exception e) {
			return null;
		}
	}
	
}
