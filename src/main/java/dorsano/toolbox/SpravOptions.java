/*
 * A Swing panel, placed on a host layer, that edits the design of the current table layer. Its
 * tabs cover the windows' colours, fonts and borders, the fields and their links, the UI elements
 * on the input form, the reports, and design or content export and import. The constructor builds
 * the controls, fills the lists and only then sets initialized; every listener checks that flag,
 * so selections made by the code itself change nothing. actionPerformed, stateChanged and
 * valueChanged dispatch by event source and show or hide the input form to match the tab or window
 * chosen. The static helpers take their targets as arguments, so code outside this panel can call
 * them.
 */
package dorsano.toolbox;

import dorsano.cache.ArrayCache;
import dorsano.layers.DummyLayer;
import dorsano.layers.FilterLayer;
import dorsano.layers.ImagePanel;
import dorsano.layers.InputField;
import dorsano.layers.InputLayer;
import dorsano.layers.Layer;
import dorsano.layers.LayerElement;
import dorsano.layers.LayerWindow;
import dorsano.layers.access.ReportLayer;
import dorsano.layers.menu.MenuLayer;
import dorsano.layers.sprav.SpravLayer;
import dorsano.main.AppState;
import dorsano.main.MainFrame;
import dorsano.main.Utils;
import dorsano.user.User;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * Table Layer Design Sub-Panel Facility: the design of the table's windows and input form, its
 * fields and their links, the input form's UI elements, its reports and the Special Ops.
 */
public class SpravOptions extends JPanel implements ActionListener, ChangeListener, ListSelectionListener {

  /**
   * The table being designed, taken from ToolBox.currentLayer in the constructor; every edit in
   * this panel goes to it or to its inputLayer.
   */
  SpravLayer spravLayer = null;
  private Layer hostLayer = null;
  /**
   * Shared by all panels and filled on the first call to fillFontCombos, so the graphics
   * environment is asked for font families only once.
   */
  private static String[] fontFamilies = null;
  /**
   * False while the constructor runs and while syncFontControls moves the combos. Handlers that
   * see it false ignore their event, so filling or syncing a control does not write back into the
   * layer.
   */
  boolean initialized = false;
  /**
   * Set at the end of the constructor, so it is null until a panel has been fully built and then
   * holds the most recently built one.
   */
  private static SpravOptions instance = null;

  /** The colour buttons in the order of colorNames; chooseColor works by that index. */
  private static final String[] colorNames = {"Content Foreground", "Content Background",
      "Highlighted Foreground", "Highlighted Background", "Caption Foreground", "Caption Background",
      "Border"};
  /** One button per UI element type of the input form, as the Custom options have. */
  private static final String[] elementTypes = {"Label", "Button", "Checkbox", "Combobox",
      "Text Field", "Panel", "Titled Panel", "Image"};

  /** Creates the design panel and places it on the given layer */
  public SpravOptions(Layer hostLayer) {
    this.hostLayer = hostLayer;
    // The host layer must have at least one window, because firstElement throws on an empty
    // Vector.
    setBackground(((LayerWindow)this.hostLayer.layerWindows.firstElement()).backColor);
    // The current layer must be a SpravLayer. A new one has no input form yet, and
    // applyTableModel and the links need it.
    spravLayer = (SpravLayer)ToolBox.currentLayer;
    if (spravLayer.inputLayer == null)
      spravLayer.inputLayer = new InputLayer(spravLayer);
    initComponents();
    // Insets the panel 10 px on the left and right, 20 px at the top and 10 px at the bottom of
    // the host layer.
    setBounds(10, 20, hostLayer.getWidth() - 20, hostLayer.getHeight() - 30);
    hostLayer.add(this);
    initFontControls();
    // The lists are filled and the first window selected while initialized is still false, so
    // valueChanged ignores the selection; syncFontControls then loads that window's font
    // explicitly.
    fieldsPanel.fillFieldList(windowList);
    refreshElementList();
    ReportOptions.fillReportList(reportList);
    windowList.setSelectedIndex(0);
    syncFontControls();
    initialized = true;
    instance = this;
    // A table still being constructed has nothing saved to delete, so the Delete button is hidden.
    if (ToolBox.constructionMode)
      deleteButton.setVisible(false);
    // Only the first four special ops (the design and content export and import) are disabled;
    // Delete All Content at index 4 stays enabled.
    if (AppState.runMode.equals("Applet")) {
      for (int i = 0; i < 4; i++) {
        specialOps[i].setEnabled(false);
        specialOps[i].setToolTipText("You cannot access your hard drive from Java Applet");
      }
    }
  }

  public static SpravOptions getInstance() {
    return instance;
  }

