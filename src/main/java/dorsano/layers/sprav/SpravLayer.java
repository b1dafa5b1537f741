/*
 * Shows a server-held table as a Swing layer, with one column window per visible field, a scroll
 * bar and an input form (an InputLayer) for adding and editing rows. Records arrive through
 * SpravRequests as flat string replies, which loadRecords parses into SpravRecord objects.
 * activeRecord is the one cursor shared by navigation, mouse clicks, the scroll bar and the edit
 * methods. While sorted is set, activeRecord indexes sortedRecords instead of records, so dropSort
 * must run before anything that reorders or inserts into records. Edits call the pre and post
 * hooks of User.getUserCode() around each server request, and most server replies mark an error
 * with a leading "*". Designs and content can also be exported to files and imported back.
 */
package dorsano.layers.sprav;

import dorsano.cache.ArrayCache;
import dorsano.layers.DummyLayer;
import dorsano.layers.FilterLayer;
import dorsano.layers.InputField;
import dorsano.layers.InputLayer;
import dorsano.layers.InputTextField;
import dorsano.layers.Layer;
import dorsano.layers.LayerElement;
import dorsano.layers.LayerWindow;
import dorsano.layers.RecordValue;
import dorsano.layers.access.FieldDescriptor;
import dorsano.layers.access.ReportLayer;
import dorsano.layers.custom.CustomLayer;
import dorsano.layers.docs.DocsLayer;
import dorsano.layers.menu.MenuLayer;
import dorsano.layers.text.HtmlLayer;
import dorsano.layers.text.TextLayer;
import dorsano.main.AppState;
import dorsano.main.MainFrame;
import dorsano.main.MainPanel;
import dorsano.main.StringSorter;
import dorsano.main.Utils;
import dorsano.net.Base64Codec;
import dorsano.net.SpravRequests;
import dorsano.net.ZipCodec;
import dorsano.toolbox.MenuOptions;
import dorsano.user.User;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * Listens to its own report selector as an ActionListener and to its scroll bar as an
 * AdjustmentListener.
 */
public class SpravLayer extends Layer implements ActionListener, AdjustmentListener {
  /**
   * Name and type of the layer that enter opens for the active row; an empty name means no link.
   * setLink and the last four design entries set the link fields.
   */
  public String linkLayerName = "";
  public String linkLayerType = "";
  /**
   * Name and type of the layer that openServiceMenu opens; an empty name means no service link.
   */
  public String f2LinkLayerName = "";
  public String f2LinkLayerType = "";
  /**
   * Window chosen by mousePressed for the next drag. The first window stands for the whole layer,
   * and null means nothing is dragged.
   */
  private LayerWindow dragWindow = null;

  public SpravLayer() {
  }

  /**
   * Loads a layer by name through the server, first its design and then its content. A ghost layer
   * is never shown and leaves the cursor alone; deleteLinkedRecords uses ghosts to walk child
   * rows. parentLayer ties the new layer to the row that was active there when it opened.
   */
  public SpravLayer(String layerName, boolean flagGhost, Layer parentLayer) {
    // A ghost is never made visible here, and suppressRepaint keeps even a normal layer hidden.
    if (!flagGhost) setVisible(!AppState.suppressRepaint);
    this.layerName = layerName;
    this.layerType = "Table Layer";
    this.flagGhost = flagGhost;
    this.parentLayer = parentLayer;

    // The non-short-circuit & gives the same result as && on these booleans: only a shown load
    // sets the wait cursor.
    if (!AppState.suppressRepaint & !flagGhost) Utils.setWaitCursor();

    // When loadLayer fails, no content is fetched, but the cursor and repaint steps below still
    // run.
    if (SpravRequests.getSpravInstance().loadLayer(this, flagGhost)) {
      this.parentLayer = parentLayer;

      String[] responce = SpravRequests.getSpravInstance().fetchContent(this);
      // An error reply is shown and loading stops here, after the cursor and focus are put back.
      if (responce[0].startsWith("*")) {
        Utils.showMessage("SL : " + responce[0]);
        if (!AppState.suppressRepaint & !flagGhost) {
          Utils.restoreKeyboardFocus();
          Utils.setDefaultCursor();
        }
        return;
      }
      else loadRecords(responce);
    
      // A freshly loaded layer always starts on its first row, whatever loadRecords chose.
      activeRecord = 0;
      if (parentLayer != null) {
        // Records the parent's active row id, so this child layer is bound to the row it was
        // opened from.
        parentRecordId = parentLayer.getActiveRecordId();
        parentLayerName = parentLayer.layerName;
      }
    }
    // The same condition as above, so only a shown load repaints and restores the cursor it
    // changed.
    if (!AppState.suppressRepaint & !flagGhost) {
      User.repaintAll();
      Utils.restoreKeyboardFocus();
      Utils.setDefaultCursor();
    }
  }

  /**
   * Holds the same SpravRecord objects as records, in sort order; it is valid only while sorted is
   * true.
   */
  public Vector sortedRecords = null;
  public boolean sorted = false;
  /**
   * sortIndex[j] is the index in records of the j-th row of the sorted view; findString reads it.
   */
  private int[] sortIndex = null;
  public int counter = 0;
  public SpravScrollBar scrollBar = null;
  /**
   * Static, so it is shared by every table layer. It counts the rows removed by one deleteRecord
   * call, including linked child rows, and is reset at the start of each delete.
   */
  private static int deletedCount = 0;
  /**
   * Ids of the two rows swapped by the last arrowUp or arrowDown in mode 2. changeRecordOrder
   * receives only the layer, so it finds them here.
   */
  public long swapFirstId = 0L;
  public long swapSecondId = 0L;
  public JComboBox reportSelector = null;
  private SpravArrowPanel reportSelectorPanel = null;
  /**
   * volatile, so a value written on one thread is seen at once by another.
   */
  public volatile long lastNavigationTime = 0L;
  /**
   * Made once for all table layers and never started: every navigation step calls the static
   * SpravRepaintThread.turnOn, which starts a thread of its own.
   */
  public static SpravRepaintThread navigationHelper = new SpravRepaintThread();

  /**
   * Builds an empty layer with the given geometry and no fields; records stay null until content
   * is loaded.
   */
  public SpravLayer(int x, int y, int dx, int dy, String name, String type, Vector parent, MainPanel invoker) {
    super(x, y, dx, dy, name, type, parent, invoker);
    fields = new Vector();
  }

  /**
   * Enter in the form's last text field, the one just before the button, adds a record; Enter in
   * any other field only moves focus on. In mode 2 the new record goes in before the active row;
   * in other modes it goes in after it.
   */
  @Override
  public void addRecord(InputField pushedField, int mode) {
    InputField c = findFocusedField();
    if (pushedField.name.equals(c.name)) {
// add new record
      if (!FieldDescriptor.isModeCOrU()) {
        Utils.showMessage("You have no rights to add content.");
        return;
      }
      // The id starts at 0 and is replaced by the server's id below.
      SpravRecord newRecord = new SpravRecord(fields.size(), 0L);
      // Copies the form texts into the new record's cells by field index and empties the form.
      for (int i = 0; i < fields.size(); i++) {
        InputField field = (InputField)fields.elementAt(i);
        String fieldText = field.textField.getText();
        newRecord.content[i] = fieldText;
        field.textField.setText("");
      }

      // The form has already been emptied at this point, so a veto from the hook leaves it blank.
      if (!User.getUserCode().preAddRecord(this, newRecord)) return;

      // The new record is placed by the table order, so a sorted view is dropped first.
      dropSort();
      // Worked cases: with 5 records and activeRecord 2, mode 0 inserts at 3 and makes 3 active,
      // while mode 2 inserts at 2 and keeps 2 active, which is now the new row. On the last row,
      // mode 0 appends and mode 2 inserts before that row.
      if (records == null) {
        records = new Vector();
        records.add(newRecord);
        activeRecord = 0;
      }
      else {
        if (records.size() == 0) {
          records.add(newRecord);
          activeRecord = 0;
        }
        else if (activeRecord == records.size() - 1) {
          if (mode != 2) {
            records.add(newRecord);
            activeRecord++;
          }
          else if (mode == 2) {
            records.add(activeRecord, newRecord);
          }
        }
        else {
          if (mode != 2) {
            activeRecord++;
            records.add(activeRecord, newRecord);
          }
          else if (mode == 2) {
            records.add(activeRecord, newRecord);
          }
        }
      }
      // The scroll bar range is 0 to the record count with an extent of 1, and its value is the
      // active row.
      if (records.size() > 1) {
        if (scrollBar != null ) {
          scrollBar.setValues(activeRecord, 1, 0, records.size());
        }
      }
      // Asks the server for the new row's id; ensureRecordId treats -1 as a failed add and offers
      // retries.
      newRecord.recordId = SpravRequests.getSpravInstance().addRecord(this);
      ensureRecordId(newRecord);
      repaint();
      // Focuses the first focusable field. The scan stops at the last field, which gets focus even
      // if it is not focusable.
      int i = 0;
      while (i < fields.size() - 1 && !((InputField)fields.elementAt(i)).textField.isFocusable()) i++;
      ((InputField)fields.elementAt(i)).textField.requestFocusInWindow();

      User.getUserCode().postAddRecord(this, newRecord);
    }
    else {
// navigate to next focusable field
      if (!User.getUserCode().preInputFieldTypedIn(this)) return;
      // Moves to the next focusable field after the pushed one. With fields 0 to 4, Enter in field
      // 1 and field 2 not focusable, field 3 gets focus; the last field is taken if the scan
      // reaches it.
      int i = fields.indexOf(pushedField) + 1;
      while (i < fields.size() - 1 && !((InputField)fields.elementAt(i)).textField.isFocusable()) i++;
      ((InputField)fields.elementAt(i)).textField.requestFocusInWindow();

      User.getUserCode().postInputFieldTypedIn(this);
    }
  }

  @Override
  public void arrowUp() {
    if (records == null) return;
    if (records.size() == 0) return;
    if (activeRecord > 0) activeRecord--;
    if (scrollBar != null) scrollBar.setValue(activeRecord);
    repaint();
    SpravRepaintThread.turnOn(this);
  }

  @Override
  public void home() {
    if (records == null) return;
    if (records.size() == 0) return;
    // activeRecord indexes whichever view is shown; both lists have the same size, so the bounds
    // hold for either.
    activeRecord = 0;
    if (scrollBar != null) scrollBar.setValue(activeRecord);
    repaint();
    SpravRepaintThread.turnOn(this);
  }

