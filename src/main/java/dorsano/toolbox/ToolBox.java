/*
 * Runs a non-modal construction dialog for designing one layer. The constructor installs a
 * ToolBoxUser and builds the toolbox menu and the Layers table. It then fetches the table's rows
 * from the server and either opens the options panel for the layer, if a row has its name, or
 * opens an input row to define it. Most state is static (currentLayer, toolboxPanel,
 * constructionMode, layersSpravLayer) and is also reachable through AppState.toolBox, so
 * ToolBoxUser and the options panels read it directly. close reverses the constructor's global
 * changes, including putting back the saved user. createDefaultLayers registers the toolbox's own
 * layer designs and content on the server.
 */
package dorsano.toolbox;

import dorsano.cache.ArrayCache;
import dorsano.layers.Layer;
import dorsano.layers.LayerWindow;
import dorsano.layers.sprav.SpravRecord;
import dorsano.main.AppState;
import dorsano.main.MainFrame;
import dorsano.main.MainPanel;
import dorsano.main.Utils;
import dorsano.net.MenuRequests;
import dorsano.net.ServerClient;
import dorsano.net.SpravRequests;
import dorsano.user.User;

import java.awt.Color;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.WindowConstants;

public class ToolBox extends JDialog implements KeyListener, MouseListener {

	/**
	 * The layer being built or edited. It is static so that ToolBoxUser can read and replace it;
	 * postAddRecord swaps a placeholder "Dummy Layer" for the real layer here.
	 */
	public static Layer currentLayer = null;

	private ConstructionPanel topPanel = null;
	private ConstructionPanel bottomPanel = null;

	public static ToolboxPanel toolboxPanel = null;

	/**
	 * The constructor sets this true and clears it once options open for a layer found in the
	 * Layers table. postAddRecord clears it before opening options for an existing layer and sets
	 * it when it creates a new one.
	 */
	public static boolean constructionMode = false;

	/**
	 * The User active before the toolbox opened; close writes it back into User.user.
	 */
	private static User savedUser = null;

	public static ToolboxSpravLayer layersSpravLayer = null;

	/**
	 * These are set by openOptions or ToolBoxUser.postAddRecord for the current layer's type.
	 * saveStyle and preEnterLayer test which ones are non-null to find the panel to work with.
	 */
	public MenuOptions menuOptions = null;
	public SpravOptions tableOptions = null;
	public ReportOptions reportOptions = null;
	public DocsOptions docsOptions = null;
	public CustomOptions customOptions = null;
	public TextOptions textOptions = null;

	public static ToolBox instance = null;

	public ToolBox(Frame parent, Layer layer)
	{
		super(parent, false);
		
		instance = this;

		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		setTitle("Dorsano Construction Tool v3.0");
		setResizable(false);

		getContentPane().setLayout(null);
		setSize(800, 635);

		this.topPanel = new ConstructionPanel();
		this.bottomPanel = new ConstructionPanel();

		this.topPanel.setBounds(0,0,this.getWidth(),20);
		// The bottom strip sits at y = 635 - 45 = 590, leaving 25 px below it inside the 635 px
		// dialog height.
		this.bottomPanel.setBounds(0,this.getHeight()-45,this.getWidth(),20);
		this.add(this.topPanel);
		this.add(this.bottomPanel);

		// currentLayer is static, so this assignment is seen by every toolbox class and replaces
		// any layer left from an earlier toolbox.
		this.currentLayer = layer;

		this.setLocationRelativeTo(parent);
		Utils.showMessage("Construction mode");

		getContentPane().setLayout(null);
		this.rootPane = getRootPane();

		toolboxPanel = new ToolboxPanel(parent,rootPane.getLayeredPane());

		this.addKeyListener(this);
		this.addMouseListener(this);

		AppState.toolBox = this;

		// the toolbox installs its own user while it is open; the previous one is restored on close
		this.savedUser = User.user;
		User.user = new ToolBoxUser();
		this.constructionMode = true;
		
		String[] lines;
		ToolboxMenuLayer toolboxLayer;
		
		// The toolbox main menu is built hidden, along with its shadow. The Layers table below
		// names it as its parent layer.
		lines = ToolboxMenuLayer.loadLines("Main Menu Toolbox.png");
		toolboxLayer = new ToolboxMenuLayer(lines,false);
		toolboxLayer.setVisible(false);
		toolboxLayer.shadow.setVisible(false);

		lines = ToolboxSpravLayer.loadLines("Layers Sprav.png");
		layersSpravLayer = new ToolboxSpravLayer(lines,false);

		layersSpravLayer.parentLayerName = "Main Menu Toolbox";

		// A first content line beginning with "*" is treated as a message. The toolbox closes,
		// which releases the layer lock and restores the saved user, and the constructor returns
		// before the dialog is shown.
		String[] content = SpravRequests.getSpravInstance().fetchContent(layersSpravLayer);
		if (content[0].startsWith("*")) {
			this.close();
			User.showMessage(content[0]);
			return;
		}
		
		layersSpravLayer.loadRecords(content);
		SpravRecord currentRecord;

		boolean isFound = false;
		// Searches the Layers rows for one whose Name equals currentLayer's name. activeRecord is
		// moved to each row before its Name is read, so it ends on the match, or on the last row
		// when none matches.
		if (layersSpravLayer.records.size() != 0) {
			layersSpravLayer.activeRecord = 0;
			for (int j = 0; j < layersSpravLayer.records.size(); j++) {
				currentRecord = (SpravRecord) layersSpravLayer.records.elementAt(j);
				layersSpravLayer.activeRecord = j;
				String recordName = User.getField(layersSpravLayer, currentRecord, "Name");
				if (recordName.equals(this.currentLayer.layerName)) {

					this.constructionMode = false;

					this.openOptions();

					isFound = true;

					break;
				}
			}
		}

		// No row exists for this layer, so the Layers table is hidden and its input window is
		// opened for a new row. ToolBoxUser.preAddRecord and postAddRecord then handle that row.
		if (!isFound) {
			layersSpravLayer.setVisible(false);
			layersSpravLayer.shadow.setVisible(false);

			layersSpravLayer.openInput();
		}

		// Focus is cleared and moved to the dialog so that its keyPressed receives keys and
		// forwards them to the top layer.
		this.setVisible(true);
	    KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
		AppState.toolBox.requestFocusInWindow();
	}