  /**
   * The link combo and the controls of the UI Elements, Reports and Special Ops tabs are not in
   * this list; the colour buttons are handled separately because they are an array.
   */
  public final void setControlsEnabled(boolean mode) {
    Component[] comps = {deleteButton, cancelButton, saveButton, tabPane, windowList,
        availableStylesButton, saveStyleButton, styleNameField, fontNameCombo, fontStyleCombo,
        fontSizeCombo, captionRadio, contentRadio, borderCombo, addFieldButton, removeFieldButton,
        upButton, downButton};
    for (int i = 0; i < comps.length; i++)
      comps[i].setEnabled(mode);
    for (int i = 0; i < colorButtons.length; i++)
      colorButtons[i].setEnabled(mode);
  }

  /**
   * The window chosen in the window list: "Main Window" is the table's own window, "Input Form"
   * the input form's, a field name that field's column window. Selects "Main Window" when nothing
   * is selected, so it never returns null.
   */
  public final LayerWindow getSelectedWindow() {
    // With nothing selected, the first entry is selected; that selection also fires valueChanged.
    if (windowList.getSelectedIndex() == -1)
      windowList.setSelectedIndex(0);
    String name = (String)windowList.getSelectedValue();
    if ("Input Form".equals(name))
      return (LayerWindow)spravLayer.inputLayer.layerWindows.firstElement();
    // Starts at 1 because index 0 is the table's own window. A name with no match, "Main Window"
    // included, falls through to that window.
    for (int i = 1; i < spravLayer.layerWindows.size(); i++) {
      LayerWindow lw = (LayerWindow)spravLayer.layerWindows.elementAt(i);
      if (lw.name.equals(name))
        return lw;
    }
    return (LayerWindow)spravLayer.layerWindows.firstElement();
  }

  /** The layer whose fonts the font controls edit: the input form or the table. */
  private Layer selectedLayer() {
    // Decided by the selected window's owning layer, so the input form's window edits the form's
    // fonts and any other window edits the table's.
    return getSelectedWindow().layer == spravLayer.inputLayer ? spravLayer.inputLayer : spravLayer;
  }

  private void initFontControls() {
    targetGroup.add(captionRadio);
    targetGroup.add(contentRadio);
    contentRadio.setSelected(true);
    fillFontCombos(fontNameCombo, fontStyleCombo, fontSizeCombo);
  }

  /** Sizes 8 to 47, the styles in Font order (the index is the style) and the font families. */
  static void fillFontCombos(JComboBox name, JComboBox style, JComboBox size) {
    // Sizes are added as strings; showFont and applyFont convert between these strings and the
    // font size. A size outside 8 to 47 has no entry to select.
    for (int i = 8; i < 48; i++)
      size.addItem("" + i);
    // Index 0 to 3 matches Font.PLAIN, BOLD, ITALIC and BOLD|ITALIC; for example, "Bold Italic" at
    // index 3 equals BOLD|ITALIC, so the index is passed straight to new Font.
    style.addItem("Plain");
    style.addItem("Bold");
    style.addItem("Italic");
    style.addItem("Bold Italic");
    if (fontFamilies == null)
      fontFamilies = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
    for (int i = 0; i < fontFamilies.length; i++)
      name.addItem(fontFamilies[i]);
  }

  /**
   * Moves the font and border controls to the selected window's layer and border. The combos fire
   * applyFont, which does nothing while initialized is cleared here.
   */
  public final void syncFontControls() {
    // The old value is restored rather than set to true, because the constructor calls this while
    // initialized must stay false.
    boolean was = initialized;
    initialized = false;
    showFont(contentRadio.isSelected() ? selectedLayer().font : selectedLayer().captionFont,
        fontNameCombo, fontStyleCombo, fontSizeCombo);
    // The border style is stored as the combo index: 0 no border, 1 one line, 2 two lines.
    borderCombo.setSelectedIndex(getSelectedWindow().borderStyle);
    initialized = was;
  }

  /**
   * The content font also sets the row height to twice its size, as in the other options panels.
   */
  final void applyFont() {
    if (initialized)
      applyFont(selectedLayer(), contentRadio.isSelected(), fontNameCombo, fontStyleCombo, fontSizeCombo);
  }

  static void showFont(Font font, JComboBox name, JComboBox style, JComboBox size) {
    size.setSelectedItem("" + font.getSize());
    name.setSelectedItem(font.getName());
    style.setSelectedIndex(font.getStyle());
  }