  @Override
  public void end() {
    if (records == null) return;
    if (records.size() == 0) return;
    activeRecord = records.size() - 1;
    if (scrollBar != null) scrollBar.setValue(activeRecord);
    repaint();
    SpravRepaintThread.turnOn(this);
  }

  @Override
  public void arrowDown() {
    if (records == null) return;
    if (records.size() == 0) return;
    // Stops on the last row rather than wrapping round.
    if (activeRecord < records.size() - 1) activeRecord++;
    if (scrollBar != null) scrollBar.setValue(activeRecord);
    repaint();
    SpravRepaintThread.turnOn(this);
  }

  /**
   * Sets importing and showingWaitCursor before starting SpravContentDeleter. showingWaitCursor
   * keeps deleteRecord from showing its dialog and messages; the deleter, made before it is set,
   * puts back the value it found.
   */
  public final void deleteAllContentInBackground() {
    if (records == null) return;
    if (records.size() == 0) return;
    // importing is the same flag that importContent's loop watches.
    importing = true;
    SpravContentDeleter spd = new SpravContentDeleter(this);
    AppState.showingWaitCursor = true;
    spd.start();
  }

  @Override
  public synchronized void deleteRecord() {
    if (layerName.equals("Record Lock Owners")) return;
    if (layerName.equals("Users Online")) return;
    if (records == null) return;
    if (records.size() == 0) return;
    SpravRecord currentRecord = (SpravRecord)getActiveRecord();
    // A row counts as locked when it has any edit lock, or an enter lock that is neither empty nor
    // "0". The non-short-circuit | evaluates every part.
    if (!currentRecord.editLock.isEmpty() | !(currentRecord.enterLock.isEmpty() | currentRecord.enterLock.equals("0"))) {
        Utils.showMessage("Record locked down. Cannot delete.");
        return;
    }
    // Delete rights come from the presence of a D among the last five characters of the session
    // name.
    boolean flagDelete = AppState.sessionName.substring(AppState.sessionName.length() - 5).contains("D");
    if (!flagDelete) {
      Utils.showMessage("You have no rights to delete content. Sorry.");
      return;
    }

    if (!User.getUserCode().preDeleteRecord(this)) return;

    // The three buttons return 0, 1 and 2, which equal YES_OPTION, NO_OPTION and CANCEL_OPTION.
    // The third button, also the default, turns the warning off: it sets showingWaitCursor and
    // returns without deleting, and later deletes then skip this dialog and their messages.
    if (!AppState.showingWaitCursor) {
      Object[] options = { "Yes, remove All", "No, Cancel", "Do not show warning again" };
      int n = JOptionPane.showOptionDialog(MainPanel.getTopContainer(), "All related to the record information will be removed from the DataBase", "Record Removal Warning",
                                           JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[2]);
      if (n == JOptionPane.CLOSED_OPTION) return;
      if (n == JOptionPane.NO_OPTION) return;
      if (n == JOptionPane.CANCEL_OPTION) {
        AppState.showingWaitCursor = true;
        return;
      }
    }

      if (!AppState.showingWaitCursor) {
        Utils.showMessage("Deleting table record...");
        Utils.setWaitCursor();
      }
      // Linked child rows and the row itself are deleted in one long transaction. It is committed
      // only if the row's own delete succeeds, and rolled back otherwise.
      User.startLongTransaction();
      long startTime = System.currentTimeMillis();
      deletedCount = 0;
      // The ghost child layers call escape, which can clear inputLocked, so the value is saved
      // here and put back afterwards.
      boolean insideDel = AppState.inputLocked;
      deleteLinkedRecords(this);
      boolean delOK = deleteCurrentRecord();
      AppState.inputLocked = insideDel;
      if (delOK) {
        User.commitLongTransaction();
        if (!AppState.showingWaitCursor) {
          Utils.showMessage("Deleting finished : removed " + deletedCount + " records in " + (System.currentTimeMillis() - startTime) + " msec");
          Utils.setDefaultCursor();
        }
        // The deleted row is found in the current view and then removed by id from records, and
        // from sortedRecords when sorted, so that both lists keep the same size.
        SpravRecord activeRecord;
        if (sorted) {
          activeRecord = (SpravRecord)sortedRecords.elementAt(this.activeRecord);
        }
        else {
          activeRecord = (SpravRecord)records.elementAt(this.activeRecord);
        }
        long activeRecordId = activeRecord.recordId;
        for (int i = 0; i < records.size(); i++) {
          SpravRecord r = (SpravRecord)records.elementAt(i);
          if (r.recordId == activeRecordId) {
            records.removeElementAt(i);
            break;
          }
        }
        if (sorted) {
          for (int i = 0; i < sortedRecords.size(); i++) {
            SpravRecord r = (SpravRecord)sortedRecords.elementAt(i);
            if (r.recordId == activeRecordId) {
              sortedRecords.removeElementAt(i);
              break;
            }
          }
        }
      }
      else {
        User.rollbackLongTransaction();
        if (!AppState.showingWaitCursor) Utils.setDefaultCursor();
      }
      // Clamps the cursor after a removal. Deleting the last of 5 rows leaves activeRecord 4,
      // which becomes 3, and an emptied table gives -1, which becomes 0.
      if (this.activeRecord > records.size() - 1) this.activeRecord = records.size() - 1;
      if (this.activeRecord < 0) this.activeRecord = 0;
      if (scrollBar != null) {
        scrollBar.setMaximum(records.size());
        scrollBar.setValue(this.activeRecord);
      }
      repaint();
  }

  /**
   * Sends the server delete and counts each confirmed deletion in the shared deletedCount.
   */
  private boolean deleteCurrentRecord() {
    boolean flagDeleted = SpravRequests.getSpravInstance().deleteRecord(this);
    if (flagDeleted)  {
      deletedCount++;
      return true;
    }
    return false;
  }

  /**
   * Each call here passes the layer itself, so the link fields read belong to that layer. A ghost
   * child layer is opened with this layer as parent, which loads the child rows of this layer's
   * active row. Each child row first has its own linked rows removed recursively and is then
   * deleted from its first position. The walk stops when the child is empty or a delete fails.
   */
  private void deleteLinkedRecords(SpravLayer parentLayer) { // one level below
    if (parentLayer.linkLayerName.length() > 0 && parentLayer.linkLayerType.equals("Table Layer")) {
      SpravLayer childLayer = new SpravLayer(linkLayerName, true, parentLayer);
      while (childLayer.records != null && childLayer.records.size() > 0) {
        childLayer.deleteLinkedRecords(childLayer);
        boolean flagDeleted = childLayer.deleteCurrentRecord();
        if (flagDeleted) childLayer.records.removeElementAt(childLayer.activeRecord);
        else break;
      }
      // Resets the ghost child, and clears inputLocked when no input window is showing;
      // deleteRecord restores that flag afterwards.
      childLayer.escape();
    }
  }

  @Override
  public void escape() {
    sorted = false;
    activeRecord = 0;
    if (AppState.inputLocked) {
      InputLayer inputLayer = findVisibleInputLayer();
      if (inputLayer != null) {
        InputTextField supportedTextField = inputLayer.supportedTextField;
        supportedTextField.setText("");
        supportedTextField.setFocusable(true);
        supportedTextField.hasError = false;
      }
      else {
        AppState.inputLocked = false;
      }
    }
    super.escape();
  }

  /**
   * Scans root from the topmost layer down to index 1, so the layer at index 0 is never checked.
   * Returns the first showing input or filter layer, or null.
   */
  public InputLayer findVisibleInputLayer() {
    InputLayer inputLayer = null;
    for (int i = root.size() - 1; i > 0; i--) {
      Layer pretender = (Layer)root.elementAt(i);
      if (!pretender.isShowing()) continue;
      if (pretender.layerType.equals("Input Layer")) return (InputLayer) pretender;
      if (pretender.layerType.equals("Filter Layer")) return (InputLayer)pretender;
    }
    return inputLayer;
  }

  @Override
  public void enter(int mode) {
    if (records == null) return;
    if (records.size() == 0) return;

    if (!User.getUserCode().preEnterLayer(this)) return;

    // The lookup path needs a visible input or filter layer, because its fields are used without a
    // null check.
    if (AppState.inputLocked) {
      InputLayer inputLayer = findVisibleInputLayer();
      InputField supportedInputField = inputLayer.supportedInputField;
      InputTextField supportedTextField = inputLayer.supportedTextField;
      SpravRecord spr = (SpravRecord)getActiveRecord();

      if (User.getUserCode().preSettingSupport(this, spr, supportedInputField, supportedTextField)) {
        // Copies the cell of the column whose name equals supportingFieldName, and records the
        // chosen row's id on the supported field. When no column matches, nothing is copied.
        for (int i = 0; i < fields.size(); i++) {
          InputField f = (InputField)fields.elementAt(i);
          if (f.name.equals(inputLayer.supportingFieldName)) {
            supportedTextField.setText(spr.content[i]);
            supportedTextField.setFocusable(true);
            supportedTextField.hasError = false;
            supportedInputField.supportParentRecordId = spr.recordId;
            break;
          }
        }
      }

      User.getUserCode().postSettingSupport(this, spr, supportedInputField, supportedTextField);

      AppState.inputLocked = false;
      // escape runs after inputLocked is cleared, so the supported text field is not wiped.
      escape();
      if (inputLayer.layerType.equals("Input Layer")) inputLayer.moveFocusFurther(supportedInputField);
      if (inputLayer.layerType.equals("Filter Layer")) ((FilterLayer)inputLayer).moveFocusFurther(supportedInputField);
    }
    else {
      SpravRecord spr = (SpravRecord)getActiveRecord();

      if (!User.getUserCode().preEnterLayer(this, spr)) return;

      // Without a link, only mode B opens a DummyLayer; otherwise nothing opens.
      if (linkLayerName.length() == 0) {
        if (!FieldDescriptor.isModeB()) return;
        new DummyLayer();
      }
      else {
        if (linkLayerType.equals("Menu Layer")) new MenuLayer(linkLayerName);
        // A child table is created with this layer as parent, so it shows the rows that belong to
        // the active record. An unknown link type opens nothing.
        if (linkLayerType.equals("Table Layer")) new SpravLayer(linkLayerName, flagGhost, this);
        if (linkLayerType.equals("Docs Layer")) new DocsLayer(linkLayerName,false, this);
        if (linkLayerType.equals("Text Layer")) new TextLayer(linkLayerName);
        if (linkLayerType.equals("Custom Layer")) new CustomLayer(linkLayerName);
        if (linkLayerType.equals("Html Layer")) new HtmlLayer(linkLayerName);
      }

      User.getUserCode().postEnterLayer(this, spr);
    }
    // Styles whichever layer is now active, normally the one just opened.
    Utils.getActiveLayer().setWindowsStyle(0, 10);
    Utils.repaintAll();
  }

