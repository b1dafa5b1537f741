/*
 * Base class for application hooks plus a static facade: most static methods forward their
 * arguments unchanged to Utils, while startLongTransaction and rollbackLongTransaction call
 * ServerClient.getInstance() directly. The instance hooks come in pre/post pairs; pre-hooks return
 * true by default, post-hooks and notifications do nothing, and subclasses such as OwnerUser
 * override only what they need. One shared instance is kept in user, filled by a setUserCode
 * method and returned by getUserCode.
 */
package dorsano.user;

import dorsano.layers.FilterField;
import dorsano.layers.InputField;
import dorsano.layers.InputLayer;
import dorsano.layers.Layer;
import dorsano.layers.LayerWindow;
import dorsano.layers.docs.DocsLayer;
import dorsano.layers.menu.MenuLayer;
import dorsano.layers.sprav.SpravLayer;
import dorsano.layers.sprav.SpravRecord;
import dorsano.layers.text.HtmlLayer;
import dorsano.layers.text.TextLayer;
import dorsano.main.Utils;
import dorsano.net.ServerClient;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

/**
 * Left non-final so hook methods can be overridden; the static helpers cannot be, since static
 * methods are hidden rather than overridden.
 */
public class User
{
  /**
   * Holds the active hook object; null until some setUserCode runs, and each later call replaces
   * it, e.g. OwnerUser.setUserCode swaps in an OwnerUser.
   */
  public static User user = null;

  /**
   * Both cursors are created once when the class loads and shared by every caller.
   */
  public static Cursor waitCursor = new Cursor(Cursor.WAIT_CURSOR);
  public static Cursor defaultCursor = Cursor.getDefaultCursor();

  static boolean flagShuttingItDown = false;

  /**
   * Installs a plain User whose hooks all keep their defaults; User.setUserCode and
   * OwnerUser.setUserCode are separate static methods, so the class named in the call decides
   * which instance is stored.
   */
  public static void setUserCode() { user = new User(); }

  public static long addActiveSpravRecord(SpravLayer layer) { return Utils.addActiveSpravRecord(layer); }

  public static long appendDocsRecord(DocsLayer layer,SpravRecord spravRecord,String[] details)
  { return Utils.appendDocsRecord(layer,spravRecord,details); }

  public static long appendSpravRecord(SpravLayer layer,SpravRecord record)
  { return Utils.appendSpravRecord(layer,record); }

  public static void clearRecordLocks(SpravLayer layer,int editRecordNumber)
  {
    Utils.clearRecordLocks(layer,editRecordNumber);
  }

  public static void clearRecordLocks(SpravLayer layer,SpravRecord searchRecord)
  {
    Utils.clearRecordLocks(searchRecord);
  };

  public static void commitLongTransaction() { Utils.commitLongTransaction(); }

  /**
   * Passes every argument through in the same order and returns the boolean from Utils unchanged;
   * the order differs from startClientApplication, where serverHost and applicationName come
   * before the ports.
   */
  public static boolean connect(int serverPort,int feedbackPort,String serverHost,
  String applicationName,String userName,String password,boolean startListener,String logonExtra)
  {
    return Utils.connect(serverPort,feedbackPort,serverHost,applicationName,userName,password,
    startListener,logonExtra);
  }

  /**
   * The default answers true for every layer.
   */
  public boolean contentChangedExternally(String layerName) { return true; };

  /**
   * Notification hooks with no result; each is empty here and runs code only when a subclass
   * overrides it.
   */
  public void contentChangedInternally(String layerName) { }

  public void contentLoaded(Layer layer) { };

  public void contentUpdatedAsynchronously(SpravLayer layer) { };

  public static void copySameFieldsValues(SpravLayer layer1,SpravRecord record1,
  SpravLayer layer2,SpravRecord record2)
  {
    Utils.copySameFieldsValues(layer1,record1,layer2,record2);
  }

  /**
   * createApplication and removeApplication take only the application name and return nothing.
   */
  public static void createApplication(String applicationName)
  {
    Utils.createApplication(applicationName);
  }

  public static SpravRecord createSpravRecord(SpravLayer layer)
  {
    return Utils.createSpravRecord(layer);
  }