  /** The combos' font becomes the layer's content font (or its caption font). */
  static void applyFont(Layer layer, boolean content, JComboBox name, JComboBox style, JComboBox sizes) {
    // The size combo holds only numeric strings from fillFontCombos, so the parse cannot fail.
    int size = Integer.parseInt((String)sizes.getSelectedItem());
    Font font = new Font((String)name.getSelectedItem(), style.getSelectedIndex(), size);
    if (content) {
      layer.font = font;
      // The row height becomes twice the font size, for example 24 px for a 12 pt font.
      layer.verticalSpread = size << 1;
      layer.contentOffset = 0;
    }
    else
      layer.captionFont = font;
    layer.repaint();
  }

  /**
   * i indexes colorNames and the colours array alike, so colour button i reads and writes the same
   * LayerWindow field; the current colour is offered as the starting choice.
   */
  static void chooseColor(LayerWindow lw, int i) {
    Color[] colors = {lw.textColor, lw.backColor, lw.selectedTextColor, lw.selectionColor,
        lw.captionTextColor, lw.captionBackColor, lw.frameColor};
    Color c = ToolBox.chooseColor("Choose " + colorNames[i] + " Color ", colors[i]);
    if (i == 0) lw.textColor = c;
    if (i == 1) lw.backColor = c;
    if (i == 2) lw.selectedTextColor = c;
    if (i == 3) lw.selectionColor = c;
    if (i == 4) lw.captionTextColor = c;
    if (i == 5) lw.captionBackColor = c;
    if (i == 6) lw.frameColor = c;
    lw.layer.repaint();
  }

  /** Shows the input form, which linking and UI elements need; a table without fields has none. */
  final void openForm() {
    // A table with no fields gets no form, and a form already showing is not opened a second time.
    if (spravLayer.fields.size() > 0 && !spravLayer.inputLayer.isShowing())
      spravLayer.openInput();
  }

  final void closeForm() {
    if (spravLayer.inputLayer.isShowing())
      spravLayer.mainPanel.closeLayer(spravLayer.inputLayer);
  }

  /** Relays the input form and the columns after a field change and selects the given row. */
  private void refreshFields(int row) {
    // The model is applied to the layer first, then listeners are told to redraw, so the table
    // shows the layer's updated fields.
    AbstractTableModel model = (AbstractTableModel)fieldsPanel.table.getModel();
    spravLayer.applyTableModel(model);
    model.fireTableDataChanged();
    // removeField passes -1 after the last field is removed, and then no row is selected.
    if (row >= 0 && row < spravLayer.fields.size())
      fieldsPanel.table.setRowSelectionInterval(row, row);
    openForm();
    spravLayer.repaint();
  }

  /**
   * A new String field named "Field n" (the first free n), placed on the next row of the input
   * form, which grows to hold it.
   */
  private void addField() {
    // The field count before adding is both the new row index and the slot used to place the field
    // on the form.
    int n = spravLayer.fields.size();
    InputField f = new InputField();
    // Counts up from n + 1 until the name is unused; for example, with three fields and "Field 4"
    // already taken, k = 4 is skipped and the new field becomes "Field 5".
    for (int k = n + 1; f.name.length() == 0 || fieldIndex(f.name) >= 0; k++)
      f.name = "Field " + k;
    f.x = 20;
    // Rows are spaced 28 px apart starting at 30: row 0 at y = 30, row 2 at y = 86.
    f.y = 30 + 28 * n;
    // Label and button share the same bounds on the left, and the text field starts at x = 170 to
    // their right.
    f.label.setBounds(f.x, f.y, 140, 24);
    f.button.setBounds(f.x, f.y, 140, 24);
    f.textField.setBounds(170, f.y, 250, 24);
    f.ownerLayer = spravLayer.inputLayer;
    spravLayer.fields.add(f);
    InputLayer form = spravLayer.inputLayer;
    // Keeps at least 70 px below the new row. For example, the 11th field (n = 10) sits at y =
    // 310, so the form grows to 380, and its first window and shadow are resized to match.
    if (form.dy < f.y + 70) {
      form.dy = f.y + 70;
      form.setSize(form.dx, form.dy);
      ((LayerWindow)form.layerWindows.firstElement()).dy = form.dy;
      if (form.shadow != null) form.shadow.setSize(form.dx, form.dy);
    }
    // Selects the new row, which is row n.
    refreshFields(n);
  }

  private int fieldIndex(String name) {
    for (int i = 0; i < spravLayer.fields.size(); i++)
      if (((InputField)spravLayer.fields.elementAt(i)).name.equals(name)) return i;
    return -1;
  }

  private void removeField() {
    int row = fieldsPanel.table.getSelectedRow();
    // Without a selected row nothing is removed.
    if (row < 0) return;
    spravLayer.fields.remove(row);
    // An empty table's form is closed here, because openForm will not show a form with no fields.
    if (spravLayer.fields.size() == 0) closeForm();
    // Keeps the same row selected, or the previous one when the last row was removed: removing row
    // 2 of 3 leaves 2 fields and selects min(2, 1) = 1.
    refreshFields(Math.min(row, spravLayer.fields.size() - 1));
  }