  @Override
  public void arrowDown(int mode) {
    if (inputLayer != null && inputLayer.isShowing()) {
      if (mode == 2) {
        arrowDown();
        SpravRecord activeRecord;
        if (sorted) {
          activeRecord = (SpravRecord)sortedRecords.elementAt(this.activeRecord);
        }
        else {
          activeRecord = (SpravRecord)records.elementAt(this.activeRecord);
        }
        for (int i = 0; i < fields.size(); i++) {
          InputField f = (InputField)fields.elementAt(i);
          f.textField.setText(activeRecord.content[i]);
        }
      }
    }
    else {
      if (mode == 0) arrowDown();
      // Without the input window, mode 2 moves the active record one place down by swapping it
      // with its neighbour. The ids go into swapFirstId and swapSecondId because changeRecordOrder
      // receives only the layer. The swap acts on records, so a sorted view is dropped first.
      if (mode == 2) dropSort();
      // Example: with rows A, B, C and A active, the swap gives B, A, C with index 1 active,
      // swapFirstId set to A's id and swapSecondId to B's. On the last row nothing is swapped.
      if (mode == 2 && this.activeRecord < records.size() - 1) {
        // Leaves before the repaint request, but only after dropSort has already run.
        if (!layerType.equals("Table Layer")) return;

        SpravRecord firstRecord = (SpravRecord)records.elementAt(this.activeRecord);
        SpravRecord secondRecord = (SpravRecord)records.elementAt(this.activeRecord + 1);
        swapFirstId = firstRecord.recordId;
        swapSecondId = secondRecord.recordId;
        records.setElementAt(secondRecord, this.activeRecord);
        records.setElementAt(firstRecord, this.activeRecord + 1);
        activeRecord++;

        SpravRequests.getSpravInstance().changeRecordOrder(this);
        repaint();
      }
    }
    SpravRepaintThread.turnOn(this);
  }

  @Override
  public void arrowUp(int mode) {
    if (inputLayer != null && inputLayer.isShowing()) {
      if (mode == 2) {
        arrowUp();
        SpravRecord activeRecord;
        if (sorted) {
          activeRecord = (SpravRecord)sortedRecords.elementAt(this.activeRecord);
        }
        else {
          activeRecord = (SpravRecord)records.elementAt(this.activeRecord);
        }
        for (int i = 0; i < fields.size(); i++) {
          InputField f = (InputField)fields.elementAt(i);
          f.textField.setText(activeRecord.content[i]);
        }
      }
    }
    else {
      if (mode == 0) arrowUp();
      if (mode == 2) dropSort();
      // On the first row there is nothing above, so no swap takes place.
      if (mode == 2 && this.activeRecord > 0) {
        if (!layerType.equals("Table Layer")) return;

        SpravRecord firstRecord = (SpravRecord)records.elementAt(this.activeRecord - 1);
        SpravRecord secondRecord = (SpravRecord)records.elementAt(this.activeRecord);
        swapFirstId = firstRecord.recordId;
        swapSecondId = secondRecord.recordId;
        records.setElementAt(secondRecord, this.activeRecord - 1);
        records.setElementAt(firstRecord, this.activeRecord);
        activeRecord--;

        SpravRequests.getSpravInstance().changeRecordOrder(this);
        repaint();
      }
    }
    SpravRepaintThread.turnOn(this);
  }

  @Override
  public void findString(String s, int c, int start) {
    if (records == null) return;
    if (records.size() == 0) return;

    for (int i = start; i < records.size(); i++) {
      if (sorted) {
        SpravRecord r = (SpravRecord)records.elementAt(sortIndex[i]);
        String cell = r.content[c].toLowerCase();
        if (inputLayer.editMode == 3 && cell.startsWith(s)) {
          activeRecord = i;
          break;
        }
        if (inputLayer.editMode == 2 && cell.contains(s)) {
          activeRecord = i;
          break;
        }
      }
      else {
        SpravRecord r = (SpravRecord)records.elementAt(i);
        String cell = r.content[c].toLowerCase();
        if (inputLayer.editMode == 3 && cell.startsWith(s)) {
          activeRecord = i;
          break;
        }
        if (inputLayer.editMode == 2 && cell.contains(s)) {
          activeRecord = i;
          break;
        }
      }
    }
    if (scrollBar != null) scrollBar.setValue(activeRecord);
    repaint();
    SpravRepaintThread.turnOn(this);
  }

  @Override
  public void adjustmentValueChanged(AdjustmentEvent e) {
    if (e.getAdjustable() == scrollBar) {
      activeRecord = scrollBar.getValue();
      repaint();
      SpravRepaintThread.turnOn(this);
    }
  }

  @Override
  public void openInput() {
    if (layerName.equals("Record Lock Owners")) return;
    if (layerName.equals("Users Online")) return;

    if (!User.getUserCode().preOpenInputWindow(this)) return;

    // The form is created once and then reused; each time it is not showing, it is added to root
    // again.
    if (inputLayer == null) inputLayer = new InputLayer(this);
    if (!inputLayer.isShowing()) {
      inputLayer.mainPanel = mainPanel;
      inputLayer.addLayer(root);
      inputLayer.setVisible(true);
      inputLayer.shadow.setVisible(true);

      // Removing each listener before adding it keeps it registered once, because AWT keeps
      // duplicate listeners.
      inputLayer.removeMouseListener(inputLayer);
      inputLayer.removeMouseMotionListener(inputLayer);
      inputLayer.addMouseMotionListener(inputLayer);
      inputLayer.addMouseListener(inputLayer);

      // The fields are laid out again only when the form has graphics, that is when it is
      // displayable. The last field gets a button and the others get labels.
      if (inputLayer.getGraphics() != null) {
        for (int i = 0; i < fields.size(); i++) {
          InputField f = (InputField)fields.elementAt(i);
          f.textField.setText("");
          f.setColorAndSize(inputLayer);
          if (i == fields.size() - 1) placeButton(f.name, f); else placeLabel(f.name, f);
          setLastField(this);
        }
      }
    }

    for (int i = 0; i < fields.size(); i++) {
      InputField field = (InputField)fields.elementAt(i);
      if (field.textField.isFocusable()) {
        // Focus is requested later on the event thread, after the form has been shown.
        FieldFocusTask task = new FieldFocusTask(field);
        SwingUtilities.invokeLater(task);
        break;
      }
    }

    // Panel elements get their mouse listeners back only while the toolbox is open.
    if (inputLayer.elements != null) {
      for (int i = 0; i < inputLayer.elements.size(); i++) {
        LayerElement le = (LayerElement)inputLayer.elements.elementAt(i);
        if (le.type.equals("Titled Panel") || le.type.equals("Panel")) {
          le.component.removeMouseListener(le);
          le.component.removeMouseMotionListener(le);
          if (AppState.toolBox != null) {
            le.addMouseListener(le);
            le.addMouseMotionListener(le);
          }
        }
      }
    }

    // switchInputMode is called once for each true condition, so twice when both hold.
    inputLayer.editMode = 0;
    if (AppState.splashShown) inputLayer.switchInputMode();
    if (parentLayer == null) inputLayer.switchInputMode();

    User.getUserCode().postOpenInputWindow(this);

    // When editMode is still 0, the form is titled "Input Record" and its button, the last entry
    // in focusOrder, is shown.
    if (inputLayer.editMode == 0) {
      ((LayerWindow)inputLayer.layerWindows.firstElement()).name = "Input Record";
      ((JButton)focusOrder.lastElement()).setVisible(true);
    }
    inputLayer.repaint();
    inputLayer.checkTheStyle();
  }

  /**
   * Window 0 is the layer itself, so n counts column windows. The even width is only a fallback
   * for layoutWindows, which keeps the saved proportions. Example: dx 610, scrollbarWidth 16 and 3
   * columns give a width of 584 / 3 = 194 and a height of dy - 30.
   */
  private void fitWindowsToLayer(Layer layer) {
    int n = layer.layerWindows.size() - 1;

    if (n <= 0) return;

    int width = (layer.dx - 10 - Layer.scrollbarWidth) / n;
    int height = layer.dy - 30;

    layoutWindows(width, height, 20);

    if (scrollBar != null) {
      scrollBar.resize();
      if (records != null) {
        scrollBar.setMaximum(records.size());
        scrollBar.setValue(activeRecord);
      }
    }

    mainPanel.repaint();
  }

  /**
   * Column widths captured at the start of a layer resize, with their sum; layoutWindows scales
   * the columns by these proportions.
   */
  private int[] windowWidths = null;
  private int totalWidth = 0;

  /**
   * Creates the bar once, against the right edge of the rightmost column window, with height dy -
   * 30. Any exception while building it is dropped and scrollBar stays null.
   */
  public final void ensureScrollBar() {
    if (scrollBar != null) {
      scrollBar.resize();
    }
    else {
      try {
        LayerWindow lastWin = getRightmostWindow();
        scrollBar = new SpravScrollBar(lastWin.x + lastWin.dx, 20, Layer.scrollbarWidth, dy - 30, this);
        add(scrollBar, "East");
        scrollBar.setVisible(true);
      }
      catch(Exception e) {
      }
    }
  }

  /**
   * Starts from the last window and scans from index 1, skipping the layer's own window, to find
   * the greatest x. On equal x the earlier pick stays.
   */
  public final SpravFieldWindow getRightmostWindow() {
    LayerWindow rightmostWindow = (LayerWindow)layerWindows.lastElement();
    for (int i = 1; i < layerWindows.size(); i++) {
      LayerWindow w = (LayerWindow)layerWindows.elementAt(i);
      if (w.x > rightmostWindow.x) rightmostWindow = w;
    }
    return (SpravFieldWindow)rightmostWindow;
  }

