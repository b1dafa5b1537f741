/*
 * Shows a table whose records are each tied to a set of key values, and lets the user set those
 * keys through a separate filter panel (a FilterLayer) built from filterFields. The constructor
 * loads the design through DocsRequests and then opens the filter panel. The design goes into an
 * ordered string list in buildDocsDesignStrings, and loadDesign reads it back in the same order;
 * exportDesign and importDesign wrap these with ZipCodec and a file. Records arrive as server
 * lines in loadRecords, and each record's key array is stored in recordKeys under the record
 * object itself. Clicks, addRecord, content export and content import all read or write that map,
 * and enter either copies a value back to a lookup form or opens the linked sub-layer.
 */
package dorsano.layers.docs;

import dorsano.cache.ArrayCache;
import dorsano.layers.DummyLayer;
import dorsano.layers.FilterField;
import dorsano.layers.FilterLayer;
import dorsano.layers.InputField;
import dorsano.layers.InputLayer;
import dorsano.layers.InputTextField;
import dorsano.layers.Layer;
import dorsano.layers.LayerWindow;
import dorsano.layers.OperatorCombo;
import dorsano.layers.RecordValue;
import dorsano.layers.VectorFocusPolicy;
import dorsano.layers.access.FieldDescriptor;
import dorsano.layers.access.ReportLayer;
import dorsano.layers.custom.CustomLayer;
import dorsano.layers.menu.MenuLayer;
import dorsano.layers.sprav.SpravFieldWindow;
import dorsano.layers.sprav.SpravLayer;
import dorsano.layers.sprav.SpravRecord;
import dorsano.layers.sprav.SpravRepaintThread;
import dorsano.layers.text.HtmlLayer;
import dorsano.layers.text.TextLayer;
import dorsano.main.AppState;
import dorsano.main.MainFrame;
import dorsano.main.MainPanel;
import dorsano.main.Utils;
import dorsano.net.DocsRequests;
import dorsano.net.ServerClient;
import dorsano.net.ZipCodec;
import dorsano.toolbox.ToolBox;
import dorsano.user.User;

import java.awt.Container;
import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * Filtered table layer whose records are keyed by the values
 * of its filter fields.
 */
public class DocsLayer extends SpravLayer {

	/**
	 * Ordered filter fields; the last one is always placed with a button instead of a label, and
	 * the count is written first in the saved design.
	 */
	public Vector filterFields = null; 
	/**
	 * Created lazily by openFilter or buildDocsDesignStrings, and replaced with a new instance on
	 * every loadDesign.
	 */
	public FilterLayer filterLayer = null;
	/**
	 * Only created in loadDesign when the design holds at least one report.
	 */
	private ComboIconPanel reportIcon = null;
	/**
	 * Scratch key array shared by the click, add, load, export and import code; each of them
	 * reassigns it before use, so it only holds the keys of the record handled most recently.
	 */
	private String[] currentKeys = null;
	// The keys of each record, kept with the record object so delete and sort cannot part them.
	private HashMap recordKeys = new HashMap();
	/**
	 * This method sets main layer parameters
	 */
	public DocsLayer(int x, int y, int dx, int dy, String layerName, String layerType, Vector root, MainPanel mainPanel) {
		// Geometry, names and the root vector go to SpravLayer unchanged.
		super(x, y, dx, dy, layerName, layerType, root, mainPanel);
		// Starts empty, so save refuses to store this layer until filter fields have been added.
		filterFields = new Vector();
	}

	/**
	 * This constructor loads the design of the Docs Layer by its name
	 */
	public DocsLayer(String layerName, 
			boolean flagGhost,
			Layer parentLayer) {
		// While the design loads, the layer is visible only when repainting is not suppressed.
		this.setVisible(!AppState.suppressRepaint);

		this.layerName = layerName;
		layerType = "Docs Layer";
		this.flagGhost = flagGhost;
		this.parentLayer = parentLayer;

		// Ghost layers and suppressed repaint never change the cursor; the matching reset happens
		// only in the block at the end.
		if (!AppState.suppressRepaint & !flagGhost)
			Utils.setWaitCursor();
		// Fills the design into this object, so the fields set before this call can be overwritten
		// by the loaded values.
		DocsRequests.getDocsInstance().loadDesign(this, flagGhost);
		// Set again after the design load, so the parent given to the constructor is the one that
		// remains.
		this.parentLayer = parentLayer;
		this.activeRecord = 0;
		if (parentLayer != null) {
			// The parent's active record id and name are taken only when a parent exists; a lookup
			// layer with no parent leaves them as they are.
			parentRecordId = parentLayer.getActiveRecordId();
			parentLayerName = parentLayer.layerName;
		}

		// The table itself is hidden here; for a visible, non-ghost layer the filter panel opened
		// below is what the user sees first.
		this.setVisible(false);

		if (shadow != null) 
			shadow.setVisible(false);

		// Only a visible, non-ghost layer repaints its parent and opens the filter, so ghost
		// layers load a design without any UI change.
		if (!AppState.suppressRepaint & !flagGhost) {
			if (parentLayer != null) 
				parentLayer.repaint();

			openFilter();
			Utils.setDefaultCursor();
		}
	}
	
	/**
	 * This method shows filter window
	 */
	@Override
	public void openFilter() {
		// A user hook can veto opening; the post hook is then skipped too.
		if (!User.getUserCode().preOpenFilterWindow(this))
			return;
		
		// The same FilterLayer is reused across openings until loadDesign replaces it.
		if (filterLayer == null)
			filterLayer = new FilterLayer(this);
		// Setup runs only when the panel is not already on screen; removing each listener before
		// adding it keeps every listener registered once however often the panel is reopened.
		if (!filterLayer.isShowing()) {
			filterLayer.mainPanel = mainPanel;
			filterLayer.addLayer(root);
			filterLayer.removeMouseListener(filterLayer);
			filterLayer.removeMouseMotionListener(filterLayer);
			filterLayer.addMouseMotionListener(filterLayer);
			filterLayer.addMouseListener(filterLayer);
			filterLayer.setVisible(true);
			filterLayer.shadow.setVisible(true);
			// Fields are laid out only once the panel has a graphics context, meaning it is
			// displayable; otherwise just the focus request and style check run.
			if (filterLayer.getGraphics() != null) {

				for (int j = 0; j < filterFields.size(); j++) {
					FilterField filterField = (FilterField) filterFields.elementAt(j);
					filterField.setColorAndSize(filterLayer);
					// The last field gets the button and every earlier field a label, the same
					// rule used by fillFromModel and loadDesign.
					if (j == filterFields.size() - 1)
						setupButtonField(filterField.name, filterField);
					else
						setupLabelField(filterField.name, filterField);
					
					filterField.textField.useHandCursor = true;

					filterField.textField.inputField.ownerLayer = filterLayer;
					
				}

				refreshFocusOrder();
			}
			// The focus request is queued on the event thread so it runs after the newly added
			// components are in place.
			SwingUtilities.invokeLater(new FocusRequester(this));
		}

		User.getUserCode().postOpenFilterWindow(this);


		// The style check runs on every call, even when the panel was already showing.
		filterLayer.checkTheStyle();
	}

