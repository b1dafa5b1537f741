/*
 * Static helpers that tie the client's global state (MainFrame, MainPanel, AppState) to the layer
 * classes and to ServerClient. Most server helpers build a String array: the command name,
 * AppState.sessionName, then the arguments. The first reply element starting with "*" marks a
 * failure, and callers test for that prefix. connect must succeed first, because it stores the
 * session name that every later request carries. The layer helpers treat the last entry of
 * MainPanel.layers as the active layer. A record's content array lines up by index with its
 * layer's fields vector, so name lookups go through that vector to find a slot.
 */
package dorsano.main;

import dorsano.layers.FilterField;
import dorsano.layers.FilterLayer;
import dorsano.layers.InputField;
import dorsano.layers.InputLayer;
import dorsano.layers.InputTextField;
import dorsano.layers.Layer;
import dorsano.layers.LayerElement;
import dorsano.layers.LayerWindow;
import dorsano.layers.docs.DocsLayer;
import dorsano.layers.menu.MenuLayer;
import dorsano.layers.sprav.SpravLayer;
import dorsano.layers.sprav.SpravRecord;
import dorsano.layers.text.HtmlLayer;
import dorsano.layers.text.TextLayer;
import dorsano.net.Base64Codec;
import dorsano.net.DocsRequests;
import dorsano.net.FeedbackChannel;
import dorsano.net.ServerClient;
import dorsano.net.SpravRequests;
import dorsano.net.TextRequests;
import dorsano.net.ZipCodec;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Every member is static, and instances hold no state, so the public constructor does nothing
 * useful.
 */
public final class Utils {
  public Utils() {
  }

  /**
   * Both cursors are built once and shared by setWaitCursor and setDefaultCursor, which apply the
   * same object to the tool box (when one exists) and to the current frame.
   */
  private static Cursor waitCursor=new Cursor(Cursor.WAIT_CURSOR),defaultCursor=Cursor.getDefaultCursor();

  public static void showMessage(String s) {
    MainFrame.mainPanel.getStatusBar().showMessage(s);
  }

  public static void showMessageImmediately(String s) {
    MainFrame.mainPanel.getStatusBar().showMessageImmediately(s);
  }

  public static void showElapsedTime(long l) {
    MainFrame.mainPanel.getStatusBar().setElapsedTime(l);
  }

  /**
   * The tool box is optional, so it is checked for null. The current frame is always set, and is
   * assumed to exist here.
   */
  public static void setWaitCursor() {
    if(AppState.toolBox!=null)AppState.toolBox.setCursor(waitCursor);
    MainFrame.currentFrame.setCursor(waitCursor);
  }

  public static void setDefaultCursor() {
    if(AppState.toolBox!=null)AppState.toolBox.setCursor(defaultCursor);
    MainFrame.currentFrame.setCursor(defaultCursor);
  }

  public static Vector getLayers() {
    return MainPanel.layers;
  }

  /**
   * The last element of MainPanel.layers is taken as the active (topmost) layer. A null or empty
   * list gives null, so callers that dereference the result need at least one layer open.
   */
  public static Layer getActiveLayer() {
    if(MainPanel.layers==null||MainPanel.layers.size()==0)return null;
    else return(Layer)MainPanel.layers.lastElement();
  }

  /**
   * The global focus owner is cleared first, so the later focus request starts from nothing. The
   * window events are dispatched only outside applet mode, because they cast the top container to
   * Window. In applet mode the top container need not be a Window, so only the queued
   * FocusRequester runs.
   */
  public static void restoreKeyboardFocus() {
    KeyboardFocusManager keyboardFocusManager=
                                               KeyboardFocusManager.
                                                                   getCurrentKeyboardFocusManager();
    keyboardFocusManager.clearGlobalFocusOwner();
    Container container=MainPanel.getTopContainer();
    if(!AppState.runMode.equals("Applet")) {
      // simulate a focus loss and regain so the window takes keyboard input again
      MainFrame.startupHelper.dispatchEvent(new WindowEvent((Window)container,
                                                           WindowEvent.
                                                           WINDOW_LOST_FOCUS));
      MainFrame.startupHelper.dispatchEvent(new WindowEvent((Window)container,
                                                           WindowEvent.
                                                           WINDOW_DEACTIVATED));
      MainFrame.startupHelper.dispatchEvent(new WindowEvent((Window)container,
                                                           WindowEvent.
                                                           WINDOW_GAINED_FOCUS));
      // Only the WINDOW_ACTIVATED dispatch is guarded, and any exception it throws is dropped so
      // that the focus request below still gets queued.
      try {
        MainFrame.startupHelper.dispatchEvent(new WindowEvent((Window)container,
                                                             WindowEvent.
                                                             WINDOW_ACTIVATED));
      }
      catch(Exception e) {
      }
    }
    // The request is queued with invokeLater, so it runs on the Swing event thread after the
    // events already waiting there.
    Runnable focusRequester=new FocusRequester(container);
    SwingUtilities.invokeLater(focusRequester);
  }

  /**
   * Writes s2 into the record slot whose index matches the position of the field named s. For
   * example, fields [Name, Status] with s = "Status" write content[1]. Only the first field with
   * that name is used, and an unknown name changes nothing.
   */
  public static void setFieldValue(Layer layer,SpravRecord spravRecord,
                                   String s,String s2) {
    if(layer.fields==null||layer.fields.size()==0)return;
    for(int i=0;i<layer.fields.size();i++) {
      InputField inputField=(InputField)layer.fields.elementAt(i);
      if(inputField.name.equals(s)) {
        spravRecord.content[i]=s2;
        break;
      }
    }
  }

  /**
   * Reads the same way setFieldValue writes: the index of the first field named s picks the
   * content slot. The result is null when the layer has no fields or no field has that name, so
   * null cannot tell "absent" apart from a stored null.
   */
  public static String getFieldValue(Layer layer,SpravRecord spravRecord,
                                     String s) {
    if(layer.fields==null||layer.fields.size()==0)return null;
    for(int i=0;i<layer.fields.size();i++) {
      InputField inputField=(InputField)layer.fields.elementAt(i);
      if(inputField.name.equals(s))
        return spravRecord.content[i];
    }
    return null;
  }

  /**
   * Returns the live text of the first filter field named s. The result is null when the layer has
   * no filter fields or none matches.
   */
  public static String getFilterField(DocsLayer docsLayer,String s) {
    if(docsLayer.filterFields==null||docsLayer.filterFields.size()==0)
      return null;
    for(int i=0;i<docsLayer.filterFields.size();i++) {
      FilterField filterField=(FilterField)docsLayer.filterFields.elementAt(i);
      if(filterField.name.equals(s)) {
        return filterField.textField.getText();
      }
    }
    return null;
  }

  public static void setFilterField(DocsLayer docsLayer,String s,String s2) {
    if(docsLayer.filterFields==null||docsLayer.filterFields.size()==0)return;
    for(int i=0;i<docsLayer.filterFields.size();i++) {
      FilterField filterField=(FilterField)docsLayer.filterFields.elementAt(i);
      if(filterField.name.equals(s)) {
        filterField.textField.setText(s2);
        break;
      }
    }
  }