  @Override
  public void mouseClicked(MouseEvent e) {
    // Only the active layer reacts to clicks.
    if (getActiveLayer() != this) return;

    // Saved, because Vista style overwrites these two values during the hit test.
    int vSpread = verticalSpread;
    int cHeight = captionHeight;

    // Vista style uses fixed row and caption sizes for hit testing. The saved values are written
    // back at the end of the method.
    if (AppState.vistaStyle) { verticalSpread = 25; captionHeight = 35; }

    SpravFieldWindow w;
    int button = e.getButton();
    int clickX = e.getX();
    int clickY = e.getY();

    // A left click inside a column window selects a row. Windows with dataType 9 handle the click
    // themselves.
    if (button == MouseEvent.BUTTON1 && records != null) {
      for (int i = 1; i < layerWindows.size(); i++) {
        w = (SpravFieldWindow)layerWindows.elementAt(i);
        if (w.x < clickX && w.x + w.dx > clickX && w.y < clickY && w.y + w.dy > clickY) {
          if (!User.getUserCode().preMouseLeftClicked(this, e)) return;
          if (w.dataType != 9) {
            // With no records there is no row to choose.
            if (records.isEmpty()) break;
            // Maps the click to a row. With captionHeight 20, window y 20, verticalSpread 18, a
            // click at y 80 and topRecord 10, the row is 10 + 40 / 18 = 12. A click above the
            // first row takes the first record.
            activeRecord = w.topRecord + (clickY - captionHeight - w.y) / verticalSpread;
            if (activeRecord >= records.size()) activeRecord = records.size() - 1;
            if (activeRecord < 0) activeRecord = 0;
            if (scrollBar != null) scrollBar.setValue(activeRecord);
            repaint();
            SpravRepaintThread.turnOn(this);
            SpravRecord spr = (SpravRecord)getActiveRecord();
            // A click in the leftmost 16 pixels of a column, on a row with a real enter lock,
            // opens the list of lock owners.
            if (w.x < clickX && w.x + 16 > clickX) {
              if (!spr.enterLock.isEmpty() && !spr.enterLock.equals("0")) showLockOwners(this);
            }
          }
          else {
            w.onClick(this, button, clickX, clickY);
          }
          User.getUserCode().postMouseLeftClicked(this, e);
          break;
        }
      }
    // While sorted, a left click in the square just right of the layer caption saves the sorted
    // order. With captionLength 100 and captionHeight 20, that square is x between 110 and 130 and
    // y below 20.
    if (sorted && clickX < captionLength + captionHeight + 10 && clickX > captionLength + 10 && clickY < captionHeight) applyCustomOrder();
    }

    // A right click on an ordinary column opens the input form; dataType 9 windows get the click
    // instead.
    if (button != MouseEvent.BUTTON1) {
      for (int i = 1; i < layerWindows.size(); i++) {
        w = (SpravFieldWindow)layerWindows.elementAt(i);
        if (w.x < clickX && w.x + w.dx > clickX && w.y < clickY && w.y + w.dy > clickY) {
          if (!User.getUserCode().preMouseRightClicked(this, e)) return;
          if (w.dataType != 9) {
            openInput();

            User.getUserCode().postMouseRightClicked(this, e);
            break;
          }
          else {
            w.onClick(this, button, clickX, clickY);

            User.getUserCode().postMouseRightClicked(this, e);
            break;
          }
        }
      }
    }

    // The base handler still sees the Vista sizes; they are restored only afterwards.
    super.mouseClicked(e);

    verticalSpread = vSpread;
    captionHeight = cHeight;
  }

  /**
   * Picks the drag mode for this press. The layer's bottom-right 8 pixels resize the whole layer
   * and snapshot the column widths; a column window's bottom-right 8 by 8 corner resizes that
   * window. A press on the layer caption or on a window caption then overrides this with a move of
   * the layer or of that window.
   */
  @Override
  public void mousePressed(MouseEvent e) {
    dragX = e.getX();
    dragY = e.getY();
    flagResize = flagWindowDrag = false;
    dragWindow = null;
    if (dragX > dx - 8 && dragY > dy - 8) {
// drag the bottom right corner of the layer
      flagResize = true;
      dragWindow = (LayerWindow)layerWindows.firstElement();
      windowWidths = new int[layerWindows.size() - 1];
      totalWidth = 0;
      for (int i = 1; i < layerWindows.size(); i++) {
        SpravFieldWindow w = (SpravFieldWindow)layerWindows.elementAt(i);
        windowWidths[i - 1] = w.dx;
        totalWidth +=  w.dx;
      }
    }
    else {
      for (int i = 1; i < layerWindows.size(); i++) {
        LayerWindow w = (LayerWindow)layerWindows.elementAt(i);
        if (dragX > w.x + w.dx - 8 && dragX < w.x + w.dx && dragY > w.y + w.dy - 8 && dragY < w.y + w.dy) {
// drag the bottom right corner of the window
          flagResize = true;
          dragWindow = w;
          break;
        }
      }
    }
// drag window by its caption
    if (dragX < captionLength && dragY < captionHeight) {
      flagWindowDrag = true;
      dragWindow = (LayerWindow)layerWindows.firstElement();
      return;
    }
    else {
      for (int i = 1; i < layerWindows.size(); i++) {
        LayerWindow w = (LayerWindow)layerWindows.elementAt(i);
        if (dragX < w.x + w.captionLength && dragY < w.y + w.captionHeight && dragX > w.x && dragY > w.y) {
          flagWindowDrag = true;
          dragWindow = w;
          return;
        }
      }
    }
  }

  @Override
  public void mouseDragged(MouseEvent e) {
    int x = e.getX();
    int y = e.getY();

    // Only mode B allows moving or resizing.
    if (!FieldDescriptor.isModeB()) return;

    if (dragWindow == layerWindows.firstElement()) {
      super.mouseDragged(e);
      // With button 1 held, the columns are refitted while the layer is being resized. Otherwise
      // they are refitted when the scroll bar reaches within 3 pixels of the layer's right or
      // bottom edge.
      if ((e.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) == MouseEvent.BUTTON1_DOWN_MASK ? flagResize : scrollBar != null && (scrollBar.getX() + scrollBar.getWidth() > dx - 3 | scrollBar.getY() + scrollBar.getHeight() > dy - 3)) {
        fitWindowsToLayer(this);
      } 
      return;
    }
    
    if (flagResize) {
      int newwidth = dragWindow.dx + x - dragX;
      int newheight = dragWindow.dy + y - dragY;
      // A window is never made smaller than 30 by 30. A rejected step keeps the old anchor, so the
      // next motion is measured from the last accepted point.
      if (newwidth >= 30 && newheight >= 30) {
        dragWindow.dx = newwidth;
        dragWindow.dy = newheight;
        dragX = x;
        dragY = y;
        repaint();
      }
    }
    else if (flagWindowDrag) {
      int newx = dragWindow.x + x - dragX;
      int newy = dragWindow.y + y - dragY;
      dragWindow.x = newx;
      dragWindow.y = newy;
      dragX = x;
      dragY = y;
      repaint();
    }
  }

  @Override
  public void setLink(Layer l) {
    // A null layer clears the link.
    if (l == null) {
      linkLayerName = "";
      linkLayerType = "";
    }
    else {
      linkLayerName = l.layerName;
      linkLayerType = l.layerType;
    }
  }

  @Override
  public void replaceRecord(InputField pushedField, int mode) {
    InputField c = findFocusedField();
    if (pushedField.name.equals(c.name)) {
// update content field
      if (!FieldDescriptor.isModeU()) {
        Utils.showMessage("You have no rights to update content. Sorry.");
        return;
      }
      SpravRecord activeRecord;
      if (sorted) {
        activeRecord = (SpravRecord)sortedRecords.elementAt(this.activeRecord);
      }
      else {
        activeRecord = (SpravRecord)records.elementAt(this.activeRecord);
      }

      if (!User.getUserCode().preReplaceRecord(this, activeRecord)) return;

      // A copy of the cell array, so that a failed save can put the old values back.
      String[] storedContent = activeRecord.content.clone();
      for (int i = 0; i < fields.size(); i++) {
        InputField field = (InputField)fields.elementAt(i);
        String fieldText = field.textField.getText();
        activeRecord.content[i] = fieldText;
      }
      // Sends the update. An error reply, already shown, gives the record its stored cells back
      // and leaves the form in edit mode with the typed texts. Otherwise the local edit lock is
      // cleared and the input window drops to browse mode (editMode 1) with its button hidden.
      if (replaceActiveRecord()[0].startsWith("*")) {
        activeRecord.content = storedContent;
        repaint();
        return;
      }
      // Only the local edit lock is cleared after the save; its server side is not touched here.
      activeRecord.editLock = "";
      repaint();
      inputLayer.editMode = 1;
      inputLayer.captionLength = 0;
      ((LayerWindow)inputLayer.layerWindows.firstElement()).name = "Browse Record";
      ((JButton)focusOrder.lastElement()).setVisible(false);
      inputLayer.repaint();

      User.getUserCode().postReplaceRecord(this, activeRecord);
      repaint();
      ((JComponent)focusOrder.firstElement()).requestFocusInWindow();
    }
    else inputLayer.moveFocusFurther(pushedField);
  }

  /**
   * A refusal is returned in the same shape as a server error, a single entry starting with "*",
   * so callers test only reply[0].
   */
  public final String[] replaceActiveRecord() {
    String[] responce = new String[1];

    if (!FieldDescriptor.isModeU()) {
      Utils.showMessage("You have no rights to update content. Sorry.");
      responce[0] = "* You have no rights to update content. Sorry.";
      return responce;
    }
    
    responce = SpravRequests.getSpravInstance().replaceRecord(this);
    return responce;
  }