  /**
   * Swaps the selected field with its neighbour (step -1 up, 1 down); the two also swap their
   * places on the input form, so the form keeps its order.
   */
  private void moveField(int step) {
    int row = fieldsPanel.table.getSelectedRow();
    int other = row + step;
    // Moving the top row up, moving the bottom row down, or having no selection does nothing.
    if (row < 0 || other < 0 || other >= spravLayer.fields.size()) return;
    InputField a = (InputField)spravLayer.fields.elementAt(row);
    InputField b = (InputField)spravLayer.fields.elementAt(other);
    // a's text-field bounds are saved before being overwritten with b's, so the two can be
    // swapped.
    Rectangle text = a.textField.getBounds();
    int x = a.x, y = a.y;
    a.x = b.x; a.y = b.y;
    b.x = x; b.y = y;
    // Text fields swap their whole bounds, while labels and buttons only swap locations and keep
    // their own sizes.
    a.textField.setBounds(b.textField.getBounds());
    b.textField.setBounds(text);
    a.label.setLocation(a.x, a.y);
    a.button.setLocation(a.x, a.y);
    b.label.setLocation(b.x, b.y);
    b.button.setLocation(b.x, b.y);
    // Swaps the two entries in the vector, and refreshFields then selects the moved field at its
    // new row.
    spravLayer.fields.set(row, b);
    spravLayer.fields.set(other, a);
    refreshFields(other);
  }

  /** Linking needs the input form on screen (SpravFieldsPanel.startLinking, actionPerformed). */
  private void applyLink() {
    String item = (String)linkCombo.getSelectedItem();
    // Only "Set The Link" opens the form before the link is applied; other items are passed on as
    // they are.
    if (item.equals("Set The Link"))
      openForm();
    fieldsPanel.applyLink(item, linkCombo);
  }

  /** Places a new element of the type on the input form, through CustomOptions.placeComponent. */
  private void addElement(String type) {
    String name = elementNameField.getText().trim();
    DefaultListModel dm = (DefaultListModel)elementList.getModel();
    // An empty name, or one already in the element list, marks the name field red and adds
    // nothing.
    if (name.length() == 0 || dm.contains(name)) {
      elementNameField.setBackground(Color.red);
      return;
    }
    elementNameField.setBackground(Color.white);
    openForm();
    JComponent c = null;
    // Text Field and Image components are created without the name and panels get it through
    // setName; the name is also passed to placeComponent for every type.
    if (type.equals("Label")) c = new JLabel(name);
    if (type.equals("Button")) c = new JButton(name);
    if (type.equals("Checkbox")) c = new JCheckBox(name);
    if (type.equals("Combobox")) c = new JComboBox(new String[] {name});
    if (type.equals("Text Field")) c = new JTextField();
    if (type.equals("Panel") || type.equals("Titled Panel")) {
      c = new JPanel();
      c.setName(name);
    }
    if (type.equals("Image")) c = new ImagePanel();
    CustomOptions.placeComponent(c, name, type, spravLayer.inputLayer);
    elementNameField.setText("");
    refreshElementList();
  }

  private void deleteElement() {
    InputLayer form = spravLayer.inputLayer;
    String name = elementNameField.getText().trim();
    // The form's elements Vector may be null, and then nothing is removed. Only the first element
    // with a matching name is removed, and the break stops the loop from running on over the
    // shifted Vector.
    for (int i = 0; form.elements != null && i < form.elements.size(); i++) {
      LayerElement le = (LayerElement)form.elements.elementAt(i);
      if (le.name.equals(name)) {
        form.elements.remove(le);
        // The component is removed from both the form and any parent container that holds it.
        form.remove(le.component);
        if (le.parentContainer != null) {
          le.parentContainer.remove(le.component);
          le.parentContainer = null;
        }
        form.repaint();
        break;
      }
    }
    // The name field is cleared and the list rebuilt whether or not a match was found.
    elementNameField.setText("");
    refreshElementList();
  }

  private void refreshElementList() {
    DefaultListModel dm = (DefaultListModel)elementList.getModel();
    dm.removeAllElements();
    // The list mirrors the form's elements by name and in order, or stays empty when the Vector is
    // null.
    Vector elements = spravLayer.inputLayer.elements;
    for (int i = 0; elements != null && i < elements.size(); i++)
      dm.addElement(((LayerElement)elements.elementAt(i)).name);
  }

