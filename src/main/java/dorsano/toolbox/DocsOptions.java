/*
 * Builds the design panel for the docs layer that is current in ToolBox and places it on a host
 * layer. Six tabs edit that layer: colours, fonts and borders of a chosen window, the input form's
 * fields, the filter form's keys, input-form UI elements, reports, and file import and export. The
 * bottom buttons delete, cancel or save the whole design. The initialized flag is false while the
 * panel is built and while syncFontControls moves the combos, so those programmatic changes do not
 * write back into the layer. Choosing a tab or a window queues a FormSwitch or WindowSwitch on the
 * event thread, which closes the other form and opens the one being edited.
 */
package dorsano.toolbox;

import dorsano.cache.ArrayCache;
import dorsano.layers.DummyLayer;
import dorsano.layers.FilterField;
import dorsano.layers.FilterLayer;
import dorsano.layers.InputField;
import dorsano.layers.InputLayer;
import dorsano.layers.Layer;
import dorsano.layers.LayerElement;
import dorsano.layers.LayerWindow;
import dorsano.layers.access.ReportLayer;
import dorsano.layers.docs.DocsLayer;
import dorsano.main.AppState;
import dorsano.main.MainFrame;
import dorsano.main.MainPanel;
import dorsano.main.Utils;
import dorsano.user.User;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.AbstractListModel;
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
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * Filtered Table (Docs Layer) Design Sub-Panel Facility.
 */
public class DocsOptions extends JPanel {

  /** Puts the docs layer back in the state saved in mainState; FormSwitch calls it. */
  interface LayerHandler {
    /**
     * FormSwitch mode 0 calls this with mainState after both forms are closed.
     */
    void restore(Object state);
  }

  /**
   * Set at the end of the constructor, so getInstance returns null until the first panel is fully
   * built, and afterwards the most recently built one.
   */
  private static DocsOptions instance = null;
  /**
   * The layer the panel sits on; only its first window's colour and its size are used.
   */
  private Layer hostLayer = null;
  /**
   * The layer being designed, taken from ToolBox.currentLayer and not from hostLayer.
   */
  DocsLayer docsLayer = null;
  /**
   * While false, tab changes, font combo events and border combo events return without touching
   * the layer.
   */
  boolean initialized = false;
  /** Left null while nothing needs restoring; FormSwitch then skips the restore. */
  LayerHandler layerHandler = null;
  /**
   * Handed unchanged to layerHandler.restore.
   */
  Object mainState = null;

  /** Creates the design panel and places it on the given layer */
  public DocsOptions(Layer hostLayer) {
    this.hostLayer = hostLayer;
    // The host layer needs at least one window, since firstElement throws on an empty Vector.
    setBackground(((LayerWindow)this.hostLayer.layerWindows.firstElement()).backColor);
    // A new Filtered Table has neither form yet; the field tables and linking work on both.
    docsLayer = (DocsLayer) ToolBox.currentLayer;
    if (docsLayer.inputLayer == null)
      docsLayer.inputLayer = new InputLayer(docsLayer);
    if (docsLayer.filterLayer == null)
      docsLayer.filterLayer = new FilterLayer(docsLayer);
    // Edit and delete report index into this vector, so it must exist before the Reports tab is
    // used.
    if (docsLayer.reports == null)
      docsLayer.reports = new Vector();
    initComponents();
    // Inset inside the host: a 600 × 400 host gives a panel at (10, 20) sized 580 × 370.
    setBounds(10, 20, hostLayer.getWidth() - 20, hostLayer.getHeight() - 30);
    hostLayer.add(this);
    // The placeholder model of windowList is replaced before fillFieldList casts it.
    windowList.setModel(new DefaultListModel());
    // newReportButtonActionPerformed casts this model to DefaultListModel to test for duplicate
    // names.
    reportList.setModel(new DefaultListModel());
    // Runs while initialized is still false, so filling and setting the font combos changes no
    // font.
    initFontControls();
    fieldsPanel.fillFieldList(windowList);
    ReportOptions.fillReportList(reportList);
    // Fires windowListValueChanged, which queues a WindowSwitch for the first item; initialized is
    // still false here.
    windowList.setSelectedIndex(0);
    // From here on, combo and tab events take effect.
    initialized = true;
    instance = this;
    // In construction mode Cancel removes the layer's Layers row itself, so Delete is not offered.
    if (ToolBox.constructionMode)
      deleteButton.setVisible(false);
    // Only the four file buttons are disabled; Delete All Content stays enabled.
    if (AppState.runMode.equals("Applet")) {
      AbstractButton[] buttons = {exportDesignButton, importDesignButton, exportContentButton,
          importContentButton};
      for (int i = 0; i < buttons.length; i++) {
        buttons[i].setEnabled(false);
        buttons[i].setToolTipText("You cannot access your hard drive from Java Applet");
      }
    }
  }

  public static DocsOptions getInstance() {
    return instance;
  }