  @Override
  public void doubleClick(MouseEvent e) {
    if (AppState.toolBox == null) {
      sorted = !sorted;
      SpravFieldWindow w;
      boolean hit = false;
      LayerWindow lWin;
      for (int i = 1; i < layerWindows.size(); i++) {
        lWin = (LayerWindow)layerWindows.elementAt(i);
        int x = e.getX();
        int y = e.getY();
        // In Vista style, y is shifted up by 10 and each checked window's captionHeight is set to
        // 20 before the hit test.
        if (AppState.vistaStyle) { y -= 10; lWin.captionHeight = 20; }
        if (x < lWin.dx + lWin.x && x > lWin.x && y < lWin.captionHeight + lWin.y && y > lWin.y) {
          if (sorted) {
            User.setWaitCursor();
            // The "! " prefix marks the sorted column; dropSort and applyCustomOrder remove it.
            lWin.name = "! " + lWin.name;
            w = (SpravFieldWindow)lWin;
            long maxId = 0;
            int maxElemLen = 0;
            for (int j = 0; j < records.size(); j++) {
              SpravRecord rec = (SpravRecord)records.elementAt(j);
              String el = rec.content[w.columnIndex];
              if (maxElemLen < el.length()) maxElemLen = el.length();
              if (maxId < rec.recordId) maxId  = rec.recordId;
            }
            // When every cell in the column is empty, the sort is refused.
            if (maxElemLen > 0) {
              StringSorter ss = new StringSorter(records.size(), 100, records.size(), 100);
              // Each key is the cell text padded with char 1 up to the longest cell, then the
              // record id padded with zeros, so all keys have the same length and equal cells
              // still give distinct keys in id order. With a longest cell of 5 characters and a
              // largest id of 123, cell "ab" of record 7 becomes "ab", three padding chars, "007".
              // In a number column the text is its value as 16 hex digits that sort as the value.
              boolean byValue = ((InputField)fields.elementAt(w.columnIndex)).type.matches("Integer|Decimal.*|Currency|Percent");
              // Number keys are always 16 hex digits long, so their padding is 16 characters; text
              // padding is as long as the longest cell.
              String padding = "\001".repeat(byValue ? 16 : maxElemLen), zeros = "0".repeat(("" + maxId).length());
              // Progress is reported about every 5%. With 40 records step is 2; with fewer than 20
              // it is 0, so every row after the first reports.
              int step = records.size() / 20;
              int nextReport = step;
              long start = System.currentTimeMillis();
              for (int j = 0; j < records.size(); j++) {
                SpravRecord rec = (SpravRecord)records.elementAt(j);
                String el = rec.content[w.columnIndex];
                // An empty cell becomes char 1, so it sorts before any real text.
                if (el.isEmpty()) el = "\001";
                // Negative values get all bits flipped, others only the sign bit; a cell that is no
                // number sorts first, as an empty one.
                if (byValue) try {
                  // Adding 0.0 turns -0.0 into 0.0. Worked keys: 1.0 has bits 3ff0000000000000 and
                  // its sign bit flips to give bff0000000000000, while -1.0 has all its bits
                  // flipped to give 400fffffffffffff, so -1 sorts before 1.
                  long bits = Double.doubleToLongBits(Double.parseDouble(el) + 0.0);
                  el = String.format("%016x", bits ^ (bits >> 63 | Long.MIN_VALUE));
                } catch (NumberFormatException notNumber) { el = "\001"; }
                String id = "" + rec.recordId;
                // The key is the cell padded to the fixed width, then the id left-padded with
                // zeros to the width of the largest id.
                ss.insert(el + padding.substring(el.length()) + zeros.substring(Math.min(id.length(), zeros.length())) + id, j);
                if (j > nextReport) {
                  int pcs = (int)(100. * j / records.size());
                  MainPanel.mainPanel.statusBar.showMessage("sorted " + pcs + "%");
                  MainPanel.mainPanel.statusBar.paintImmediately(0, 0, 200, 20);
                  nextReport += step;
                }
                // Stops building keys if sorted has been cleared meanwhile, and leaves it cleared.
                if (!sorted) { sorted = false; break; }
              }
              if (sorted) {
                MainPanel.mainPanel.statusBar.showMessage("" + records.size() + " records have been sorted in " + (System.currentTimeMillis() - start) + " msec");
                MainPanel.mainPanel.statusBar.paintImmediately(0, 0, 200, 20);
                sortedRecords = new Vector(records.size());
                // The returned order gives indices into records, because each key was inserted
                // with its row index j.
                sortIndex = ss.sort();
                for (int j = 0; j < sortIndex.length; j++) {
                  SpravRecord rec = (SpravRecord)records.elementAt(sortIndex[j]);
                  sortedRecords.add(rec);
                }
              }
            }
            else {
              MainPanel.mainPanel.statusBar.showMessage("The field contains no content. Sorting is stopped.");
              sorted = false;
            }
            User.setDefaultCursor();
          }
          hit = true;
        }
        // When this double-click turned the sort off, every column caption loses the marker.
        if (!sorted & lWin.name.startsWith("! "))lWin.name = lWin.name.substring(2);
      }
      // With no caption hit, the sort is cleared and the clicked row is entered. Example:
      // captionHeight 20, column captionHeight 20, verticalSpread 18, clickY 94 and topRecord 0
      // give row (94 - 40) / 18 = 3.
      if (!hit) {
        sorted = false;
        if (records != null) {
          int clickY = e.getY();
          w = (SpravFieldWindow)layerWindows.elementAt(1);
          // Finds the row under the pointer, measured below both the layer caption and the first
          // column's caption, offset by that column's first shown row. Above the first row it
          // takes the first record.
          activeRecord = (clickY - captionHeight - w.captionHeight) / verticalSpread + w.topRecord;
          if (activeRecord >= records.size()) activeRecord = records.size() - 1;
          if (activeRecord < 0) activeRecord = 0;
          enter(0);
        }
      }
      else {
        // A sort change always starts the view at its first row.
        activeRecord = 0;
      }
      if (scrollBar != null) scrollBar.setValue(activeRecord);
      repaint();
    }
    else enter(0);
  }

  @Override
  public void setF2Link(Layer l) {
    // A null layer clears the service link.
    if (l == null) {
      f2LinkLayerName = "";
      f2LinkLayerType = "";
    }
    else {
      f2LinkLayerName = l.layerName;
      f2LinkLayerType = l.layerType;
    }
  }

  @Override
  public void openServiceMenu() {
    if (!User.getUserCode().preOpenServiceMenu(this, f2LinkLayerName)) return;

    if (f2LinkLayerName.length() == 0) {
      if (!FieldDescriptor.isModeB()) return;
      AppState.reloadPending = true;
      new DummyLayer();
      repaint();
    }
    else {
      if (f2LinkLayerType.equals("Menu Layer")) {
        MenuLayer menu = new MenuLayer(f2LinkLayerName);
        menu.flagIsServiceMenu = true;

        User.getUserCode().postOpenServiceMenu(this, f2LinkLayerName);
      }
    }
  }

  /**
   * Set while a background delete or an import runs; importContent's loop runs only while it stays
   * true, so clearing it stops an import.
   */
  public boolean importing = false;

  @Override
  public void getServerResponce(String[] responce) {
    if (currentCommand.equals("Read Sprav Content")) {
      if (responce[0].startsWith("*")) {
        Utils.showMessage("SL : " + responce[0]);
        return;
      }
      else loadRecords(responce);
      User.getUserCode().contentUpdatedAsynchronously(this);
      return;
    }

    if (currentCommand.equals("Download Image")) {
      if (responce[0].startsWith("*")) Utils.showMessage("SL : " + responce[0]);
      else handleImageDownload(responce);
      return;
    }

    Utils.showMessage("SL : " + responce[0]);
  }

  /**
   * Reply layout used here: [1] column name, [2] record id, [5] the image as Base64. The image is
   * dropped if the user has moved to another row since the request.
   */
  public final void handleImageDownload(String[] responce) {

    if (responce[0].startsWith("*")) return;

    String colName = responce[1];
    long requestedRecordId = Long.parseLong(responce[2]);
    long activeRecordId = getActiveRecordId();
    if (activeRecordId != requestedRecordId) return;

    try {
      byte[] imgData = Base64Codec.decode(responce[5]);
      ImageIcon im = new ImageIcon(imgData);
      Image image = im.getImage();
// find the window where the image is
      for (int i = 0; i < layerWindows.size(); i++) {
        LayerWindow w = (LayerWindow)layerWindows.elementAt(i);
        if (w.name.equals(colName)) {
          ((SpravFieldWindow)w).image = image;
          repaint();
          break;
        }
      }
    }
    catch(Exception e) {
      Utils.showMessage("SpravLayer : createImage : e = " + e);
    }
  }

  /**
   * Parses the flat reply of a content read. reply[0] is the record count. Each record then takes
   * cellCount + 4 entries: id, parent id, edit lock, enter lock, then one entry per field. With 3
   * fields the stride is 7, so record 1 has its id at index 8 and its cells at 12 to 14.
   */
  public void loadRecords(String[] reply) {
    // The sorted view would keep the old record objects, so it is dropped.
    dropSort();
    // Any dropSort has already run, so activeRecord indexes records here and the lookup below
    // finds the right row.
    int recordCount = Integer.parseInt(reply[0]);
    int cellCount = this.fields.size();
    // The old index and id let the same row stay selected after a reload.
    int ar = activeRecord;
    long activeRecordId;
    boolean activeRecordFound = false;
    if (records == null || records.size() == 0) activeRecordId = -1; else {
      activeRecordId = ((RecordValue)records.elementAt(activeRecord)).recordId;
    }
    if (recordCount > 0) records = new Vector(recordCount);
    else records = new Vector();
    for (int i = 0; i < recordCount; i++) {
// add record
      SpravRecord rec = new SpravRecord(this.fields.size());
      rec.recordId = Long.parseLong(reply[i * (cellCount + 4) + 1].trim());
      rec.parentRecordId = Long.parseLong(reply[i * (cellCount + 4) + 2].trim());
      rec.editLock = reply[i * (cellCount + 4) + 3];
      rec.enterLock = reply[i * (cellCount + 4) + 4];
      for (int j = 0; j < cellCount; j++) {
        String cell = reply[i * (cellCount + 4) + j + 5];
        rec.content[j] = cell;
      }
      records.add(rec);
      if (activeRecordId == rec.recordId) {
        this.activeRecord = i;
        activeRecordFound = true;
      }
      repaint();
    }
    // When the old row is gone, the cursor keeps its old index, clamped. Example: active 9 of 10
    // rows and 4 new rows gives 3; with no rows before, or an empty result, it gives 0.
    if (!activeRecordFound) {
      if (activeRecordId == -1) this.activeRecord = 0;
      else {
        if (ar > records.size() - 1) {
          this.activeRecord = records.size() - 1;
          if (this.activeRecord < 0) this.activeRecord = 0;
        }
        else this.activeRecord = ar;
      }
    }
    // The scroll bar is created on demand only once there is more than one row; with one row or
    // none its range is set to zero.
    if (records.size() > 1) {
      if (scrollBar != null) scrollBar.setValues(this.activeRecord, 1, 0, records.size());
      else ensureScrollBar();
    }
    else if (scrollBar != null) scrollBar.setValues(this.activeRecord, 1, 0, 0);
    repaint();
  }