	/**
	 * Rebuilds the filter panel from a table model: column 0 of row i gives the caption for
	 * filterFields element i. The model must not have more rows than there are filter fields, or
	 * elementAt throws; the last row's field gets the button.
	 */
	public final void fillFromModel(AbstractTableModel content) {
		int j = content.getRowCount();
		content.getColumnCount();

		// Everything is cleared first so captions from a previous layout do not stay on the panel.
		filterLayer.removeAll();

		// Place labels and buttons
		for (int i = 0; i < j; i++) {
			String name = (String) content.getValueAt(i, 0);
			content.getValueAt(i, 1);
			FilterField filterField = (FilterField) filterFields.elementAt(i);
			filterField.filterLayer = filterLayer;
			if (i == j - 1)
				setupButtonField(name, filterField);	
			else
				setupLabelField(name, filterField);
		}

		refreshFocusOrder();
	}


	/**
	 * Puts the field's button with the given caption at the field's position, then resets its text
	 * field and operator combo on the filter panel. Listeners are removed before being added, so
	 * repeated setups leave each listener attached once.
	 */
	private void setupButtonField(String name, FilterField filterField) {
		JButton button = filterField.button;
		button.setText(name);
		button.removeMouseListener(filterLayer);
		button.removeMouseMotionListener(filterLayer);
		button.addMouseListener(filterLayer);
		button.addMouseMotionListener(filterLayer);
		filterLayer.add(button);
		button.setLocation(filterField.x, filterField.y);

		InputTextField textField = filterField.textField;
		textField.setText("");
		textField.removeFocusListener(filterLayer);
		textField.removeKeyListener(filterLayer);
		textField.removeMouseListener(filterLayer);
		textField.removeMouseMotionListener(filterLayer);
		textField.addMouseListener(filterLayer);
		textField.addMouseMotionListener(filterLayer);
		textField.addKeyListener(filterLayer);
		textField.addFocusListener(filterLayer);
		filterLayer.add(textField);

		// One operator combo per field, created on first setup and reused afterwards.
		if (filterField.operatorCombo == null)
			filterField.operatorCombo = new OperatorCombo(filterField);
		filterLayer.add(filterField.operatorCombo);

		// Colour and size are applied last, after all parts of the field are on the panel.
		filterField.setColorAndSize(filterLayer);
	}

	/**
	 * Same steps as setupButtonField, but with the field's label as the caption; used for every
	 * field but the last.
	 */
	private void setupLabelField(String name, FilterField filterField) {
		JLabel label = filterField.label;
		label.setText(name);
		label.removeMouseListener(filterLayer);
		label.removeMouseMotionListener(filterLayer);
		label.addMouseListener(filterLayer);
		label.addMouseMotionListener(filterLayer);
		filterLayer.add(label);
		label.setLocation(filterField.x, filterField.y);

		InputTextField textField = filterField.textField;
		textField.setText("");
		textField.removeFocusListener(filterLayer);
		textField.removeKeyListener(filterLayer);
		textField.removeMouseListener(filterLayer);
		textField.removeMouseMotionListener(filterLayer);
		textField.addMouseListener(filterLayer);
		textField.addMouseMotionListener(filterLayer);
		textField.addKeyListener(filterLayer);
		textField.addFocusListener(filterLayer);
		filterLayer.add(textField);

		if (filterField.operatorCombo == null)
			filterField.operatorCombo = new OperatorCombo(filterField);
		filterLayer.add(filterField.operatorCombo);

		filterField.setColorAndSize(filterLayer);
	}

	/**
	 * Rebuilds keyboard order for the filter panel. Every field is first shown with its label,
	 * then text fields inside the panel's dx/dy area join the focus order in list order, and the
	 * last such field trades its label for its button, which ends the order. Fields outside the
	 * area are disabled and unfocusable.
	 */
	private void refreshFocusOrder() {
		// Setup focus winner
		Vector focusOrder = new Vector();
		FilterField focusField = null;

		// With no filter fields nothing is changed and nothing is repainted.
		if (filterFields.size() == 0) 
			return;

		for (int j = 0; j < filterFields.size(); j++) {
			FilterField filterField = (FilterField) filterFields.elementAt(j);
			filterField.label.setVisible(true);
			filterField.textField.setVisible(true);
			filterField.button.setVisible(true);
			if (filterField.button != null) {
				filterLayer.remove(filterField.button);
				filterLayer.add(filterField.label);
				filterField.label.setLocation(filterField.x, filterField.y);
				filterField.button.removeMouseListener(filterLayer);
				filterField.button.removeMouseMotionListener(filterLayer);
			}

			// Bounds check on the top-left corner only: with filterLayer.dx 300, a text field at x
			// 320 is disabled and left out, while one at x 290 stays in even if it runs past the
			// edge.
			if (filterField.textField.getX() < filterLayer.dx 
					&& filterField.textField.getY() < filterLayer.dy) {
				focusOrder.add(filterField.textField);
				filterField.textField.setFocusable(true);
				filterField.textField.setEnabled(true);
				focusField = filterField;
			}
			else {
				filterField.textField.setFocusable(false);
				filterField.textField.setEnabled(false);
			}
		}

		// With no field inside the area, no button is shown and the existing traversal policy
		// stays in place.
		if (focusField != null) {
			focusField.button.removeKeyListener(filterLayer);
			focusField.button.removeMouseListener(filterLayer);
			focusField.button.removeMouseMotionListener(filterLayer);
			focusField.button.addKeyListener(filterLayer);
			focusField.button.addMouseListener(filterLayer);
			focusField.button.addMouseMotionListener(filterLayer);

			filterLayer.add(focusField.button);
			focusField.button.setEnabled(true);
			focusField.button.setFocusable(true);

			filterLayer.remove(focusField.label);

			// The button goes after all text fields, so Tab from the last visible text field
			// reaches it.
			focusOrder.add(focusField.button);

			inputFocusPolicy = new VectorFocusPolicy(focusOrder);
			// The new order goes to the top container unless a tool box is open for a different
			// layer, in which case the tool box receives it.
			if (AppState.toolBox == null)
				MainPanel.getTopContainer().setFocusTraversalPolicy(inputFocusPolicy);
			else {
				// When main tool box is open and SpravLayer can be edited
				// the new focus order must be sent to the Main ToolBox
				if (this == ToolBox.currentLayer) 
					MainPanel.getTopContainer().setFocusTraversalPolicy(inputFocusPolicy);
				else {
					AppState.toolBox.setFocusTraversalPolicy(inputFocusPolicy);
				}
			}
		}

		this.repaint();
		filterLayer.repaint();
	}
	