  /**
   * Locks on the row at this index are cleared first, then the same index is deleted; the record
   * overload below follows the same order using the record object.
   */
  public static void deleteRecord(SpravLayer layer,int activeRecord)
  {
    Utils.clearRecordLocks(layer,activeRecord);
    Utils.deleteRecord(layer,activeRecord);
  }

  public static void deleteRecord(SpravLayer layer,SpravRecord record)
  {
    Utils.clearRecordLocks(record);
    Utils.deleteRecord(layer,record);
  }

  /**
   * Returns whatever Utils gives back; DownloadTask treats null as a failed download and passes
   * empty strings for all three passwords.
   */
  public static byte[] downloadFile(String getFileName,String password1,String password2,
  String password3,JProgressBar progress,JLabel infoLabel)
  {
    return Utils.downloadFile(getFileName,password1,password2,password3,progress,infoLabel);
  }

  /**
   * The two enter overloads are chosen at compile time by the argument's declared type, SpravLayer
   * or DocsLayer.
   */
  public static void enter(SpravLayer layer) { Utils.enter(layer); }

  public static void enter(DocsLayer docsLayer) { Utils.enter(docsLayer); }

  /**
   * The enterInvisible and enterVisible helpers each return the new layer typed to match, docs,
   * menu or sprav, straight from Utils.
   */
  public static DocsLayer enterInvisibleDocs(Layer parentLayer,String layerName)
  {
    return Utils.enterInvisibleDocs(parentLayer,layerName);
  }

  public static MenuLayer enterInvisibleMenu(Layer parentLayer,String layerName)
  { return Utils.enterInvisibleMenu(parentLayer,layerName); }

  public static SpravLayer enterInvisibleSprav(Layer parentLayer,String layerName)
  {
    return Utils.enterInvisibleSprav(parentLayer,layerName);
  }

  public static void enterMenuLine(String menuLineKey) { Utils.enterMenuLine(menuLineKey); }

  public static DocsLayer enterVisibleDocs(Layer parentLayer,String layerName)
  { return Utils.enterVisibleDocs(parentLayer,layerName); }

  public static MenuLayer enterVisibleMenu(Layer parentLayer,String layerName)
  {
    return Utils.enterVisibleMenu(parentLayer,layerName);
  }

  public static SpravLayer enterVisibleSprav(Layer parentLayer,String layerName)
  {
    return Utils.enterVisibleSprav(parentLayer,layerName);
  }

  public static void escape(Layer layer) { Utils.escape(layer); }

  public static String formatPresentDate() { return Utils.formatPresentDate(); }

  public static String formatPresentTime() { return Utils.formatPresentTime(); }

  /**
   * Takes the last element of getLayers() as the active layer. A null list and an empty list both
   * give null, so callers need one null check; e.g. layers [menu, table, input] give the input
   * layer.
   */
  public static Layer getActiveLayer()
  {
    Vector windowLayers;

    if ((windowLayers = getLayers()) != null)
    {
      if (windowLayers.size() == 0) { return null; }
      return (Layer)windowLayers.lastElement();
    }
    else return null;
  }

  public static SpravRecord getActiveRecord(SpravLayer layer)
  { return Utils.getActiveRecord(layer); }

  public static long getApplicationSize(String applicationName)
  { return Utils.getApplicationSize(applicationName); }

  public static String[] getBackgroundNames() { return Utils.getBackgroundNames(); }

  public static JComponent getCustomComponentByName(String componentName,Layer layer)
  {
    return Utils.getCustomComponentByName(componentName,layer);
  }

  public static Vector getCustomComponents(Layer layer)
  { return Utils.getCustomComponents(layer); }

  /**
   * getField and setField wrap Utils.getFieldValue and Utils.setFieldValue, addressing the field
   * by name on the given layer and record.
   */
  public static String getField(SpravLayer layer,SpravRecord spravRecord,String fieldName)
  { return Utils.getFieldValue(layer,spravRecord,fieldName); }

  public static String getFilterField(DocsLayer layer,String filterFieldName)
  { return Utils.getFilterField(layer,filterFieldName); }