  /** New opens the reports editor on a new report, Edit on the chosen one. */
  private void editReport(boolean isNew) {
    ReportLayer r = selectedReport();
    String name = reportNameField.getText().trim();
    // Only a new report needs a non-empty name not already in the list; Edit uses the selected
    // report instead.
    if (isNew && (name.length() == 0 || ((DefaultListModel)reportList.getModel()).contains(name))) {
      reportNameField.setBackground(Color.red);
      return;
    }
    reportNameField.setBackground(Color.white);
    if (!isNew && r == null) return;
    // A new report is opened with null and the typed name; an existing one is opened with the
    // report itself.
    ReportOptions.openEditor(isNew ? null : r, name, reportList);
  }

  private ReportLayer selectedReport() {
    int i = reportList.getSelectedIndex();
    // The list's selected index is used directly as the index into spravLayer.reports.
    return i < 0 ? null : (ReportLayer)spravLayer.reports.elementAt(i);
  }

  private void deleteReport() {
    ReportLayer r = selectedReport();
    if (r == null) return;
    spravLayer.reports.remove(r);
    ReportOptions.fillReportList(reportList);
  }

  /** Export and import of the table's design (a file) and rows (tab separated text). */
  private void specialOp(int i) {
    // i follows the order of the ops array in initComponents: 0 export design, 1 import design, 2
    // export content, 3 import content, 4 delete all content.
    if (i == 0) spravLayer.exportDesign();
    if (i == 1) {
      // The form is closed before the import, and afterwards the field table, the window list and
      // the element list are rebuilt from the layer.
      closeForm();
      spravLayer.importDesign();
      ((AbstractTableModel)fieldsPanel.table.getModel()).fireTableDataChanged();
      fieldsPanel.fillFieldList(windowList);
      windowList.setSelectedIndex(0);
      refreshElementList();
    }
    if (i == 2 || i == 3) {
      JFileChooser fc = new JFileChooser();
      // Export asks for a file in a save dialog and import in an open dialog; closing either
      // dialog without approving returns with nothing done.
      int result = i == 2 ? fc.showSaveDialog(AppState.toolBox) : fc.showOpenDialog(AppState.toolBox);
      if (result != JFileChooser.APPROVE_OPTION) return;
      File f = fc.getSelectedFile();
      if (i == 2) spravLayer.exportContent(f); else spravLayer.importContentInBackground(f);
    }
    if (i == 4) spravLayer.deleteAllContentInBackground();
  }

  /**
   * Saves the design (a new table is registered with its columns), links the parent to it, enters
   * the parent again, which opens the saved table, and closes the toolbox.
   */
  private void save() {
    Utils.setWaitCursor();
    // If saving fails, the cursor is restored and the toolbox stays open with the edits intact.
    if (!spravLayer.saveNewLayer(ToolBox.constructionMode)) {
      Utils.setDefaultCursor();
      return;
    }
    saved(spravLayer);
  }

  /** After a layer's design is saved (here and in the filtered table options). */
  static void saved(Layer layer) {
    // The design is no longer new, so ToolBox.constructionMode is cleared before the parent is
    // relinked and entered.
    ToolBox.constructionMode = false;
    Layer parent = layer.parentLayer;
    if (parent != null) {
      // The parent's link is pointed at the layer just saved.
      linkParent(layer, layer);
      // The edited layer is hidden, taken out of the main panel and stripped of its listeners and
      // children before the parent is entered again.
      layer.setVisible(false);
      MainFrame.mainPanel.removeLayer(layer);
      layer.removeMouseMotionListener(layer);
      layer.removeMouseListener(layer);
      layer.removeAll();
      MainFrame.mainPanel.repaint();
      // A filter layer is re-entered through its docs layer rather than directly.
      if (parent.layerType.equals("Filter Layer"))
        ((FilterLayer)parent).docsLayer.enter(0);
      else
        parent.enter(0);
    }
    // The toolbox is closed whether or not the layer has a parent.
    AppState.toolBox.close();
    Utils.setDefaultCursor();
  }

  /**
   * Points the parent's link at link (null clears it) and saves the parent; a filter form's link
   * is its docs layer's.
   */
  static void linkParent(Layer layer, Layer link) {
    // The caller must ensure a parent exists. Menu, Table and Filter layers are handled, and each
    // is saved after its link changes; a parent of any other type is left unchanged.
    Layer parent = layer.parentLayer;
    if (parent.layerType.equals("Menu Layer")) {
      ((MenuLayer)parent).setLink(link);
      ((MenuLayer)parent).registerNewLayer(false);
    }
    if (parent.layerType.equals("Table Layer")) {
      ((SpravLayer)parent).setLink(link);
      ((SpravLayer)parent).saveNewLayer(false);
    }
    if (parent.layerType.equals("Filter Layer")) {
      ((FilterLayer)parent).docsLayer.setLink(link);
      ((FilterLayer)parent).docsLayer.save(false);
    }
  }