  /** Enables or disables every control of the panel, the tab pane and its tabs included. */
  public final void setControlsEnabled(boolean mode) {
    setEnabled(this, mode);
  }

  private static void setEnabled(Component c, boolean mode) {
    c.setEnabled(mode);
    // Recursion enters only panels, tab panes and scroll panes; any other container is switched
    // itself, but its children are not visited.
    if (c instanceof JPanel || c instanceof JTabbedPane || c instanceof JScrollPane) {
      Component[] children = ((Container) c).getComponents();
      for (int i = 0; i < children.length; i++)
        setEnabled(children[i], mode);
    }
  }

  /**
   * The window chosen in the window list: the main window, the input form's or the filter form's
   * window, or the column window of a field. Nothing chosen selects the main window.
   */
  public final LayerWindow getSelectedWindow() {
    // Selecting index 0 here also fires the list listener, which queues a WindowSwitch.
    if (windowList.getSelectedIndex() == -1)
      windowList.setSelectedIndex(0);
    String name = (String) windowList.getSelectedValue();
    Layer layer = selectedLayer();
    // For a form, its first window is the one edited.
    if (layer != docsLayer)
      return (LayerWindow) layer.layerWindows.firstElement();
    // Index 0 is the main window, so the search for a field's column window starts at 1; a name
    // that matches none, such as "Main Window", falls back to index 0.
    for (int i = 1; i < docsLayer.layerWindows.size(); i++) {
      LayerWindow lw = (LayerWindow) docsLayer.layerWindows.elementAt(i);
      if (lw.name.equals(name))
        return lw;
    }
    return (LayerWindow) docsLayer.layerWindows.firstElement();
  }

  /** The layer whose fonts the font controls edit: the chosen form, else the docs layer. */
  private Layer selectedLayer() {
    String name = (String) windowList.getSelectedValue();
    if ("Input Form".equals(name))
      return docsLayer.inputLayer;
    if ("Filter Form".equals(name))
      return docsLayer.filterLayer;
    return docsLayer;
  }

  private void initFontControls() {
    // The group keeps exactly one of Content and Caption selected, which decides the font
    // applyFont edits.
    targetGroup.add(contentRadio);
    targetGroup.add(captionRadio);
    contentRadio.setSelected(true);
    SpravOptions.fillFontCombos(fontNameCombo, fontStyleCombo, fontSizeCombo);
    syncFontControls();
  }

  /**
   * Moves the font and border controls to the chosen window's layer and window. The combos' own
   * events change nothing meanwhile.
   */
  public final void syncFontControls() {
    // The old value is saved rather than set to true, so a call during construction leaves the
    // flag false.
    boolean was = initialized;
    initialized = false;
    Layer layer = selectedLayer();
    SpravOptions.showFont(captionRadio.isSelected() ? layer.captionFont : layer.font, fontNameCombo,
        fontStyleCombo, fontSizeCombo);
    // The combo has three items, so any style above 2 shows as Two lines; a style of 5 selects
    // index 2.
    borderCombo.setSelectedIndex(Math.min(getSelectedWindow().borderStyle, 2));
    initialized = was;
  }

  /** Sets the content or caption font of the chosen window's layer from the three combos. */
  final void applyFont() {
    // contentRadio selected edits the content font; otherwise the caption font is edited.
    if (initialized)
      SpravOptions.applyFont(selectedLayer(), contentRadio.isSelected(), fontNameCombo, fontStyleCombo,
          fontSizeCombo);
  }

  /** One name a field or key of the docs layer does not have yet: "Field 3", "Key 2". */
  private String newName(String prefix, Vector fields) {
    // Starts at size + 1 and counts up; with "Field 1" and "Field 3" present it tries "Field 3",
    // finds it taken and returns "Field 4". At most size names can be taken, so the loop ends.
    for (int n = fields.size() + 1; ; n++) {
      String name = prefix + " " + n;
      boolean taken = false;
      for (int i = 0; i < fields.size(); i++)
        taken |= ((InputField) fields.elementAt(i)).name.equals(name);
      if (!taken)
        return name;
    }
  }

  /** The first selected row of a field table, or -1. */
  private static int selectedRow(JTable table) {
    // getMinSelectionIndex is -1 when no row is selected.
    return table.getSelectionModel().getMinSelectionIndex();
  }

  /**
   * Moves the field at row one place up (step -1) or down (+1), its place on the form with it,
   * and keeps it selected.
   */
  private static boolean moveField(Vector fields, JTable table, int step) {
    int row = selectedRow(table);
    // Moving past either end does nothing: row 0 with step -1, or the last row with step +1,
    // returns false.
    if (row < 0 || row + step < 0 || row + step >= fields.size())
      return false;
    InputField a = (InputField) fields.elementAt(row);
    InputField b = (InputField) fields.elementAt(row + step);
    // a's position is saved before it takes b's, so b can receive it afterwards.
    int x = a.x, y = a.y;
    Rectangle text = a.textField.getBounds();
    a.x = b.x; a.y = b.y; a.label.setLocation(b.x, b.y); a.button.setLocation(b.x, b.y);
    a.textField.setBounds(b.textField.getBounds());
    b.x = x; b.y = y; b.label.setLocation(x, y); b.button.setLocation(x, y);
    b.textField.setBounds(text);
    // Swapping the vector entries too keeps table order and form order the same.
    fields.set(row, b);
    fields.set(row + step, a);
    // The selection follows the moved field, so repeated clicks keep moving the same one.
    table.setRowSelectionInterval(row + step, row + step);
    return true;
  }