  public static Vector getFilterFields(DocsLayer layer)
  { return Utils.getFilterFields(layer); }

  public static JButton getHtmlLayerModeButton(HtmlLayer layer)
  { return Utils.getHtmlLayerModeButton(layer); }

  public static JTextField getInputField(SpravLayer layer,String fieldName)
  { return Utils.getInputField(layer,fieldName); }

  public static Vector getInputFields(SpravLayer layer) { return Utils.getInputFields(layer); }

  public static SpravLayer getInputLayerOwner(InputLayer layer)
  { return Utils.getInputLayerOwner(layer); }

  public static int getInputMode(InputLayer layer) { return Utils.getInputMode(layer); }

  /**
   * Returns the base Layer type; OwnerUser casts the result to SpravLayer for table layers such as
   * Users and Application Owners.
   */
  public static Layer getLayerByName(String layerName) { return Utils.getLayerByName(layerName); }

  public static int getLayerFloor(Layer layer) { return Utils.getLayerFloor(layer); }

  /**
   * getActiveLayer guards against a null result from this call.
   */
  public static Vector getLayers() { return Utils.getLayers(); }

  public static String getLocalIP() { return Utils.getLocalIP(); }

  public static int getMainPanelHeight() { return Utils.getMainPanelHeight(); }

  public static int getMainPanelWidth() { return Utils.getMainPanelWidth(); }

  public static Layer getParentLayer(Layer parentLayer)
  { return Utils.getParentLayer(parentLayer); }

  /**
   * Counted here instead of in Utils: null records count as 0, so an unloaded layer and an empty
   * one both report 0, and a layer with 3 records reports 3.
   */
  public static int getRecordsNumber(SpravLayer layer)
  {
    if (layer.records == null) { return 0; }
    else return layer.records.size();
  }

  public static String [] getServerRunTimeInfo() { return Utils.getServerRunTimeInfo(); }

  public static JButton getTextLayerSaveButton(TextLayer textLayer)
  { return Utils.getTextLayerSaveButton(textLayer); };

  public static String getTextLayerText(TextLayer textLayer)
  { return Utils.getTextLayerText(textLayer); }

  public static Container getTopContainer() { return Utils.getTopContainer(); }

  /**
   * Returns the instance stored by the last setUserCode, or null if none has run.
   */
  public static User getUserCode() { return user; }

  public static String getUserGroup() { return Utils.getUserGroup(); }

  public static String getUserName() { return Utils.getUserName(); }

  public static String getWebPageParameter() { return Utils.getWebPageParameter(); }

  public static void initApplet(JApplet applet,String className)
  { Utils.initApplet(applet,className); }

  public static boolean isApplet() { return Utils.isApplet(); }

  public static boolean isVistaPaintMode() { return Utils.isVistaPaintMode(); }

  /**
   * Both lock checks pass only the record to Utils, with no layer argument, unlike the owner
   * lookups below.
   */
  public static boolean isEditLockUnlocked(SpravRecord record)
  {
    return Utils.isEditLockFree(record);
  }

  public static boolean isEnterLockUnlocked(SpravRecord record)
  {
    return Utils.isEnterLockFree(record);
  }

  public static String getEditLockOwner(SpravLayer userLayer,SpravRecord userRecord)
  {
    return Utils.getEditLockOwner(userLayer,userRecord);
  }

  public static String[] getEnterLockOwners(SpravLayer userLayer,SpravRecord userRecord)
  {
    return Utils.getEnterLockOwners(userLayer,userRecord);
  }

  /**
   * The strings from lockEditLock and releaseEditLock come straight from Utils and are not
   * examined here.
   */
  public static String lockEditLock(SpravLayer layer,SpravRecord record)
  {
    return Utils.lockEditLock(layer,record);
  }

  public static String releaseEditLock(SpravLayer layer,SpravRecord record)
  {
    return Utils.releaseEditLock(layer,record);
  }

  public static void openInput(SpravLayer layer) { Utils.openInput(layer); }

  public static void logLine(String logFileName,String message)
  {
    Utils.logLine(logFileName,message);
  }