	/**
	 * Registers the toolbox's own four layers inside one long transaction. The main menu comes
	 * first with no parent, then the Layers and Styles tables and the Layers support menu are
	 * registered under it.
	 */
	public static void createDefaultLayers()
	{
	  	User.startLongTransaction();

		String layerFile = "Main Menu Toolbox.png";
	  	registerMenuLayer(layerFile,"","");

		layerFile = "Layers Sprav.png";
	  	registerSpravLayer(layerFile,"Main Menu Toolbox","Menu Layer");

		layerFile = "Styles Sprav.png";
	  	registerSpravLayer(layerFile,"Main Menu Toolbox","Menu Layer");

		layerFile = "Layers Support Menu.png";
	  	registerMenuLayer(layerFile,"Main Menu Toolbox","Menu Layer");

	  	User.commitLongTransaction();
	}

	/**
	 * Saves the design from the layer file, then replaces the layer's content. All existing
	 * content is deleted before new content is created from the array cached under the layer's
	 * name, so registering again does not add to the old content.
	 */
	private static void registerMenuLayer(String layerFile,String parentName,String parentType)
	{
		String lines[] = ToolboxSpravLayer.loadLines(layerFile);

		SpravRequests.saveDesign(lines,true);

		ToolboxMenuLayer toolboxLayer = new ToolboxMenuLayer(lines,true);

		toolboxLayer.layerAttribute = "Default Layer";
		toolboxLayer.layerAccess = "Default Access";

		toolboxLayer.newLayerFlag = true;
		toolboxLayer.parentLayerName = parentName;
		toolboxLayer.parentLayerType = parentType;

		SpravRequests.getInstance();
		SpravRequests.deleteAllContent(toolboxLayer);

		MenuRequests.getMenuInstance().createContent(ArrayCache.get(toolboxLayer.layerName),toolboxLayer);
	}

    /**
     * Follows the same steps as registerMenuLayer, but builds a table layer and creates its
     * content through the table request instance.
     */
    private static void registerSpravLayer(String layerFile,String parentName,String parentType)
	{
		String lines[] = ToolboxSpravLayer.loadLines(layerFile);

		SpravRequests.saveDesign(lines,true);

		ToolboxSpravLayer toolboxLayer = new ToolboxSpravLayer(lines,true);

		toolboxLayer.layerAttribute = "Default Layer";
		toolboxLayer.layerAccess = "Default Access";

		toolboxLayer.newLayerFlag = true;
		toolboxLayer.parentLayerName = parentName;
		toolboxLayer.parentLayerType = parentType;

		SpravRequests.getInstance();
		SpravRequests.deleteAllContent(toolboxLayer);

		SpravRequests.getSpravInstance().createContent(ArrayCache.get(toolboxLayer.layerName),toolboxLayer);

	}

	@Override
	public void keyTyped(KeyEvent e) {}

	@Override
	public void keyPressed(KeyEvent e) {
		Layer active = (Layer) ToolboxPanel.layerStack.lastElement();
		active.keyPressed(e);
	}