	/**
	 * Stores the design on the server and, for a new layer, resets access and attribute to
	 * defaults and replaces its content. Returns false with no filter fields or when the server
	 * save fails; the content steps run only after the design save succeeded.
	 */
	public final boolean save(boolean newLayerFlag) {

		if (filterFields == null || filterFields.size() == 0) {
			Utils.showMessage("To Save, Please define Filter Fields first");
			return false;
		}
		
		if (!DocsRequests.getDocsInstance().saveLayerDesign(this))
			return false;
		
		if (newLayerFlag) {
			this.newLayerFlag = newLayerFlag;
			
			// Default layer initialization after creation
			layerAccess = "Default Access";
			layerAttribute = "Default Layer";
			
			// Existing content is deleted before the docs content is created from the cached array
			// stored under the layer name.
			DocsRequests.deleteAllSpravContent(this);
			DocsRequests.createDocsContent(ArrayCache.get(layerName), this);


		}

		return true;
	}
	
	/**
	 * Serializes the whole design as an ordered string list: a command word, the session name,
	 * layer params, input fields, filter fields, windows and UI elements, then the input layer,
	 * then the filter layer, then a report count and each report's sections, and finally four link
	 * strings. loadDesign depends on this exact order, and it reads the last four by position from
	 * the end.
	 */
	public final String[] buildDocsDesignStrings() {

		Vector strings = new Vector();

		strings.add("Save Sprav Design");
		strings.add(AppState.sessionName);

		saveLayerParams(strings);

		saveLayerInputFields(strings);

		saveFilterFields(strings);

		saveLayerWindows(strings);

		saveLayerUIElements(strings);

		// Missing input or filter layers are created so their sections are always present in the
		// output.
		if (inputLayer == null)
			inputLayer = new InputLayer(this);

		inputLayer.saveLayerParams(strings);

		inputLayer.saveLayerWindows(strings);
		inputLayer.saveLayerUIElements(strings);

		if (filterLayer == null)
			filterLayer = new FilterLayer(this);

		filterLayer.saveLayerParams(strings);

		filterLayer.saveLayerWindows(strings);

		if (reports == null)
			reports = new Vector();
		// The report count comes before the report sections so the reader knows how many follow; a
		// null list is written as 0.
		strings.add("" + reports.size());
		for (int j = 0; j < reports.size(); j++) {
			ReportLayer report = (ReportLayer)reports.elementAt(j);

			report.saveLayerParams(strings);
			report.saveFields(strings);
			report.saveLayerWindows(strings);
			report.saveLayerUIElements(strings);
		}

		strings.add(linkLayerName);
		strings.add(linkLayerType);
		strings.add(f2LinkLayerName);	
		strings.add(f2LinkLayerType);

		String[] array = new String[strings.size()];
		for (int j = 0; j < strings.size(); j++)
			array[j] = (String)strings.elementAt(j);

		return array;

	}

	/**
	 * Writes the count, then each field's parameters; the last field is saved with false and every
	 * earlier field with true, matching the last field being the one shown with a button.
	 */
	private void saveFilterFields(Vector strings) {
		if (filterFields == null)
			filterFields = new Vector();
		strings.add("" + filterFields.size());
		for (int j = 0; j < filterFields.size(); j++) {
			FilterField field = (FilterField)filterFields.elementAt(j);
			if (j < filterFields.size() - 1)
				field.saveFieldParams(strings, true);
			else
				field.saveFieldParams(strings, false);
		}
	}