  /**
   * Post-hooks start here; every one from here to postStartSupportLayer has an empty body.
   */
  public void postAddRecord(SpravLayer layer,SpravRecord record) { }

  public void postDeleteRecord(SpravLayer layer) { }

  public void postEnterLayer(Layer parentLayer,SpravRecord spravRecord) { }

  public void postEnterPressedInputLayer(SpravLayer layer,InputField inputField,int printMode) { }

  public void postEscapeLayer(Layer parentLayer) {  }

  public void postFocusGainedInputField(Layer inputLayer,InputField field) { }

  public void postImageWindowClicked(String actionCommand) { }

  public void postInputFieldTypedIn(Layer inputLayer) { }

  public void postLoadEntryLayer(String applicationName,String layerName,String userName,
  String password) { }

  public void postMouseLeftClicked(SpravLayer layer,MouseEvent event) { }

  public void postMouseRightClicked(SpravLayer layer,MouseEvent event) { }

  public void postOpenFilterWindow(DocsLayer layer) { }

  public void postOpenInputWindow(SpravLayer layer) { }

  public void postOpenServiceMenu(SpravLayer layer,String keyWord) { }

  public void postPaintCustomComponent(Graphics g,String componentName,Layer layer,JComponent component) { }

  public void postPaintLayer(Graphics g,Layer layer) { }

  public void postPaintLayerWindow(Graphics g,Layer layer,LayerWindow layerWindow) { }

  public void postReloadContent(SpravLayer layer) { }

  public void postReplaceRecord(SpravLayer layer,SpravRecord spravRecord) { }

  public void postSettingSupport(SpravLayer layer,SpravRecord supportRecord,InputField rootField,JTextField supportField) { }

  public void postStartSupportLayer(String actionCommand) { }

  /**
   * Pre-hooks start here; each returns true by default, and OwnerUser returns false from its
   * overrides for chosen layers such as Applications.
   */
  public boolean preAddRecord(SpravLayer layer,SpravRecord record) { return true; }

  public boolean preDeleteRecord(SpravLayer layer) { return true; }

  /**
   * Two preEnterLayer overloads exist; OwnerUser overrides only the one with a record, so this
   * single-layer one keeps returning true there.
   */
  public boolean preEnterLayer(Layer parentLayer) { return true; }

  public boolean preEnterLayer(Layer layer,SpravRecord activeRecord) { return true; }

  public boolean preEnterPressedInputLayer(SpravLayer layer,InputField inputField,int currentMode)
  { return true; }

  public boolean preEscapeLayer(Layer parentLayer) { return true; }

  public boolean preFocusGainedInputField(Layer inputLayer,InputField field) { return true; }

  public boolean preImageWindowClicked(String actionCommand) { return true; }

  public boolean preInputFieldTypedIn(Layer inputLayer) { return true; }

  /**
   * OwnerUser returns false from its override once it has built its own console, and true when an
   * application name is given.
   */
  public boolean preLoadEntryLayer(String applicationName,String layerName,String userName,
  String password) { return true; }

  public boolean preMouseLeftClicked(SpravLayer layer,MouseEvent event) { return true; }

  public boolean preMouseRightClicked(SpravLayer layer,MouseEvent event) { return true; }

  public boolean preOpenFilterWindow(DocsLayer layer) { return true; }

  public boolean preOpenInputWindow(SpravLayer layer) { return true; }

  public boolean preOpenServiceMenu(SpravLayer layer,String keyWord) { return true; }

  public boolean prePaintLayerWindow(Graphics g,Layer layer,LayerWindow layerWindow) { return true; }

  public boolean preReloadContent(SpravLayer layer) { return true; }

  public boolean preReplaceRecord(SpravLayer layer,SpravRecord spravRecord) { return true; }

  public boolean preReportChangingLayer(Layer oldLayer,Layer newLayer,boolean commit)
  { return true; }

  public boolean preSettingSupport(SpravLayer layer,SpravRecord supportRecord,InputField rootField,JTextField supportField)
  { return true; }

  /**
   * Unlike its neighbours this pre-hook returns nothing; the default leaves the server properties
   * untouched.
   */
  public void preShowConnectionDialog(Properties serverProperties) { }