  /**
   * Delegates to the InputLayer overload, which looks the field up in the owning SpravLayer's
   * fields and not in the input layer itself.
   */
  public static void setInputField(SpravLayer spravLayer,String s,String s2) {
    InputLayer inputLayer=spravLayer.inputLayer;
    Utils.setInputField(inputLayer,s,s2);
  }

  /**
   * Only the first field with the given name gets the text. The record content is not touched,
   * only the visible text field.
   */
  public static void setInputField(InputLayer inputLayer,String s,String s2) {
    for(int i=0;i<inputLayer.spravLayer.fields.size();i++) {
      InputField inputField=(InputField)inputLayer.spravLayer.fields.
                            elementAt(i);
      if(inputField.name.equals(s)) {
        inputField.textField.setText(s2);
        break;
      }
    }
  }

  /**
   * The first assignment is immediately replaced by the right-aligned byte format. Divisors are
   * decimal (1000), not 1024. For example, 999 gives "      999 B", 2500 gives "  2.50 K" and
   * 2500000 gives "  2.50 M". Zero and negative values keep the byte format, because no threshold
   * test passes for them.
   */
  public static String formatSize(long l) {
    String s=""+l+" B";
    s=String.format(" %1$8d B",l);
    if(l>999&&l<1000000)s=String.format(" %1$5.2f K",l/1000.0);
    if(l>999999&&l<1000000000)s=String.format(" %1$5.2f M",l/1000000.0);
    if(l>999999999)s=String.format(" %1$5.2f G",l/1000000000.0);
    return s;
  }

  public static void refreshMainPanel() {
    MainFrame.mainPanel.getStatusBar().refresh();
  }

  /**
   * Linear search by layerName that returns the first match. The result is null when no open layer
   * has that name, and callers such as removeApplication rely on the layer being present.
   */
  public static Layer getLayerByName(String s) {
    for(int i=0;i<MainPanel.layers.size();i++) {
      Layer layer=(Layer)MainPanel.layers.elementAt(i);
      if(layer.layerName.equals(s)) {
        return layer;
      }
    }
    return null;
  }

  /**
   * Both repaint helpers only queue a task on the Swing event thread and return at once, so
   * nothing is repainted by the time they return.
   */
  public static void repaintAll() {
    Runnable layerRepaintTask=new LayerRepaintTask();
    SwingUtilities.invokeLater(layerRepaintTask);
  }

  /**
   * The delay value l is passed to DelayedRepaintTask unchanged. This method itself does not wait.
   */
  public static void runAfterDelay(long l) {
    Runnable delayedRepaintTask=new DelayedRepaintTask(l);
    SwingUtilities.invokeLater(delayedRepaintTask);
  }

  /**
   * Null and empty input are returned as they are.
   */
  public static String unescapeQuotes(String text) {
    if(text==null||text.isEmpty())return text;
    StringBuffer strbuf = new StringBuffer(text);

      //collapse every pair of single quotes into one
    for (int i = 0; i < strbuf.length() - 1; i++) {
      // After a deletion the loop index still advances, so the quote that stays is not paired
      // again. "it''s" becomes "it's", and "''''" becomes "''" (two pairs, two quotes). A lone
      // quote is left as it is.
      if (strbuf.charAt(i) == '\'' && strbuf.charAt(i + 1) == '\'') {
        strbuf.deleteCharAt( i );
      }
    }
    return strbuf.toString();
  }

  public static void shutDown() {
    MainPanel.logOff();
  }

  public static long addActiveSpravRecord(SpravLayer activeLayer) {
    SpravRequests spravRequests = SpravRequests.getSpravInstance();
    long recordId = spravRequests.addRecord(activeLayer);
    // The active row, the one sent, takes the id the server answered; a refusal (-1) leaves it.
    if(recordId!=-1)((SpravRecord)activeLayer.records.elementAt(activeLayer.activeRecord)).recordId=recordId;
    return recordId;
  }

  /**
   * Request layout: command, session, layer name, parent layer name, parent record id, current
   * record id, field count, then one content value per field in field order. On success, reply[1]
   * must parse as a long, or NumberFormatException leaves this method. The record is then appended
   * to records, so the caller's object, not a copy, joins the layer.
   */
  public static long appendSpravRecord(SpravLayer activeLayer,SpravRecord activeRecord) {

    Vector vector=new Vector();
    vector.add("Append Sprav Record");
    vector.add(AppState.sessionName);
    vector.add(activeLayer.layerName);
    vector.add(activeLayer.parentLayerName);
    vector.add(""+activeLayer.parentRecordId);
    vector.add(""+activeRecord.recordId);
    vector.add(""+activeLayer.fields.size());
    for(int j=0;j<activeLayer.fields.size();j++)vector.add(activeRecord.content[j]);
    String[] request=new String[vector.size()];
    for(int j=0;j<vector.size();j++)request[j]=(String)vector.elementAt(j);
    String[] reply=ServerClient.getInstance().talkToServer(request);

    // A refused append returns -1, and both the record's id and the layer's list stay as they
    // were.
    if(reply[0].startsWith("*"))return -1;
    activeRecord.recordId=Long.parseLong(reply[1]);
    activeLayer.records.add(activeRecord);
    return activeRecord.recordId;
  }

  public static long appendDocsRecord(DocsLayer activeLayer,SpravRecord activeRecord,String[] spravLayerSystemFieldNames) {
    DocsRequests docsRequests = DocsRequests.getDocsInstance();
    return docsRequests.addDocsRecord(activeLayer,activeRecord,spravLayerSystemFieldNames);
  }

  /**
   * Both locks become empty strings, which isEditLockFree and isEnterLockFree treat as free. Only
   * the local record changes, and nothing is sent to the server.
   */
  public static void clearRecordLocks(SpravLayer activeLayer,int i) {
    SpravRecord activeRecord=(SpravRecord)activeLayer.records.elementAt(i);
    activeRecord.enterLock="";
    activeRecord.editLock="";
  }

  public static void clearRecordLocks(SpravRecord activeRecord) {
    activeRecord.enterLock="";
    activeRecord.editLock="";
  }

  /**
   * The index given becomes the layer's activeRecord before deleteRecord runs, because the layer
   * deletes its active row. showingWaitCursor is forced true for the call and then put back to its
   * saved value.
   */
  public static void deleteRecord(SpravLayer layer,int activeRecord) {
    layer.activeRecord=activeRecord;
    boolean noWarning=AppState.showingWaitCursor;
    AppState.showingWaitCursor=true;
    layer.deleteRecord();
    AppState.showingWaitCursor=noWarning;
  }