  /** Places a new field or key one row below the last one. */
  private static void placeNew(InputField f, Vector fields) {
    f.x = 10;
    // Called before the field is added, so with three entries y = 30 + 30 * 3 = 120.
    f.y = 30 + 30 * fields.size();
    f.label.setLocation(f.x, f.y);
    f.button.setLocation(f.x, f.y);
    f.textField.setBounds(150, f.y, 150, 20);
  }

  private void fieldsChanged() {
    ((AbstractTableModel) fieldsPanel.table.getModel()).fireTableDataChanged();
    docsLayer.applyTableModel((AbstractTableModel) fieldsPanel.table.getModel());
    docsLayer.repaint();
    docsLayer.inputLayer.repaint();
  }

  private void keysChanged() {
    ((AbstractTableModel) filterFieldsPanel.table.getModel()).fireTableDataChanged();
    // The same refresh for keys; only the filter form is repainted.
    docsLayer.fillFromModel((AbstractTableModel) filterFieldsPanel.table.getModel());
    docsLayer.filterLayer.repaint();
  }

  /** Places a new UI element on the input form, under a name the form does not have yet. */
  private void addElement(JComponent component, String type) {
    String name = elementNameField.getText().trim();
    InputLayer form = docsLayer.inputLayer;
    // An empty name counts as taken, so it is refused like a duplicate.
    boolean taken = name.length() == 0;
    for (int i = 0; form.elements != null && i < form.elements.size(); i++)
      taken |= ((LayerElement) form.elements.elementAt(i)).name.equals(name);
    // Red marks the refused name, and white clears an earlier refusal.
    elementNameField.setBackground(taken ? Color.red : Color.white);
    if (taken)
      return;
    if (component instanceof AbstractButton)
      ((AbstractButton) component).setText(name);
    // A combo box gets its name as its first item.
    if (component instanceof JComboBox)
      ((JComboBox) component).addItem(name);
    component.setName(name);
    CustomOptions.placeComponent(component, name, type, form);
    // Cleared only on success, so a refused name stays for correction.
    elementNameField.setText("");
  }

  /** Asks for a file to write (save) or read; null when the user gives none. */
  private static File chooseFile(boolean save) {
    JFileChooser fc = new JFileChooser();
    int answer = save ? fc.showSaveDialog(MainPanel.getTopContainer()) : fc.showOpenDialog(MainPanel.getTopContainer());
    // Cancel or an error in the chooser gives null, which both callers treat as nothing to do.
    return answer == JFileChooser.APPROVE_OPTION ? fc.getSelectedFile() : null;
  }