  @Override
  public void setStyle(SpravLayer sl, SpravRecord spr) {
    Layer layer = inputLayer != null && inputLayer.isShowing() ? inputLayer : this;
    LayerWindow lWin = null;
    MenuOptions mo;
    if (AppState.toolBox.menuOptions != null) {
      mo = AppState.toolBox.menuOptions;
      lWin = MenuOptions.getMainWindow();
    }
    if (AppState.toolBox.tableOptions != null) {
      lWin = AppState.toolBox.tableOptions.getSelectedWindow();
    }
    if (AppState.toolBox.docsOptions != null) {
      lWin = AppState.toolBox.docsOptions.getSelectedWindow();
    }
    if (AppState.toolBox.customOptions != null) {
      lWin = AppState.toolBox.customOptions.getSelectedLayerWindow();
    }
    if (AppState.toolBox.textOptions != null) {
      lWin = AppState.toolBox.textOptions.getSelectedWindow();
    }
    // With a UI element chosen in the options there is no window selected: the layer's own takes the style.
    if (lWin == null) lWin = (LayerWindow) layer.layerWindows.firstElement();
    // Integer.parseInt throws on a cell that is not a number, so every style cell must hold one.
    lWin.textColor = new Color(Integer.parseInt(User.getField(sl, spr, "C1")));
    lWin.backColor = new Color(Integer.parseInt(User.getField(sl, spr, "C2")));
    lWin.selectedTextColor = new Color(Integer.parseInt(User.getField(sl, spr, "C3")));
    lWin.selectionColor = new Color(Integer.parseInt(User.getField(sl, spr, "C4")));
    lWin.captionTextColor = new Color(Integer.parseInt(User.getField(sl, spr, "C5")));
    lWin.captionBackColor = new Color(Integer.parseInt(User.getField(sl, spr, "C6")));
    lWin.frameColor = new Color(Integer.parseInt(User.getField(sl, spr, "C7")));
    lWin.borderStyle = Integer.parseInt(User.getField(sl, spr, "Border style"));
    String fName = User.getField(sl, spr, "Caption Font");
    String size = User.getField(sl, spr, "Caption Font Size");
    String style = User.getField(sl, spr, "Caption Font Style");
    // Fonts are set on the layer, not on the window, so they apply to all of its windows.
    layer.captionFont = new Font(fName, Integer.parseInt(style), Integer.parseInt(size));
    fName = User.getField(sl, spr, "Content Font");
    size = User.getField(sl, spr, "Content Font Size");
    style = User.getField(sl, spr, "Content Font Style");
    layer.font = new Font(fName, Integer.parseInt(style), Integer.parseInt(size));
    if (AppState.toolBox.menuOptions != null) AppState.toolBox.menuOptions.loadCurrentFont();
    if (AppState.toolBox.tableOptions != null) AppState.toolBox.tableOptions.syncFontControls();
    if (AppState.toolBox.docsOptions != null) AppState.toolBox.docsOptions.syncFontControls();
    if (AppState.toolBox.customOptions != null) AppState.toolBox.customOptions.syncFontControls();
    layer.repaint();
  }
  
  /**
   * Rebuilds the input form from the model's rows. Row i, column 0 names field i, and the last row
   * gets the button. The column windows are then rebuilt and the element components recreated.
   */
  public final void applyTableModel(AbstractTableModel model) {
    int rowCount = model.getRowCount();
    int colCount = model.getColumnCount();
    inputLayer.removeAll();
    for (int i = 0; i < rowCount; i++) {
      String fieldName = (String)model.getValueAt(i,0);
      Object fieldType = model.getValueAt(i,1);
      boolean compulsory = ((Boolean)model.getValueAt(i,2)).booleanValue();
      Object group = model.getValueAt(i,3);
      InputField f = (InputField)fields.elementAt(i);
      if (i == rowCount -1) placeButton(fieldName, f); else placeLabel(fieldName, f);
    }
    rebuildWindows();
    if (inputLayer.elements != null) {
      for (int i = 0; i < inputLayer.elements.size(); i++) {
        LayerElement le = (LayerElement)inputLayer.elements.elementAt(i);
        le.createComponent(inputLayer);
      }
    }
    setLastField(this);
  }

  /**
   * The last field's caption is a button with the field's name. As in placeLabel, each listener is
   * removed before it is added, so repeated calls register it only once.
   */
  public final void placeButton(String fName, InputField f) {
    JButton b = f.button;
    b.setText(fName);

    b.removeMouseListener(inputLayer);
    b.removeMouseMotionListener(inputLayer);
      b.addMouseListener(inputLayer);
      b.addMouseMotionListener(inputLayer);
    inputLayer.add(b);
    
    InputTextField jtf = f.textField;
    jtf.removeFocusListener(inputLayer);
    jtf.removeKeyListener(inputLayer);
    jtf.removeMouseListener(inputLayer);
    jtf.removeMouseMotionListener(inputLayer);
      jtf.addMouseListener(inputLayer);
      jtf.addMouseMotionListener(inputLayer);
      jtf.addKeyListener(inputLayer);
      jtf.addFocusListener(inputLayer);
    inputLayer.add(jtf);

    f.setColorAndSize(inputLayer);
  }

  /**
   * Gives a field a caption label and wires the label and the text field to the input layer, once
   * each.
   */
  public final void placeLabel(String fName, InputField f) {
    JLabel l = f.label;
    l.setText(fName);
    
    l.removeMouseListener(inputLayer);
    l.removeMouseMotionListener(inputLayer);
      l.addMouseListener(inputLayer);
      l.addMouseMotionListener(inputLayer);
    inputLayer.add(l);
    
    InputTextField jtf = f.textField;
      
    jtf.removeFocusListener(inputLayer);
    jtf.removeKeyListener(inputLayer);
    jtf.removeMouseListener(inputLayer);
    jtf.removeMouseMotionListener(inputLayer);
    jtf.addMouseListener(inputLayer);
    jtf.addMouseMotionListener(inputLayer);
    jtf.addKeyListener(inputLayer);
    jtf.addFocusListener(inputLayer);
    inputLayer.add(jtf);

    f.setColorAndSize(inputLayer);
  }

  /**
   * Keeps window 0, the layer itself, and makes one column window per visible field, passing the
   * field's index. Example: dx 610, scrollbarWidth 16 and 3 visible fields give width 194 at x 5,
   * 199 and 393.
   */
  void rebuildWindows() {
    LayerWindow win = (LayerWindow)layerWindows.firstElement();
    layerWindows = new Vector();
    layerWindows.add(win);
    int n = 0;
    for (int i =0; i < fields.size(); i++) {
      InputField a = (InputField)fields.elementAt(i);
      if (a.visible) n++;
    }

    if (n > 0) {
      int width = (dx - 10 - Layer.scrollbarWidth) / n;
      int height = dy - 30;

      int k = 0;
      for (int i = 0; i < fields.size(); i++) {
        InputField f = (InputField)fields.elementAt(i);
        if (f.visible) {
          SpravFieldWindow w = new SpravFieldWindow(k++ * width + 5, 20, width, height, f.name, this, i);
            layerWindows.add(w);
        }
      }

      matchFieldsToWindows(this);

      layoutWindows(width, height, 20);
    
      // A new bar starts with a zero range until content is loaded.
      if (scrollBar == null) {
        ensureScrollBar();
        scrollBar.setValues(0, 1, 0, 0);
      }
    }
  }

  /**
   * Column widths are scaled to the layer: with a layer width of 600 and saved widths of 100 and
   * 200, they become 200 and 400. The saved widths are re-read only when missing or too few; with
   * a total of 0, equal widths are used. The y argument is not read, and every column is placed at
   * y 20.
   */
  public final void layoutWindows(int width, int height, int y) {
    LayerWindow lWin = (LayerWindow)layerWindows.firstElement();
    int r = lWin.backColor.getRed();
    int g = lWin.backColor.getGreen();
    int b = lWin.backColor.getBlue();

    int x = 0;
    int layerWidth = dx - 10 - Layer.scrollbarWidth;

    if (windowWidths == null || windowWidths.length < layerWindows.size() - 1) {
      windowWidths = new int[layerWindows.size() - 1];
      totalWidth = 0;
      for (int i = 1; i < layerWindows.size(); i++) {
        SpravFieldWindow w = (SpravFieldWindow)layerWindows.elementAt(i);
        windowWidths[i - 1] = w.dx;
        totalWidth += w.dx;
      }
    }
    for (int i = 1; i < layerWindows.size(); i++) {
      SpravFieldWindow w = (SpravFieldWindow)layerWindows.elementAt(i);
      if (totalWidth > 0) {
        w.dx = (int)( (double)layerWidth * (double)windowWidths[i - 1] / (double)totalWidth);
        w.x = x + 5;
      }
      else {
        w.dx = width;
        w.x = (i - 1) * width + 5;
      }
      x += w.dx;
      w.dy = height;
      w.y = 20;
      // Each column is tinted 2 units darker per index than window 0, never below 20: a base of
      // 200 gives 198, 196 and so on.
      int rc = r - i * 2;
      if (rc <= 20) rc = 20;
      int gc = g - i * 2;
      if (gc <= 20) gc = 20;
      int bc = b - i * 2;
      if (bc <= 20) bc = 20;
      w.backColor = new Color(rc, gc, bc);
    }
  }

  /**
   * Saves the design. For a new layer it also sets default access, clears the server content and
   * creates content from the cached definitions.
   */
  public final boolean saveNewLayer(boolean flagNew) {
    if (!SpravRequests.getSpravInstance().saveLayerDesign(this)) return false;
    if (flagNew) {
      newLayerFlag = flagNew;
      layerAccess = "Default Access";
      layerAttribute = "Default Layer";
      SpravRequests.getSpravInstance().deleteAllContent(this);
      SpravRequests.getSpravInstance().createContentFromDefs(ArrayCache.get(layerName), this);
    }
    return true;
  }

  /**
   * Gap between the bottom of the first non-image column and the layer's bottom edge;
   * setWindowsStyle keeps this gap when the layer changes size.
   */
  public int bottomMargin = 0;