  /**
   * The row is found by recordId, so a copy with the same id selects it too. showingWaitCursor is
   * raised only for the duration of the delete, then put back as it was.
   */
  public static void deleteRecord(SpravLayer layer,SpravRecord activeRecord) {
    // activeRecord indexes the sorted view while the layer is sorted.
    Vector view=layer.sorted?layer.sortedRecords:layer.records;
    for(int i=0;i<view.size();i++) {
      SpravRecord record=(SpravRecord)view.elementAt(i);
      if(record.recordId==activeRecord.recordId) {
        layer.activeRecord=i;
        break;
      }
    }
    boolean noWarning=AppState.showingWaitCursor;
    AppState.showingWaitCursor=true;
    layer.deleteRecord();
    AppState.showingWaitCursor=noWarning;
  }

  /**
   * Unlike the append request, each value is sent after its field name: count, then name/value
   * pairs. The reply from talkToServerVector is not checked, so a refusal is silent here.
   */
  public static void replaceSpravRecordAndWait(SpravLayer layer,SpravRecord activeRecord) {
    Vector vector=new Vector();
    vector.add("Replace Sprav Record");
    vector.add(AppState.sessionName);
    vector.add(layer.layerName);
    vector.add(""+activeRecord.recordId);
    vector.add(""+layer.fields.size());
    for(int i=0;i<layer.fields.size();i++) {
      InputField inputField=(InputField)layer.fields.elementAt(i);
      vector.add(inputField.name);
      vector.add(activeRecord.content[i]);
    }
    ServerClient.getInstance().talkToServerVector(vector);
  }

  /**
   * These server commands send only the command name and the session. The reply array is returned
   * unchanged for the caller to read.
   */
  public static String[] getServerRunTimeInfo() {
    String[] request=new String[2];
    request[0]="Get Runtime Info";
    request[1]=AppState.sessionName;
    return ServerClient.getInstance().talkToServerWithProgress(request);
  }

  /**
   * Null (not an empty Vector) is returned when the layer has no elements. Otherwise components
   * keep the element order.
   */
  public static Vector getCustomComponents(Layer layer) {
    if(layer.elements==null||layer.elements.size()==0)return null;
    Vector components=new Vector(layer.elements.size());
    for(int i=0;i<layer.elements.size();i++) {
      LayerElement layerElement=(LayerElement)layer.elements.elementAt(i);
      components.add(layerElement.component);
    }
    return components;
  }

  /**
   * Returns the component of the first element with that name, or null.
   */
  public static javax.swing.JComponent getCustomComponentByName(String componentName,Layer layer) {
    if(layer.elements==null||layer.elements.size()==0)return null;
    for(int i=0;i<layer.elements.size();i++) {
      LayerElement layerElement=(LayerElement)layer.elements.elementAt(i);
      if(layerElement.name.equals(componentName)) {
        return layerElement.component;
      }
    }
    return null;
  }

  /**
   * Start, stop, restart and shut down follow one pattern: the first reply line is shown on the
   * status bar, whether success or "*" error, and the whole reply is returned.
   */
  public static String[] stopServer() {
    String[] request=new String[2];
    request[0]="Stop Server";
    request[1]=AppState.sessionName;
    String[] reply=ServerClient.getInstance().talkToServerWithProgress(request);
    Utils.showMessage(reply[0]);
    return reply;
  }

  public static String[] startServer() {
    String[] request=new String[2];
    request[0]="Start Server";
    request[1]=AppState.sessionName;
    String[] reply=ServerClient.getInstance().talkToServerWithProgress(request);
    Utils.showMessage(reply[0]);
    return reply;
  }

  public static String[] restartServer() {
    String[] request=new String[2];
    request[0]="Restart Server";
    request[1]=AppState.sessionName;
    String[] reply=ServerClient.getInstance().talkToServerWithProgress(request);
    Utils.showMessage(reply[0]);
    return reply;
  }

  public static String[] shutDownServer() {
    String[] request=new String[2];
    request[0]="Shut Down Server";
    request[1]=AppState.sessionName;
    String[] reply=ServerClient.getInstance().talkToServerWithProgress(request);
    Utils.showMessage(reply[0]);
    return reply;
  }

  /**
   * The status message is shown before the blocking request, and the reply's first line replaces
   * it afterwards. Nothing is returned, so the status bar is the only outcome.
   */
  public static void createApplication(String name) {
    Utils.showMessage("Connected to Server. Prepearing for construction...");
    String[] request=new String[3];
    request[0]="Create Application";
    request[1]=AppState.sessionName;
    request[2]=name;
    String[] reply=ServerClient.getInstance().talkToServerWithProgress(request);
    Utils.showMessage(reply[0]);
  }

  public static void removeApplication(String name) {
    String[] request=new String[3];
    request[0]="Remove Application";
    request[1]=AppState.sessionName;
    request[2]=name;
    String[] reply=ServerClient.getInstance().talkToServerWithProgress(request);
    Utils.showMessage(reply[0]);
    // Unless the server refused, the active "Applications" row is marked Removed, its counters
    // cleared to empty text, and written back once.
    if(reply[0].startsWith("*"))return;
    SpravLayer applicationsLayer=(SpravLayer)Utils.getLayerByName("Applications");
    SpravRecord activeRecord=(SpravRecord)applicationsLayer.records.elementAt(applicationsLayer.activeRecord);
    Utils.setFieldValue(applicationsLayer,activeRecord,"Status","Removed");
    String[] counters={"Logins","Hits","DB size"};
    for(int i=0;i<counters.length;i++)Utils.setFieldValue(applicationsLayer,activeRecord,counters[i],"");
    Utils.replaceSpravRecordAndWait(applicationsLayer,activeRecord);
  }

  /**
   * The second constructor argument is true for the invisible variants and false for the visible
   * ones. Only the visible variants report the change to the server.
   */
  public static MenuLayer enterInvisibleMenu(Layer parentLayer,String menuLayerName) {
    MenuLayer menuLayer=new MenuLayer(menuLayerName,true,parentLayer);
    return menuLayer;
  }

  public static DocsLayer enterInvisibleDocs(Layer parentLayer,String docsLayerName) {
    DocsLayer docsLayer=new DocsLayer(docsLayerName,true,parentLayer);
    return docsLayer;
  }

  /**
   * The layer change is reported only when a parent exists and no tool box is open. A root layer,
   * or one opened under the tool box, is not reported.
   */
  public static DocsLayer enterVisibleDocs(Layer parentLayer,String docsLayerName) {
    DocsLayer docsLayer=new DocsLayer(docsLayerName,false,parentLayer);
    if(parentLayer!=null) {
      if(AppState.toolBox==null) {
        ServerClient.reportLayerChange(parentLayer,docsLayer,true);
      }
    }
    return docsLayer;
  }

  public static SpravLayer enterInvisibleSprav(Layer parentLayer,String spravLayerName) {
    SpravLayer spravLayer=new SpravLayer(spravLayerName,
                                         true,parentLayer);
    return spravLayer;
  }

  public static MenuLayer enterVisibleMenu(Layer parentLayer,String menuLayerName) {
    MenuLayer menuLayer=new MenuLayer(menuLayerName,false,parentLayer);
    if(parentLayer!=null) {
      if(AppState.toolBox==null) {
        ServerClient.reportLayerChange(parentLayer,menuLayer,true);
      }
    }
    return menuLayer;
  }