	/**
	 * Undoes the constructor. It releases the server lock on currentLayer and shows the first
	 * reply line, then empties the layer stack and panel and disposes the dialog. It restores the
	 * saved user and main panel, clears AppState's toolbox reference and pending-reload flag, and
	 * gives focus back to the main frame.
	 */
	public final void close() {
		
		String[] lines = ServerClient.getInstance().releaseLayerLock(this.currentLayer);
		User.showMessage(lines[0]);

		toolboxPanel.layerStack.removeAllElements();
		toolboxPanel.removeAll();
		this.setVisible(false);
		this.dispose();

		User.user = this.savedUser;
		MainPanel.mainPanel = MainFrame.mainPanel;
		
		AppState.toolBox = null;
		AppState.reloadPending = false;
		
	    KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
		MainFrame.currentFrame.requestFocusInWindow();
	}

	@Override
	public void keyReleased(KeyEvent e) {}

    @Override
    public void mouseClicked(MouseEvent e) {}

    @Override
    public void mousePressed(MouseEvent e ) {}

    @Override
    public void mouseReleased(MouseEvent e) {}

    @Override
    public void mouseEntered(MouseEvent e) {}

    @Override
    public void mouseExited(MouseEvent e) {}

	/**
	 * Builds the options panel for the type of currentLayer, over the Layers table.
	 */
	public final void openOptions() {
		String[] lines;
		// Each test asks whether layerType is a prefix of the literal, so both "Menu Layer" and
		// "Menu" match this branch. Every branch loads the same Options Panel design, wraps it in
		// the options class for its type and names the panel's first window.
		if ("Menu Layer".startsWith(this.currentLayer.layerType))
		{
			lines = ToolboxOptionsLayer.loadLines("Options Panel.png");
			ToolboxOptionsLayer optionsLayer = new ToolboxOptionsLayer(lines);
			this.menuOptions = new MenuOptions(optionsLayer);
			LayerWindow mainWindow = (LayerWindow)optionsLayer.layerWindows.firstElement();
			mainWindow.name = "Menu Options Panel";
			mainWindow.repaint();

			// A service menu marks a reload as pending; close clears the flag again.
			if (this.currentLayer.flagIsServiceMenu)
				AppState.reloadPending = true;
		}
		if ("Table Layer".startsWith(this.currentLayer.layerType))
		{
			lines = ToolboxOptionsLayer.loadLines("Options Panel.png");
			ToolboxOptionsLayer optionsLayer = new ToolboxOptionsLayer(lines);
			this.tableOptions = new SpravOptions(optionsLayer);
			LayerWindow mainWindow = (LayerWindow)optionsLayer.layerWindows.firstElement();
			mainWindow.name = "Table Options Panel";
			mainWindow.repaint();
		}
		if ("Docs Layer".startsWith(this.currentLayer.layerType))
		{
			lines = ToolboxOptionsLayer.loadLines("Options Panel.png");
			ToolboxOptionsLayer optionsLayer = new ToolboxOptionsLayer(lines);
			this.docsOptions = new DocsOptions(optionsLayer);
			LayerWindow mainWindow = (LayerWindow)optionsLayer.layerWindows.firstElement();
			mainWindow.name = "Filtered Table Options Panel";
			mainWindow.repaint();
		}
		if ("Custom Layer".startsWith(this.currentLayer.layerType))
		{
			lines = ToolboxOptionsLayer.loadLines("Options Panel.png");
			ToolboxOptionsLayer optionsLayer = new ToolboxOptionsLayer(lines);
			this.customOptions = new CustomOptions(optionsLayer);
			LayerWindow mainWindow = (LayerWindow)optionsLayer.layerWindows.firstElement();
			mainWindow.name = "Custom Layer Options Panel";
			mainWindow.repaint();
		}
		if ("Text Layer".startsWith(this.currentLayer.layerType))
		{
			lines = ToolboxOptionsLayer.loadLines("Options Panel.png");
			ToolboxOptionsLayer optionsLayer = new ToolboxOptionsLayer(lines);
			this.textOptions = new TextOptions(optionsLayer);
			LayerWindow mainWindow = (LayerWindow)optionsLayer.layerWindows.firstElement();
			mainWindow.name = "Text Layer Options Panel";
			mainWindow.repaint();
		}
		// HTML layers reuse TextOptions and the textOptions field; only the window name differs
		// from the text branch.
		if ("Html Layer".startsWith(this.currentLayer.layerType))
		{
			lines = ToolboxOptionsLayer.loadLines("Options Panel.png");
			ToolboxOptionsLayer optionsLayer = new ToolboxOptionsLayer(lines);
			this.textOptions = new TextOptions(optionsLayer);
			LayerWindow mainWindow = (LayerWindow)optionsLayer.layerWindows.firstElement();
			mainWindow.name = "HTML Page Options Panel";
			mainWindow.repaint();
		}
	}

	/**
	 * The colour picked in the colour dialog; the old one when the dialog is cancelled.
	 */
	public static Color chooseColor(String title, Color old) {
		Color color = JColorChooser.showDialog(AppState.toolBox, title, old);
		return color == null ? old : color;
	}

}
