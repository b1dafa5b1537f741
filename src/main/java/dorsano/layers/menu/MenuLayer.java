/*
 * Shows a list of menu entries, each naming a layer to open and that layer's type; choosing an
 * entry with Enter, a double click or a pick opens it. Designs come from MenuRequests, or from a
 * file through ZipCodec, with the record list read at a fixed index after the window parameters.
 * The active record and the first visible row (firstRow) are shared with MenuLayerWindow, whose
 * painting calls scrollStart and whose title bar sets the caption height that click mapping uses.
 * When input is locked, the menu serves as a picker for an input field instead.
 */
package dorsano.layers.menu;

import dorsano.cache.ArrayCache;
import dorsano.layers.DummyLayer;
import dorsano.layers.FilterLayer;
import dorsano.layers.InputField;
import dorsano.layers.InputLayer;
import dorsano.layers.InputTextField;
import dorsano.layers.Layer;
import dorsano.layers.LayerWindow;
import dorsano.layers.RecordValue;
import dorsano.layers.access.FieldDescriptor;
import dorsano.layers.custom.CustomLayer;
import dorsano.layers.docs.DocsLayer;
import dorsano.layers.sprav.SpravLayer;
import dorsano.layers.sprav.SpravRecord;
import dorsano.layers.text.HtmlLayer;
import dorsano.layers.text.TextLayer;
import dorsano.main.AppState;
import dorsano.main.MainFrame;
import dorsano.main.MainPanel;
import dorsano.main.Utils;
import dorsano.net.MenuRequests;
import dorsano.net.SpravRequests;
import dorsano.net.ZipCodec;
import dorsano.user.User;

import java.awt.Font;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.util.Vector;

import javax.swing.JFileChooser;