  public static SpravLayer enterVisibleSprav(Layer parentLayer,String spravLayerName) {
    SpravLayer spravLayer=new SpravLayer(spravLayerName,false,parentLayer);
    if(parentLayer!=null) {
      if(AppState.toolBox==null) {
        ServerClient.reportLayerChange(parentLayer,spravLayer,true);
      }
    }
    return spravLayer;
  }

  /**
   * home() runs first. activeRecord is then advanced once for each row whose first column does not
   * match. By the time of a match it has moved i steps, and enter(0) opens that row. If no row
   * matches, activeRecord ends up moved by the row count and nothing is entered.
   */
  public static void enterMenuLine(String s) {
    Layer layer=getActiveLayer();
    layer.home();
    for(int i=0;i<layer.records.size();i++) {
      SpravRecord spravRecord=(SpravRecord)layer.records.elementAt(i);
      if(spravRecord.content[0].equals(s)) {
        layer.enter(0);
        break;
      }
      else layer.activeRecord++;
    }
  }

  /**
   * A reply that is not a number, such as a "*" error, is shown on the status bar, and 0 is
   * returned. A result of 0 can therefore mean either an empty application or a failed request.
   */
  public static long getApplicationSize(String applicationName) {
    String[] request=new String[3];
    request[0]="Get Application Size";
    request[1]=AppState.sessionName;
    request[2]=applicationName;
    String[] reply=ServerClient.getInstance().talkToServerWithProgress(request);
    long size=0;
    try {
      size=Long.parseLong(reply[0]);
    }
    catch(Exception ex) {
      Utils.showMessage(reply[0]);
    }
    return size;
  }

  public static String[] getOnlineUsers() {
    String[] request=new String[2];
    request[0]="Get People Online Extended";
    request[1]=AppState.sessionName;
    String[] result=ServerClient.getInstance().talkToServerWithProgress(request);
    return result;
  }

  /**
   * The log is fetched on the calling thread. Loading it into the UI and the delayed repaint are
   * queued in that order, and invokeLater runs tasks in the order queued, so the repaint follows
   * the load.
   */
  public static void showLog(String logtype) {
    String[] request=new String[3];
    request[0]="Get Log";
    request[1]=AppState.sessionName;
    request[2]=logtype;
    String[] reply=ServerClient.getInstance().talkToServerWithProgress(request);
    Runnable logLoadTask=new LogLoadTask(logtype,reply);
    SwingUtilities.invokeLater(logLoadTask);
    runAfterDelay(1000);
  }

  /**
   * Applet startup is queued on the Swing event thread, not run on the caller's thread.
   */
  public static void initApplet(javax.swing.JApplet applet,String parameter) {
    Runnable startupTask=new AppletStartupTask(applet,parameter);
    SwingUtilities.invokeLater(startupTask);
  }

  /**
   * The key goes to the active layer first. Focus is restored after that, because the layer may
   * have opened or closed components.
   */
  public static void handleKeyPress(KeyEvent event) {
    Layer activeLayer=Utils.getActiveLayer();
    activeLayer.keyPressed(event);
    Utils.restoreKeyboardFocus();
  }

  /**
   * Any button other than the left one works as "back". A Docs layer escapes only while visible, a
   * Filter layer is closed, and any other layer escapes. With the tool box open nothing is closed.
   * Focus is restored for every click, including left clicks.
   */
  public static void handleMouseButton(MouseEvent event) {
    if(event.getButton()!=MouseEvent.BUTTON1) {
      if(AppState.toolBox!=null)getActiveLayer();
      else {
        Layer layer=Utils.getActiveLayer();
        if(layer.layerType.equals("Docs Layer")) {
          if(layer.isVisible())((DocsLayer)Utils.getActiveLayer()).escape();
        }
        else if(layer.layerType.equals("Filter Layer")) {
          ((FilterLayer)layer).close();
        }
        else Utils.getActiveLayer().escape();
      }
    }
    Utils.restoreKeyboardFocus();
  }

  public static void setBackground(String filename) {
    MainPanel.mainPanel.background.setBackground(filename);
  }

  public static boolean setBackground(java.awt.Image backgroundImage) {
    return MainPanel.mainPanel.background.setBackground(backgroundImage);
  }

  public static String[] getBackgroundNames() {
    return MainPanel.mainPanel.background.backgroundNames;
  }

  public static void removeSelectedSession() {
    SpravLayer layer=(SpravLayer)Utils.getLayerByName("Who Is Online");
    SpravRecord record=(SpravRecord)layer.getActiveRecord();
    String sessionId=Utils.getFieldValue(layer,record,"Id");
    String currentLayer=Utils.getFieldValue(layer,record,"Current Layer");
    String applicationName=Utils.getFieldValue(layer,record,"Application");
    // The request order is application, the Id field, then the Current Layer field. After the
    // reply the service menu is closed and the online list is loaded again.
    String[] request=new String[5];
    request[0]="Remove Session";
    request[1]=AppState.sessionName;
    request[2]=applicationName;
    request[3]=sessionId;
    request[4]=currentLayer;
    String[] reply=ServerClient.getInstance().talkToServerWithProgress(request);
    Utils.showMessage("Utils : removeSession : "+reply[0]);
    Layer menuLayer=getLayerByName("Online Service Menu");
    menuLayer.escape();
    layer.loadRecords(getOnlineUsers());
    runAfterDelay(100);
  }

  /**
   * The two size getters read the shared MainPanel instance directly and return its current pixel
   * size.
   */
  public static int getMainPanelWidth() {
    return MainPanel.mainPanel.getWidth();
  }

  public static int getMainPanelHeight() {
    return MainPanel.mainPanel.getHeight();
  }

  public static SpravRecord createSpravRecord(SpravLayer parentLayer) {
    return parentLayer.newBlankRecord();
  }

  /**
   * Returns -1 for a null layer, so callers get a value even when no layer exists.
   */
  public static int getLayerFloor(Layer layer) {
    if(layer==null)return -1;
    return layer.layerFloor;
  }

  
  /**
   * Null for an empty list. Otherwise activeRecord must be a valid index into the rows shown
   * (sortedRecords while sorted).
   */
  public static SpravRecord getActiveRecord(SpravLayer layer) {
    if(layer.records==null||layer.records.size()==0)return null;
    SpravRecord activeRecord=(SpravRecord)layer.getActiveRecord();
    return activeRecord;
  }

  /**
   * Returns the live Swing text field of the first field with that name. The result is null when
   * the layer has no fields or no match.
   */
  public static JTextField getInputField(SpravLayer spravLayer,String fieldName) {
    if(spravLayer.fields==null||spravLayer.fields.size()==0)return null;
    for(int i=0;i<spravLayer.fields.size();i++) {
      InputField inputField=(InputField)spravLayer.fields.elementAt(i);
      if(inputField.name.equals(fieldName)) return inputField.textField;
    }
    return null;
  }