	/**
	 * Saves the design as one encoded line in a file chosen by the user; a cancelled dialog does
	 * nothing.
	 */
	@Override
	public final void exportDesign() {

		Utils.setWaitCursor();
		final JFileChooser fc = new JFileChooser();
		Utils.setDefaultCursor();

		int returnVal = fc.showSaveDialog(MainPanel.getTopContainer());

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			Utils.setWaitCursor();
			File file = fc.getSelectedFile();

			try {

				String[] strings = buildDocsDesignStrings();

				PrintWriter writer = new PrintWriter(file);
				// The whole string list is encoded into a single line, which importDesign reads
				// back as one string.
				writer.println(ZipCodec.encode(strings));           
				writer.flush();
				writer.close();
				Utils.showMessage("Docs design has been saved in " + file.getAbsolutePath());
			} 
			catch (Exception e) {
				// Any failure while building or writing is only reported as a message.
				Utils.showMessage("DocsLayer : exportDesign : e = " + e);
			}
			Utils.setDefaultCursor();
		}

	}


	/**
	 * Replaces this layer's design with one read from a file while keeping the current layer name.
	 * The file is read in one block, decoded, and the first three strings are dropped before the
	 * rest is handed to loadDesign.
	 */
	@Override
	public final void importDesign() {

		Utils.setWaitCursor();
		final JFileChooser fc = new JFileChooser();
		Utils.setDefaultCursor();

		int returnVal = fc.showOpenDialog(MainPanel.getTopContainer());

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			Utils.setWaitCursor();
			File file = fc.getSelectedFile();
			Utils.showMessage("Reading Filtered Table design from " + file.getAbsolutePath());
			try {
				FileInputStream fis = new FileInputStream(file);
				// The buffer is sized from available() and filled by one read call; the bytes
				// become a string in the platform's default charset.
				byte content[] = new byte[fis.available()];
				fis.read(content, 0, content.length);
				String contentStr = new String(content);
				fis.close();

				String[] strings = ZipCodec.decode(contentStr, -1);

				String[] savedStrings = new String[strings.length - 3];
				for (int j = 0; j < savedStrings.length; j++)
					savedStrings[j] = strings[j + 3];

				// A design of another kind of layer is refused before this layer changes.
				if (!savedStrings[1].equals(layerType))
					throw new IllegalArgumentException(savedStrings[1]);

				// loadDesign takes the name from the file, so the current name is saved here and
				// restored afterwards.
				String layerNameAlt = layerName;
				// The layer is taken off the panel and its shadow dropped, because loadDesign adds
				// the layer to MainPanel.layers again.
				mainPanel.removeLayer(this);
				shadow = null;
				loadDesign(savedStrings, false, MainPanel.layers);
				
				// Links from input and filter fields to other layers' fields are cleared, so
				// confirmSave will report the keys as undefined until they are set again.
				for (int j = 0; j < fields.size(); j++) {
					InputField inputField = (InputField)fields.elementAt(j);
					inputField.supportedField = "";
				}				
				for (int j = 0; j < filterFields.size(); j++) {
					FilterField filterField = (FilterField)filterFields.elementAt(j);
					filterField.supportedField = "";
					
				}

				// The first window carries the layer's name, so it is renamed along with the
				// layer.
				LayerWindow spravWindow = (LayerWindow)layerWindows.firstElement();
				spravWindow.name = layerNameAlt;
				layerName = layerNameAlt;
				
				// The link to the sub-layer opened by enter is cleared; the f2 link strings are
				// kept as loaded.
				linkLayerName = "";
				linkLayerType = "";
				fis.close();
			}
			catch (Exception e) {
				Utils.showMessage("SpravLayer : importDesign : e = " + e);
			}

			Utils.setDefaultCursor();	

			this.repaint();
		}
	}


	// Loads design from saved strings
	@Override
	public final void loadDesign(String[] strings, boolean ghostLayer, Vector rootVector) {
		// j is the read cursor; every reader that returns a value gives back the index just after
		// the part it consumed.
		int j = 0;
		j = readLayerParams(strings, j);

		j = readLayerInputFields(strings, j);

		// count of filter fields
		int fieldsSize = Integer.parseInt(strings[j]); j++;
		filterFields = new Vector(fieldsSize);
		for (int i = 0; i < fieldsSize; i++) {
			FilterField filterField = new FilterField();
			filterField.readFieldParams(strings, j);
			filterFields.add(filterField);
			j += 14;
		}

		// Windows are created before readLayerWindows fills in their parameters.
		createLayerWindows();

		j = readLayerWindows(strings, j);

		j = readLayerUIElements(strings, j);

		inputLayer = new InputLayer(this);

		// Skips one string before the input layer section. The reader and buildDocsDesignStrings must
		// stay in step entry by entry.
		j++;
		j = inputLayer.readLayerParams(strings, j);
		j = inputLayer.readLayerWindows(strings, j);
		j = inputLayer.readLayerUIElements(strings, j);
		// Each input field is put on the fresh input layer with its listeners and an empty text;
		// the last field gets the button.
		for (int i = 0; i < fields.size(); i++) {
			InputField inputField = (InputField)fields.elementAt(i);
			inputLayer.add(inputField.textField);
			inputField.textField.setFont(inputLayer.font);
			inputField.textField.addMouseListener(inputLayer);
			inputField.textField.addMouseMotionListener(inputLayer);
			inputField.textField.addKeyListener(inputLayer);
			inputField.textField.addFocusListener(inputLayer);
			inputField.textField.setText("");

			if (i == fields.size() - 1)
				placeButton(inputField.name, inputField);	
			else
				placeLabel(inputField.name, inputField);

			inputField.ownerLayer = inputLayer;
		}

		// A fresh FilterLayer replaces any earlier one, and the filter fields are bound to it with
		// the same last-field-gets-button rule.
		filterLayer = new FilterLayer(this);

		j++;
		j = filterLayer.readLayerParams(strings, j);
		j = filterLayer.readLayerWindows(strings, j);
		for (int i = 0; i < filterFields.size(); i++) {
			FilterField filterField = (FilterField)filterFields.elementAt(i);
			filterField.filterLayer = filterLayer;
			if (i == filterFields.size() - 1)
				setupButtonField(filterField.name, filterField);	
			else
				setupLabelField(filterField.name, filterField);

			filterField.ownerLayer = inputLayer;
		}

		// Runs after the filter layer's params are read, since its dx and dy decide which fields
		// get focus.
		refreshFocusOrder();
		mainPanel = MainFrame.mainPanel;
		root = rootVector;
		inputLayer.root = rootVector;
		filterLayer.root = rootVector;

		readReports(strings, j);

		// The report selector's first item is a prompt, so report i sits at combo index i + 1. It
		// is placed 5 pixels from the right edge with width 150: for dx 600 its x is 445.
		if (reports.size() > 0) {
			reportSelector = new JComboBox();
			reportSelector.addItem("Choose a report");
			for (int i = 0; i < reports.size(); i++) {
				ReportLayer reportLayer = (ReportLayer)reports.elementAt(i);
				reportSelector.addItem(reportLayer.layerName);
			}
			
			reportSelector.setBounds(dx - 150 - 5, 1, 150, 18);
			reportSelector.addActionListener(this);
			reportIcon = new ComboIconPanel(reportSelector);
			add(reportSelector);
			add(reportIcon);
		}
		
		setLastField(this);
		
		this.setBounds(x, y, dx, dy);

		// Null layouts keep every component at the absolute position read from the design.
		this.setLayout(null);
		inputLayer.setLayout(null);

		inputLayer.root = rootVector;

		// The last four strings always hold the sub-layer name, the sub-layer type and the two
		// trailers, in the order buildDocsDesignStrings appends them.
		linkLayerName = strings[strings.length - 4];
		linkLayerType = strings[strings.length - 3];
		f2LinkLayerName = strings[strings.length - 2];	
		f2LinkLayerType = strings[strings.length - 1];

		// Only a non-ghost layer gets mouse listeners, joins the root vector and is shown; a
		// scroll bar is prepared only when there is more than one window.
		if (!ghostLayer) {
			removeMouseListener(this);
			removeMouseMotionListener(this);		
			addMouseMotionListener(this);
			addMouseListener(this);

			addLayer(rootVector);

			shadow.setVisible(!AppState.suppressRepaint);
			this.setVisible(!AppState.suppressRepaint);
			if (!AppState.suppressRepaint && layerWindows.size() > 1) {
				ensureScrollBar();
				scrollBar.setValues(0, 0, 0, 0);
				scrollBar.resize();
			}

			Utils.restoreKeyboardFocus();
		}

		// Space left below the last window
		LayerWindow spravWindow = (LayerWindow)layerWindows.lastElement();
		bottomMargin = dy - spravWindow.y - spravWindow.dy;
	}
	
	@Override
	public void mouseClicked(MouseEvent e) {
		
		// Clicks are handled only while the active layer is this layer's filter layer.
		if (getActiveLayer() != filterLayer)
			return;
		
		int button = e.getButton();
		int verticalSpreadMem = verticalSpread;
		int captionHeightMem = captionHeight;
		// Vista style widens the row and caption metrics only for this click's hit testing. They
		// are put back at the end of the method, or before any earlier return.
		if (AppState.vistaStyle) {
			verticalSpread = 25;
			captionHeight = 35;
		}
			
		int mouseX = e.getX();
		int mouseY = e.getY();

		if (button != MouseEvent.BUTTON1) {
			// A non-left click on the caption area opens the design tool box. This needs no tool
			// box open, mode B, and this layer on the top floor, and the lock reply must not start
			// with "*", which marks an error reply here as elsewhere in this class. The click ends
			// here in every case.
			if (e.getX() < captionLength + 10 && e.getY() < captionHeight) {
				verticalSpread = verticalSpreadMem;
				captionHeight = captionHeightMem;
				if (AppState.toolBox == null) {
					if (FieldDescriptor.isModeB()) {
						if (layerFloor == MainPanel.layers.size() - 1) {
							String[] reply = ServerClient.getInstance().lockLayer(this);
							User.showMessage(reply[0]);

							if (!reply[0].startsWith("*")) {
								Container con = MainPanel.getTopContainer();
								new ToolBox((Frame)con, this);							
							}
							User.showMessage(reply[0]);
							return;
						}
					}
					else
						User.showMessage("You have no permission to build");
				}
				return;
			}

			// Clicks on the field windows
			for (int j = 1; j < layerWindows.size(); j++) {
				SpravFieldWindow field = (SpravFieldWindow)layerWindows.elementAt(j);
				if (field.x < mouseX && field.x + field.dx > mouseX
						&& field.y  < mouseY && field.y + field.dy > mouseY) {
					// The hook can veto; the metrics are restored before every early return.
					if (!User.getUserCode().preMouseRightClicked(this, e)) {
						verticalSpread = verticalSpreadMem;
						captionHeight = captionHeightMem;
						return;
					}
					// Windows of data type 9 handle the click themselves; any other window opens
					// input instead.
					if (field.dataType != 9) {
						verticalSpread = verticalSpreadMem;
						captionHeight = captionHeightMem;
						openInput();
						User.getUserCode().postMouseRightClicked(this, e);
						return;
					}
					field.onClick(this, button, mouseX, mouseY);
					User.getUserCode().postMouseRightClicked(this, e);
				}
			}
		}

		if (button == MouseEvent.BUTTON1 && records != null) {
			for (int j = 1; j < layerWindows.size(); j++) {
				SpravFieldWindow field = (SpravFieldWindow)layerWindows.elementAt(j);

				if (field.x < mouseX && field.x + field.dx > mouseX
						&& field.y  < mouseY && field.y + field.dy > mouseY) {
					if (field.dataType != 9) {
						// With no records there is no row to choose.
						if (records.isEmpty())
							break;
						// Maps the click to a record row. For example, with topRecord 10, mouseY
						// 120, captionHeight 20, field.y 40 and verticalSpread 15, the row is 10 +
						// 60/15 = 14. The result is clamped to the last record, and a click above
						// the first row to the first record.
						activeRecord = field.topRecord + (mouseY - captionHeight - field.y) / verticalSpread;		
						if (activeRecord >= records.size())
							activeRecord = records.size() - 1;
						if (activeRecord < 0)
							activeRecord = 0;

						// Keys are found by the record object; with keys {"A", "7"} the message
						// reads "Record's keys are : A, 7".
						currentKeys = (String[])recordKeys.get(getActiveRecord());
						String message = "Record's keys are : ";
						for(int i = 0; i < currentKeys.length; i++) {
							if (i < currentKeys.length - 1)
								message += (currentKeys[i] + ", ");
							else
								message += currentKeys[i];
						}
						Utils.showMessage(message);

						// Ctrl + left button copies the record's keys into the filter
						int modifiers = e.getModifiers();
						// The exact comparison means any other held modifier disables the copy.
						if (modifiers == (InputEvent.CTRL_MASK | InputEvent.BUTTON1_MASK)) {
							// Key i goes into filter field i, which relies on each record holding
							// as many keys as there are filter fields.
							for(int i = 0; i < currentKeys.length; i++) {
								FilterField filterField = (FilterField)filterFields.elementAt(i);
								filterField.textField.setText(currentKeys[i]);
							}		
						}

						scrollBar.setValue(activeRecord);		

						repaint();
						
						SpravRepaintThread.turnOn(this);

						SpravRecord currentRecord = (SpravRecord)getActiveRecord();
						// The leftmost 16 pixels of a field window are the lock column; clicking
						// there on a record whose enter lock is neither empty nor "0" shows the
						// lock owners.
						if (field.x < mouseX && field.x + 16 > mouseX) 
							if (!currentRecord.enterLock.isEmpty() 
									&& !currentRecord.enterLock.equals("0")) {
								showLockOwners(this);
							}
					}
					else 
						field.onClick(this, button, mouseX, mouseY);

					User.getUserCode().postMouseLeftClicked(this, e);
					break;
				}
			}

			// With captionLength 100 and captionHeight 20, the custom order applies to clicks with
			// x between 110 and 130 and y below 20, and only while the view is sorted.
			if (sorted && mouseX  < captionLength + captionHeight + 10
					&& mouseX  > captionLength + 10
					&& mouseY < captionHeight) {
				applyCustomOrder();
			}
		}

		// Double-click handling runs after the single-click steps, and still sees the Vista
		// metrics when they are set.
		if (e.getClickCount() == 2)
			doubleClick(e);
		
		verticalSpread = verticalSpreadMem;
		captionHeight = captionHeightMem;

	}

	@Override
	public void addRecord(InputField iField, int mode) {

		// Called from an input field; only when the calling field is the focused one is a record
		// added, otherwise focus just moves on to the next focusable field.
		InputField currentField = findFocusedField();	
		if (iField.name.equals(currentField.name)) {
			
			if (!FieldDescriptor.isModeCOrU()) {
				Utils.showMessage("You have no rights to add content. Sorry.");
				return;
			}		
			// The current filter text becomes the key set of the new record.
			currentKeys = new String[filterFields.size()];
			for (int i = 0; i < filterFields.size(); i++) {
				FilterField filterField = (FilterField)filterFields.elementAt(i);
				currentKeys[i] = filterField.textField.getText();
			}

			// The record starts with id 0 until the server assigns one.
			SpravRecord record = new SpravRecord(fields.size(), 0L);

			for (int i = 0; i < fields.size(); i++) {
				InputField field = (InputField)fields.elementAt(i);
				String content = field.textField.getText();

				field.textField.setText("");
				// An input field whose name matches a filter field takes the filter's text instead
				// of its own, so key columns always hold the current keys. Input fields are
				// cleared as their values are read.
				for (int j = 0; j < filterFields.size(); j++) {
					FilterField filterField = (FilterField)filterFields.elementAt(j);
					if (filterField.name.equals(field.name)) {
						content = filterField.textField.getText();
						break;
					}
				}

				record.content[i] = content;
			}

			if (!User.getUserCode().preAddRecord(this, record))
				return;
			
			// Keys are stored under the record object before it is placed, so sorting and deleting
			// keep them together.
			recordKeys.put(record, currentKeys);
			// The new record is placed by the layer's order, so a sorted view is dropped first.
			dropSort();
			if (records == null) {
				records = new Vector(); 
				records.add(record);
				activeRecord = 0;
			}
			else if (records.size() == 0) {
				records.add(record);
				activeRecord = 0;
			}
			else { 
				if (activeRecord == records.size() - 1) {
					// Any mode but 2 appends after the active record and moves onto it. Mode 2 (Ctrl)
					// inserts at the active index, pushing the active record down.
					if (mode != 2) {
						records.add(record);
						activeRecord++;
					}
					else if (mode == 2) {
						records.add(activeRecord, record);
					}
				}
				else {
					if (mode != 2) {
						activeRecord++;
						records.add(activeRecord, record);
					}
					else if (mode == 2) {
						records.add(activeRecord, record);
					}
				}
			}

			// The scroll bar is updated only when there is more than one record and a bar already
			// exists.
			if (records.size() > 1 && scrollBar != null)
				scrollBar.setValues(activeRecord, 1, 0, records.size());

			// save the record in data base
			record.recordId = DocsRequests.getDocsInstance().saveDocsRecord(this);

			ensureRecordId(record);

			this.repaint();

			// focus goes to the first focusable field
			int j;
			// The search stops before the last field, so when no earlier field is focusable focus
			// goes to the last field.
			for (j = 0; j < fields.size() - 1; j++) {
				InputField field = (InputField)fields.elementAt(j);
				if (field.textField.isFocusable())
					break;
			}

			InputField field = (InputField)fields.elementAt(j);
			field.textField.requestFocusInWindow();
			
			User.getUserCode().postAddRecord(this, record);
		}
		else {
			if (!User.getUserCode().preInputFieldTypedIn(this))
				return;
			
			int j;
			// Starts after the calling field; with 5 fields, the caller at index 1 and fields 2
			// and 3 unfocusable, focus goes to index 4.
			for (j = fields.indexOf(iField) + 1; j < fields.size() - 1; j++) {
				InputField field = (InputField)fields.elementAt(j);
				if (field.textField.isFocusable())
					break;
			}
			InputField field = (InputField)fields.elementAt(j);
			field.textField.requestFocusInWindow();
			
			User.getUserCode().postInputFieldTypedIn(this);
		}
	}
	
	@Override
	public void openInput() {
		// Input opens in full mode only when every filter field has text. With an empty key and no
		// records, the first empty field is marked as an error and input is refused unless a tool
		// box is open. With records present, input opens in the other mode.
		boolean fillAllKeys = true;

		if (filterFields != null && filterFields.size() > 0) {
			for (int j = 0; j < filterFields.size(); j++) {
				FilterField filterField = (FilterField)filterFields.elementAt(j);
				if (filterField.textField.getText().isEmpty()) {
					fillAllKeys = false;

					if (records == null || records.size() == 0) {
						filterField.textField.hasError = true;   
						filterField.textField.repaint();
						if (AppState.toolBox == null) {
							Utils.showMessage("To start input please define ALL keys first.");
							User.repaintAll();
							return;
						}
					}
					// Only the first empty key is looked at.
					break;
				}
			}
		}
		else
			fillAllKeys = false;

		super.openInput();

		if (!fillAllKeys) {
			// Incomplete keys switch the input layer from edit mode 0 into its other mode.
			inputLayer.editMode = 0;
			inputLayer.switchInputMode();
		}
		User.repaintAll();
	}
	
	// Re-read content from data base
	@Override
	public void reloadContent(String[] keys) {
		// Content is reloaded only if the hook allows it, but the post hook runs in either case.
		if (User.getUserCode().preReloadContent(this)) {
			DocsRequests.showDocsContent(this);
		}
		User.getUserCode().postReloadContent(this);
	}

	/**
	 * Synchronous reload; a first line starting with "*" is an error text and leaves the records
	 * unchanged.
	 */
	public final void reloadRecords() {
		String[] lines = DocsRequests.getDocsInstance().readDocsContent(this);

		if (lines[0].startsWith("*")) {
			Utils.showMessage("DL :" + lines[0]);
			return;
		}
		
		loadRecords(lines);
		
		User.getUserCode().contentLoaded(this);
	}
	
	/**
	 * Replaces all records from server lines. lines[0] is the count, then each record takes
	 * fieldQty + keysQty + 3 lines: id, edit lock, enter lock, contents, keys. With 3 fields and 2
	 * keys the stride is 8, so record 1 has its id at 9, locks at 10 and 11, contents at 12–14 and
	 * keys at 15–16.
	 */
	@Override
	public final void loadRecords(String[] lines) {
		// The sorted view would keep the old record objects, so it is dropped.
		dropSort();
		int recordQty = Integer.parseInt(lines[0]);

		int fieldQty = fields.size();
		int keysQty = filterFields.size();

		boolean activeRecordFound = false;

		// The old index and the selected record's id are taken before the records are replaced.
		int activeRecordAlt = activeRecord;
		long selectedId = -1;
		if (records == null || records.size() == 0)
			selectedId = -1;
		else {
			// Assumes activeRecord is a valid index into the old records.
			RecordValue selectedRecord = (RecordValue)records.elementAt(activeRecord);
			selectedId = selectedRecord.recordId;
		}

		if (recordQty > 0)  {
			records = new Vector(recordQty);
			recordKeys = new HashMap(recordQty);
		}
		else {
			records = new Vector();
			recordKeys = new HashMap();
		}

		for (int j = 0; j < recordQty; j++) {
			SpravRecord record = new SpravRecord(fields.size());

			// Field record's Id
			record.recordId = Long.parseLong(lines[j * (fieldQty + keysQty + 3) + 1].trim());

			// Record's locks
			record.editLock = lines[j * (fieldQty + keysQty + 3) + 2];
			record.enterLock = lines[j * (fieldQty + keysQty + 3) + 3];

			// Record's content
			for (int i = 0; i < fieldQty; i++) {
				String tmp = lines[j * (fieldQty + keysQty + 3) + 4 + i];
				// Contents are trimmed, while keys below are stored as read.
				record.content[i] = tmp.trim();
			}

			records.add(record);

			// Keys
			currentKeys = new String[keysQty];
			for (int i = fieldQty; i < fieldQty + keysQty; i++) {
				String tmp = lines[j * (fieldQty + keysQty + 3) + 4 + i];
				currentKeys[i - fieldQty] = tmp;
			}
			recordKeys.put(record, currentKeys);

			// The previously selected record stays selected by id even if its position changed.
			if (selectedId == record.recordId) {
				activeRecord = j;
				activeRecordFound = true;
			}

			this.repaint();
		}

		// When the old id is gone, the old index is kept if it still fits, otherwise it drops to
		// the last record, and to 0 when there was no selection or the list is empty.
		if (!activeRecordFound) {
			if (selectedId == -1)
				activeRecord = 0;
			else if (activeRecordAlt > records.size() - 1) {
				activeRecord = records.size() - 1;
				if (activeRecord < 0)
					activeRecord = 0;
			}
			else
				activeRecord = activeRecordAlt;
		}

		// With more than one record the bar spans them all, or is created if missing; with one or
		// none an existing bar gets an empty range.
		if (records.size() > 1) {
			if (this.scrollBar != null)
				scrollBar.setValues(activeRecord, 1, 0, records.size());
			else {
				ensureScrollBar();
			}
		}
		else
			if (this.scrollBar != null) {
				this.scrollBar.setValues(activeRecord, 1, 0, 0);
			}

		this.repaint();
	}

	/**
	 * True only when every filter field uses operator index 0 and has text; a null or empty list
	 * counts as complete.
	 */
	public final boolean isFilterComplete() {
		if (filterFields != null) {
			for (int j = 0; j < filterFields.size(); j++) {
				FilterField filterField = (FilterField)filterFields.elementAt(j);
				if (filterField.operatorCombo.selectedIndex != 0)
					return false;
				if (filterField.textField.getText().isEmpty())
					return false;
			}
		}
		return true;
	}

	@Override
	public void getServerResponce(String[] message) {
		
		// Dispatches asynchronous replies by the command last sent; a reply starting with "*" is
		// only shown as an error.
		if (currentCommand.equals("Read Docs Content")) {
			if (message[0].startsWith("*")) {
				Utils.showMessage("DL : "+message[0]);
				return;
			}

			loadRecords(message);
			User.getUserCode().contentUpdatedAsynchronously(this);
		}
		else if (currentCommand.equals("Download Image")) {	
			if (message[0].startsWith("*")) {
				Utils.showMessage("DL : "+message[0]);
				return;
			}

			handleImageDownload(message);
		}
		else
			Utils.showMessage("DL : " + message[0]);
	}

	/**
	 * Writes all records to a text file: a tab line and a quote line as markers, then input field
	 * names and filter field names, each tab-separated, then two lines per record. Those are the
	 * quoted contents and the quoted keys, so a record A, B with key K becomes "A"<tab>"B" and
	 * then "K".
	 */
	@Override
	public final void exportContent(File file) {
		int recCount = 0;
		PrintWriter writer = null;

		try {
			writer = new PrintWriter(file);

			char mark = '"';
			writer.println('\t' + " - field delimeter");
			writer.println(mark + " - field brackets");

			for (int j = 0; j < fields.size(); j++) {
				InputField inputField = (InputField)fields.elementAt(j);
				writer.print(inputField.name);
				if (j < fields.size() - 1)
					writer.print('\t');
			}

			writer.println();

			for (int j = 0; j < filterFields.size(); j++) {
				FilterField filterField = (FilterField)filterFields.elementAt(j);
				writer.print(filterField.name);
				if (j < filterFields.size() - 1)
					writer.print('\t');
			}


			writer.println();

			for (int k = 0; k < records.size(); k++) {
				SpravRecord record = (SpravRecord)records.elementAt(k);
				for (int j = 0; j < fields.size(); j++) {
					writer.print(mark  + record.content[j] + mark);
					if (j < fields.size() - 1)
						writer.print('\t');		  
				}
				writer.println();

				currentKeys = (String[])recordKeys.get(record);
				for (int j = 0; j < filterFields.size(); j++) {
					writer.print(mark + currentKeys[j] + mark);
					if (j < filterFields.size() - 1)
						writer.print('\t');		  
				}
				writer.println();

				// Counts only records whose key line was written; the finishing message is shown
				// even after an error.
				recCount++;
			}
		}
		catch (Exception e) {
			Utils.showMessage("DocsLayer : exportContent : e = " + e);
		}

		try { writer.flush(); writer.close(); } catch (Exception e) {}

		Utils.showMessage(
				"Content export is finished " 
				+ ": exported " + recCount + " records");
	}

	/**
	 * Reads files in the exportContent format and adds each record on the server. Columns map to
	 * fields by name, unknown names are ignored, and keys with no matching column stay null. A
	 * failed server add stops the import and reports how many lines were counted.
	 */
	@Override
	public final void importContentInBackground(File file) {
		int recCount = 0;
		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new FileReader(file));

			if (file != null) {
				// Starting from the last record, each arrowDown moves onto the record just added,
				// so the scroll bar follows the import. Rows never read start an empty list.
				if (records == null)
					records = new Vector();
				if (records.size() == 0)
					activeRecord = 0;
				else
					activeRecord = records.size() - 1;

				// The third line read is the field-name row parsed below.
				String row = null;		  
				// Skip the two header lines, then read field names
				String delimeter = "\t";
				row = reader.readLine();        
				row = reader.readLine();
				row = reader.readLine();

				Vector fieldNames = new Vector();
				boolean moreFields = true;
				while (moreFields) {
					int delimeterPosition = row.indexOf(delimeter);
					if (delimeterPosition == -1) {
						delimeterPosition = row.length();
						moreFields = false;
					}
					String fieldName = row.substring(0, delimeterPosition);
					// Empty names from doubled tabs are skipped, which shifts the following names
					// one column left.
					if (fieldName.length() > 0)
						fieldNames.add(fieldName);

					if (moreFields)
						row = row.substring(delimeterPosition + 1);
				}

				// Read filter keys
				row = reader.readLine();

				Vector keyNames = new Vector();
				moreFields = true;
				while (moreFields) {
					int delimeterPosition = row.indexOf(delimeter);
					if (delimeterPosition == -1) {
						delimeterPosition = row.length();
						moreFields = false;
					}
					String keyName = row.substring(0, delimeterPosition);
					if (keyName.length() > 0)
						keyNames.add(keyName);

					if (moreFields)
						row = row.substring(delimeterPosition + 1);
				}

				// Now read the content
				while ((row = reader.readLine()) != null) {
					if (row.length() > 0) {
						int fieldCount = 0;
						moreFields = true;
						SpravRecord record = new SpravRecord(fields.size(), 0L);
						while (moreFields) {
							int delimeterPosition = row.indexOf(delimeter);
							if (delimeterPosition == -1) {
								delimeterPosition = row.length();
								moreFields = false;
							}
							String content = row.substring(0, delimeterPosition);
							String fieldName = (String)fieldNames.elementAt(fieldCount);
							fieldCount++;
							if (content.length() > 0) {
								// A value starting with a quote loses its first and last
								// characters.
								if (content.startsWith("\""))
									content = content.substring(1, content.length() - 1);

								for (int i = 0; i < fields.size(); i++) {
									InputField field = (InputField) fields.elementAt(i);
									if (field.name.equals(fieldName)) {
										User.setField(this, record, fieldName, content);
										break;
									}
								}

							}
							// After the last named column, the next line is read as that record's
							// key line, so each record uses exactly two lines.
							if (fieldCount >= fieldNames.size()) {
								row = reader.readLine();
								if (row != null) {
									if (row.length() > 0) {
										int keyCount = 0;
										moreFields = true;
										currentKeys = new String[filterFields.size()];
										while (moreFields) {
											delimeterPosition = row.indexOf(delimeter);
											if (delimeterPosition == -1) {
												delimeterPosition = row.length();
												moreFields = false;
											}
											String key = row.substring(0, delimeterPosition);
											String keyName = (String)keyNames.elementAt(keyCount);
											keyCount++;

											if (key.length() > 0) {
												if (key.startsWith("\""))
													key = key.substring(1, key.length() - 1);

												for (int i = 0; i < filterFields.size(); i++) {
													FilterField filterField 
													= (FilterField)filterFields.elementAt(i);
													if (filterField.name.equals(keyName)) {
														currentKeys[i] = key;
														break;
													}
												}
											}
											if (moreFields)
												row = row.substring(delimeterPosition + 1);
										}	
									}
									records.add(record);
									recordKeys.put(record, currentKeys);
									record.recordId = 
									DocsRequests.getDocsInstance().addDocsRecord(this, record, currentKeys);
									if (record.recordId == -1) {
										Utils.showMessage(
												"Error importing content " 
												+ ": imported " + recCount + " records");
										try { reader.close(); } catch (Exception e1) {}
										return;
									}				    	  
									// Moves the active record onto the one just added so the view
									// follows the import.
									arrowDown();
								}
								// Leaves the column loop; the outer readLine then starts the next
								// record.
								break;
							}
							row = row.substring(delimeterPosition + 1);
						}
					}    

					// Counted for each line the outer loop reads.
					recCount++;
					scrollBar.setValues(activeRecord, 1, 0, records.size());
				}

				Utils.showMessage("Finished importing content " 
						+ ": imported " + recCount + " records");
			}

		}
		catch (Exception e) {
			Utils.showMessage("DocsLayer : importContent : e = " + e);
		}

		try { reader.close(); } catch (Exception e) {}

	}


	/**
	 * Asks before saving when any filter field has no supported field, or when there are none.
	 * Only "No, Cancel" (option index 1) stops the save; closing the dialog returns -1, which
	 * counts as saving.
	 */
	public final boolean confirmSave() {
		boolean filterNotComplete = false;
		
		// Check if fields have assotiated keys
		if (filterFields != null && filterFields.size() != 0) {
			for (int j = 0; j < filterFields.size(); j++) {
				FilterField field = (FilterField)filterFields.elementAt(j);
				if (field.supportedField.isEmpty()) {
					filterNotComplete = true;
					break;
				}
			}
		}
		else
			filterNotComplete = true;
		
		if (filterNotComplete) {
			Object[] options = {"Yes, Save it anyways", "No, Cancel"};
			int answer = JOptionPane.showOptionDialog(
					MainPanel.getTopContainer(),
					"You can save it, but you cannot use it yet",
					"Saving Filtered Table Without Keys Defined",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE,
					null,
					options,
					options[1]);

			if (answer == 1)
				return false;
		}	
		return true;
	}

	/**
	 * Keeps offering a retry while the id is -1: answer 0 saves again, while 1 or -1 gives up and
	 * leaves the record's id as it was.
	 */
	@Override
	public final void ensureRecordId(SpravRecord record) {
		long recordId = record.recordId;		  

		int answer;
		while (recordId == -1) {
			answer = confirmRetryAdd();

			if (answer == -1)
				return;
			else if (answer == 1) 
				return;
			else if (answer == 0)
				recordId = 
				DocsRequests.getDocsInstance().saveDocsRecord(this);
		} 

		record.recordId = recordId;
	}

	// Find visible Input Layer
	@Override
	public final InputLayer findVisibleInputLayer() {
		for (int j = root.size() - 1; j > 0; j--) {
			Layer ls = (Layer)root.elementAt(j);			
			if (ls.isShowing()) {
				if (ls.layerType.equals("Input Layer"))
					return (InputLayer)ls;
				if (ls.layerType.equals("Filter Layer"))
					if (filterLayer != ls)
						return (InputLayer)ls;
			}
		}

		return null;
	}

	@Override
	public void enter(int mode) {
		// With no records there is nothing to enter.
		if (records == null || records.size() == 0)
			return;

		if (!User.getUserCode().preEnterLayer(this))
			return;
		
		// A layer built with no parent was opened to pick a value for another form (a lookup).
		// Input is then locked, and Enter copies a value back instead of opening a sub-layer.
		if (parentLayer == null)
			AppState.inputLocked = true;

		// Lookup mode: copies the active record's value of the field named by supportingFieldName
		// into the waiting text field and records this record's id as the support parent. It then
		// closes this layer and moves focus past that field.
		if (AppState.inputLocked) {    
			InputLayer inputLayer = findVisibleInputLayer();       
			
			InputField field = inputLayer.supportedInputField;
			InputTextField textField = inputLayer.supportedTextField;
			
			SpravRecord parentRecord = (SpravRecord)records.elementAt(activeRecord);
			
			if (User.getUserCode().preSettingSupport(this, parentRecord, field, textField)) {
				for (int j = 0; j < fields.size(); j++) {
					InputField pField = (InputField)fields.elementAt(j);
					if (pField.name.equals(inputLayer.supportingFieldName)) {
						textField.setText(parentRecord.content[j]);
						textField.setFocusable(true);
						textField.hasError = false;
						field.supportParentRecordId = parentRecord.recordId;
						break;
					}
				}
			}
			
			User.getUserCode().postSettingSupport(this, parentRecord, field, textField);
			
			// Input stays locked when the target is this layer's own filter panel.
			if (inputLayer != filterLayer)
				AppState.inputLocked = false;

			escape();

			if (inputLayer.layerType.equals("Input Layer")) {
				inputLayer.moveFocusFurther(field);
			}

			if (inputLayer.layerType.equals("Filter Layer")) {
				((FilterLayer)inputLayer).moveFocusFurther(field);
			}
		}
		else {
			// A second hook, given the record, can still stop entering.
			SpravRecord record = (SpravRecord)records.get(activeRecord);
			if (!User.getUserCode().preEnterLayer(this, record))
				return;

			// With no linked layer only mode B users get a placeholder layer; others get nothing.
			if (linkLayerName.length() == 0 ) {	
				if (!FieldDescriptor.isModeB())
					return;
				new DummyLayer();
			}
			else {
				String layerName = linkLayerName;

				String layerType = linkLayerType;

				// The linked type chooses the layer to build; table and docs sub-layers get this
				// layer as parent, and the docs one is never a ghost.
				if (layerType.equals("Menu Layer")) {
					new MenuLayer(layerName);
				}

				if (layerType.equals("Table Layer")) {
					new SpravLayer(layerName, flagGhost, this);
				}

				if (layerType.equals("Docs Layer")) {
					new DocsLayer(layerName, false, this);
				}

				if (layerType.equals("Text Layer")) {
					new TextLayer(layerName);
				}

				if (layerType.equals("Custom Layer")) {
					new CustomLayer(layerName);
				}

				if (layerType.equals("Html Layer")) {
					new HtmlLayer(layerName);
				}				
			}
			
			User.getUserCode().postEnterLayer(this, record);
		}

		// Styles whichever layer is active after the enter step, which may be a newly opened
		// sub-layer.
		Utils.getActiveLayer().setWindowsStyle(0, 10);
		Utils.repaintAll();
	}
}
