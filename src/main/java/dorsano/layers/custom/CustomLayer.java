/*
 * Loads, saves and shows a layer whose design holds user-interface elements and two link pairs
 * besides the menu layout. The design goes through CustomDesignService by name, or to and from a
 * file through ZipCodec. collectCustomDesign writes the entries in the order that loadDesign reads
 * them back, with the four link strings always last. Import first loads the file into a spare
 * layer, then takes this layer off screen, loads into it and restores its old name. User code
 * draws on top of each paint.
 */
package dorsano.layers.custom;

import dorsano.layers.DummyLayer;
import dorsano.layers.LayerElement;
import dorsano.layers.LayerWindow;
import dorsano.layers.VectorFocusPolicy;
import dorsano.layers.access.FieldDescriptor;
import dorsano.layers.menu.MenuLayer;
import dorsano.main.AppState;
import dorsano.main.MainFrame;
import dorsano.main.MainPanel;
import dorsano.main.Utils;
import dorsano.net.CustomDesignService;
import dorsano.net.ZipCodec;
import dorsano.user.User;

import java.awt.Font;
import java.awt.Graphics;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.util.Vector;

import javax.swing.JFileChooser;

public class CustomLayer extends MenuLayer {

public CustomLayer() {
  super();
}

public CustomLayer(String layerName) {
  layerType = "Custom Layer";
  this.layerName = layerName;
  // The wait cursor and repaint are skipped while repaints are suppressed, so a batch of loads
  // stays quiet.
  if(!AppState.suppressRepaint) Utils.setWaitCursor();
  CustomDesignService.getCustomInstance().load(this);
  if(!AppState.suppressRepaint) {
    Utils.setDefaultCursor();
    MainPanel.getMainPanel().repaint();
  }
}

public CustomLayer(int x, int y, int dx, int dy, String layerName, String layerType,
      Vector layerWindows, MainPanel mainPanel) {
  super(x, y, dx, dy, layerName, layerType, layerWindows, mainPanel);
}

/**
 * Sets access and attribute before saving, so the saved record carries them; the result is the
 * save's outcome.
 */
public boolean initNewLayer(boolean newLayerFlag) { 
	    boolean b = true;
        this.newLayerFlag = newLayerFlag;
    	layerAccess = "Default Access";
        // A layer without a parent is the entry point and is marked as the starting layer.
        if(parentLayer == null) layerAttribute = "Starting Layer";
    	else layerAttribute = "Default Layer";
		b = CustomDesignService.getCustomInstance().save(this);
        if(!b) return false;
        return true;
}         
         
@Override
public void openServiceMenu() {
  // An empty second link means nothing is bound yet; only in mode B does a placeholder layer open,
  // with a reload marked pending.
  if(f2LinkLayerName.length() == 0) {           //new layer
    if(!FieldDescriptor.isModeB()) return;
    AppState.reloadPending = true;
    new DummyLayer();
    repaint();
    return;
  }
  // Only a menu link opens here, flagged as a service menu; other link types do nothing.
  if(f2LinkLayerType.equals("Menu Layer")) {
    MenuLayer l = new MenuLayer(f2LinkLayerName);
    l.flagIsServiceMenu = true;
  }
}

@Override
public void paintComponent(Graphics g) {
  super.paintComponent(g);
  // Runs after the standard painting, so anything the user hook draws lies over the layer.
  User.getUserCode().postPaintLayer(g, this);
}

public final void exportCustomDesign() {
  // The wait cursor covers building the chooser; it is reset before the dialog waits on the user.
  Utils.setWaitCursor();
  JFileChooser fc = new JFileChooser();
  Utils.setDefaultCursor();
  int returnVal = fc.showSaveDialog(MainPanel.getTopContainer());
  if (returnVal == JFileChooser.APPROVE_OPTION) {
    Utils.setWaitCursor();
    File f = fc.getSelectedFile();      
    try {
      // The design entries are encoded into one string and written as a single line; any failure
      // is only reported in a message, and the cursor is reset in either case.
      String[] s = collectCustomDesign(); 
      PrintWriter out = new PrintWriter(f);
      String p = ZipCodec.encode(s);
      out.println(p);
      out.flush(); out.close();
      Utils.showMessage("Custom Layer design has been saved in " + f.getAbsolutePath());
    } catch(Exception e) { Utils.showMessage("CustomLayer : exportDesign : e = " + e); }
    Utils.setDefaultCursor();
  }
}

public final void importCustomDesign() {
  Utils.setWaitCursor();
  JFileChooser fc = new JFileChooser();
  Utils.setDefaultCursor();
  int returnVal = fc.showOpenDialog(MainPanel.getTopContainer());
  if (returnVal == JFileChooser.APPROVE_OPTION) {
    Utils.setWaitCursor();
    File f = fc.getSelectedFile();
    Utils.showMessage("Reading Custom Layer design from " + f.getAbsolutePath());
    try {
      FileInputStream fin = new FileInputStream(f);
      int n = fin.available();
      byte[] t = new byte[n];
      fin.read(t, 0, t.length);
      String data = new String(t);
      fin.close();      
      // The first three decoded entries are dropped; loadDesign reads the rest from index 0.
      String[] s = ZipCodec.decode(data, -1); 
      String[] t1 = new String[s.length - 3];
      for(int i = 0; i < t1.length; i++) t1[i] = s[i + 3];
      // A spare layer loads the design first, so a file that is no such design fails before this
      // layer changes.
      new CustomLayer().loadDesign(t1, true, new Vector());
      // The current name is kept before the layer is taken off screen and out of both layer lists,
      // because loading sets the name from the file.
      String name = layerName; setVisible(false); shadow.setVisible(false); root.remove(this); mainPanel.removeLayer(this); shadow = null;
      // Loads into this instance and adds it back to the main panel's layers; afterwards the old
      // name is put back on the layer and its first window, and the first link pair is cleared.
      loadDesign(t1, false, MainPanel.layers);
      ((LayerWindow)this.layerWindows.firstElement()).name = name; layerName = name; linkLayerName = ""; linkLayerType = "";            
    } catch(Exception e) { Utils.showMessage("CustomLayer : importDesign : e = " + e); }
    Utils.setDefaultCursor();
    repaint();
  }
}

@Override
public void loadDesign(String[] s, boolean loadInstanceOnly, Vector layers) {
  int n = 0;
  // Entries 0 to 12 hold name, type, row spread, bounds and two fonts as face, style and size.
  layerName = s[n++]; layerType = s[n++]; verticalSpread = Integer.parseInt(s[n++]);
  x = Integer.parseInt(s[n++]); y = Integer.parseInt(s[n++]); dx = Integer.parseInt(s[n++]); dy = Integer.parseInt(s[n++]);
  String faceName = s[n++]; int style = Integer.parseInt(s[n++]); int size = Integer.parseInt(s[n++]); font = new Font(faceName, style, size);  
  faceName = s[n++]; style = Integer.parseInt(s[n++]); size = Integer.parseInt(s[n++]); captionFont = new Font(faceName, style, size);  
  setBounds(x, y, dx, dy);
  setLayout(null);
  // Windows are rebuilt before their parameters are read into them.
  createLayerWindows();
  // window parameters start at index 18, UI elements follow them
  readLayerUIElements(s, readLayerWindows(s, 18));
  // The last four entries are the links, in the order collectCustomDesign appends them.
  linkLayerName = s[s.length - 4]; linkLayerType = s[s.length - 3];
  f2LinkLayerName = s[s.length - 2]; f2LinkLayerType = s[s.length - 1];
  // Listeners are removed before being added, so an import into this layer registers each only
  // once.
  removeMouseListener(this); removeMouseMotionListener(this);
  addMouseMotionListener(this); addMouseListener(this);
  // Panel and root list are set even for a spare instance, but only a full load adds the layer and
  // shows it.
  this.mainPanel = MainFrame.mainPanel;
  this.root = layers;
  if(!loadInstanceOnly) {
    // Visibility follows the suppress flag, and the focus order is built only for a layer that is
    // really shown.
    addLayer(layers); shadow.setVisible(!AppState.suppressRepaint); setVisible(!AppState.suppressRepaint);
    buildFocusOrder();
  }
}

private void buildFocusOrder(){
  this.focusOrder = new Vector();
  // With no elements the focus order stays empty and the existing traversal policy is left alone.
  if(elements.size() == 0) return;
  LayerElement le;
  for(int i = 0; i < elements.size(); i++) {
    le = (LayerElement)elements.elementAt(i);
    // Only text fields and buttons take focus, in the order of the element list.
    if(le.type.equals("Text Field") ||
    	  le.type.equals("Button")) focusOrder.add(le.component);
  }
  if(focusOrder.size() > 0) {
    inputFocusPolicy = new VectorFocusPolicy(focusOrder);
    // The window-wide policy is set only while no tool box is open.
    if(AppState.toolBox == null) MainPanel.getTopContainer().setFocusTraversalPolicy(this.inputFocusPolicy);
  }
}

public final String[] collectCustomDesign() { 
	Vector v = new Vector();
	// The header and the session name come first, ahead of the layer parameters.
	v.add("Save Custom Design");
	v.add(AppState.sessionName);
  saveLayerParams(v); 
  saveLayerWindows(v); 
  saveLayerUIElements(v); 
  // The four link strings are appended last, so loadDesign can read them from the end, whatever
  // number of elements comes before them.
  v.add(linkLayerName); v.add(linkLayerType);
  v.add(f2LinkLayerName); v.add(f2LinkLayerType);
  String[] s = new String[v.size()];
  for(int i = 0; i < v.size(); i++) s[i] = (String)v.elementAt(i);
  return s;
}

} //CustomLayer