public class MenuLayer extends SpravLayer {

public MenuLayer() { super(); }

public MenuLayer(String layerName) {
  setVisible(!AppState.suppressRepaint);
  this.layerName = layerName;
  layerType = "Menu Layer"; 
  if(!AppState.suppressRepaint) Utils.setWaitCursor();
  // Loading through MenuRequests fills the design and records and adds the layer; the cursor and
  // repaint follow the suppress flag.
  MenuRequests.getMenuInstance().loadMenuDesign(this, false);
  if(!AppState.suppressRepaint) { Utils.repaintAll(); Utils.setDefaultCursor(); }
  Utils.restoreKeyboardFocus();
}

public MenuLayer(String layerName, boolean flagGhost, Layer parentLayer) {
  setVisible(!AppState.suppressRepaint);
  this.layerName = layerName;
  layerType = "Menu Layer";
  this.flagGhost = flagGhost;
  this.parentLayer = parentLayer;
  // The parent's active record id and name are kept only when loading succeeded and a parent
  // exists.
  boolean b = MenuRequests.getMenuInstance().loadMenuDesign(this, flagGhost);
  if(b) {
	  this.parentLayer = parentLayer;
	  activeRecord = 0;
	  if(parentLayer != null) {
		  parentRecordId = parentLayer.getActiveRecordId();
		  parentLayerName = parentLayer.layerName;   
	    }
  }
  // A ghost layer neither repaints the screen nor restores focus.
  if(!AppState.suppressRepaint & !flagGhost) {
    Utils.repaintAll();
    Utils.restoreKeyboardFocus();
  }
}

public MenuLayer(int x, int y, int dx, int dy, String layerName,
		     String layerType, Vector layerWindows, MainPanel mainPanel) {
	super(x, y, dx, dy, layerName, layerType, layerWindows, mainPanel);   
	fields = new Vector(1);
}

@Override
public void openInput() { }

@Override
public void createLayerWindows() {
  layerWindows = new Vector();
  LayerWindow layerWindow = new MenuLayerWindow(0, 0, dx, dy,
		                             layerName, this);
  layerWindows.add(layerWindow);
}

@Override
public void setLink(Layer linkLayer) { 
  // The link is stored on the active record; a null layer clears both the link and its type.
  RecordValue v = (RecordValue)records.elementAt(activeRecord);
  if(linkLayer != null) {
	  v.link = linkLayer.layerName;
	  v.linkType = linkLayer.layerType; 
    } else {
	    v.link = "";
	    v.linkType = ""; 
	    }
}

@Override
public void enter(int activeLink) {
  if(records == null) return;
  if(records.size() == 0) return;
  // While input is locked, the chosen entry fills the visible input layer's supported text field
  // and its record id becomes the field's parent record; then input unlocks and focus moves to the
  // next field.
  if(AppState.inputLocked) {
    InputLayer layer = findVisibleInputLayer();
    InputField field = layer.supportedInputField;
    InputTextField tf = layer.supportedTextField;
    SpravRecord record = (SpravRecord)records.elementAt(activeRecord);
    tf.setText(record.content[0]); tf.setFocusable(true);
    tf.hasError = false; field.supportParentRecordId = record.recordId;
    AppState.inputLocked = false;
    escape();
    if(layer.layerType.equals("Input Layer")) layer.moveFocusFurther(field);
    if(layer.layerType.equals("Filter Layer")) ((FilterLayer)layer).moveFocusFurther(field);            
  } else {
    SpravRecord record = (SpravRecord)records.get(activeRecord);
    String link = record.link;
    // The user hook can cancel entering; in that case nothing opens and no repaint follows.
    if(!User.getUserCode().preEnterLayer(this, record)) return;     
    // An entry without a link opens a placeholder layer in mode B; otherwise the method returns
    // without a repaint.
    if(link.length() == 0) {
      if(FieldDescriptor.isModeB()) {
    	new DummyLayer();
      } 
      else return;
    } else {      
      // The link type selects the kind of layer to open; an unknown type opens nothing, but the
      // style step and the post hook still run.
      if(record.linkType.equals("Menu Layer")) {
        new MenuLayer(link);
      }
      if(record.linkType.equals("Table Layer")) {
        new SpravLayer(link, false, this);
      }
      if(record.linkType.equals("Docs Layer")) {
        new DocsLayer(link, false, this);        
      }
      if(record.linkType.equals("Custom Layer")) {        
        new CustomLayer(link);
      }
      if(record.linkType.equals("Text Layer")) {       
        new TextLayer(link);
      }
      if(record.linkType.equals("Html Layer")) {        
        new HtmlLayer(link);
      }
    }
    // The active layer is now the newly opened one, so the style applies to it.
    if(AppState.vistaStyle) {
  	  Layer l = Utils.getActiveLayer();
  	  l.setWindowsStyle(0, 10);
    }
    User.getUserCode().postEnterLayer(this, record);
  }
  Utils.repaintAll();
}

@Override
public void deleteRecord() { }

@Override
public void doubleClick(MouseEvent me) {  
  // enter does not read its argument, so the value passed has no effect.
  this.enter(0); 
}

@Override
public void mouseClicked(MouseEvent me) { 
  int button = me.getButton();  
  int x = me.getX(); int y = me.getY();
  if(button == MouseEvent.BUTTON1 && records != null) {
    // The row comes from y and the first row shown. With caption 25, spread 20 and rows shown from
    // 8, y = 70 gives (70 - 25) / 20 + 8 = 10. Clicks above the first row shown take that row,
    // clicks below the list clamp to the last record.
    activeRecord = (y - captionHeight) / verticalSpread + firstRow;
    if(activeRecord < firstRow) activeRecord = firstRow;
    if(activeRecord >= records.size()) activeRecord = records.size() - 1;
    repaint();
  }  
  // The row is set first, so the inherited handler sees the new active record.
  super.mouseClicked(me);
}

@Override
public void openServiceMenu() { }

@Override
public void reloadContent(String[] s) {
  // The old instance leaves the pane, the root list and its own listeners before a fresh one with
  // the same name loads from MenuRequests; the array given is not read.
  mainPanel.layeredPane.remove(shadow); mainPanel.layeredPane.remove(this); root.remove(this); 
  removeMouseMotionListener(this); removeMouseListener(this); new MenuLayer(layerName); 
}

@Override
public void arrowDown() {
  if(records == null) return;
  if(records.size() == 0) return;
  // Stops at the last record instead of wrapping.
  if(activeRecord < records.size() - 1) activeRecord ++;
  repaint();
}

@Override
public void end() {
  if(records == null) return;
  if(records.size() == 0) return;
  activeRecord = records.size() - 1;
  repaint();
}

/** The first row shown, moved only as far as needed to keep the active record among the n rows that fit. */
public int scrollStart(int n) {
  // With n = 10 and firstRow 0, moving to record 12 sets firstRow to 3, so rows 3 to 12 show;
  // moving back to record 2 then sets firstRow to 2.
  if(activeRecord < firstRow) firstRow = activeRecord;
  if(activeRecord > firstRow + n - 1) firstRow = activeRecord - n + 1;
  return firstRow;
}

/**
 * Kept between paints, so the list scrolls only when the active record leaves the visible rows.
 */
private int firstRow = 0;

@Override
public void saveContent(Vector v) {
  // Writes the count and then four entries per record; a null or empty list writes only "0".
  if(records != null && records.size() > 0) {
    v.add("" + records.size());
    for(int i = 0; i < records.size(); i++) {
      MenuRecord r = new MenuRecord((SpravRecord)records.elementAt(i)); 
      r.appendTo(v);
    }
  } else v.add("0");
}

public final boolean registerNewLayer(boolean newLayerFlag) {
  // If the design does not save, the method returns false before any content is deleted.
  if(!MenuRequests.getMenuInstance().saveMenuDesign(this)) return false;	
  SpravRequests.deleteAllContent(this);
  this.newLayerFlag = newLayerFlag;
  layerAccess = "Default Access";
  // The starting menu's name is the entry layer a new sign-in would answer.
  if(parentLayer == null) { layerAttribute = "Starting Layer"; AppState.startingLayer = layerName; }
  else layerAttribute = "Default Layer";
  // Content is rebuilt from the cached array kept under this layer's name.
  MenuRequests.getMenuInstance().createContent(ArrayCache.get(layerName), this);
  return true;
}

@Override
public void loadDesign(String[] s, boolean loadInstanceOnly, Vector layers) {
  int n = 0;
  layerName = s[n++]; layerType = s[n++]; verticalSpread = Integer.parseInt(s[n++]);
  x = Integer.parseInt(s[n++]); y = Integer.parseInt(s[n++]); dx = Integer.parseInt(s[n++]); dy = Integer.parseInt(s[n++]);
  String faceName = s[n++]; int style = Integer.parseInt(s[n++]); int size = Integer.parseInt(s[n++]); font = new Font(faceName, style, size);  
  faceName = s[n++]; style = Integer.parseInt(s[n++]); size = Integer.parseInt(s[n++]); captionFont = new Font(faceName, style, size);  
  setBounds(x, y, dx, dy);
  setLayout(null);
  createLayerWindows();
  readLayerWindows(s, 18);
  // the record list starts after the window parameters
  n = 33;
  // Each record takes four entries after the count: content, link, link type, id. With a count of
  // 2, records sit at 34 to 37 and 38 to 41.
  int elementCount = Integer.parseInt(s[n++]);
  records = new Vector(elementCount);
  for(int i = 0; i < elementCount; i++) {
	    String content = s[n++]; String link = s[n++]; String linkType = s[n++]; String recordId = s[n++];
	    MenuRecord record = new MenuRecord(content, link, linkType, recordId);
	    records.add(record);
	}  
  // Listeners are removed before they are added, so a repeated load registers each one only once.
  removeMouseListener(this); removeMouseMotionListener(this);
  addMouseMotionListener(this); addMouseListener(this);
  this.mainPanel = MainFrame.mainPanel;
  this.root = layers;
  // A spare instance stops here; a full load adds the layer and shows it, unless repaints are
  // suppressed.
  if(!loadInstanceOnly) {
    addLayer(layers); shadow.setVisible(!AppState.suppressRepaint); setVisible(!AppState.suppressRepaint);
  }
}

public final void exportMenuDesign() {
  Utils.setWaitCursor();
  JFileChooser fc = new JFileChooser();
  Utils.setDefaultCursor();
  int returnVal = fc.showSaveDialog(MainPanel.getTopContainer());
  if (returnVal == JFileChooser.APPROVE_OPTION) {
    Utils.setWaitCursor();
    File f = fc.getSelectedFile();      
    try {
      String[] s = collectMenuDesign(); 
      PrintWriter out = new PrintWriter(f);
      String p = ZipCodec.encode(s);
      out.println(p);
      out.flush(); out.close();
      Utils.showMessage("Menu design has been saved in " + f.getAbsolutePath());
    } catch(Exception e) { Utils.showMessage("MenuLayer : exportDesign : e = " + e); }
    Utils.setDefaultCursor();
  }
}

private String[] collectMenuDesign() {
	Vector v = new Vector();
	v.add("Save Menu Design");
	v.add(AppState.sessionName);
  saveLayerParams(v); 
  saveLayerWindows(v);  
  // Only the caption and the id are written; link and link type are written empty, so the entries
  // of an imported menu carry no links.
  if(records != null) {
	  v.add("" + records.size());
	  for(int i = 0; i < records.size(); i++) {
          SpravRecord r = (SpravRecord)records.elementAt(i);
          v.add(r.content[0]); v.add(""); v.add(""); v.add("" + r.recordId);
        }
  } else v.add("0");
  String[] s = new String[v.size()];
  for(int i = 0; i < v.size(); i++) s[i] = (String)v.elementAt(i);
  return s;
}

public final void importMenuDesign() {
  Utils.setWaitCursor();
  JFileChooser fc = new JFileChooser();
  Utils.setDefaultCursor();
  int returnVal = fc.showOpenDialog(MainPanel.getTopContainer());
  if (returnVal == JFileChooser.APPROVE_OPTION) {
    Utils.setWaitCursor();
    File f = fc.getSelectedFile();
    Utils.showMessage("Reading Menu design from " + f.getAbsolutePath());
    try {
      FileInputStream fin = new FileInputStream(f);
      int n = fin.available();
      byte[] t = new byte[n];
      fin.read(t, 0, t.length);
      String data = new String(t);
      fin.close();      
      String[] s = ZipCodec.decode(data, -1); 
      // The first three decoded entries are dropped, so the array starts with the layer name that
      // loadDesign expects.
      String[] t1 = new String[s.length - 3];
      for(int i = 0; i < t1.length; i++) t1[i] = s[i + 3];
      // A spare layer loads the design first, so a file that is no menu design fails before this
      // layer changes.
      new MenuLayer().loadDesign(t1, true, new Vector());
      // The old name is kept because loading takes the name from the file; after the load it is
      // put back on the layer and its first window.
      String name = layerName; setVisible(false); shadow.setVisible(false); root.remove(this); mainPanel.removeLayer(this); shadow = null;
      loadDesign(t1, false, MainPanel.layers);
      ((LayerWindow)this.layerWindows.firstElement()).name = name; layerName = name; linkLayerName = ""; linkLayerType = "";            
    } catch(Exception e) { Utils.showMessage("MenuLayer : importDesign : e = " + e); }
    Utils.setDefaultCursor();
    repaint();
  }
}

@Override
public boolean deleteLayer() {
  // Deletion is delegated to MenuRequests by layer name, and its result is returned as is.
  return MenuRequests.getMenuInstance().deleteLayer(layerName);
}

} //MenuLayer