  /**
   * A new table is dropped with its Layers row and a placeholder takes its place; an existing one
   * is read again from the server.
   */
  private void cancel() {
    Utils.setWaitCursor();
    // The record deletion and the layer replacement below run inside one long transaction,
    // committed after the toolbox closes.
    User.startLongTransaction();
    spravLayer.mainPanel.removeLayer(spravLayer);
    if (ToolBox.constructionMode) {
      // showingWaitCursor is set only around deleteRecord, as in delete.
      AppState.showingWaitCursor = true;
      ToolBox.layersSpravLayer.deleteRecord();
      AppState.showingWaitCursor = false;
      // Constructed only for its side effects, which fill the place the removed table held.
      new DummyLayer();
    }
    else
      new SpravLayer(spravLayer.layerName, false, spravLayer.parentLayer);
    AppState.toolBox.close();
    User.commitLongTransaction();
    Utils.setDefaultCursor();
  }

  /** Removes the table, its Layers row and the parent's link to it. */
  private void delete() {
    // The table's entry in ArrayCache is removed, keyed by layer name, before its record is
    // deleted.
    ArrayCache.remove(spravLayer.layerName);
    Utils.setWaitCursor();
    User.startLongTransaction();
    AppState.showingWaitCursor = true;
    ToolBox.layersSpravLayer.deleteRecord();
    AppState.showingWaitCursor = false;
    spravLayer.mainPanel.removeLayer(spravLayer);
    if (spravLayer.parentLayer != null)
      linkParent(spravLayer, null);
    spravLayer.deleteLayer();
    User.commitLongTransaction();
    AppState.toolBox.close();
    Utils.showMessage("Table Deleted");
    Utils.setDefaultCursor();
  }

  public void actionPerformed(ActionEvent e) {
    Object s = e.getSource();
    if (s == saveButton) save();
    if (s == cancelButton) cancel();
    if (s == deleteButton) delete();
    // Separate ifs rather than else-ifs, but each source matches at most one branch. Colour button
    // i maps to colorNames[i].
    for (int i = 0; i < colorButtons.length; i++)
      if (s == colorButtons[i]) chooseColor(getSelectedWindow(), i);
    if (s == availableStylesButton) ToolBoxUser.clearAndOpenStyles(styleNameField);
    if (s == saveStyleButton) ToolBoxUser.saveStyle(styleNameField);
    // The combos also fire when the code selects an item; applyFont ignores those events while
    // initialized is false.
    if (s == fontNameCombo || s == fontStyleCombo || s == fontSizeCombo) applyFont();
    if (s == captionRadio || s == contentRadio) syncFontControls();
    // Guarded by initialized because syncFontControls selects the border combo's item, which fires
    // this event.
    if (s == borderCombo && initialized) {
      getSelectedWindow().borderStyle = borderCombo.getSelectedIndex();
      selectedLayer().repaint();
    }
    if (s == addFieldButton) addField();
    if (s == removeFieldButton) removeField();
    if (s == upButton) moveField(-1);
    if (s == downButton) moveField(1);
    if (s == linkCombo) applyLink();
    // Element button i creates an element of type elementTypes[i], the same index used when the
    // buttons were built.
    for (int i = 0; i < elementButtons.length; i++)
      if (s == elementButtons[i]) addElement(elementTypes[i]);
    if (s == deleteElementButton) deleteElement();
    if (s == newReportButton) editReport(true);
    if (s == editReportButton) editReport(false);
    if (s == deleteReportButton) deleteReport();
    // Special-op button i runs specialOp(i), so the button order must match the indices that
    // specialOp checks.
    for (int i = 0; i < specialOps.length; i++)
      if (s == specialOps[i]) specialOp(i);
  }

  /**
   * The Design tab shows the table's windows again; the Fields and UI Elements tabs show the input
   * form, the others the table alone.
   */
  public void stateChanged(ChangeEvent e) {
    if (!initialized) return;
    int tab = tabPane.getSelectedIndex();
    // Tab indices follow the order of the tab calls in initComponents: 0 Design, 1 Fields, 2 UI
    // Elements, 3 Reports, 4 Special Ops.
    if (tab == 0) {
      fieldsPanel.fillFieldList(windowList);
      windowList.setSelectedIndex(0);
    }
    // Fields and UI Elements work on the form, so it is shown for them and closed for every other
    // tab, Design included, whose window list is reset to the first entry.
    if (tab == 1 || tab == 2) openForm(); else closeForm();
    if (tab == 3) ReportOptions.fillReportList(reportList);
  }