  public boolean preStartConnectionDialog() { return true; };

  public boolean preStartSupportLayer(String actionCommand) { return true; }

  public boolean preSwitchInputMode(SpravLayer layer,int currentMode) { return true; }

  /**
   * Empty default that receives the layer name, record id, record and details text, and whether
   * the record is now locked.
   */
  public void recordLockStateChanged(String layerName,long recordId,String recordContent,
  String detailsContent,boolean locked)
  { }

  /**
   * reloadContent goes to Utils.loadLayerContent, while reloadContentAndWait goes to
   * Utils.reloadContentAndWait; OwnerUser uses the waiting form before reading a row back.
   */
  public static void reloadContent(SpravLayer layer) { Utils.loadLayerContent(layer); }

  public static void reloadContentAndWait(Layer layer) { Utils.reloadContentAndWait(layer); }

  public static void removeApplication(String applicationName)
  {
    Utils.removeApplication(applicationName);
  }

  public static void removeFilterFieldSupport(SpravLayer layer)
  { Utils.removeFilterFieldSupport(layer); }

  /**
   * The int overload forwards its delay to Utils.runAfterDelay rather than to Utils.repaintAll;
   * OwnerUser calls runAfterDelay(100L) itself after building the console.
   */
  public static void repaintAll(int delayMillis) { Utils.runAfterDelay(delayMillis); }

  public static void repaintAll() { Utils.repaintAll(); }

  /**
   * OwnerUser calls this after setField so the changed Status is written before the service menu
   * closes.
   */
  public static void replaceSpravRecordAndWait(SpravLayer layer,SpravRecord interfaceRecord)
  {
    Utils.replaceSpravRecordAndWait(layer,interfaceRecord);
  }

  public static String [] restartServer() { return Utils.restartServer(); }

  public static void restoreKeyboardFocus() { Utils.restoreKeyboardFocus(); }

  /**
   * rollbackLongTransaction and startLongTransaction call ServerClient.getInstance() directly,
   * while commitLongTransaction goes through Utils.
   */
  public static void rollbackLongTransaction()
  {
    ServerClient.getInstance().rollbackLongTransaction();
  }

  /**
   * Returns the string array from Utils unchanged; the record is named by layer name, field and
   * recordId rather than by objects.
   */
  public static String[] saveTextContentAndWait(String layerName,String field,
  long recordId,String content)
  {
    return Utils.saveTextContentAndWait(layerName,field,recordId,content);
  }

  public static String [] saveTextLayerText(TextLayer textLayer)
  { return Utils.saveTextLayerText(textLayer); }

  public static void setActiveMenuRecord(MenuLayer layer,String recordHeader)
  { Utils.setActiveMenuRecord(layer,recordHeader); }

  /**
   * Overloads split on the second argument's type: setActiveRecord(layer, 5) picks the int index
   * form, setActiveRecord(layer, 5L) the long record ID form.
   */
  public static void setActiveRecord(SpravLayer layer,long recordID)
  { Utils.setActiveRecord(layer,recordID); }

  public static void setActiveRecord(SpravLayer layer,int index)
  {
    Utils.setActiveRecord(layer,index);
  }

  public static void setAuxFilterFieldText(FilterField filterField,String text)
  { Utils.setAuxFilterFieldText(filterField,text); }

  /**
   * The String form returns nothing; the Image form returns the boolean from Utils.
   */
  public static void setBackground(String image) { Utils.setBackground(image); }

  public static boolean setBackground(Image image) { return Utils.setBackground(image); }

  public static void setDefaultCursor() { Utils.setDefaultCursor(); }

  public static void setField(SpravLayer layer,SpravRecord spravRecord,String fieldName,String value)
  { Utils.setFieldValue(layer,spravRecord,fieldName,value); }

  public static void setFilterField(DocsLayer layer,String filterFieldName,String value)
  { Utils.setFilterField(layer,filterFieldName,value); }

  public static void setFilterFieldOperation(FilterField filterField,int operation)
  { Utils.setFilterFieldOperation(filterField,operation); }