  /**
   * Reads the design sections in a fixed order, each read returning the next index: layer
   * parameters, input fields, windows, UI elements, then the input form's parameters, windows and
   * elements, then the reports. The last four entries are always the two links, and
   * buildDesignStrings writes the sections in this same order.
   */
  public void loadDesign(String[] defs, boolean ghost, Vector root) {
    int n = 0;
    n = readLayerParams(defs, n);
    n = readLayerInputFields(defs, n);
    createLayerWindows();
    n = readLayerWindows(defs, n);
    n = readLayerUIElements(defs, n);
    inputLayer = new InputLayer(this);
    // One entry between the layer's sections and the form's sections is skipped.
    n++;
    n = inputLayer.readLayerParams(defs, n);
    n = inputLayer.readLayerWindows(defs, n);
    n = inputLayer.readLayerUIElements(defs, n);

    for (int i =0; i < fields.size(); i++) {
      InputField f = (InputField)fields.elementAt(i);
      inputLayer.add(f.textField);
      f.textField.setFont(inputLayer.font);
      f.textField.addMouseListener(inputLayer);
      f.textField.addMouseMotionListener(inputLayer);
      f.textField.addKeyListener(inputLayer);
      f.textField.addFocusListener(inputLayer);
      f.textField.setText("");
      // placeButton and placeLabel remove the listeners just added and add them again, so each is
      // still registered once.
      if (i == fields.size() - 1) placeButton(f.name, f); else placeLabel(f.name, f);
      f.ownerLayer = inputLayer;
    }
    mainPanel = MainFrame.mainPanel;
    this.root = root;

    n = readReports(defs, n);
    // With reports present, a chooser is placed at the top right, 150 pixels wide, with a first
    // item that matches no report.
    if (reports.size() > 0) {
      reportSelector = new JComboBox();
      reportSelector.addItem("Choose a report");
      for (int i = 0; i < reports.size(); i++) {
        ReportLayer r = (ReportLayer)reports.elementAt(i);
        reportSelector.addItem(r.layerName);
      }
      reportSelector.setBounds(dx - 150 - 5, 1, 150, 18);
      reportSelector.addActionListener(this);
      reportSelectorPanel = new SpravArrowPanel(reportSelector);
      add(reportSelector);
      add(reportSelectorPanel);
    }
    setLastField(this);

    setBounds(x, y, dx, dy);
    setLayout(null);
    inputLayer.setBounds(inputLayer.x, inputLayer.y, inputLayer.dx, inputLayer.dy);
    inputLayer.setLayout(null);
    inputLayer.root = root;
    linkLayerName = defs[defs.length - 4];
    linkLayerType = defs[defs.length - 3];
    f2LinkLayerName = defs[defs.length - 2];
    f2LinkLayerType = defs[defs.length - 1];

    // With ghost set, the layer is not added to root and not shown.
    if (!ghost) {
      removeMouseListener(this);
      removeMouseMotionListener(this);
        addMouseMotionListener(this);
        addMouseListener(this);
      addLayer(root);
      shadow.setVisible(!AppState.suppressRepaint);
      setVisible(!AppState.suppressRepaint);
      if (!AppState.suppressRepaint) {
        if (layerWindows.size() > 1) {
          ensureScrollBar();
          scrollBar.setValues(0, 0, 0, 0);
          scrollBar.resize();
        }
      }
    }

    // bottomMargin is taken from the first column window whose field is not an image; windows with
    // a negative column index are skipped.
    for (int i = 1; i < layerWindows.size(); i++) {
      LayerWindow w = (LayerWindow)layerWindows.elementAt(i);
      if (w.columnIndex < 0) continue;
        InputField df = (InputField)fields.elementAt(w.columnIndex);
        if (df.type.equals("Image")) continue;
        bottomMargin = dy - w.y - w.dy;
      break;
    }
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    String selectedReport = (String)((JComboBox)e.getSource()).getSelectedItem();

    // Reports open only while the toolbox is closed. The first item, "Choose a report", matches no
    // report, and an open report is not stacked again.
    if (AppState.toolBox != null) return;

    ReportLayer r;
    for (int i = 0; i < reports.size(); i++) {
      r = (ReportLayer)reports.elementAt(i);
      if (r.layerName.equals(selectedReport) && !root.contains(r)) {
        r.showOver(root);
        User.restoreKeyboardFocus();
        MainRepaintTask t = new MainRepaintTask();
        SwingUtilities.invokeLater(t);
        break;
      }
    }
  }

  @Override
  public boolean deleteLayer() {
    return SpravRequests.getSpravInstance().deleteLayer(layerName);
  }  

  /**
   * File format: a line with a tab and its label, a line with a double quote and its label, the
   * field names joined by tabs, then one line per row with each cell in double quotes, joined by
   * tabs. Rows follow the shown order, which is the sorted view when sorted. Example: fields Name
   * and Qty with cells pen and 3 give "pen", a tab, "3".
   */
  public void exportContent(File file) {
    int n = 0;
    PrintWriter out = null;
    try {
      out = new PrintWriter(file);
      String delim = "\"";
      out.println('\t' + " - field delimeter");
      out.println(delim.charAt(0) + " - field brackets");
      for (int i = 0; i < fields.size(); i++) {
        InputField f = (InputField)fields.elementAt(i);
        out.print(f.name);
        if (i < fields.size() - 1) out.print('\t');
      }
      out.println();
      SpravRecord spr;
      for (int i = 0; i < records.size(); i++) {
        if (sorted) spr = (SpravRecord)sortedRecords.elementAt(i);
        else spr = (SpravRecord)records.elementAt(i);
        for (int j = 0; j < fields.size(); j++) {
          String s = delim.charAt(0) + spr.content[j] + delim.charAt(0);
          out.print(s);
          if (j < fields.size() - 1) out.print('\t');
        }
        out.println();
        n++;
      }
    }
    catch(Exception e) {
      Utils.showMessage("SpravLayer : exportContent : e = " + e);
    }
    try {
      out.flush();
      out.close();
    }
    catch(Exception ee) {
    }
    Utils.showMessage("Content export is finished : exported " + n + " records");
  }

  /**
   * Runs the import on a SpravFileLoader thread.
   */
  public void importContentInBackground(File f) {
    SpravFileLoader sfl = new SpravFileLoader(this, f);
    sfl.start();
  }

  /**
   * Reads the format written by exportContent, but the tab delimiter is fixed and the two header
   * lines are skipped unread. Column names are matched to field labels, and empty names are
   * dropped. Each full row is appended locally and on the server, retrying while the server
   * returns -1 and importing is set.
   */
  public final void importContent(File f) {
    BufferedReader br = null;
    try {
      br = new BufferedReader(new FileReader(f));
      if (f != null) {
        // The selection starts on the last record, so each arrowDown after an append lands on the
        // new record. Rows never read start an empty list.
        if (records == null) records = new Vector();
        if (records.size() == 0) activeRecord = 0; else activeRecord = records.size() - 1;
        String line = br.readLine();
        String delim = "\t";
        line = br.readLine();

        line = br.readLine();
        Vector cNames = new Vector();
        boolean flagRun = true;
        // Splits the header line at each tab; the last name ends at the end of the line.
        while(flagRun) {
          int before;
          int after;
          before = line.indexOf(delim);
          after = before;
          if (before == -1) {
            after = line.length();
            flagRun = false;
          }
          String cName = line.substring(0, after);
          if (cName.length() > 0) {
            cNames.add(cName);
          }
          if (flagRun) line = line.substring(after + 1);
        }
        int n = 0;
        importing = true;
        String title = "";
        // Clearing importing stops the import before the next line. n counts every line read,
        // including blank ones.
        while (importing && (line = br.readLine()) != null) {
          if (line.length() > 0) {
            int c = 0;
            flagRun = true;
            SpravRecord spr = new SpravRecord(fields.size(), 0L);
            while(flagRun) {
              int before;
              int after;
              before = line.indexOf(delim);
              after = before;
              if (before == -1) {
                after = line.length();
                flagRun = false;
              }
              String cell = line.substring(0, after);
              String cName = (String)cNames.elementAt(c);
              c++;
              if (cell.length() > 0) {
                // A cell that starts with a quote loses its first and last character, so "pen"
                // becomes pen.
                if (cell.startsWith("\"")) {
                  cell = cell.substring(1, cell.length() -1);
                }
                for (int i = 0; i < fields.size(); i++) {
                  InputField field = (InputField)fields.elementAt(i);
                  JLabel jl = field.label;
                  String fName = jl.getText();
                  if (fName.equals(cName)) {
                    User.setField(this, spr, cName, cell);
                    break;
                  }
                }
              }
              // The record is added only when the line reaches the last column name. Cells beyond
              // that are ignored, and a line with fewer cells than names ends the loop without
              // adding anything.
              if (c < cNames.size()) {
                if (flagRun) line = line.substring(after + 1);
              }
              else {
                records.add(spr);
                int tryNumber = 1;
                spr.recordId = SpravRequests.getSpravInstance().appendRecord(this);
                while (spr.recordId == -1 && importing) {
                  Utils.showMessage("Importing content : imported " + n + " records trying again(try number) = " + ++tryNumber);
                  System.out.println("Importing content : imported " + n + " records trying again(try number) = " + ++tryNumber);
                  repaint();
                  spr.recordId = SpravRequests.getSpravInstance().appendRecord(this);
                }
                // Moves the cursor to the row just appended.
                arrowDown();
                break;
              }
            }
          }
          n++;
          scrollBar.setValues(activeRecord, 1, 0, records.size());
          Utils.showMessage("Importing content : imported " + n + " records " + title);
          repaint();
        }
        Utils.showMessage("Importing content finished : imported " + n + " records " + title);
      }
    }
    catch(Exception e) {
        Utils.showMessage("SpravLayer : importContent : e = " + e);
    }
    try {
        br.close();
    }
    catch(Exception ee) {
    }
  }

  /**
   * The design strings are packed by ZipCodec into one line of the chosen file.
   */
  public void exportDesign() {
    Utils.setWaitCursor();
    JFileChooser fc = new JFileChooser();
    Utils.setDefaultCursor();
    int result = fc.showSaveDialog(MainPanel.getTopContainer());
    if (result == JFileChooser.APPROVE_OPTION) {
      Utils.setWaitCursor();
      File f = fc.getSelectedFile();
      try {
        String[] mess = buildDesignStrings();
        PrintWriter out = new PrintWriter(f);
        out.println(ZipCodec.encode(mess));
        out.flush();
        out.close();
        Utils.showMessage("Sprav design has been saved in " + f.getAbsolutePath());
      }
      catch(Exception e) {
        Utils.showMessage("SpravLayer : exportDesign : e = " + e);
      }    
      Utils.setDefaultCursor();
    }
  }

  /**
   * Starts with the command name and session name, then writes the sections in loadDesign's order:
   * layer, form, a report count followed by each report, and finally the four link entries.
   */
  public final String[] buildDesignStrings() {
    Vector v = new Vector();
    v.add("Save Sprav Design");
    v.add(AppState.sessionName);
    
    saveLayerParams(v);
    saveLayerInputFields(v);
    saveLayerWindows(v);
    saveLayerUIElements(v);
    // A missing form or report list is created first, so the output always has these sections.
    if (inputLayer == null) inputLayer = new InputLayer(this);
    inputLayer.saveLayerParams(v);
    inputLayer.saveLayerWindows(v);
    inputLayer.saveLayerUIElements(v);
    if (reports == null) reports = new Vector();
    v.add("" + reports.size());
    for (int i = 0; i < reports.size(); i++) {
      ReportLayer r = (ReportLayer)reports.elementAt(i);
      r.saveLayerParams(v);
      r.saveFields(v);
      r.saveLayerWindows(v);
      r.saveLayerUIElements(v);
    }

// link names
    v.add(linkLayerName);
    v.add(linkLayerType);
    v.add(f2LinkLayerName);
    v.add(f2LinkLayerType);

    String[] mess = new String[v.size()];
    for (int i = 0; i < v.size(); i++) mess[i] = (String)v.elementAt(i);

    return mess;
  }