  /**
   * The mode is advanced by calling switchInputMode i times. For example, i = 2 advances twice.
   * Values of 5 or more are ignored, and zero or negative values loop zero times.
   */
  public static void switchInputMode(InputLayer inputLayer,int i) {
    if(inputLayer!=null&&i<5) {
      for(int i1=0;i1<i;i1++)inputLayer.switchInputMode();
    }
  }

  /**
   * An empty answer is skipped. Otherwise the string is passed through removeNameFromDb, and the
   * first element of its result is shown.
   */
  public static void showServerAnswer(String s) {
    if(s.isEmpty())return;
    String[] localAnswer=ServerClient.getInstance().removeNameFromDb(s);
    Utils.showMessage(localAnswer[0]);
  }

  /**
   * In applet mode the container one level above MainPanel's top container is returned. In other
   * modes MainPanel's top container is returned directly.
   */
  public static Container getTopContainer() {
    Container localTopContainer=MainPanel.getTopContainer();
    if(isApplet()) {
      Container appletContainer=MainPanel.getTopContainer();
      localTopContainer=appletContainer.getParent();
    }
    return localTopContainer;
  }

  /**
   * Values are copied by field name and not by position, because the two layers can order their
   * fields differently. For example, source fields [A, B] and target fields [B, C] copy source
   * content[1] into target content[0]. Names missing from the target are skipped. Any null
   * argument makes the whole call do nothing.
   */
  public static void copySameFieldsValues(SpravLayer fromLayer,SpravRecord fromRecord,SpravLayer toLayer,SpravRecord toRecord) {
    if(fromLayer==null||fromRecord==null||toLayer==null||toRecord==null)return;
    for(int i1=0;i1<fromLayer.fields.size();i1++) {
      InputField field1=(InputField)fromLayer.fields.elementAt(i1);
      for(int i2=0;i2<toLayer.fields.size();i2++) {
        InputField field2=(InputField)toLayer.fields.elementAt(i2);
        if(field1.name.equals(field2.name)) {
          toRecord.content[i2]=fromRecord.content[i1];
          break;
        }
      }
    }
  }

  public static String getUserGroup() {
    return AppState.userGroup;
  }

  public static String getUserName() {
    return AppState.userName;
  }

  public static boolean isApplet() {
    if(AppState.runMode.equals("Applet"))return true;
    else return false;
  }

  /**
   * An empty editLock string means nobody holds the edit lock.
   */
  public static boolean isEditLockFree(SpravRecord record) {
    String owner=record.editLock;
    if(owner.isEmpty()) return true;
    else return false;
  }

  /**
   * The enter lock counts as free when it is empty or "0", so both the cleared value and a zero
   * owner count pass.
   */
  public static boolean isEnterLockFree(SpravRecord record) {
    String owners=record.enterLock;
    if(owners.isEmpty()||owners.equals("0")) return true;
    else return false;
  }

  /**
   * A "*" error is returned as it is. A count of "0" gives an empty string for "no owner".
   * Otherwise the owner name is read from answer[5].
   */
  public static String getEditLockOwner(SpravLayer layer,SpravRecord record) {
    SpravRequests spravRequests=SpravRequests.getSpravInstance();
    String[] answer=spravRequests.getEditLockOwners(layer.layerName,record.recordId);
    if(answer[0].startsWith("*"))return answer[0];
    if(answer[0].equals("0"))return "";
    else return answer[5];
  }

  /**
   * Callers can tell three outcomes apart. An empty array means no owners. A first element
   * starting with "*" means an error, either from the server or from parsing. Any other array
   * lists the owners.
   */
  public static String[] getEnterLockOwners(SpravLayer layer,SpravRecord record) {
    SpravRequests spravRequests=SpravRequests.getSpravInstance();
    String[] answer=spravRequests.getEnterLockOwners(layer.layerName,record.recordId);
    if(answer[0].startsWith("*"))return answer;
    if(answer[0].equals("0")) {
      String[] noowners=new String[0];
      return noowners;
    }
    int i2=0;
    String[] lockOwners=null;
    try {
      // answer[0] is the owner count. Each owner takes five slots, with the name at 5, 10, 15 and
      // so on. For example, a count of 2 reads answer[5] and answer[10]. A bad count or a short
      // reply falls into the catch.
      int numberOfOwners=Integer.parseInt(answer[i2]);
      lockOwners=new String[numberOfOwners];
      for(int i3=0;i3<numberOfOwners;i3++) {
        lockOwners[i3]=answer[i2+5+i3*5];
      }
    }
    catch(Exception ex) {
      lockOwners=new String[1];
      lockOwners[0]="* Error parsing the server answer";
    }
    return lockOwners;
  }

  /**
   * Locking goes through the layer's own lockRecord, while releasing goes straight to
   * SpravRequests. Both return only the first reply line.
   */
  public static String lockEditLock(SpravLayer layer,SpravRecord record) {
    String[] answer=layer.lockRecord(record);
    return answer[0];
  }

  public static String releaseEditLock(SpravLayer layer,SpravRecord record) {
    SpravRequests spravRequests=SpravRequests.getSpravInstance();
    String[] answer=spravRequests.unlockRecord(layer,record);
    return answer[0];
  }

  public static boolean isVistaPaintMode() {
    return AppState.vistaStyle;
  }

  /**
   * The arguments are stored in AppState before anything is tried, so a failed logon still leaves
   * the new host, port and credentials in place.
   */
  public static boolean connect(int serverPort,int feedbackPort,String serverHost,String applicationName,String userName,String password,boolean startListener,String logonExtra) {
    AppState.serverPort=serverPort;
    AppState.feedbackPort=feedbackPort;
    AppState.serverHost=serverHost;
    AppState.applicationName=applicationName;
    AppState.userName=userName;
    AppState.password=password;
    try {
      // The server host is resolved. If that fails, the error is shown and the
      // previous serverAddress is kept for the socket address below.
      ServerClient.serverAddress=InetAddress.getByName(AppState.serverHost);
    }
    catch(Exception ex) {
      Utils.showMessage("Utils : setConnection : e = "+ex);
    }
    // feedbackPort is passed to FeedbackChannel.start only when a listener is requested.
    ServerClient.socketAddress
      =new InetSocketAddress(ServerClient.serverAddress,AppState.serverPort);
    String[] request=new String[6];
    request[0]="Logon";
    request[1]=AppState.applicationName;
    request[2]=AppState.userName;
    request[3]=AppState.password;
    request[4]=AppState.lastPage;
    request[5]=logonExtra;
    // AppState.lastPage is sent as the fifth logon field, so the server receives the last page
    // known before this logon.
    String[] reply=ServerClient.getInstance().talkToServerWithProgress(request);
    // A refused logon returns false before any session field is written, so sessionName keeps its
    // previous value.
    if(reply[0].startsWith("*")) {
      Utils.showMessage("Utils : setConnection : "+reply[0]);
      return false;
    }
    // The reply holds session name, starting layer, key and user group, then the client's address
    // in slot 5; slot 4 is not read. getUserGroup and getLocalIP return the group and address.
    AppState.sessionName=reply[0];
    AppState.startingLayer=reply[1];
    AppState.connectionKey=reply[2];
    AppState.userGroup=reply[3];
    AppState.clientAddress=reply[5];
    if(startListener)FeedbackChannel.start(AppState.feedbackPort,MainPanel.mainPanel.getStatusBar().feedbackLight);
    return true;
  }