  /**
   * setFilterFieldText and setInputFieldText both forward to Utils.setInputText, chosen by a
   * FilterField or InputField argument.
   */
  public static void setFilterFieldText(FilterField field,String text)
  { Utils.setInputText(field,text); }

  /**
   * setInputField has one overload for SpravLayer and one for InputLayer, both naming the field by
   * string.
   */
  public static void setInputField(SpravLayer layer,String fieldName,String value)
  {
    Utils.setInputField(layer,fieldName,value);
  }

  public static void setInputField(InputLayer layer,String fieldName,String value)
  { Utils.setInputField(layer,fieldName,value); }

  public static void setInputFieldText(InputField field,String text)
  { Utils.setInputText(field,text); }

  public static void setLayerMainWindowCaption(Layer layer,String text,Color frameColor,
  Color backgroundColor)
  {
    Utils.setLayerMainWindowCaption(layer,text,frameColor,backgroundColor);
  }

  public static void setLocation(Layer layer,int xCoordinate,int yCoordinate)
  {
    Utils.setLocation(layer,xCoordinate,yCoordinate);
  }

  public static void setShadowDefault(Layer layer) { Utils.setShadowDefault(layer); }

  public static void setShadowExtended(Layer layer) { Utils.setShadowExtended(layer); }

  public static void setSize(Layer layer,int width,int height)
  {
    Utils.setSize(layer,width,height);
  }

  public static void setSupportMode(boolean supportMode) { Utils.setSupportMode(supportMode); }

  public static void setTextFieldColors(InputField field,Color textColor,Color backgroundColor)
  {
    Utils.setTextFieldColors(field,textColor,backgroundColor);
  }

  public static void setTextLayerButtonsVisible(TextLayer layer,boolean visibility)
  { Utils.setTextButtonsVisible(layer,visibility); }

  public static void setTextLayerText(TextLayer textLayer,String text)
  { Utils.setTextLayerText(textLayer,text); }

  /**
   * setWaitCursor and setDefaultCursor go through Utils rather than the cursor fields above.
   */
  public static void setWaitCursor() { Utils.setWaitCursor(); }

  public static void showMessage(String text) { Utils.showMessage(text); }

  public static void showMessageImmediately(String text)
  {
    Utils.showMessageImmediately(text);
  }

  public static void startLongTransaction()
  {
    ServerClient.getInstance().startLongTransaction();
  }

  /**
   * shutDown forwards to Utils.shutDown; the server-control calls below return string arrays from
   * Utils.
   */
  public static void shutDown()
  {
    Utils.shutDown();
  }

  public static String [] stopServer() { return Utils.stopServer(); }

  public static String [] startServer() { return Utils.startServer(); }

  public static String [] shutDownServer () { return Utils.shutDownServer(); }

  public static void switchInputMode(InputLayer inputLayer,int mode)
  { Utils.switchInputMode(inputLayer,mode); }

  public static void stopDownload() { Utils.stopDownload(); }

  /**
   * Takes window position and size first, then serverHost and applicationName before the two
   * ports, an order different from connect, so arguments are easy to misplace.
   */
  public static void startClientApplication(int x,int y,int width,
  int height,String serverHost,String applicationName,int serverPort,int feedbackPort,String userName,
  String password, String appLabel)
  {
    Utils.startClientApplication(x,y,width,height,serverHost,
    applicationName,serverPort,feedbackPort,userName,password,appLabel);
  }

  public static void startFilterSupportLayer(DocsLayer docsLayer,FilterField filterField)
  { Utils.startFilterSupport(docsLayer,filterField); }

  public static void startInputSupportLayer(SpravLayer layer,InputField inputField)
  {
    Utils.startInputSupportLayer(layer,inputField);
  }

  /**
   * Both flags are passed to Utils unchanged; nothing is stored here.
   */
  public static void showRecordLockPeopleWorkingBelow(boolean flagShowPeopleOnLockedRecord)
  {
    Utils.showRecordLockPeopleWorkingBelow(flagShowPeopleOnLockedRecord);
  }

  public static void switchInterfaceStyleToNew(boolean flagNewStyleUserInterface)
  {
    Utils.switchInterfaceStyleToNew(flagNewStyleUserInterface);
  }
}