  /**
   * Reads a design written by exportDesign. The first three decoded entries are dropped, as
   * showLockOwners also does. The layer is taken out of root and the main panel and loaded again
   * as a shown layer, keeping its own title and name. Links and supported-field settings from the
   * file are cleared.
   */
  public void importDesign() {
    Utils.setWaitCursor();
    JFileChooser fc = new JFileChooser();
    Utils.setDefaultCursor();
    int result = fc.showOpenDialog(MainPanel.getTopContainer());
    if (result == JFileChooser.APPROVE_OPTION) {
      Utils.setWaitCursor();
      File f = fc.getSelectedFile();
      Utils.showMessage("Reading Table design from " + f.getAbsolutePath());
      try {
        FileInputStream is = new FileInputStream(f);
        byte[] b0 = new byte[is.available()];
        is.read(b0, 0, b0.length);
        String zippedDefs = new String(b0);
        is.close();
        
        String[] allDefs = ZipCodec.decode(zippedDefs, -1);
        String[] defs = new String[allDefs.length - 3];
        for (int i = 0; i < defs.length; i++) {
          defs[i] = allDefs[i + 3];
        }
        // A design of another kind of layer is refused before this layer changes.
        if (!defs[1].equals(layerType)) throw new IllegalArgumentException(defs[1]);
        String title = layerName;

        setVisible(false);
        shadow.setVisible(false);
        root.remove(this);
        mainPanel.removeLayer(this);
        this.shadow = null;
        loadDesign(defs, false, MainPanel.layers);
        for (int i = 0; i < fields.size(); i++) {
          InputField field = (InputField)fields.elementAt(i);
          field.supportedField = "";
        }

        LayerWindow w = (LayerWindow)layerWindows.firstElement();
        w.name = title;
        layerName = title;
        linkLayerName = "";
        linkLayerType = "";
        f2LinkLayerName = "";
        f2LinkLayerType = "";
      }
      catch(Exception e) {
        Utils.showMessage("SpravLayer : importDesign : e = " + e);
      }    
      Utils.setDefaultCursor();
      repaint();
    }
  }

  /**
   * Gives null when the layer has no fields; otherwise a record with one cell per field.
   */
  public final SpravRecord newBlankRecord() {
    if (fields == null || fields.size() == 0) return null;
    return new SpravRecord(fields.size());
  }

  /**
   * Sends "Unlock Record To Edit" for rec and returns the raw reply.
   */
  public final String[] unlockRecord(SpravRecord rec) {
    return SpravRequests.getSpravInstance().unlockRecord(this, rec);
  }

  /**
   * Sends "Lock Record To Edit" for rec and returns the raw reply.
   */
  public final String[] lockRecord(SpravRecord rec) {
    return SpravRequests.getSpravInstance().lockRecord(this, rec);
  }

  /**
   * Opens a read-only table built from a packed design stored as a class resource. Given a layer,
   * it lists the owners of the enter lock on that layer's active row as "Record Lock Owners";
   * given null, it lists the users online. It opens nothing when one of these two tables is
   * already on top.
   */
  public static void showLockOwners(Layer forLayer) {
    Layer lastLayer = (Layer)MainPanel.layers.lastElement();
    if (lastLayer == null) return;
    if (lastLayer.layerName.equals("Record Lock Owners")) return;
    if (lastLayer.layerName.equals("Users Online")) return;

    String[] defs = null;
    try {
      URL designURL = MainPanel.class.getResource("pics/" + "LockOwnersSprav.png");
      InputStream is = designURL.openStream();
      byte[] b0 = is.readAllBytes();
      String zippedDefs = new String(b0);
      String[] allDefs = ZipCodec.decode(zippedDefs, -1);
      defs = new String[allDefs.length - 3];
      for (int i = 0; i < defs.length; i++) defs[i] = allDefs[i + 3];
      is.close();
    }
    catch(Exception e) {
    }
    // The design and content are loaded directly, not through the server, and the reply is parsed
    // by loadRecords like any content read.
    SpravLayer s = new SpravLayer();
    s.layerType = "Table Layer";
    String[] responce;
    if (forLayer != null) {
      responce = SpravRequests.getSpravInstance().getEnterLockOwners(forLayer.layerName, forLayer.getActiveRecord().recordId);
    }
    else responce = SpravRequests.getSpravInstance().getPeopleOnline();
    s.loadDesign(defs, false, MainPanel.layers);
    if (forLayer != null) s.layerName = "Record Lock Owners";
    else s.layerName = "Users Online";
    LayerWindow lWin = (LayerWindow)s.layerWindows.firstElement();
    lWin.name = s.layerName;
    s.loadRecords(responce);
    s.activeRecord = 0;
  }

  @Override
  public void reloadDesign(String[] newDefs) {
    // newDefs is not read; the design is requested from the server again.
    SpravRequests.getSpravInstance().reloadDesign(this);
  }

  @Override
  public void reloadContent(String[] newDefs) {
    // The post hook runs even when the pre hook refuses the reload.
    if (User.getUserCode().preReloadContent(this)) SpravRequests.getSpravInstance().readContent(this);

    User.getUserCode().postReloadContent(this);
  }

  /**
   * Turns the active row of the sorted view into its index in records, then drops the sort and
   * the caption marker.
   */
  protected void dropSort() {
    if (!sorted) return;
    // Must run while sorted is still true, so that getActiveRecord reads the sorted view. Example:
    // if sorted position 0 holds records[4], activeRecord becomes 4.
    activeRecord = records.indexOf(getActiveRecord());
    sorted = false;
    for (int i = 1; i < layerWindows.size(); i++) {
      LayerWindow w = (LayerWindow)layerWindows.elementAt(i);
      if (w.name.startsWith("! ")) w.name = w.name.substring(2);
    }
  }

  /**
   * Makes the sorted view the table's saved default order. On success records becomes
   * sortedRecords and the sort flag clears. activeRecord already indexes that list, so the same
   * row stays selected.
   */
  public final void applyCustomOrder() {
    if (records == null || records.size() <= 1) return;

    boolean flagWrite= FieldDescriptor.isModeU();
    if (!flagWrite) {
      Utils.showMessage("You have no rights to change content. Sorry.");
      return;
    }

    Object[] options = { "Save records in that order", "Cancel" };
    int n = JOptionPane.showOptionDialog(MainPanel.getTopContainer(), "The new order will be default for the table", "New Order Warning",
                                    JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
    // Only the first button, "Save records in that order", saves; "Cancel" and closing the dialog do not.
    if (n != JOptionPane.YES_OPTION) return;

    String[] responce = SpravRequests.getSpravInstance().saveSortedContent(this);
    if (!responce[0].startsWith("*")) {
      sorted = false;
      LayerWindow w;
      // Only one caption carries the marker, so the scan stops at the first.
      for (int i = 1; i < layerWindows.size(); i++) {
        w = (LayerWindow)layerWindows.elementAt(i);
        if (w.name.startsWith("! ")) {
          w.name = w.name.substring(2);
          break;
        }
      }
      records = sortedRecords;
    }
    else {
      Utils.showMessage("SL : " + responce[0]);
    }
    repaint();
  } 

  @Override
  public RecordValue getActiveRecord() {
    // Null with no rows; otherwise the row at activeRecord in the shown view.
    if (records == null || records.size() == 0) return null;
    
    if (sorted) {
      return (SpravRecord)sortedRecords.elementAt(activeRecord);
    }
    else {
      return (SpravRecord)records.elementAt(activeRecord);
    }
  }

  @Override
  public long getActiveRecordId() {
    // -1 stands for no rows.
    if (records == null || records.size() == 0) return -1;
    RecordValue rv = getActiveRecord();
    return rv.recordId;
  }

  /**
   * The last entry of focusOrder is the form's button, so the entry before it is the last text
   * field. The field that owns that component is returned; with no match, the loop ends on the
   * last field.
   */
  public final InputField findFocusedField() {
    Component c = (Component)focusOrder.elementAt(focusOrder.size() - 2);
    int i = 0;
    InputField f = null;
    while (i < fields.size()) {
      f = (InputField)fields.elementAt(i);
      if (f.textField == c) break;
      i++;
    }
    return f;
  }

  /**
   * The first button returns YES_OPTION and the second NO_OPTION.
   */
  public static int confirmRetryAdd() {
    Object[] options = { "Yes, try again", "No, Cancel" };
    return JOptionPane.showOptionDialog(Utils.getTopContainer(), "Do you want to attemp to add the record again ?", "Database/Communication Error",
                                         JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
  }

  /**
   * Repeats the server add while the id is -1 and the user chooses to retry. Closing the dialog or
   * choosing No leaves -1 on the record.
   */
  public void ensureRecordId(SpravRecord newRecord) {
    long recordId = newRecord.recordId;
    while(recordId == -1) {
      int n = confirmRetryAdd();
      if (n == JOptionPane.CLOSED_OPTION) break;
      if (n == JOptionPane.NO_OPTION) break;
      if (n == JOptionPane.YES_OPTION) {
        recordId = SpravRequests.getSpravInstance().addRecord(this);
      }
    }
    newRecord.recordId = recordId;
  }

  @Override
  public void setWindowsStyle(int editMode, int n1) {
    super.setWindowsStyle(editMode, n1);

    LayerWindow lWin;
    for (int i = 1; i < layerWindows.size(); i++) {
      lWin = (LayerWindow)layerWindows.elementAt(i);
      if (lWin.columnIndex < 0) continue;
      InputField f = (InputField)fields.elementAt(lWin.columnIndex);
      if (f.type.equals("Image")) continue;
      lWin.dy = dy - lWin.y - bottomMargin;
    }

    if (elements != null) {
      for (int i = 0; i < elements.size(); i++) {
        LayerElement el = (LayerElement)elements.elementAt(i);
        // Vista style shows the elements blue on white.
        if (AppState.vistaStyle) {
          el.component.setForeground(Color.blue);
          el.component.setBackground(Color.white);
        }
        else {
          // The element's own saved colours, as packed RGB.
          el.component.setForeground(new Color(el.foregroundRgb));
          el.component.setBackground(new Color(el.backgroundRgb));
        }
      }
    }

    if (scrollBar != null) {
      scrollBar.resize();
      if (records != null) {
        scrollBar.setMaximum(records.size());
        scrollBar.setValue(activeRecord);
      }
    }

    mainPanel.repaint();
  }
}