  /**
   * Shared between downloadFile and stopDownload, so only one transfer can be stopped at a time.
   * It is set true only after the first read, so a stopDownload call made before that point is
   * overwritten.
   */
  private static boolean downloading=false;

  /**
   * The file travels on its own socket and not through talkToServer. The request is sent as a
   * protocol line, the length of the zipped request, then the zipped request. The reply is a
   * length line followed by exactly that many characters. The result is the Base64-decoded file,
   * or null on any failure, and the failure is shown on the status bar.
   */
  public static byte[] downloadFile(String fileType,String filePath,String partSize,String partNumber,javax.swing.JProgressBar progressBar,javax.swing.JLabel sizeLabel) {
    long localTime1=System.currentTimeMillis();
    Socket socket=null;
    PrintWriter output=null;
    BufferedReader input=null;
    String[] request=new String[6];
    request[0]="Download File";
    request[1]=AppState.sessionName;
    request[2]=fileType;
    request[3]=filePath;
    request[4]=partSize;
    request[5]=partNumber;
    String[] result;
    try {
      socket = ServerClient.openSocket(0);
      output = new PrintWriter(socket.getOutputStream());
      input
      = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      // The outer catch covers opening the socket and creating its streams ("cannot connect").
      // This inner one covers the exchange itself ("no answer"). Both close the connection and
      // return null.
      try {
        output.println("BDCP 1.0");
        String zippedRequest = ZipCodec.encode(request);
        output.println(zippedRequest.length());
        output.println(zippedRequest);
        output.flush();
        String inputLine = input.readLine();
        // The first reply line must be a plain integer. Anything else throws and is reported as
        // "no answer".
        int inputLength=Integer.parseInt(inputLine);
        if(sizeLabel!=null){
          sizeLabel.setText("Encoded Size = "+inputLength +" bytes");
          sizeLabel.setSize(sizeLabel.getWidth()+200,sizeLabel.getHeight());
          sizeLabel.paintImmediately(0,0,sizeLabel.getWidth(),sizeLabel.getHeight());
        }
        if(progressBar!=null){
          progressBar.setMinimum(0);
          progressBar.setMaximum(100);
          progressBar.setValue(0);
          progressBar.setStringPainted(true);
          progressBar.paintImmediately(0,0,progressBar.getWidth(),progressBar.getHeight());
        }

        char[] message = new char[inputLength];
        int totalBytesRead=0;
        // read may return fewer characters than asked. The loop condition adds each read to
        // totalBytesRead before comparing. For example, with a length of 1000, a first read of 400
        // shows 40% and reads again. A second read of 600 brings the total to 1000 and ends the
        // loop. A result of -1 ends it before being added.
        int inputBytesRead=input.read(message,0,inputLength);

        downloading = true;
        // read until the whole payload arrived, the stream ended or stopDownload() was called
        for(;inputBytesRead>=0&&downloading&&(totalBytesRead+=inputBytesRead)<inputLength;
            inputBytesRead=input.read(message,totalBytesRead,inputLength-totalBytesRead)) {
          int percentage
          =(int)(totalBytesRead*100.0/inputLength);
          if(progressBar!=null){
            progressBar.setValue(percentage);
            progressBar.setString(""+totalBytesRead+" bytes "+percentage+" %");
            progressBar.paintImmediately(0,0,progressBar.getWidth(),progressBar.getHeight());
          }
        }
        // The string is built from the whole array, so its length is always inputLength, even when
        // the loop stopped early.
        String msgIn=new String(message);
        if(progressBar!=null){
          progressBar.setValue(100);
          progressBar.setString(""+msgIn.length()+" bytes");
          progressBar.paintImmediately(0,0,progressBar.getWidth(),progressBar.getHeight());
        }

        // The counts are in characters, and line breaks are not counted. For example, a zipped
        // request of 120 characters counts 120 + 8 + 3 = 131 sent.
        int workLoadSent = zippedRequest.length() + "BDCP 1.0".length()
        + (""+zippedRequest.length()).length();
        int workLoadReturned = msgIn.length() + inputLine.length();
        // lastSent and lastReceived hold only this exchange's counts, while totalSent and
        // totalReceived add them up across calls.
        AppState.lastSent=workLoadSent;
        AppState.totalSent+=(long)workLoadSent;
        AppState.lastReceived=workLoadReturned;
        AppState.totalReceived+=(long)workLoadReturned;
        refreshMainPanel();
        result=ZipCodec.decode(msgIn,0);
      }
      catch(Exception ex) {
        Utils.showMessage("* U : downloadFile : no answer : "+ex.toString());
        ServerClient.closeConnection(output,input,socket);
        return null;
      }
    }
    catch(Exception ex) {
      Utils.showMessage("* U : downloadFile : cannot connect : "+ex.toString());
      ServerClient.closeConnection(output,input,socket);
      return null;
    }
    // The connection is closed before decoding, so a decode failure below has no socket left to
    // release.
    ServerClient.closeConnection(output,input,socket);
    long localTime2=System.currentTimeMillis();
    try {
      // A server error is shown twice: on the status bar and in a modal dialog over the top
      // container.
      if(result[0].startsWith("*")) {
        Utils.showMessage("* U : downloadFile : "+result[0]);
        JOptionPane.showMessageDialog(MainPanel.getTopContainer(),
        result[0],"Server Error",JOptionPane.ERROR_MESSAGE);
        return null;
      }
      else {
        byte[] localFileData=Base64Codec.decode(result[0]);
        return localFileData;
      }
    }
    catch(Exception ex) {
      Utils.showMessage("* U : downloadFile : cannot decode file : "+ex.toString());
      return null;
    }
  }

  /**
   * Only clears the flag. The transfer loop sees it at its next condition check, so a read that is
   * blocked finishes first.
   */
  public static void stopDownload() {
    downloading = false;
  }

  public static String[] checkLicense(String period) {
    String[] request=new String[3];
    request[0]="Check The License";
    request[1]=AppState.sessionName;
    request[2]=period;

    String[] result=ServerClient.getInstance().talkToServerWithProgress(request);
    return result;
  }

  public static String getLocalIP() {
    return AppState.clientAddress;
  }

  /**
   * Only "Table Layer" (treated as a SpravLayer) and "Docs Layer" types are handled. Other types
   * are ignored.
   */
  public static void loadLayerContent(Layer layer) {
    if(layer.layerType.equals("Table Layer")) {
      SpravRequests.readContent((SpravLayer)layer);
    }
    if(layer.layerType.equals("Docs Layer")) {
      DocsRequests.showDocsContent((DocsLayer)layer);
    }
  }