  private void initComponents() {
    // Every component below is placed with absolute bounds.
    setLayout(null);
    tabPane.setBounds(10, 5, 570, 310);
    add(tabPane);
    JPanel buttonPanel = new JPanel(null);
    // The Delete, Cancel and Save row sits under the 310-pixel-high tab pane.
    buttonPanel.setBounds(10, 320, 570, 40);
    add(buttonPanel);
    place(buttonPanel, deleteButton, "Delete", 10, 8, 100);
    deleteButton.setBackground(new Color(255, 0, 0));
    place(buttonPanel, cancelButton, "Cancel", 350, 8, 100);
    cancelButton.setBackground(new Color(255, 255, 0));
    place(buttonPanel, saveButton, "Save", 460, 8, 100);
    saveButton.setBackground(new Color(0, 204, 0));
    deleteButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        deleteButtonActionPerformed(evt);
      }
    });
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        cancelButtonActionPerformed(evt);
      }
    });
    saveButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        saveButtonActionPerformed(evt);
      }
    });

    JPanel design = tab("Design");
    JLabel windowsLabel = new JLabel("Windows");
    windowsLabel.setBounds(10, 5, 150, 15);
    design.add(windowsLabel);
    windowList.setModel(new AbstractListModel() {
      /**
       * WindowSwitch compares names against these exact strings, so keep both spellings identical.
       */
      private String[] itemNames = {"Main Window", "Input Form", "Filter Form"};

      @Override
      public int getSize() {
        return this.itemNames.length;
      }

      @Override
      public Object getElementAt(int n) {
        return this.itemNames[n];
      }
    });
    // Single selection, so getSelectedValue names exactly one window.
    windowList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    JScrollPane windowScroll = new JScrollPane(windowList);
    windowScroll.setBounds(10, 22, 120, 240);
    design.add(windowScroll);
    windowList.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent evt) {
        windowListValueChanged(evt);
      }
    });
    String[] colours = {"Content Foreground", "Content Background", "Highlighted Foreground",
        "Highlighted Background", "Caption Foreground", "Caption Background", "Border"};
    JButton[] colourButtons = {contentForeButton, contentBackButton, highlightForeButton,
        highlightBackButton, captionForeButton, captionBackButton, borderColorButton};
    // Seven buttons stacked 27 pixels apart, from y = 5 to y = 167.
    for (int i = 0; i < colourButtons.length; i++)
      place(design, colourButtons[i], colours[i], 140, 5 + 27 * i, 200);
    contentForeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        // The indexes 0 to 6 passed to chooseColor follow the order of the colours array.
        SpravOptions.chooseColor(getSelectedWindow(), 0);
      }
    });
    contentBackButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        SpravOptions.chooseColor(getSelectedWindow(), 1);
      }
    });
    highlightForeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        SpravOptions.chooseColor(getSelectedWindow(), 2);
      }
    });
    highlightBackButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        SpravOptions.chooseColor(getSelectedWindow(), 3);
      }
    });
    captionForeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        SpravOptions.chooseColor(getSelectedWindow(), 4);
      }
    });
    captionBackButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        SpravOptions.chooseColor(getSelectedWindow(), 5);
      }
    });
    borderColorButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        SpravOptions.chooseColor(getSelectedWindow(), 6);
      }
    });
    place(design, availableStylesButton, "Available Styles", 350, 5, 200);
    JLabel nameLabel = new JLabel("Style Name");
    nameLabel.setBounds(350, 35, 80, 22);
    design.add(nameLabel);
    styleNameField.setBounds(430, 35, 120, 22);
    design.add(styleNameField);
    place(design, saveStyleButton, "Save Style", 350, 62, 200);
    availableStylesButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        ToolBoxUser.clearAndOpenStyles(styleNameField);
      }
    });
    saveStyleButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        ToolBoxUser.saveStyle(styleNameField);
      }
    });
    place(design, contentRadio, "Content", 350, 100, 100);
    place(design, captionRadio, "Caption", 450, 100, 100);
    place(design, fontNameCombo, null, 350, 127, 200);
    place(design, fontStyleCombo, null, 350, 157, 200);
    place(design, fontSizeCombo, null, 350, 187, 200);
    // All three font combos apply the font; during syncFontControls the initialized flag makes
    // applyFont do nothing.
    fontNameCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        applyFont();
      }
    });
    fontStyleCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        applyFont();
      }
    });
    fontSizeCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        applyFont();
      }
    });
    JLabel borderLabel = new JLabel("Border");
    borderLabel.setBounds(140, 200, 200, 20);
    design.add(borderLabel);
    // Item index equals the border style stored in the window: 0, 1 or 2.
    borderCombo.addItem("No border");
    borderCombo.addItem("One line");
    borderCombo.addItem("Two lines");
    place(design, borderCombo, null, 140, 222, 200);
    borderCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        borderComboActionPerformed(evt);
      }
    });

    JPanel fieldsTab = tab("Fields");
    // The fields table is created here, so fieldsPanel is null until initComponents has run.
    fieldsPanel = new DocsFieldsPanel(530, 205, fieldsTab);
    fieldsTab.add(fieldsPanel);
    // The four buttons get the texts Add, Remove, Up and Down in this order.
    placeRow(fieldsTab, new JButton[] {addFieldButton, removeFieldButton, fieldUpButton, fieldDownButton}, fieldLinkCombo);
    addFieldButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        addFieldButtonActionPerformed(evt);
      }
    });
    removeFieldButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        removeFieldButtonActionPerformed(evt);
      }
    });
    fieldUpButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        if (moveField(docsLayer.fields, fieldsPanel.table, -1)) fieldsChanged();
      }
    });
    fieldDownButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        if (moveField(docsLayer.fields, fieldsPanel.table, 1)) fieldsChanged();
      }
    });
    fieldLinkCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        // The chosen link text and its combo go to the fields panel.
        fieldsPanel.applyLink((String) fieldLinkCombo.getSelectedItem(), fieldLinkCombo);
      }
    });

    JPanel keysTab = tab("Filter Fields");
    filterFieldsPanel = new DocsFilterFieldsPanel(530, 205, keysTab);
    keysTab.add(filterFieldsPanel);
    placeRow(keysTab, new JButton[] {addKeyButton, removeKeyButton, keyUpButton, keyDownButton}, keyLinkCombo);
    addKeyButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        addKeyButtonActionPerformed(evt);
      }
    });
    removeKeyButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        removeKeyButtonActionPerformed(evt);
      }
    });
    keyUpButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        if (moveField(docsLayer.filterFields, filterFieldsPanel.table, -1)) keysChanged();
      }
    });
    keyDownButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        if (moveField(docsLayer.filterFields, filterFieldsPanel.table, 1)) keysChanged();
      }
    });
    keyLinkCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        // The same link handling for filter keys.
        filterFieldsPanel.applyLink((String) keyLinkCombo.getSelectedItem(), keyLinkCombo);
      }
    });

    JPanel elementsTab = tab("UI Elements");
    JLabel elementLabel = new JLabel("Element Name");
    elementLabel.setBounds(10, 10, 100, 22);
    elementsTab.add(elementLabel);
    elementNameField.setBounds(110, 10, 200, 22);
    elementsTab.add(elementNameField);
    String[] elements = {"Label", "Button", "Check Box", "Combo Box", "Text Field", "Panel", "Delete Element"};
    JButton[] elementButtons = {addLabelButton, addButtonButton, addCheckBoxButton, addComboBoxButton,
        addTextFieldButton, addPanelButton, deleteElementButton};
    for (int i = 0; i < elementButtons.length; i++)
      place(elementsTab, elementButtons[i], elements[i], 10 + 135 * (i % 4), 45 + 30 * (i / 4), 130);
    addLabelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        addElement(new JLabel(), "Label");
      }
    });
    addButtonButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        addElement(new JButton(), "Button");
      }
    });
    addCheckBoxButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        // The type strings passed to placeComponent are as written here, which can differ from the
        // button texts.
        addElement(new JCheckBox(), "Checkbox");
      }
    });
    addComboBoxButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        addElement(new JComboBox(), "Combobox");
      }
    });
    addTextFieldButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        addElement(new JTextField(), "Text Field");
      }
    });
    addPanelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        addElement(new JPanel(), "Panel");
      }
    });
    deleteElementButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        deleteElementButtonActionPerformed(evt);
      }
    });

    JPanel reportsTab = tab("Reports");
    reportList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    JScrollPane reportScroll = new JScrollPane(reportList);
    reportScroll.setBounds(10, 40, 250, 210);
    reportsTab.add(reportScroll);
    reportList.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent evt) {
        reportListValueChanged(evt);
      }
    });
    JLabel reportLabel = new JLabel("Report Name");
    reportLabel.setBounds(10, 10, 100, 22);
    reportsTab.add(reportLabel);
    reportNameField.setBounds(110, 10, 150, 22);
    reportsTab.add(reportNameField);
    place(reportsTab, newReportButton, "New Report", 270, 40, 200);
    place(reportsTab, editReportButton, "Edit Report", 270, 70, 200);
    place(reportsTab, deleteReportButton, "Delete Report", 270, 100, 200);
    newReportButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        newReportButtonActionPerformed(evt);
      }
    });
    editReportButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        editReportButtonActionPerformed(evt);
      }
    });
    deleteReportButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        deleteReportButtonActionPerformed(evt);
      }
    });

    JPanel specialOps = tab("Special Ops");
    String[] ops = {"Export Design", "Import Design", "Export Content", "Import Content", "Delete All Content"};
    JButton[] opButtons = {exportDesignButton, importDesignButton, exportContentButton,
        importContentButton, deleteContentButton};
    for (int i = 0; i < opButtons.length; i++)
      place(specialOps, opButtons[i], ops[i], 10, 10 + 30 * i, 200);
    exportDesignButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        // Export Design asks for no file here, unlike export and import content.
        docsLayer.exportDesign();
      }
    });
    importDesignButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        importDesignButtonActionPerformed(evt);
      }
    });
    exportContentButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        exportContentButtonActionPerformed(evt);
      }
    });
    importContentButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        importContentButtonActionPerformed(evt);
      }
    });
    deleteContentButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        // Deletion of all content starts without a confirmation on this panel.
        docsLayer.deleteAllContentInBackground();
      }
    });

    // Added last, so building the tabs fires no tab change.
    tabPane.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent evt) {
        // tabPaneStateChanged finds the tab by its title, so titles must match those passed to
        // tab.
        tabPaneStateChanged(evt);
      }
    });
  }

  private JPanel tab(String title) {
    JPanel panel = new JPanel(null);
    // Tabs appear in the order of the tab calls: Design, Fields, Filter Fields, UI Elements,
    // Reports, Special Ops.
    tabPane.addTab(title, panel);
    return panel;
  }

  private static void place(JPanel panel, JComponent c, String text, int x, int y, int width) {
    if (c instanceof AbstractButton)
      ((AbstractButton) c).setText(text);
    // Every placed control is 24 pixels high; a null text is only passed for combos, which skip
    // setText.
    c.setBounds(x, y, width, 24);
    panel.add(c);
  }

  private static void placeRow(JPanel panel, JButton[] buttons, JComboBox linkCombo) {
    String[] texts = {"Add", "Remove", "Up", "Down"};
    for (int i = 0; i < buttons.length; i++)
      place(panel, buttons[i], texts[i], 10 + 90 * i, 222, 85);
    // The same four link choices are added to each row's combo.
    String[] items = {"No link", "(Calendar)", "(Clock)", "Set The Link"};
    for (int i = 0; i < items.length; i++)
      linkCombo.addItem(items[i]);
    place(panel, linkCombo, null, 370, 222, 170);
  }

  /** Delete: the layer, its Layers row, its content and the parent's link to it. */
  private void deleteButtonActionPerformed(ActionEvent evt) {
    // The cached arrays of the layer are dropped before anything else.
    ArrayCache.remove(docsLayer.layerName);
    Utils.setWaitCursor();
    User.startLongTransaction();
    // The flag is raised only around deleteRecord, the one server step of the delete.
    AppState.showingWaitCursor = true;
    ToolBox.layersSpravLayer.deleteRecord();
    AppState.showingWaitCursor = false;
    docsLayer.mainPanel.removeLayer(docsLayer);
    // The parent's link is removed only when there is a parent.
    if (docsLayer.parentLayer != null)
      SpravOptions.linkParent(docsLayer, null);
    docsLayer.deleteLayer();
    // Committed after the Layers row, the parent link and the layer are all removed.
    User.commitLongTransaction();
    AppState.toolBox.close();
    Utils.showMessage("Filtered Table Deleted");
    Utils.setDefaultCursor();
  }

  /** Cancel: a new layer goes with its Layers row; a saved one is read again as it was saved. */
  private void cancelButtonActionPerformed(ActionEvent evt) {
    Utils.setWaitCursor();
    User.startLongTransaction();
    // The edited layer is removed first in either case.
    docsLayer.mainPanel.removeLayer(docsLayer);
    if (ToolBox.constructionMode) {
      AppState.showingWaitCursor = true;
      ToolBox.layersSpravLayer.deleteRecord();
      AppState.showingWaitCursor = false;
      // In construction mode the new layer is gone, and a DummyLayer is created in its place.
      new DummyLayer();
    }
    else {
      // The cache entry is dropped before the layer is rebuilt under the same name.
      ArrayCache.remove(docsLayer.layerName);
      new DocsLayer(docsLayer.layerName, false, docsLayer.parentLayer);
    }
    AppState.toolBox.close();
    // Unlike Delete, the tool box closes before the commit.
    User.commitLongTransaction();
    Utils.setDefaultCursor();
  }

  /** Save: the design (and, for a new layer, its content), then the parent's link to it. */
  private void saveButtonActionPerformed(ActionEvent evt) {
    Utils.setWaitCursor();
    // confirmSave is asked first; a refusal skips save, and either failure restores the cursor and
    // keeps the panel open.
    if (!docsLayer.confirmSave() || !docsLayer.save(ToolBox.constructionMode)) {
      Utils.setDefaultCursor();
      return;
    }
    // With no parent to open it again, the layer is left on its filter form, as it opens.
    if (docsLayer.parentLayer == null)
      new FormSwitch(2).run();
    SpravOptions.saved(docsLayer);
  }

  /**
   * A tab shows the form it edits: Fields and UI Elements the input form, Filter Fields the filter
   * form; Design goes back to the window chosen in its refreshed list.
   */
  private void tabPaneStateChanged(ChangeEvent evt) {
    if (!initialized) return;
    String tab = tabPane.getTitleAt(tabPane.getSelectedIndex());
    // The report list is refilled each time its tab is shown.
    if (tab.equals("Reports"))
      ReportOptions.fillReportList(reportList);
    if (tab.equals("Design")) {
      fieldsPanel.fillFieldList(windowList);
      // Selecting index 0 fires the list listener, which queues the WindowSwitch for that item.
      windowList.setSelectedIndex(0);
    }
    else
      SwingUtilities.invokeLater(new FormSwitch(tab.equals("Filter Fields") ? 2
          : tab.equals("Fields") || tab.equals("UI Elements") ? 1 : 0));
  }

  /** Choosing a window shows its form and brings the font controls in line with it. */
  private void windowListValueChanged(ListSelectionEvent evt) {
    // Adjusting events are skipped, and so is a null value while the selection is cleared.
    if (evt.getValueIsAdjusting() || windowList.getSelectedValue() == null) return;
    // The form switch is queued, while the font controls follow the new choice at once.
    SwingUtilities.invokeLater(new WindowSwitch((String) windowList.getSelectedValue()));
    syncFontControls();
  }

  private void borderComboActionPerformed(ActionEvent evt) {
    if (!initialized) return;
    // The style goes to the chosen window, and its layer repaints to show it.
    getSelectedWindow().borderStyle = borderCombo.getSelectedIndex();
    selectedLayer().repaint();
  }

  private void addFieldButtonActionPerformed(ActionEvent evt) {
    InputField f = new InputField();
    f.name = newName("Field", docsLayer.fields);
    placeNew(f, docsLayer.fields);
    // New fields belong to the input form.
    f.ownerLayer = docsLayer.inputLayer;
    docsLayer.fields.add(f);
    fieldsChanged();
  }

  private void removeFieldButtonActionPerformed(ActionEvent evt) {
    int row = selectedRow(fieldsPanel.table);
    if (row < 0) return;
    // Only the vector entry is removed; fieldsChanged rebuilds the table and the layer from it.
    docsLayer.fields.remove(row);
    fieldsChanged();
  }

  private void addKeyButtonActionPerformed(ActionEvent evt) {
    FilterField f = new FilterField();
    f.name = newName("Key", docsLayer.filterFields);
    placeNew(f, docsLayer.filterFields);
    // A key is linked to both forms: the filter form as its filterLayer and the input form as its
    // ownerLayer.
    f.filterLayer = docsLayer.filterLayer;
    f.ownerLayer = docsLayer.inputLayer;
    docsLayer.filterFields.add(f);
    keysChanged();
  }

  private void removeKeyButtonActionPerformed(ActionEvent evt) {
    int row = selectedRow(filterFieldsPanel.table);
    if (row < 0) return;
    // The selected key is removed from the vector; keysChanged refreshes the table and filter
    // form.
    docsLayer.filterFields.remove(row);
    keysChanged();
  }

  /** Deletes the input form's element named in the name field. */
  private void deleteElementButtonActionPerformed(ActionEvent evt) {
    InputLayer form = docsLayer.inputLayer;
    String name = elementNameField.getText().trim();
    for (int i = 0; form.elements != null && i < form.elements.size(); i++) {
      LayerElement le = (LayerElement) form.elements.elementAt(i);
      // Only the first element with that name is deleted; no match changes nothing and leaves the
      // name in the field.
      if (le.name.equals(name)) {
        form.elements.remove(i);
        form.remove(le.component);
        if (le.parentContainer != null) {
          // The component is also taken out of its parent container, and the reference is cleared.
          le.parentContainer.remove(le.component);
          le.parentContainer = null;
        }
        elementNameField.setText("");
        form.repaint();
        return;
      }
    }
  }

  private void importDesignButtonActionPerformed(ActionEvent evt) {
    docsLayer.importDesign();
    ((AbstractTableModel) fieldsPanel.table.getModel()).fireTableDataChanged();
    ((AbstractTableModel) filterFieldsPanel.table.getModel()).fireTableDataChanged();
    fieldsPanel.fillFieldList(windowList);
    windowList.setSelectedIndex(0);
    ReportOptions.fillReportList(reportList);
  }

  private void exportContentButtonActionPerformed(ActionEvent evt) {
    File file = chooseFile(true);
    if (file != null)
      docsLayer.exportContent(file);
  }

  private void importContentButtonActionPerformed(ActionEvent evt) {
    File file = chooseFile(false);
    if (file != null)
      docsLayer.importContentInBackground(file);
  }

  private void reportListValueChanged(ListSelectionEvent evt) {
    if (reportList.getSelectedValue() != null)
      reportNameField.setText((String) reportList.getSelectedValue());
  }

  /** Opens the reports editor on a new report of this layer, named from the name field. */
  private void newReportButtonActionPerformed(ActionEvent evt) {
    String name = reportNameField.getText().trim();
    // DefaultListModel.contains compares with equals, so an exact repeat of a listed name is
    // refused.
    if (name.length() == 0 || ((DefaultListModel) reportList.getModel()).contains(name)) {
      reportNameField.setBackground(Color.red);
      return;
    }
    reportNameField.setBackground(Color.white);
    ReportOptions.openEditor(null, name, reportList);
  }

  /** Opens the reports editor on the report chosen in the list. */
  private void editReportButtonActionPerformed(ActionEvent evt) {
    int i = reportList.getSelectedIndex();
    if (i >= 0)
      ReportOptions.openEditor((ReportLayer) docsLayer.reports.elementAt(i), null, reportList);
  }

  private void deleteReportButtonActionPerformed(ActionEvent evt) {
    int i = reportList.getSelectedIndex();
    if (i < 0) return;
    // The same index rule holds here; the list is then refilled from the layer.
    docsLayer.reports.remove(i);
    ReportOptions.fillReportList(reportList);
    reportNameField.setText("");
  }

  /**
   * Opens the named window of the current docs layer; a null name or any other string does nothing.
   */
  private class WindowSwitch implements Runnable {
    private String windowName;

    WindowSwitch(String windowName) {
      this.windowName = windowName;
    }

    @Override
    public void run() {
      if (this.windowName == null) {
        return;
      }
      // Throws ClassCastException unless the current layer is a DocsLayer.
      DocsLayer docsLayer = (DocsLayer) ToolBox.currentLayer;
      // Each name is tested separately; the three names are distinct, so at most one branch runs.
      if (this.windowName.equals("Input Form")) {
        // The other form is closed first, so only one form shows after the switch.
        if (docsLayer.filterLayer != null && docsLayer.filterLayer.isShowing()) {
          MainFrame.mainPanel.closeLayer(docsLayer.filterLayer);
        }
        docsLayer.openInput();
      }
      if (this.windowName.equals("Filter Form")) {
        if (docsLayer.inputLayer != null && docsLayer.inputLayer.isShowing()) {
          MainFrame.mainPanel.closeLayer(docsLayer.inputLayer);
        }
        docsLayer.openFilter();
      }
      // Main Window only closes the forms; unlike FormSwitch mode 0 it does not call layerHandler.
      if (this.windowName.equals("Main Window")) {
        if (docsLayer.inputLayer != null && docsLayer.inputLayer.isShowing()) {
          MainFrame.mainPanel.closeLayer(docsLayer.inputLayer);
        }
        if (docsLayer.filterLayer != null && docsLayer.filterLayer.isShowing()) {
          MainFrame.mainPanel.closeLayer(docsLayer.filterLayer);
        }
      }
    }
  }

  /**
   * Same switch as WindowSwitch, keyed by mode number; a mode outside 0 to 2 does nothing.
   */
  private class FormSwitch implements Runnable {
    // 0 = main window, 1 = input form, 2 = filter form
    private int mode;

    FormSwitch(int n) {
      this.mode = n;
    }

    @Override
    public void run() {
      // The cast throws unless the current layer is a DocsLayer.
      DocsLayer docsLayer = (DocsLayer) ToolBox.currentLayer;
      if (this.mode == 0) {
        if (docsLayer.inputLayer != null && docsLayer.inputLayer.isShowing()) {
          MainFrame.mainPanel.closeLayer(docsLayer.inputLayer);
        }
        if (docsLayer.filterLayer != null && docsLayer.filterLayer.isShowing()) {
          MainFrame.mainPanel.closeLayer(docsLayer.filterLayer);
        }
        // Restore runs only when a layer handler exists; otherwise the forms close and
        // mainState is not applied.
        if (layerHandler != null) {
          layerHandler.restore(mainState);
        }
      }
      if (this.mode == 1) {
        if (docsLayer.filterLayer != null && docsLayer.filterLayer.isShowing()) {
          MainFrame.mainPanel.closeLayer(docsLayer.filterLayer);
        }
        docsLayer.openInput();
      }
      // Mode 2 is also what Save runs directly for a layer with no parent.
      if (this.mode == 2) {
        if (docsLayer.inputLayer != null && docsLayer.inputLayer.isShowing()) {
          MainFrame.mainPanel.closeLayer(docsLayer.inputLayer);
        }
        docsLayer.openFilter();
      }
    }
  }

  private final JTabbedPane tabPane = new JTabbedPane();
  private final JButton deleteButton = new JButton();
  private final JButton cancelButton = new JButton();
  private final JButton saveButton = new JButton();
  /**
   * Package-private; fillFieldList fills it with the window names.
   */
  final JList windowList = new JList();
  private final JButton contentForeButton = new JButton();
  private final JButton contentBackButton = new JButton();
  private final JButton highlightForeButton = new JButton();
  private final JButton highlightBackButton = new JButton();
  private final JButton captionForeButton = new JButton();
  private final JButton captionBackButton = new JButton();
  private final JButton borderColorButton = new JButton();
  private final JButton availableStylesButton = new JButton();
  final JTextField styleNameField = new JTextField();
  private final JButton saveStyleButton = new JButton();
  private final ButtonGroup targetGroup = new ButtonGroup();
  /**
   * Package-private, as the radios and combos below are.
   */
  final JRadioButton contentRadio = new JRadioButton();
  final JRadioButton captionRadio = new JRadioButton();
  final JComboBox fontNameCombo = new JComboBox();
  final JComboBox fontStyleCombo = new JComboBox();
  final JComboBox fontSizeCombo = new JComboBox();
  final JComboBox borderCombo = new JComboBox();
  /**
   * Created in initComponents, like filterFieldsPanel.
   */
  DocsFieldsPanel fieldsPanel;
  private final JButton addFieldButton = new JButton();
  private final JButton removeFieldButton = new JButton();
  private final JButton fieldUpButton = new JButton();
  private final JButton fieldDownButton = new JButton();
  final JComboBox fieldLinkCombo = new JComboBox();
  DocsFilterFieldsPanel filterFieldsPanel;
  private final JButton addKeyButton = new JButton();
  private final JButton removeKeyButton = new JButton();
  private final JButton keyUpButton = new JButton();
  private final JButton keyDownButton = new JButton();
  final JComboBox keyLinkCombo = new JComboBox();
  final JTextField elementNameField = new JTextField();
  private final JButton addLabelButton = new JButton();
  private final JButton addButtonButton = new JButton();
  private final JButton addCheckBoxButton = new JButton();
  private final JButton addComboBoxButton = new JButton();
  private final JButton addTextFieldButton = new JButton();
  private final JButton addPanelButton = new JButton();
  private final JButton deleteElementButton = new JButton();
  private final JButton exportDesignButton = new JButton();
  private final JButton importDesignButton = new JButton();
  private final JButton exportContentButton = new JButton();
  private final JButton importContentButton = new JButton();
  private final JButton deleteContentButton = new JButton();
  final JList reportList = new JList();
  final JTextField reportNameField = new JTextField();
  private final JButton newReportButton = new JButton();
  private final JButton editReportButton = new JButton();
  private final JButton deleteReportButton = new JButton();
}