  /** "Input Form" shows the form, any other window hides it. */
  public void valueChanged(ListSelectionEvent e) {
    // All three lists share this listener, and the event source decides which one is handled;
    // intermediate adjusting events are skipped.
    if (e.getValueIsAdjusting() || !initialized) return;
    if (e.getSource() == elementList) {
      String name = (String)elementList.getSelectedValue();
      elementNameField.setText(name == null ? "" : name);
      return;
    }
    if (e.getSource() == reportList) {
      ReportLayer r = selectedReport();
      reportNameField.setText(r == null ? "" : r.layerName);
      return;
    }
    // The remaining source is the window list, and a cleared selection is ignored.
    if (windowList.getSelectedIndex() == -1) return;
    if ("Input Form".equals(windowList.getSelectedValue())) openForm(); else closeForm();
    syncFontControls();
  }

  private JButton button(String text, JPanel parent, int x, int y, int w, int h) {
    JButton b = new JButton(text);
    b.setBounds(x, y, w, h);
    // Every button reports to this panel, and actionPerformed tells them apart by identity.
    b.addActionListener(this);
    parent.add(b);
    return b;
  }

  private JPanel titled(String title, JPanel parent, int x, int y, int w, int h) {
    JPanel p = new JPanel(null);
    p.setBackground(new Color(204, 204, 204));
    p.setBorder(BorderFactory.createTitledBorder(null, title, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.BOLD, 14)));
    p.setBounds(x, y, w, h);
    parent.add(p);
    return p;
  }

  private JPanel tab(String title) {
    JPanel p = new JPanel(null);
    tabPane.addTab(title, p);
    return p;
  }

  private JScrollPane scroll(JList list, JPanel parent, int x, int y, int w, int h) {
    // Each list gets a DefaultListModel here; the casts to DefaultListModel elsewhere rely on it.
    list.setModel(new DefaultListModel());
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    list.addListSelectionListener(this);
    JScrollPane sp = new JScrollPane(list);
    sp.setBounds(x, y, w, h);
    parent.add(sp);
    return sp;
  }

  private void label(String text, JPanel parent, int x, int y, int w, int h) {
    JLabel l = new JLabel(text);
    l.setFont(new Font("Tahoma", Font.BOLD, 12));
    l.setBounds(x, y, w, h);
    parent.add(l);
  }

  /** Builds the tabs Design, Fields, UI Elements, Reports and Special Ops and the buttons below. */
  private void initComponents() {
    // Every control is placed with absolute bounds, because the layout is null.
    setLayout(null);
    tabPane.setBounds(0, 0, 590, 340);
    add(tabPane);
    deleteButton = button("Delete", this, 10, 350, 100, 30);
    deleteButton.setBackground(new Color(255, 0, 0));
    cancelButton = button("Cancel", this, 370, 350, 100, 30);
    cancelButton.setBackground(new Color(255, 255, 0));
    saveButton = button("Save", this, 480, 350, 100, 30);
    saveButton.setBackground(new Color(0, 204, 0));

    JPanel design = tab("Design");
    label("Windows", design, 10, 5, 130, 20);
    scroll(windowList, design, 10, 25, 130, 275);
    JPanel colors = titled("Colors", design, 150, 5, 222, 295);
    for (int i = 0; i < colorButtons.length; i++)
      colorButtons[i] = button(colorNames[i], colors, 8, 25 + 37 * i, 206, 30);
    JPanel styles = titled("Styles", design, 380, 5, 195, 110);
    availableStylesButton = button("Available Styles", styles, 10, 22, 175, 25);
    JLabel nameLabel = new JLabel("Name");
    nameLabel.setBounds(10, 52, 40, 22);
    styles.add(nameLabel);
    styleNameField.setBounds(50, 52, 135, 22);
    styles.add(styleNameField);
    saveStyleButton = button("Save Style", styles, 10, 78, 175, 25);
    JPanel fonts = titled("Fonts", design, 380, 120, 195, 110);
    captionRadio.setText("Caption");
    contentRadio.setText("Content");
    captionRadio.setBounds(10, 22, 85, 20);
    contentRadio.setBounds(100, 22, 85, 20);
    JComponent[] fontControls = {captionRadio, contentRadio, fontNameCombo, fontStyleCombo, fontSizeCombo};
    fontNameCombo.setBounds(10, 46, 175, 22);
    fontStyleCombo.setBounds(10, 76, 100, 22);
    fontSizeCombo.setBounds(115, 76, 70, 22);
    for (int i = 0; i < fontControls.length; i++) {
      fontControls[i].setBackground(new Color(204, 204, 204));
      fonts.add(fontControls[i]);
    }
    captionRadio.addActionListener(this);
    contentRadio.addActionListener(this);
    fontNameCombo.addActionListener(this);
    fontStyleCombo.addActionListener(this);
    fontSizeCombo.addActionListener(this);
    label("Border", design, 380, 245, 60, 22);
    // The item order matches the borderStyle values read in syncFontControls and written in
    // actionPerformed.
    borderCombo = new JComboBox(new String[] {"No border", "One line", "Two lines"});
    borderCombo.setBounds(440, 245, 135, 22);
    borderCombo.addActionListener(this);
    design.add(borderCombo);

    JPanel fieldsTab = tab("Fields");
    fieldsPanel = new SpravFieldsPanel(560, 205, fieldsTab);
    fieldsTab.add(fieldsPanel);
    addFieldButton = button("Add Field", fieldsTab, 10, 225, 130, 26);
    removeFieldButton = button("Remove Field", fieldsTab, 150, 225, 130, 26);
    upButton = button("Move Up", fieldsTab, 290, 225, 130, 26);
    downButton = button("Move Down", fieldsTab, 430, 225, 130, 26);
    label("Link", fieldsTab, 10, 262, 50, 24);
    // applyLink checks for the "Set The Link" text exactly, so this item's wording must stay the
    // same.
    linkCombo = new JComboBox(new String[] {"No link", "(Calendar)", "(Clock)", "Set The Link"});
    linkCombo.setBounds(60, 262, 200, 24);
    linkCombo.addActionListener(this);
    fieldsTab.add(linkCombo);

    JPanel elementsTab = tab("UI Elements");
    label("Name", elementsTab, 10, 10, 50, 22);
    elementNameField.setBounds(60, 10, 160, 22);
    elementsTab.add(elementNameField);
    scroll(elementList, elementsTab, 10, 40, 210, 255);
    for (int i = 0; i < elementButtons.length; i++)
      elementButtons[i] = button(elementTypes[i], elementsTab, 240 + 165 * (i % 2), 10 + 34 * (i / 2), 155, 28);
    deleteElementButton = button("Delete Element", elementsTab, 240, 160, 320, 28);

    JPanel reportsTab = tab("Reports");
    label("Report Name", reportsTab, 10, 10, 100, 22);
    reportNameField.setBounds(110, 10, 190, 22);
    reportsTab.add(reportNameField);
    scroll(reportList, reportsTab, 10, 40, 290, 255);
    newReportButton = button("New Report", reportsTab, 320, 40, 160, 28);
    editReportButton = button("Edit Report", reportsTab, 320, 76, 160, 28);
    deleteReportButton = button("Delete Report", reportsTab, 320, 112, 160, 28);

    JPanel opsTab = tab("Special Ops");
    String[] ops = {"Export Design", "Import Design", "Export Content", "Import Content", "Delete All Content"};
    for (int i = 0; i < ops.length; i++)
      specialOps[i] = button(ops[i], opsTab, 10, 10 + 38 * i, 200, 30);
    // Added after all the tabs, so adding them fires no stateChanged.
    tabPane.addChangeListener(this);
  }

  /**
   * These field initializers run before the constructor body, so the controls exist when
   * initComponents uses them.
   */
  JTabbedPane tabPane = new JTabbedPane();
  private JButton deleteButton, cancelButton, saveButton;
  JList windowList = new JList();
  /**
   * One button per entry in colorNames, in the same order.
   */
  private JButton[] colorButtons = new JButton[7];
  private JButton availableStylesButton, saveStyleButton;
  JTextField styleNameField = new JTextField();
  private ButtonGroup targetGroup = new ButtonGroup();
  JRadioButton captionRadio = new JRadioButton(), contentRadio = new JRadioButton();
  JComboBox fontNameCombo = new JComboBox(), fontStyleCombo = new JComboBox(), fontSizeCombo = new JComboBox();
  JComboBox borderCombo;
  SpravFieldsPanel fieldsPanel;
  private JButton addFieldButton, removeFieldButton, upButton, downButton;
  JComboBox linkCombo;
  JTextField elementNameField = new JTextField();
  JList elementList = new JList();
  /**
   * Sized from elementTypes so the button and type indices match.
   */
  private JButton[] elementButtons = new JButton[elementTypes.length];
  private JButton deleteElementButton;
  JTextField reportNameField = new JTextField();
  JList reportList = new JList();
  private JButton newReportButton, editReportButton, deleteReportButton;
  /**
   * One per op in initComponents; the applet check in the constructor disables indices 0 to 3.
   */
  JButton[] specialOps = new JButton[5];
}