  /**
   * Unlike loadLayerContent, a table is fetched here on the calling thread, and records are
   * replaced only when the reply is not an error. A failed fetch keeps the old rows.
   */
  public static void reloadContentAndWait(Layer layer) {
    if(layer.layerType.equals("Table Layer")) {
      SpravRequests spravRequests=SpravRequests.getSpravInstance();
      String[] reply=spravRequests.fetchContent((SpravLayer)layer);
      if(!reply[0].startsWith("*"))((SpravLayer)layer).loadRecords(reply);
    }
    if(layer.layerType.equals("Docs Layer")) {
      ((DocsLayer)layer).reloadRecords();
    }
  }

  public static void enter(SpravLayer spravLayer) {
    spravLayer.enter(0);
  }

  /**
   * Entering a Docs layer means entering its filter layer.
   */
  public static void enter(DocsLayer docsLayer) {
    docsLayer.filterLayer.enter();
  }

  /**
   * A Filter layer is closed and not escaped. Every other type gets its own escape.
   */
  public static void escape(Layer layer) {
    if(layer.layerType.equals("Filter Layer")) {
      ((FilterLayer)layer).close();
      return;
    }
    layer.escape();
  }

  /**
   * The shadow sits 5 pixels right and down per floor. For example, floor 2 at (100, 40) puts the
   * shadow at (110, 50).
   */
  public static void setLocation(Layer layer,int x,int y) {
    layer.x=x;
    layer.y=y;
    layer.setLocation(layer.x,layer.y);
    layer.shadow.setLocation(layer.x+5*layer.layerFloor,layer.y+5*layer.layerFloor);
  }

  /**
   * The shadow always takes the layer's size, so only its position depends on the floor.
   */
  public static void setSize(Layer layer,int dx,int dy) {
    layer.dx=dx;
    layer.dy=dy;
    layer.setSize(layer.dx,layer.dy);
    layer.shadow.setSize(layer.dx,layer.dy);
  }

  public static Vector getInputFields(SpravLayer spravLayer) {
    return spravLayer.fields;
  }

  public static Vector getFilterFields(DocsLayer docsLayer) {
    return docsLayer.filterFields;
  }

  public static void startFilterSupport(DocsLayer docsLayer,FilterField filterField) {
    docsLayer.filterLayer.startSupportLayer(filterField,filterField.textField,docsLayer.filterLayer);
  }

  public static void startInputSupportLayer(SpravLayer spravLayer,InputField inputField) {
    spravLayer.inputLayer.startSupportLayer(inputField,inputField.textField,spravLayer.inputLayer);
  }

  public static void openInput(SpravLayer spravLayer) {
    spravLayer.openInput();
  }

  public static void setTextFieldColors(InputField inputField,Color foreground,Color background) {
    inputField.textField.setForeground(foreground);
    inputField.textField.setBackground(background);
  }

  public static void setInputText(InputField inputField,String s) {
    inputField.textField.setText(s);
  }

  public static void setActiveRecord(SpravLayer spravLayer,int i) {
    spravLayer.setActiveRecord(i);
    spravLayer.repaint();
  }

  /**
   * The id is searched in records, and the first row with that id becomes active. An unknown id, a
   * null layer or null records leave the selection and the display unchanged.
   */
  public static void setActiveRecord(SpravLayer spravLayer,long recordId) {
    if(spravLayer==null||spravLayer.records==null)return;
    for(int i=0;i<spravLayer.records.size();i++) {
      SpravRecord spravRecord=(SpravRecord)spravLayer.records.elementAt(i);
      if(spravRecord.recordId==recordId) {
        spravLayer.setActiveRecord(i);
        spravLayer.repaint();
        return;
      }
    }
  }

  /**
   * createFilterTextField runs first so that filterTextField exists before its text is set.
   */
  public static void setAuxFilterFieldText(FilterField filterField,String s) {
    filterField.createFilterTextField();
    filterField.filterTextField.setText(s);
  }

  /**
   * The operation value is the combo box index, so it must be within the combo's item range.
   */
  public static void setFilterFieldOperation(FilterField filterField,int operation) {
    filterField.operatorCombo.setSelectedIndex(operation);
  }

  /**
   * Request order is layer, record id, then field. The content is turned into bytes with the
   * platform default charset and then Base64-encoded.
   */
  public static String[] saveTextContentAndWait(String layerName,String field,long recordId,String content) {
    String[] request=new String[6];
    request[0]="Save Text Content";
    request[1]=AppState.sessionName;
    request[2]=layerName;
    request[3]=""+recordId;
    request[4]=field;
    request[5]=Base64Codec.encode(content.getBytes());
    String[] reply=ServerClient.getInstance().talkToServerWithProgress(request);
    return reply;
  }

  public static String getWebPageParameter() {
    return AppState.pageParameter;
  }

  /**
   * Only the layer's first window gets the new caption. A null colour keeps the current one, and
   * the repaint makes the change visible.
   */
  public static void setLayerMainWindowCaption(Layer layer,String name,Color textColor,Color backColor) {
    LayerWindow layerWindow=(LayerWindow)layer.layerWindows.firstElement();
    layerWindow.name=name;
    if(textColor!=null)layerWindow.captionTextColor=textColor;
    if(backColor!=null)layerWindow.captionBackColor=backColor;
    layer.repaint();
  }

  public static String[] saveTextLayerText(TextLayer textLayer) {
    TextRequests textRequests=TextRequests.getTextInstance();
    String[] answer=textRequests.saveTextContent(textLayer);
    return answer;
  }

  /**
   * Only the AppState.repaintEnabled flag is set here. Nothing is repainted by this call.
   */
  public static void showRecordLockPeopleWorkingBelow(boolean b) {
    AppState.repaintEnabled=b;
  }

  public static SpravLayer getInputLayerOwner(InputLayer inputLayer) {
    return inputLayer.spravLayer;
  }

  /**
   * The editor pane takes priority when present. The plain text area is used only when the pane is
   * null. setTextLayerText follows the same rule, so reads and writes hit the same component.
   */
  public static String getTextLayerText(TextLayer textLayer) {
    if(textLayer.editorPane==null) return textLayer.textArea.getText();
    return textLayer.editorPane.getText();
  }

  public static void setTextLayerText(TextLayer textLayer,String s) {
    if(textLayer.editorPane==null) textLayer.textArea.setText(s);
    else textLayer.editorPane.setText(s);
  }

  public static JButton getTextLayerSaveButton(TextLayer textLayer) {
    return textLayer.saveButton;
  }

  public static JButton getHtmlLayerModeButton(HtmlLayer htmlLayer) {
    return htmlLayer.htmlButton;
  }

  public static void setSupportMode(boolean b) {
    AppState.inputLocked=b;
  }

  public static Layer getParentLayer(Layer layer) {
    return layer.parentLayer;
  }

