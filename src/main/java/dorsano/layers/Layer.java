/*
 * Provides the base Swing panel for a stacked window ("layer") inside the main panel. Each layer
 * adds itself to a shared stack vector with a gray offset shadow, moves and resizes by mouse drag,
 * and routes keys to overridable actions. The save methods append string entries to a Vector. The
 * read methods take a String array and an offset and return the index just past what they
 * consumed, so reads must run in the same order as the matching saves. User-code hooks wrap
 * painting, escape and the layer-change report sent to the server.
 */
package dorsano.layers;

import dorsano.layers.access.FieldDescriptor;
import dorsano.layers.access.ReportLayer;
import dorsano.layers.sprav.SpravFieldWindow;
import dorsano.layers.sprav.SpravLayer;
import dorsano.layers.sprav.SpravRecord;
import dorsano.main.AppState;
import dorsano.main.MainFrame;
import dorsano.main.MainPanel;
import dorsano.main.Utils;
import dorsano.net.ServerClient;
import dorsano.net.tasks.ResponseListener;
import dorsano.toolbox.ToolBox;
import dorsano.user.User;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class Layer extends JPanel implements ResponseListener, MouseListener, MouseMotionListener
{

  /**
   * Mirror the panel bounds. The drag, resize and paint code reads them instead of calling
   * getBounds.
   */
  public int        x, y, dx, dy;
  /**
   * dragX/dragY hold the pointer anchor from the last press or resize step, in layer-local
   * coordinates. They are reset to 0 on release.
   */
  public int        dragX, dragY, mouseX, mouseY;
  public boolean    flagResize = false;
  public boolean    flagResizeAllowed = true;
  public boolean    flagWindowDrag = false;
  /**
   * captionLength by captionHeight is the top-left caption rectangle. Pressing inside it starts a
   * window drag, and a non-left click inside it (plus 10 px to the right) opens the toolbox.
   */
  public int        captionLength = 0;
  public int        captionHeight = 0;
  public int        contentLineHeight = 0;
  public int        verticalSpread = 30;

  public LayerFrame shadow = null;
  /**
   * Equals the size of root right after this layer was added, so the first stacked layer has floor
   * 1. It stays 0 for layer types that are never stacked.
   */
  public int        layerFloor = 0;
  public String     layerName = "";
  public String     layerType = "";
  public String     layerAttribute = "";
  public String     layerAccess = "";
  public boolean    newLayerFlag = false;

  public MainPanel  mainPanel = null;
  public Font       font = null;
  public Font       captionFont = null;

  public InputLayer inputLayer = null;
  public Vector     layerWindows = null;
  
  public Vector     records = null;
  /**
   * Stack of open layers shared with the other layers. Its last element is the active layer and
   * the parent of the next layer added.
   */
  public Vector     root = null;
  public Vector     fields = null;
  public Vector     elements = null;
  public Vector     reports = null;

  public Layer      parentLayer = null;
  public long       parentRecordId = 0;
  public String     parentLayerName = "";
  public String     parentLayerType = "";

  /**
   * Index into records. getActiveRecord and getActiveRecordId use it without a bounds check, so an
   * out-of-range value throws from Vector.elementAt.
   */
  public int        activeRecord = 0;
  
  public static int scrollbarWidth = 15;
    
  public String     hintString = "";
  public int        contentOffset = 0;
  public boolean    flagIsServiceMenu = false;
  
  public VectorFocusPolicy inputFocusPolicy = null;
  
  public InputField parentLayerSupportedInputField = null;
  // the main field of the parent layer that supports this layer.
  
  public String currentCommand = "";
  
  /**
   * Components in tab order, rebuilt by setLastField and wrapped in inputFocusPolicy.
   */
  public Vector focusOrder = new Vector();
  public boolean flagGhost = false;
  
  public LayerControlBar controlBar = null;

  public Layer()
  {
    super();
  }
  
  /**
   * Input, Report and Filter layers skip addLayer, so their shadow and controlBar are not created
   * here. They stay invisible until shown elsewhere.
   */
  public Layer(int _x, int _y, int _dx, int _dy, String _layerName, String _layerType, Vector _root, Object _mainPanel)
  {
    root = _root;
    setVisible( false );
    setLayout( null );

    x = _x;
    y = _y;
    dx = _dx;
    dy = _dy;
    
    layerName = _layerName;
    layerType = _layerType;    
    
    setBounds(x, y, dx, dy);
    mainPanel = (MainPanel)_mainPanel;
    // Both fonts start as the top container's font until readLayerParams replaces them.
    font = MainPanel.getTopContainer().getFont();
    captionFont = MainPanel.getTopContainer().getFont();
    createLayerWindows();
    
    if (!layerType.equals("Input Layer") && 
        !layerType.equals("Report Layer") && 
        !layerType.equals("Filter Layer")) //these layers are not added to the stack
    {
      addLayer(root);
      shadow.setVisible( !AppState.suppressRepaint );
      setVisible( !AppState.suppressRepaint );
    }

    addMouseMotionListener(this);
    addMouseListener(this);
    
    // Resizing by drag is enabled only in mode B. Otherwise mouseDragged ignores the resize
    // corner.
    if (FieldDescriptor.isModeB())
      flagResizeAllowed = true;
    else
      flagResizeAllowed = false;    
    
  }
  
  /**
   * For example, with two layers already on root the new layer gets floor 3. The shadow goes to
   * depth 5 and the layer to depth 6, and the shadow is offset 15 px down and right, so every
   * layer sits above its own shadow and above all lower layers.
   */
  public void addLayer(Vector root)
  {
    if (controlBar == null)
    {
      controlBar = new LayerControlBar(this);
    }

    shadow = new LayerFrame(this);
    shadow.setVisible( false );
    shadow.setBackground(Color.gray);

    // The parent must be read before this layer is appended, because afterwards lastElement is
    // this layer itself.
    if (root.size()>0) parentLayer = (Layer)root.lastElement();
    root.add(this);
    
    layerFloor = root.size();
    
    mainPanel.addPanel(shadow, new Integer( 2*layerFloor - 1 ));
    mainPanel.addPanel(this, new Integer( 2*layerFloor ));
    
    shadow.setBounds(x+5*layerFloor, y+5*layerFloor, dx, dy);
    
    // The change is reported to the server only when there is a parent, no toolbox is open, the
    // layer is not a Dummy Layer, and the user hook agrees.
    if (parentLayer != null)
     if (AppState.toolBox == null)
     if (!layerType.equals("Dummy Layer"))
     {
      if (User.getUserCode().preReportChangingLayer(parentLayer, this, true))
      {
       ServerClient serverClient = ServerClient.getInstance();
       serverClient.reportLayerChange(parentLayer, this, true);
      }
     }
  }

  /**
   * Window 0 always spans the whole layer. setSize keeps its dx/dy in step, and readLayerWindows
   * loads the first saved window into it.
   */
  public void createLayerWindows()
  {
    layerWindows = new Vector();
    LayerWindow lw = new LayerWindow(0, 0, dx, dy, layerName, this);
    layerWindows.add( lw );
  }
  
  public void mouseExited(MouseEvent e) 
  {}

  public void mouseEntered(MouseEvent e) 
  {}

  public void mouseReleased(MouseEvent e)
  {
    dragX = 0;
    dragY = 0;
    flagResize = false;
    e.consume();
  }
  
  /**
   * With dx=300 and dy=200, a press at (295,195) falls in the 8 px bottom-right corner and arms
   * resizing, while a press inside the caption arms a window drag. Both flags can be set at once,
   * and mouseDragged then prefers resize.
   */
  public void mousePressed(MouseEvent e)
  {
    dragX = e.getX();
    dragY = e.getY();
    
    if (dragX>(dx-8) && dragY>(dy-8)) flagResize=true; else flagResize=false;
    if (dragX<captionLength && dragY<captionHeight) flagWindowDrag=true; else flagWindowDrag = false; 
    
  }

  public void mouseClicked(MouseEvent e)
  {
    int button = e.getButton();

    // Any button other than the left one is the toolbox gesture. It needs build permission, the
    // active layer, a layer type other than Input or Filter, and a click in the caption area.
    if (button!=1)
    {
      if (!FieldDescriptor.isModeB())
      {
        User.showMessage("You have no permission to build");
        return;
      }

      if (this != Utils.getActiveLayer()) return;
      if (layerType.equals("Input Layer")) return;
      if (layerType.equals("Filter Layer")) return;
    
      // here toolbox should be started.
      if (e.getX()>captionLength+10 || e.getY()>captionHeight) return;
      startToolbox();
    }
    
    // The double-click check is reached by left clicks and by non-left clicks that got through to
    // startToolbox.
    if (e.getClickCount()==2) doubleClick(e); 
  }
  
  /**
   * Only one toolbox may exist. A Dummy Layer opens it directly, while other layers first ask the
   * server for a lock and open it only when the reply does not start with "*". In applet mode the
   * owner frame is the top container's parent.
   */
  public void startToolbox() 
  {
    if (AppState.toolBox!=null) return;
    
    if (AppState.vistaStyle) MainPanel.mainPanel.statusBar.refresh();
      
    if (layerType.equals("Dummy Layer"))
    {      
      Component container = MainPanel.getTopContainer(); 
      if (!AppState.runMode.equals("Applet")) new ToolBox((Frame)container, this );
      else
      {
        container = container.getParent();
        new ToolBox((Frame)container, this);
      }
    
    } else
    {
      ServerClient serverClient = ServerClient.getInstance();
      String[] response = serverClient.lockLayer(this); //ask server to lock layer
      User.showMessage(response[0]);
      
      
      if (!response[0].startsWith("*"))
      {      
        Component container = MainPanel.getTopContainer();

        if (AppState.runMode.equals("Applet"))
        {           
           container = container.getParent();           
           new ToolBox((Frame)container, this );
        } else 
           new ToolBox((Frame)container, this );
   
      }
    }      
  }
  
  public void doubleClick(MouseEvent e)
  {}
    
  public void mouseMoved( MouseEvent e )
  {
    mouseX = e.getX();
    mouseY = e.getY();
  }
  
  /**
   * When resizing, the layer origin stays put, so the new size is the current size plus the
   * pointer delta, and the anchor moves to the pointer. For example, width 300, anchor 295,
   * pointer 305 gives width 310 and anchor 305. When dragging, the panel moves with the pointer,
   * so the local anchor stays valid and is not updated.
   */
  public void mouseDragged(MouseEvent e)
  {    
    int new_x, new_y;
    new_x = e.getX();
    new_y = e.getY();
    
    if (flagResize)
    {
      if (!flagResizeAllowed) return;
      
      int new_dx = getWidth() + new_x - dragX;
      int new_dy = getHeight() + new_y - dragY;
      
      // Rejects any size smaller than the caption rectangle, so the caption always stays
      // reachable.
      if (new_dx<captionLength || new_dy<captionHeight) return;
      dx = new_dx;
      dy = new_dy;
      setSize(dx, dy);
      // While the shadow is highlighted it is left where it is and the control bar is not
      // refreshed.
      if (!shadow.flagHighlighted)
      {
       shadow.updateBounds();
       controlBar.refreshVisibility();
      }
      
      dragX = new_x;
      dragY = new_y;
      Utils.repaintAll();

    } else if (flagWindowDrag)
    {
      new_x = getX() + new_x - dragX;
      new_y = getY() + new_y - dragY;
      x = new_x;
      y = new_y;
      setLocation(x, y);
      
      if (!shadow.flagHighlighted)
      {
       shadow.updateBounds();
       Utils.repaintAll();
      }
    }
  }
  
  /**
   * Every resize also updates window 0 and the shadow (unless it is highlighted) and repaints
   * everything.
   */
  public void setSize(int new_dx, int new_dy)
  {
    super.setSize(new_dx, new_dy);
    if (!shadow.flagHighlighted) shadow.setSize(new_dx, new_dy);
    ((LayerWindow)layerWindows.firstElement()).dx = new_dx;
    ((LayerWindow)layerWindows.firstElement()).dy = new_dy;
    Utils.repaintAll();
  }
  
  /**
   * Each layer window can be skipped by the pre-paint hook, but its post-paint hook runs either
   * way. In Vista style only the title bar is drawn.
   */
  public void paintComponent( Graphics g )
  {
    g.setClip(0, 0, dx, dy);
    
    if (layerWindows!=null)
    {
     for (int i=0; i<layerWindows.size(); ++i)
     {
      LayerWindow lw = (LayerWindow)layerWindows.elementAt(i);      
      if (User.getUserCode().prePaintLayerWindow(g, this, lw))
      {      
       if (AppState.vistaStyle) lw.drawTitleBar( g );
       else                    lw.paint( g );
      }
      
      User.getUserCode().postPaintLayerWindow(g, this, lw);
     } 
    }
    
    // The clip is set again so the layer-level hook sees the full layer area, whatever the window
    // painting left behind.
    g.setClip(0, 0, dx, dy);
    User.getUserCode().postPaintLayer(g, this);
  }
  
  public void keyReleased(KeyEvent e)
  {}

  /**
   * The checks are independent ifs, so exactly one action runs per key. The arrow and Enter
   * actions receive the raw modifier mask.
   */
  public void keyPressed(KeyEvent e)
  {
    int keyCode = e.getKeyCode();
    int ctrl = e.getModifiers();

    if (keyCode==KeyEvent.VK_ESCAPE)
        escape();
    
    if (keyCode==KeyEvent.VK_F5)
        openInput();
    
    if (keyCode==KeyEvent.VK_F2)
        openServiceMenu();

    if (keyCode==KeyEvent.VK_UP)
        arrowUp(ctrl);
    
    if (keyCode==KeyEvent.VK_DOWN)
        arrowDown(ctrl);
    
    if (keyCode==KeyEvent.VK_HOME)
        home();
    
    if (keyCode==KeyEvent.VK_END)
        end();
    
    if (keyCode==KeyEvent.VK_F8 || keyCode==KeyEvent.VK_DELETE)
        deleteRecord();
    
    if (keyCode==KeyEvent.VK_ENTER)
        enter(ctrl);

    // Ctrl+F12 toggles the global loading flag.
    if (keyCode==KeyEvent.VK_F12 && e.isControlDown()) 
        AppState.loadingFlag = !AppState.loadingFlag;
  }
  
  public void keyTyped(KeyEvent e)
  {}

  /**
   * The pre-escape hook can veto. The bottom layer (root size 1) is never removed, yet the post
   * hook and the restore of the active layer's shadow below still run.
   */
  public void escape()
  {
    if (!User.getUserCode().preEscapeLayer(this)) return;

    flagIsServiceMenu = false;

    if (root.size()>1) //not the first layer
    {
      if (AppState.toolBox!=null)
      {
        // While a toolbox is open, a layer on the main panel's own stack cannot be closed unless
        // the splash is shown.
        if (mainPanel.layers==root && !AppState.splashShown) return;
      }
      
      if (!AppState.suppressRepaint & !flagGhost) Utils.setWaitCursor();
      setVisible(false);
      
      mainPanel.removeLayer(this);
      removeMouseMotionListener(this);
      removeMouseListener(this);
      
      if (!AppState.suppressRepaint & !flagGhost)
      {
       mainPanel.repaint();
       Utils.setDefaultCursor();
       Utils.showMessage("");
      }

      // Focus returns to the toolbox if one is open, otherwise to the main frame.
      if (AppState.toolBox==null) MainFrame.currentFrame.requestFocus();
      else AppState.toolBox.requestFocus();
      
      // The condition is true for every type except Input Layer, so closing any other layer clears
      // the input lock and the splash flag.
      if (!layerType.equals("Input Layer") || layerType.equals("Filter Layer") )
      {
       AppState.inputLocked = false;
       AppState.splashShown = false;
      }
    }

    User.getUserCode().postEscapeLayer(this);
    
    // The layer now reported active gets its shadow made opaque again, moved back to its floor
    // offset, and undimmed.
    Layer layer = User.getActiveLayer();
    if (!layer.shadow.isOpaque())
    {
     layer.shadow.setOpaque( true );
     layer.shadow.setBounds(layer.x+5*layer.layerFloor, layer.y+5*layer.layerFloor, layer.dx, layer.dy);
     
    }
    
    layer.shadow.flagDimmed = false;
    layer.shadow.updateBounds();
    layer.controlBar.refreshVisibility();

    
    //do repaint here again:
    if (!AppState.suppressRepaint & !flagGhost)
          User.getActiveLayer().repaint();
  }  
  
  /**
   * These actions do nothing in this class. keyPressed and the mouse handlers call them, so a
   * subclass that overrides them gets the behavior.
   */
  public void enter(int ctrl)
  {}

  public void openInput()
  {}

  public void openServiceMenu()
  {}
  
  public void openFilter()
  {}
  

  public void arrowUp()
  {}

  public void home()
  {}

  public void end()
  {}
  
  public void arrowDown()
  {}

  public void arrowDown(int ctrl)
  {}
  
  public void arrowUp(int ctrl)
  {}

  public void findString(String find, int ctrl, int shift)
  {}
  
  public void deleteRecord()
  {}

  public void paintImmediately()
  {
    super.paintImmediately(0, 0, dx, dy);
  }
  
  public void addRecord(InputField ifLeft, int focusedColumn)
  {}
  
  public void replaceRecord(InputField ifLeft, int focusedColumn)
  {}
  
  public boolean deleteLayer()
  {
    return false;
  }
  
  /**
   * Returns the top of the shared stack, or null when there is no stack or it is empty.
   */
  public Layer getActiveLayer()
  {
    if (root==null) return null;
    else if (root.size()==0) return null;
      else 
        return (Layer)root.lastElement();
  }
  
  public RecordValue getActiveRecord()
  {
    if (records==null) return null;
    else if (records.size()==0) return null;
      else 
      {
        RecordValue rc = (RecordValue)records.elementAt(activeRecord);
        return rc;
      }
  }
  
  /**
   * The input-lock check comes first, so 0 is returned during an insert even when records exist.
   * Otherwise the result is -1 when there are no records, else the active record's id.
   */
  public long getActiveRecordId()
  {
    RecordValue rc;
    
    if (AppState.inputLocked) return 0; //on insert
    
    if (records==null) return -1;
    else if (records.size()==0) return -1; //new layer
      else 
      {
        rc = (RecordValue)records.elementAt(activeRecord);
        return rc.recordId;
      }
  }
  
  /**
   * Writes 19 entries: construction mode, name, type, spread, bounds (4), font (3), caption font
   * (3), parent name, parent type, parent record id, attribute and access. A layer without a
   * parent gets three empty entries and the attribute "Starting Layer".
   */
  public void saveLayerParams(Vector params)
  {    
    params.add(""+ToolBox.constructionMode);
   
    params.add(layerName);
    params.add(layerType);

    params.add(""+verticalSpread);
    
    params.add(""+x);
    params.add(""+y);
    params.add(""+dx);
    params.add(""+dy);
    params.add(font.getName());
    params.add(""+font.getStyle());
    params.add(""+font.getSize());
    params.add(captionFont.getName());
    params.add(""+captionFont.getStyle());
    params.add(""+captionFont.getSize());
   
    if (parentLayer!=null)
    {
      params.add(parentLayer.layerName);
      params.add(parentLayer.layerType);
      // The parent record id comes from the parent's active record. It is an empty string when the
      // parent has no records.
      if (parentLayer.records!=null && parentLayer.records.size()!=0)
      {
        RecordValue rcv = (RecordValue)parentLayer.records.elementAt(parentLayer.activeRecord);
        params.add(""+rcv.recordId);
      } else
        params.add("");
      
      params.add("Default Layer");

    } else
    {
      params.add(""); //layer name
      params.add(""); //layer type    
      params.add(""); //record id
      params.add("Starting Layer");
    }    
                    
    params.add("Default Access");
  }
  
  /**
   * The offset must point at the layer name, one past the construction-mode entry that
   * saveLayerParams writes first. 18 entries are consumed, so offset 1 returns 19.
   */
  public int readLayerParams(String[] params, int offset)
  { int r=offset;

    layerName = params[r++];
    layerType = params[r++];

    verticalSpread = Integer.parseInt(params[r++]);

    x = Integer.parseInt(params[r++]);
    y = Integer.parseInt(params[r++]);
    dx = Integer.parseInt(params[r++]);
    dy = Integer.parseInt(params[r++]);
    
    setBounds(x, y, dx, dy);
    
    r++; //font name
    int fontStyle = Integer.parseInt(params[r++]);
    int fontSize = Integer.parseInt(params[r++]);
    
    // The name index is skipped first and the style and size are read, so params[r-3] is the font
    // name. For example, with the name at index 8, style at 9 and size at 10, r is 11 here.
    font = new Font(params[r-3], fontStyle, fontSize);
    
    r++; //caption font name
    fontStyle = Integer.parseInt(params[r++]);
    fontSize = Integer.parseInt(params[r++]);
    
    captionFont = new Font(params[r-3], fontStyle, fontSize);
    
    parentLayerName = params[r++];
    parentLayerType = params[r++];       

    // An empty parent record id entry leaves the id at 0.
    parentRecordId = 0;
    if (params[r++].length()>0)    
     parentRecordId = Long.parseLong(params[r-1]);
    

    // Skips the attribute entry and then the access entry that saveLayerParams writes.
    r++; //skip the layerAttribute
    r++;
    return r;
  }
  
  public void saveLayerWindows(Vector params)
  {
    params.add(""+layerWindows.size());
    for (int i=0; i<layerWindows.size(); ++i)
    {
      LayerWindow lw = (LayerWindow)layerWindows.elementAt(i);
      lw.serialize(params);
    }
  }

  /**
   * The first saved window is loaded into the existing window 0, so createLayerWindows must
   * already have run. Every later window is created as a SpravFieldWindow.
   */
  public int readLayerWindows(String[] params, int offset)
  { int r=offset;
    int size = Integer.parseInt(params[r++]);
    
    LayerWindow lw = (LayerWindow)layerWindows.firstElement();
    r = lw.loadAndAdvance(params, r);
    
    for (int i=1; i<size; ++i)
    {
      SpravFieldWindow sfw = new SpravFieldWindow(0, 0, 0, 0, "", this, -1);    
      r = sfw.loadAndAdvance(params, r);
      layerWindows.add(sfw);
    }
    return r;
  }
  
  /**
   * A null field list is replaced by an empty one, so the count entry is always written. Every
   * field except the last is saved with true.
   */
  public void saveLayerInputFields(Vector params)
  {
    if (fields==null) fields = new Vector();
    
    params.add(""+fields.size());
    for (int i=0; i<fields.size(); ++i)
    {    
     InputField inputField = (InputField)fields.elementAt(i); 
     if (i<fields.size()-1) inputField.saveFieldParams(params, true);
     else                   inputField.saveFieldParams(params, false);
    }
  }
  
  /**
   * The index returned by readFieldParams is not used. r advances by a fixed 12 entries per field,
   * so a field saved with a different entry count misaligns everything read after it.
   */
  public int readLayerInputFields(String[] params, int offset)
  { int r=offset;
    
    int fieldN = Integer.parseInt(params[r++]);
    fields = new Vector(fieldN);
    for (int i=0; i<fieldN; ++i)
    {
      InputField inf = new InputField(); 
      inf.readFieldParams(params, r);
      fields.add(inf);
      r += 12; //each field takes 12 entries
    }
    return r;
  }
  
  /**
   * Writes a count followed by 13 entries per element. Width and height come from the live
   * component, not from the stored dx/dy.
   */
  public void saveLayerUIElements(Vector params)
  {
    if (elements==null) elements = new Vector();
    
    params.add(""+elements.size());
    for (int i=0; i<elements.size(); ++i)
    {
     LayerElement je = (LayerElement)elements.elementAt(i);
     params.add(je.name);
     params.add(je.type);
     
     params.add(""+je.x);
     params.add(""+je.y);
     
     params.add(""+je.component.getWidth());
     params.add(""+je.component.getHeight());
     
     params.add(""+je.borderStyle);
     // For a Titled Panel the foreground and font are taken from the border title, and
     // readLayerUIElements copies them back to the border.
     if (je.type.equals("Titled Panel"))
     {
      TitledBorder jb = (TitledBorder)je.component.getBorder();

      params.add(""+jb.getTitleColor().getRGB());
      params.add(""+je.component.getBackground().getRGB());

      Font jf = jb.getTitleFont();     
      params.add(jf.getName());
      params.add(""+jf.getStyle());
      params.add(""+jf.getSize());

     } else
     {
      params.add(""+je.component.getForeground().getRGB());
      params.add(""+je.component.getBackground().getRGB());

      params.add(je.component.getFont().getName());
      params.add(""+je.component.getFont().getStyle());
      params.add(""+je.component.getFont().getSize());
     }
     params.add(je.parentPanelName);
    }
  }
  
  /**
   * Each element takes 13 entries, in the order saveLayerUIElements writes them. The note slot
   * receives the saved font name.
   */
  public int readLayerUIElements(String[] params, int offset)
  { int r=offset;
  
    int uiElementsN = Integer.parseInt(params[r++]);
    elements = new Vector(uiElementsN);
    for (int i=0; i<uiElementsN; ++i)
    {
     LayerElement je = new LayerElement();
     je.name = params[r++];
     je.type = params[r++];
     je.x = Integer.parseInt(params[r++]);
     je.y = Integer.parseInt(params[r++]);
     je.dx = Integer.parseInt(params[r++]);
     je.dy = Integer.parseInt(params[r++]);
     je.borderStyle = Integer.parseInt(params[r++]);
     je.foregroundRgb = Integer.parseInt(params[r++]);
     je.backgroundRgb = Integer.parseInt(params[r++]);
     je.note = params[r++];
     je.fontStyle = Integer.parseInt(params[r++]);
     je.fontSize = Integer.parseInt(params[r++]);     
     je.parentPanelName = params[r++];
         
     je.createComponent( Layer.this );
     
     je.component.setForeground(new Color(je.foregroundRgb));
     // Text Field and Text Area components keep their own background, and Image components keep
     // their own font.
     if (!je.type.equals("Text Field") && !je.type.equals("Text Area"))
       je.component.setBackground(new Color(je.backgroundRgb));
     
     je.component.setBounds(je.x, je.y, je.dx, je.dy);
     
     if (!je.type.equals("Image"))
     je.component.setFont(new Font(je.note, je.fontStyle, je.fontSize));
     
     if (je.type.equals("Titled Panel"))
     {
      TitledBorder jb = (TitledBorder)je.component.getBorder();
      
      jb.setTitleFont(je.component.getFont());
      jb.setTitleColor(je.component.getForeground());       
     }
     
     elements.add(je);
    }
    
    // A second pass links children to parents by name, so a parent may be saved after its child.
    // The first element whose name matches wins, and an element whose parent name matches nothing
    // stays unattached here.
    for (int i=0; i<uiElementsN; ++i)
    {
     LayerElement je = (LayerElement)elements.elementAt(i);

     if (je.parentPanelName.isEmpty()) continue;
  
     for (int j=0; j<uiElementsN; ++j)
     {
      LayerElement parentPanel = (LayerElement)elements.elementAt(j);

      if (parentPanel.name.equals(je.parentPanelName))
      {
        parentPanel.validate();
        parentPanel.setLocation(parentPanel.x, parentPanel.y);
        je.parentContainer = parentPanel.component; //store a link together with setting of the parent

        // When the child is larger than the named panel in both width and height, the panel is
        // added into the child instead.
        if (je.component.getWidth()>parentPanel.component.getWidth() &&
            je.component.getHeight()>parentPanel.component.getHeight())
            je.component.add(parentPanel.component);
        else
            parentPanel.component.add(je.component);

        break; //for j
      }
     }
    }
    return r;
  }
  
  /**
   * Each report is read as layer params, fields, windows and UI elements, in that order, with each
   * step starting where the previous one ended.
   */
  public int readReports(String[] params, int offset)
  { int r=offset;
  
    int reportsN = Integer.parseInt(params[r++]);
    reports = new Vector(reportsN);
    
    for (int i=0; i<reportsN; ++i)
    {
      // Each report is preceded by a report number entry that is not used. The index after the
      // last report is returned.
      r++; //skip report number
      ReportLayer rl = new ReportLayer(0, 0, 0, 0, "", root, mainPanel, this);
      r = rl.readLayerParams(params, r);
      r = rl.loadFields(params, r);
      r = rl.readLayerWindows(params, r);
      r = rl.readLayerUIElements(params, r);
      reports.add(rl);
    }
    return r;
  }
    
  @Override
  public void getServerResponce(String[] params)
  {
  }  
  
  @Override
  public String getReportableLayerName()
  {
    return layerName;
  }
  
  public void saveContent(Vector contentList)
  {
  }

  public void setLink(Layer previousLayer)
  {
  }

  public void setF2Link(Layer previousLayer)
  {
  }

  /**
   * Rebuilds the previous layer's input focus chain. An empty field list leaves focusOrder empty
   * and returns without repainting. Every label is first put back and every button is removed with
   * its mouse listeners.
   */
  public void setLastField(Layer previousLayer)
  {
    focusOrder = new Vector();
    
    if (previousLayer.fields.size()==0) return;

    InputField ifPrev = null;    
    InputField inf = null;
    
    for (int i=0; i<previousLayer.fields.size(); ++i)
    {
      ifPrev = (InputField)previousLayer.fields.elementAt(i);
      
      ifPrev.label.setVisible(true);
      ifPrev.textField.setVisible(true);

      previousLayer.inputLayer.remove( ifPrev.button );
      previousLayer.inputLayer.add( ifPrev.label );
      ifPrev.label.setLocation(ifPrev.x, ifPrev.y);
      
      ifPrev.button.removeMouseListener( previousLayer.inputLayer );
      ifPrev.button.removeMouseMotionListener( previousLayer.inputLayer );
      
      // Image fields are hidden and disabled. Any other field takes part in focus only when its
      // text field starts inside the input layer's bounds.
      if (ifPrev.type.equals("Image"))
      {
       ifPrev.button.setVisible(false);
       ifPrev.button.setFocusable(false);
       ifPrev.button.setEnabled(false);
       ifPrev.textField.setVisible(false);
       ifPrev.textField.setFocusable(false);
       ifPrev.textField.setEnabled(false);
       ifPrev.label.setVisible(false);
      } else
      if (ifPrev.textField.getX()<previousLayer.inputLayer.dx &&
          ifPrev.textField.getY()<previousLayer.inputLayer.dy)
      {
       focusOrder.add(ifPrev.textField);
       ifPrev.textField.setFocusable(true);
       ifPrev.textField.setEnabled(true);
       // After the loop this holds the last in-bounds non-Image field, whose button replaces its
       // label.
       inf = ifPrev;
      } else
      {
       ifPrev.textField.setFocusable(false);
       ifPrev.textField.setEnabled(false);
      }
    }

    if (inf!=null)
    {
     InputField ifPrev0 = inf;
     // Listeners are removed before they are added, so a repeated call never leaves duplicates on
     // the button.
     ifPrev0.button.removeKeyListener( previousLayer.inputLayer );
     ifPrev0.button.removeMouseListener( previousLayer.inputLayer );
     ifPrev0.button.removeMouseMotionListener( previousLayer.inputLayer );
     ifPrev0.button.addKeyListener( previousLayer.inputLayer );
     ifPrev0.button.addMouseListener( previousLayer.inputLayer );
     ifPrev0.button.addMouseMotionListener( previousLayer.inputLayer );
     ifPrev0.button.setText(ifPrev0.name);
     previousLayer.inputLayer.add( ifPrev0.button );
     ifPrev0.button.setEnabled(true);
     ifPrev0.button.setFocusable(true);
     previousLayer.inputLayer.remove( ifPrev0.label );
     focusOrder.add(ifPrev0.button);

     inputFocusPolicy = new VectorFocusPolicy(focusOrder);
     // The policy goes on the top container when no toolbox is open or when the previous layer is
     // the toolbox's current layer. Otherwise it goes on the toolbox.
     if (AppState.toolBox==null)
       MainPanel.getTopContainer().setFocusTraversalPolicy(inputFocusPolicy);
     else
     if (previousLayer==ToolBox.currentLayer)
       MainPanel.getTopContainer().setFocusTraversalPolicy(inputFocusPolicy);
     else
       AppState.toolBox.setFocusTraversalPolicy(inputFocusPolicy);     
     
     matchFieldsToWindows(previousLayer);     
    }
        
    previousLayer.repaint();
    previousLayer.inputLayer.repaint();
    
  }

  /**
   * Window 0 is skipped. Each other window takes the index of the last field with the same name,
   * and a window with no matching field keeps its old columnIndex.
   */
  public void matchFieldsToWindows(Layer previousLayer)
  {
    //match windows to the fields: 
    for (int i=1; i < previousLayer.layerWindows.size(); i++)
    {
      LayerWindow lw = (LayerWindow)previousLayer.layerWindows.elementAt(i);
      
      for (int j=0; j < previousLayer.fields.size(); ++j)
      {
        InputField fld = (InputField)previousLayer.fields.elementAt(j);
      
        if (fld.name.equals(lw.name))
            lw.columnIndex = j;
      }
    }
  }
    
  /**
   * No range check is made here. The new index is used as-is by the record getters and by repaint.
   */
  public void setActiveRecord(int activeRecordNew)
  {
    activeRecord = activeRecordNew;
    repaint();
  }
  
  public void reloadDesign(String[] params)
  {
  }
  
  public void reloadContent(String[] params)
  {
  }  
  
  public void setStyle(SpravLayer layer, SpravRecord rc)
  {
  }
  
  /**
   * In Vista style the height changes by linesRemoved, otherwise by minus linesAdded.
   */
  public void setWindowsStyle(int linesAdded, int linesRemoved)
  {
    // For example, outside Vista style with linesAdded 2 on floor 3: lines is -2, dy shrinks by 2,
    // and y moves by 2×(-2) = -4.
    int lines = 0;
    
    if (AppState.vistaStyle)
         lines = linesRemoved;
    else lines = -linesAdded; //inverse sign of this operator
    
    if (layerType.equals("Docs Layer") || layerType.equals("Filter Layer"))
    {
     // the height of these layers is never changed
    } else
    {
     // change height of the layer and shift it according to its floor
     dy += lines;
     y += (layerFloor - 1)*lines;
     setLocation(x, y);
     setSize(dx, dy);
    }
    // Docs and Filter layers are also clamped to y=0 and get their shadow and control bar
    // refreshed.
    if (y<0)
    {
      y = 0;
      setLocation(x, y);
    }    
    shadow.updateBounds();
    controlBar.refreshVisibility();
  }
  
}