  /**
   * Only a visible input layer is affected. Its supported text field becomes focusable again and
   * loses its error mark. With no visible input layer nothing happens.
   */
  public static void removeFilterFieldSupport(SpravLayer spravLayer) {
    InputLayer inputLayer;
    if((inputLayer=spravLayer.findVisibleInputLayer())!=null) {
      InputTextField inputTextField=inputLayer.supportedTextField;
      inputTextField.setFocusable(true);
      inputTextField.hasError=false;
    }
  }

  public static void setTextButtonsVisible(Layer layer,boolean b) {
    // Html layers are cast to TextLayer as well, so this only works while HtmlLayer is a
    // TextLayer. Only an Html layer has the HTML button.
    if(layer.layerType.equals("Text Layer")||layer.layerType.equals("Html Layer")) {
      ((TextLayer)layer).saveButton.setVisible(b);
      if(layer.layerType.equals("Html Layer")) ((TextLayer)layer).htmlButton.setVisible(b);
    }
  }

  /**
   * All startup work is left to the MainFrame constructor, and the new frame is not kept here.
   */
  public static void startClientApplication(int x,int y,int width,int height,String serverHost,
                                    String applicationName,int serverPort,int feedbackPort,
                                    String userName,String password,String appLabel) {
    new MainFrame(x,y,width,height,serverHost,applicationName,serverPort,feedbackPort,userName,
                  password,appLabel);
  }

  public static void commitLongTransaction() {
    ServerClient.getInstance().commitLongTransaction();
  }

  public static void removeLayer(Layer layer) {
    layer.mainPanel.removeLayer(layer);
  }

  /**
   * The shadow is stretched over a 5000 by 5000 area at the origin and made non-opaque.
   * setShadowDefault puts back the bounds that setLocation and setSize would give.
   */
  public static void setShadowExtended(Layer layer) {
    layer.shadow.setBounds(0,0,5000,5000);
    layer.shadow.setOpaque(false);
  }

  public static void setShadowDefault(Layer layer) {
    layer.shadow.setBounds(layer.x+5*layer.layerFloor,layer.y+5*layer.layerFloor,
                           layer.dx,layer.dy);
  }

  /**
   * The file is opened in append mode, then written, flushed and closed on every call. Each line
   * reads "date time :: text". Failures are printed to standard output with the message and never
   * thrown.
   */
  public static void logLine(String logName,String logLine) {
    try {
      FileWriter fileWriter=new FileWriter(logName,true);
      fileWriter
      .write(formatPresentDate()+" "+formatPresentTime()+" :: "+logLine+
      "\n");
      fileWriter.flush();
      fileWriter.close();
    }
    catch(Exception ex) {
      System.out.println("Utils : logLine : e = "+ex);
      System.out.println("            message = "+logLine);
    }
  }

  /**
   * MONTH counts from 0, hence the +1. One-digit month and day values get a leading zero, so a
   * month value of 3 becomes "03" and the result keeps the year-month-day order.
   */
  public static String formatPresentDate() {
    GregorianCalendar calendar=new GregorianCalendar();
    String year=""+calendar.get(GregorianCalendar.YEAR);
    String month=""+(calendar.get(GregorianCalendar.MONTH)+1);
    String day=""+calendar.get(GregorianCalendar.DAY_OF_MONTH);
    String dateString="";
    dateString+=year+"-";
    if(month.length()==2)dateString+=month+"-";
    else dateString+="0"+month+"-";
    if(day.length()==2)dateString+=day;
    else dateString+="0"+day;
    return dateString;
  }

  /**
   * HOUR_OF_DAY gives 0–23. Each part is padded to two digits, so hour 9 and minute 5 give
   * "09:05:".
   */
  public static String formatPresentTime() {
    GregorianCalendar calendar=new GregorianCalendar();
    String hour=""+calendar.get(GregorianCalendar.HOUR_OF_DAY);
    String minute=""+calendar.get(GregorianCalendar.MINUTE);
    String second=""+calendar.get(GregorianCalendar.SECOND);
    String newTimeString="";
    if(hour.length()==2)newTimeString+=""+hour+":";
    else newTimeString+="0"+hour+":";
    if(minute.length()==2)newTimeString+=""+minute+":";
    else newTimeString+="0"+minute+":";
    if(second.length()==2)newTimeString+=""+second;
    else newTimeString+="0"+second;
    return newTimeString;
  }

  /**
   * Selects the first row whose first column equals s. An empty menu or no match leaves
   * activeRecord unchanged, and no repaint is requested.
   */
  public static void setActiveMenuRecord(MenuLayer menuLayer,String s) {
    if(menuLayer.records==null||menuLayer.records.size()==0)return;
    for(int i=0;i<menuLayer.records.size();i++) {
      SpravRecord spravRecord=(SpravRecord)menuLayer.records.elementAt(i);
      if(spravRecord.content[0].equals(s)) {
        menuLayer.activeRecord=i;
        break;
      }
    }
  }

  public static int getInputMode(InputLayer inputLayer) {
    return inputLayer.editMode;
  }

  /**
   * A BufferedImage is returned as the same object. Otherwise ImageIcon loads the image so that
   * its width and height are known before the copy.
   */
  public static BufferedImage toBufferedImage(Image image) {
    if(image instanceof BufferedImage)return (BufferedImage)image;
    javax.swing.ImageIcon imageIcon=new javax.swing.ImageIcon(image);
    java.awt.Image conversionImage=imageIcon.getImage();
    BufferedImage bufferedImage=null;
    java.awt.GraphicsEnvironment graphicsEnvironment
    =java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment();
    // The screen-compatible image is tried first. If that throws, for example where no screen is
    // available, the failure is printed and the code falls back to a plain TYPE_INT_RGB image,
    // which has no alpha channel.
    try {
      java.awt.GraphicsDevice graphicsDevice
      =graphicsEnvironment.getDefaultScreenDevice();
      java.awt.GraphicsConfiguration
      graphicsConfiguration=graphicsDevice.getDefaultConfiguration();
      bufferedImage=graphicsConfiguration.createCompatibleImage(
      conversionImage.getWidth(null),conversionImage.getHeight(null));
    }
    catch(Throwable e) {
      System.out.println("Utils : imageToBufferedImage : e = "+e);
    }
    if(bufferedImage==null) {
      bufferedImage=new BufferedImage(conversionImage.getWidth(null),
                                      conversionImage.getHeight(null),BufferedImage.TYPE_INT_RGB);
    }
    // The source is drawn at the origin, and the Graphics object is disposed so that it does not
    // hold resources after the copy.
    java.awt.Graphics g=bufferedImage.getGraphics();
    g.drawImage(conversionImage,0,0,null);
    g.dispose();
    return bufferedImage;
  }

  /**
   * vistaStyle is the current style flag (see isVistaPaintMode), so the toggle only runs when b
   * differs from it. vistaStyle false with b true toggles; equal values return.
   */
  public static void switchInterfaceStyleToNew(boolean b) {
    if(AppState.vistaStyle&&b)
      return;
    if(!AppState.vistaStyle&&!b)
      return;
    MainPanel.mainPanel.statusBar.toggleStyle();
    return;
  }
}
