/*
 * Builds a tabbed Swing panel, placed on a host layer, that edits the look and the UI elements of
 * the custom layer held in ToolBox.currentLayer. The Design tab changes colors, fonts and the
 * border of whatever row is selected in windowList: row 0 targets the layer's first LayerWindow,
 * and any other row is matched by name against the layer's LayerElement list to change that
 * component. The UI Elements tab creates named Swing components through placeComponent and keeps
 * elementList and elementTypeList as parallel lists of names and types, while the Special Ops tab
 * imports or exports the whole design through CustomLayer. The constructor must run initComponents
 * before it binds the list models and fills the font controls, and the initialized flag keeps
 * listener calls fired during that setup from changing the layer. Save, Cancel and Delete store,
 * discard or remove the layer and then close the toolbox, Save only when initNewLayer succeeds.
 */
package dorsano.toolbox;

import dorsano.cache.ArrayCache;
import dorsano.layers.DummyLayer;
import dorsano.layers.FilterLayer;
import dorsano.layers.ImagePanel;
import dorsano.layers.InputField;
import dorsano.layers.Layer;
import dorsano.layers.LayerElement;
import dorsano.layers.LayerWindow;
import dorsano.layers.custom.CustomLayer;
import dorsano.layers.menu.MenuLayer;
import dorsano.layers.sprav.SpravLayer;
import dorsano.main.AppState;
import dorsano.main.MainFrame;
import dorsano.main.MainPanel;
import dorsano.main.Utils;
import dorsano.user.User;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Custom Layer Design Sub-Panel Facility
 */


public class CustomOptions extends JPanel {

  /**
   * Queried only by initFontControls, and only while the shared fontFamilies cache is still empty.
   */
  private GraphicsEnvironment localEnvironment =
      GraphicsEnvironment.getLocalGraphicsEnvironment();

  /**
   * The layer that applyFont and the color handlers edit; assigned from ToolBox.currentLayer near
   * the end of the constructor, so it is still null while the font controls are being filled.
   */
  CustomLayer customLayer = null;
  private Layer hostLayer = null;
  /**
   * Font family names, shared by every instance and read once from the graphics environment.
   * syncFontControls selects fontNameCombo by an index into this array, which matches only because
   * initFontControls adds these names to the empty combo in the same order.
   */
  private static String[] fontFamilies = null;
  /**
   * Stays false until the constructor has filled every control. Adding items to an empty combo and
   * adding the first tab to tabPane both fire their listeners; applyFont and tabPaneStateChanged
   * return early while this is false, so setup cannot write default combo values into the layer.
   */
  boolean initialized = false;
  /**
   * The most recently constructed panel, returned by getInstance; null until the first
   * construction.
   */
  private static CustomOptions instance = null;
  /**
   * Model for windowList once constructed: row 0 is "Main Window" and each further row is the name
   * of one element, in the order of the layer's element list.
   */
  private DefaultListModel windowNames = new DefaultListModel();
  /**
   * Model for elementList; holds element names in the same order as elementTypes holds their
   * types, so one index names both.
   */
  private DefaultListModel elementNames = new DefaultListModel();
  private DefaultListModel elementTypes = new DefaultListModel();

  /** Creates the design panel and places it on the given layer */
  public CustomOptions(Layer hostLayer) {
    this.hostLayer = hostLayer;
    // Takes its background from the host layer's first window, so the host must already have at
    // least one LayerWindow.
    setBackground(((LayerWindow)this.hostLayer.layerWindows.
                       firstElement()).backColor);
    initComponents();
    // Insets the panel by 10 px left and right, 20 px at the top and 10 at the bottom: on an 800
    // by 600 host it sits at (10, 20) and measures 780 by 570.
    setBounds(10, 20, hostLayer.getWidth() - 20, hostLayer.getHeight() - 30);
    hostLayer.add(this);
    // The lists are created inside initComponents with a placeholder model, so these shared models
    // can only be bound after it has run.
    windowList.setModel(windowNames);
    elementList.setModel(elementNames);
    elementTypeList.setModel(elementTypes);
    // Runs while windowNames is still empty; getSelectedLayerWindow then falls back to index 0 and
    // returns the main window, so the border combo's listener writes to that window.
    initFontControls();
    refreshWindowList(windowList);
    populateElementLists();
    // Selects "Main Window" so the Design controls start on the layer's first LayerWindow rather
    // than on an element.
    windowList.setSelectedIndex(0);
    initialized = true;
    instance = this;
    if (ToolBox.constructionMode)
      deleteButton.setVisible(false);

    // Assumes the current layer is a CustomLayer; refreshWindowList above has already made the
    // same cast.
    customLayer = (CustomLayer)ToolBox.currentLayer;
    // When run as an applet both file buttons are disabled, with a tooltip giving the reason.
    if (AppState.runMode.equals("Applet")){
      exportDesignButton.setEnabled(false);
      importDesignButton.setEnabled(false);
      exportDesignButton.setToolTipText("You cannot access your hard drive from Java Applet");
      importDesignButton.setToolTipText("You cannot access your hard drive from Java Applet");
    }

  }

  /**
   * Returns the panel built last, or null if none has been built; each later constructor call
   * replaces it.
   */
  public static CustomOptions getInstance() {
    return instance;
  }


  /**
   * Switches a fixed set of design controls and the tab pane on or off together. The add-element
   * buttons, elementList, elementNameField and deleteElementButton are not in the set and keep
   * their current state, although tabPane itself is in it.
   */
  public final void setControlsEnabled(boolean mode) {
    Component[] comps = new Component[] {this.availableStylesButton,
        this.saveStyleButton,
        this.contentForeButton,
        this.exportDesignButton,
        this.cancelButton,
        this.saveButton,
        this.deleteButton,
        this.importDesignButton,
        this.contentBackButton,
        this.highlightForeButton,
        this.highlightBackButton,
        this.captionForeButton,
        this.captionBackButton,
        this.borderColorButton,
        this.borderCombo,
        this.fontNameCombo,
        this.fontSizeCombo,
        this.fontStyleCombo,
        this.windowList,
        this.captionRadio,
        this.contentRadio,
        this.styleNameField,
        this.tabPane
    };
    for (int i = 0; i < comps.length;i++)
      comps[i].setEnabled(mode);
  }


  /**
   * Makes the two target radios exclusive with Content selected, fills the size, style and name
   * combos, then copies the current layer's font into them.
   */
  private void initFontControls() {
    targetGroup.add(captionRadio);
    targetGroup.add(contentRadio);
    contentRadio.setSelected(true);
    // Sizes 8 to 47 inclusive, stored as strings that applyFont and syncFontControls parse back to
    // int.
    for (int i = 8; i < 48; i++) {
      fontSizeCombo.addItem("" + i);
    }
    // The order is fixed: the index of each entry equals the java.awt.Font style constant (PLAIN
    // 0, BOLD 1, ITALIC 2, BOLD|ITALIC 3), so the index is passed straight to new Font and set
    // straight from getStyle.
    fontStyleCombo.addItem("Plain");
    fontStyleCombo.addItem("Bold");
    fontStyleCombo.addItem("Italic");
    fontStyleCombo.addItem("Bold Italic");

    // Read from the graphics environment once per run and then reused by every later panel.
    if (fontFamilies == null) {
      fontFamilies = localEnvironment.getAvailableFontFamilyNames();
    }
    for (int i = 0; i < fontFamilies.length; i++) {
      fontNameCombo.addItem(fontFamilies[i]);
    }

    syncFontControls();
  }

  /**
   * Selects the combo entries matching the current layer's font and its first window's border
   * style. A value with no entry, such as size 60 or a font name that is not among the family
   * names, leaves that combo's selection as it was.
   */
  public final void syncFontControls() {

    int fsize = ToolBox.currentLayer.font.getSize();
    for (int i = 0; i < fontSizeCombo.getItemCount(); i++) {
      // Entries are the strings added by initFontControls, so parseInt meets only numbers here.
      int theSize = Integer.parseInt((String) fontSizeCombo.getItemAt(i));

      if (theSize == fsize) {
        fontSizeCombo.setSelectedIndex(i);
        break;
      }
    }

    String currentFontName = ToolBox.currentLayer.font.getName();
    for (int i = 0; i < fontFamilies.length; i++) {
      if (fontFamilies[i].equals(currentFontName)) {
        fontNameCombo.setSelectedIndex(i);
        break;
      }
    }

    int style = ToolBox.currentLayer.font.getStyle();
    // Style 0 to 3 maps directly to the entries Plain, Bold, Italic, Bold Italic.
    fontStyleCombo.setSelectedIndex(style);
    LayerWindow lw = (LayerWindow) ToolBox.currentLayer.layerWindows.firstElement();
    // borderStyle must be 0, 1 or 2, the indices of No border, One line and Two lines.
    borderCombo.setSelectedIndex(lw.borderStyle);
  }

  /**
   * Builds one Font from the three font combos and applies it to the target chosen in windowList.
   * For the main window the Content or Caption radio decides which layer font is replaced; for an
   * element the radios are ignored and the element found by name gets the font. Does nothing until
   * the constructor has finished.
   */
  final void applyFont() {
    if (! initialized) return;
    Layer layer = customLayer;
    LayerWindow lw = getSelectedLayerWindow();
    String fontName = (String) this.fontNameCombo.getSelectedItem();
    int fontStyle = this.fontStyleCombo.getSelectedIndex();
    String fontSize = (String) this.fontSizeCombo.getSelectedItem();
    // Each call rebuilds the whole font from all three combos, so changing any one of them
    // reapplies the other two as they are shown.
    Font newFont = new Font(fontName, fontStyle, Integer.parseInt(fontSize));

    if (lw != null) {
      if (contentRadio.isSelected()) {
        layer.font = newFont;
        // Line spacing becomes twice the point size, so 12 gives 24, and the content offset is
        // reset to 0.
        layer.verticalSpread = Integer.parseInt(fontSize) << 1;
        layer.contentOffset = 0;
      }
      else {
        layer.captionFont = newFont;
      }
    }
    else if (customLayer.elements != null) {
      // The selected row's text is the element name, because refreshWindowList lists elements
      // under their names after "Main Window".
      String elementName = (String)windowList.getSelectedValue();
      for (int i=0;i < customLayer.elements.size();i++){
        LayerElement le = (LayerElement)customLayer.elements.elementAt(i);
        if (le.name.equals(elementName)){
          // A titled panel shows this font only in its border title, so the border, not the
          // component, gets it.
          if (le.type.equals("Titled Panel")){
            TitledBorder tb = (TitledBorder)le.component.getBorder();
            tb.setTitleFont(newFont);
          }else if (le.type.equals("Text Area"))
            le.component.setFont(newFont);
          else{
            // Other elements, apart from text areas, are resized to fit their name in the new
            // font.
            le.component.setFont(newFont);
            Graphics2D g = (Graphics2D)le.component.getGraphics();
            FontRenderContext frc = g.getFontRenderContext();
            // getStringBounds measures from the baseline, so getMaxX is about the text width and
            // getMaxY only the part below the baseline; a width of 50.6 and a descent of 3.2 give
            // a size of 60 by 18.
            Rectangle2D rect = newFont.getStringBounds(le.name, frc);
            int elementWidth = (int)rect.getMaxX() + 10;
            int elementHeight = (int)rect.getMaxY() + 15;
            // getGraphics hands out a new context, which is disposed here once the measurement is
            // done.
            g.dispose();
            le.component.setSize(elementWidth, elementHeight);
          }
          break;
        }
      }
    }
    // Repaints customLayer in all three cases, including when the change went to an element
    // component.
    layer.repaint();
  }


  public final LayerWindow getSelectedLayerWindow() {
    // The main window is the first list entry; any other entry is a UI element, for which null is returned
    int index = windowList.getSelectedIndex();
    // With nothing selected, row 0 is selected and treated as the main window; on an empty list
    // the selection call has no effect, but index 0 is still assumed.
    if (index == -1) {
      index = 0;
      windowList.setSelectedIndex(index);
    }
    String currentName = (String) windowList.getSelectedValue();

    if (index == 0) {
      return (LayerWindow)ToolBox.currentLayer.layerWindows.firstElement();
    }else
    return null;
  }


  /**
   * Checks elementNameField's trimmed text before an element is added: empty text or a name
   * already in elementList marks the field red and returns false, anything else restores black on
   * white and returns true.
   */
  final boolean validateName(){
    String name = elementNameField.getText().trim();
    if (name.length() == 0){
      elementNameField.setBackground(Color.red);
      elementNameField.setForeground(Color.white);
      return false;
    }else{
      elementNameField.setBackground(Color.white);
      elementNameField.setForeground(Color.black);
      DefaultListModel dm = (DefaultListModel)elementList.getModel();
      for (int i=0;i < dm.size(); i++){
        String elementName = (String)dm.elementAt(i);
        // The comparison is exact and case-sensitive and looks only at names in elementList, so
        // "Ok" and "ok" count as different names.
        if (elementName.equals(name)){
          elementNameField.setBackground(Color.red);
          elementNameField.setForeground(Color.white);
          // The field text is replaced by the message, so pressing an add button again without
          // retyping tests "Already exist" as the new name.
          elementNameField.setText("Already exist");
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Sizes, styles and registers a new element: the component is given bounds, wrapped in a
   * LayerElement, added to the layer and appended to layer.elements. Its starting size comes from
   * the name's text width and height in the layer's font and is then adjusted by type.
   */
  static void placeComponent(JComponent component, String elementName, String type, Layer layer){
    int elementWidth = InputField.getTextWidth(elementName, layer);
    int elementHeight = InputField.getTextHeight(elementName, layer);
    LayerWindow lw = (LayerWindow) layer.layerWindows.firstElement();

    if (type.equals("Button") || type.equals("Text Field")){
      // Buttons and text fields get 25 px more width and 40 percent more height, truncated to int:
      // a 14 px text height becomes 19.
      elementWidth += 25;
      elementHeight = (int)(elementHeight * 1.4);
    }

    if (type.equals("Checkbox") || type.equals("Combobox")){
      // Checkboxes and comboboxes get the same 25 px of extra width but keep the plain text
      // height.
      elementWidth += 25;
    }

    if (type.equals("Panel")){
      // Containers ignore the text size; a null layout means any children keep the bounds they are
      // given.
      elementWidth = 40; elementHeight = 40;
      component.setLayout(null);
      component.setOpaque(false);
      component.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
    }

    if (type.equals("Titled Panel")){
      elementWidth = 60; elementHeight = 60;
      component.setLayout(null);
      component.setOpaque(false);
      // The element name becomes the border title, drawn in the layer's font; applyFont and the
      // caption and foreground color handlers later change this TitledBorder in place.
      component.setBorder(BorderFactory.createTitledBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED), elementName, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,layer.font));
    }

    if (type.equals("Text Area") || type.equals("Image")){
      // Text areas and images also take a fixed 60 by 60 starting size.
      elementWidth = 60;
      elementHeight = 60;
    }

    // The top-left corner starts at the layer's centre; on an 800 by 600 layer that is (400, 300).
    // Set before the LayerElement takes its place from the component, so it is saved there.
    component.setBounds(layer.getWidth()/2, layer.getHeight()/2, elementWidth, elementHeight);
    LayerElement element = new LayerElement(type, elementName, component, layer.layerType, layer);
    // An ImagePanel keeps a link back to its own LayerElement in imageField.
    if (type.equals("Image"))
      ((ImagePanel)component).imageField = element;

    // Text color for every new element comes from the layer's first window.
    component.setForeground(lw.textColor);

    // Text Field and Text Area get a white background; every other type takes the first window's
    // background.
    if (!type.equals("Text Area") && !type.equals("Text Field"))
      component.setBackground(lw.backColor);
    else
      component.setBackground(Color.white);

    component.setFont(layer.font);
    layer.add(component);
    // Removing before adding means an element that was already registered once as mouse and motion
    // listener is not registered twice.
    component.removeMouseListener(element);
    component.removeMouseMotionListener(element);
    component.addMouseListener(element);
    component.addMouseMotionListener(element);
    
    // The element list is created on first use; a layer without elements keeps it null, which is
    // why other methods check for null before looping.
    if (layer.elements == null) layer.elements = new Vector();
    layer.elements.add(element);
    layer.repaint();
  }

  /**
   * Rebuilds windowList from the current layer: "Main Window" first, then one row per element name
   * in list order, so row i+1 is element i. The list's model must be a DefaultListModel, and
   * clearing it also clears any selection.
   */
  static void refreshWindowList(JList windowList){
    DefaultListModel dm = (DefaultListModel)windowList.getModel();
    CustomLayer customLayer = (CustomLayer)ToolBox.currentLayer;
    dm.removeAllElements();
    dm.addElement("Main Window");
    if (customLayer.elements != null){
    for (int i=0;i < customLayer.elements.size();i++){
      LayerElement layerElement = (LayerElement)customLayer.elements.elementAt(i);
      dm.addElement(layerElement.name);
    }
    }
  }

  /**
   * Fills the two lists anew, one entry each per element. Both lists stay parallel, so the same
   * index names an element and its type; deleteElementButtonActionPerformed removes by that shared
   * index.
   */
  final void populateElementLists(){
    ((DefaultListModel)elementList.getModel()).removeAllElements();
    ((DefaultListModel)elementTypeList.getModel()).removeAllElements();
    // With no element list on the layer both lists are left empty.
    if (AppState.toolBox.currentLayer.elements != null)
    for (int i=0;i < AppState.toolBox.currentLayer.elements.size();i++){
      LayerElement layerElement = (LayerElement)AppState.toolBox.currentLayer.elements.elementAt(i);
      DefaultListModel dm = (DefaultListModel)elementList.getModel();
      dm.addElement(layerElement.name);
      dm = (DefaultListModel)elementTypeList.getModel();
      dm.addElement(layerElement.type);

    }
  }


/** This method is called from within the constructor to
 * initialize the form.
 */
  private void initComponents() {
    // Every control is created here before any layout or listener below refers to it.
    targetGroup = new ButtonGroup();
    buttonPanel = new JPanel();
    deleteButton = new JButton();
    cancelButton = new JButton();
    saveButton = new JButton();
    tabPane = new JTabbedPane();
    designPanel = new JPanel();
    windowScroll = new JScrollPane();
    windowList = new JList();
    colorsPanel = new JPanel();
    contentForeButton = new JButton();
    contentBackButton = new JButton();
    highlightForeButton = new JButton();
    highlightBackButton = new JButton();
    captionForeButton = new JButton();
    captionBackButton = new JButton();
    borderColorButton = new JButton();
    stylesPanel = new JPanel();
    availableStylesButton = new JButton();
    nameLabel = new JLabel();
    styleNameField = new JTextField();
    saveStyleButton = new JButton();
    fontsPanel = new JPanel();
    fontNameCombo = new JComboBox();
    captionRadio = new JRadioButton();
    contentRadio = new JRadioButton();
    fontStyleCombo = new JComboBox();
    fontSizeCombo = new JComboBox();
    borderLabel = new JLabel();
    borderCombo = new JComboBox();
    windowsLabel = new JLabel();
    uiElementsPanel = new JPanel();
    elementScroll = new JScrollPane();
    elementList = new JList();
    uiElementsLabel = new JLabel();
    addLabelButton = new JButton();
    addButtonButton = new JButton();
    addCheckBoxButton = new JButton();
    addComboBoxButton = new JButton();
    addTextFieldButton = new JButton();
    addPanelButton = new JButton();
    typeScroll = new JScrollPane();
    elementTypeList = new JList();
    elementTypesLabel = new JLabel();
    elementEditPanel = new JPanel();
    elementNameField = new JTextField();
    deleteElementButton = new JButton();
    addTitledPanelButton = new JButton();
    addImageButton = new JButton();
    specialOpsPanel = new JPanel();
    exportDesignButton = new JButton();
    importDesignButton = new JButton();

    buttonPanel.setBorder(BorderFactory.createEtchedBorder());
    deleteButton.setBackground(new Color(255, 0, 0));
    deleteButton.setText("Delete");
    // Each button hands its click to the private handler of the matching name further down.
    deleteButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        deleteButtonActionPerformed(evt);
      }
    });

    cancelButton.setBackground(new Color(255, 255, 0));
    cancelButton.setText("Cancel");
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        cancelButtonActionPerformed(evt);
      }
    });

    saveButton.setBackground(new Color(0, 204, 0));
    saveButton.setText("Save");
    saveButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        saveButtonActionPerformed(evt);
      }
    });

    // Numbers in these GroupLayout calls are preferred or minimum pixel sizes and gaps;
    // Short.MAX_VALUE lets a component or gap stretch.
    GroupLayout buttonPanelLayout = new GroupLayout(buttonPanel);
    buttonPanel.setLayout(buttonPanelLayout);
    buttonPanelLayout.setHorizontalGroup(
      buttonPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(buttonPanelLayout.createSequentialGroup()
        .addContainerGap()
        .addComponent(deleteButton, GroupLayout.PREFERRED_SIZE, 161, GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 14, Short.MAX_VALUE)
        .addComponent(cancelButton, GroupLayout.PREFERRED_SIZE, 172, GroupLayout.PREFERRED_SIZE)
        .addGap(18, 18, 18)
        .addComponent(saveButton, GroupLayout.PREFERRED_SIZE, 170, GroupLayout.PREFERRED_SIZE)
        .addContainerGap())
    );
    buttonPanelLayout.setVerticalGroup(
      buttonPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(buttonPanelLayout.createSequentialGroup()
        .addContainerGap()
        .addGroup(buttonPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(deleteButton)
          .addComponent(saveButton)
          .addComponent(cancelButton))
        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );
    // Registered before any tab exists: adding the first tab selects it and fires this listener,
    // which then returns because initialized is still false.
    tabPane.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent evt) {
        tabPaneStateChanged(evt);
      }
    });

    // Placeholder model, replaced by windowNames in the constructor.
    windowList.setModel(new AbstractListModel() {
      String[] strings = { "Main Window" };
      public int getSize() { return strings.length; }
      public Object getElementAt(int i) { return strings[i]; }
    });
    // Single selection, because every Design handler acts on exactly one row.
    windowList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    windowScroll.setViewportView(windowList);

    colorsPanel.setBackground(new Color(204, 204, 204));
    colorsPanel.setBorder(BorderFactory.createTitledBorder(null, "Colors", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.BOLD, 14)));
    contentForeButton.setText("Content Foreground");
    contentForeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        contentForeButtonActionPerformed(evt);
      }
    });

    contentBackButton.setText("Content Background");
    contentBackButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        contentBackButtonActionPerformed(evt);
      }
    });

    highlightForeButton.setText("Highlighted Foreground");
    highlightForeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        highlightForeButtonActionPerformed(evt);
      }
    });

    highlightBackButton.setText("Highlighted Background");
    highlightBackButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        highlightBackButtonActionPerformed(evt);
      }
    });

    captionForeButton.setText("Caption Foreground");
    captionForeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        captionForeButtonActionPerformed(evt);
      }
    });

    captionBackButton.setText("Caption Background");
    captionBackButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        captionBackButtonActionPerformed(evt);
      }
    });

    borderColorButton.setText("Border");
    borderColorButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        borderColorButtonActionPerformed(evt);
      }
    });

    GroupLayout colorsPanelLayout = new GroupLayout(colorsPanel);
    colorsPanel.setLayout(colorsPanelLayout);
    colorsPanelLayout.setHorizontalGroup(
      colorsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(colorsPanelLayout.createSequentialGroup()
        .addContainerGap()
        .addGroup(colorsPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
          .addComponent(borderColorButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
          .addComponent(captionBackButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
          .addComponent(captionForeButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
          .addComponent(highlightForeButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
          .addComponent(highlightBackButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
          .addComponent(contentBackButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
          .addComponent(contentForeButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );
    colorsPanelLayout.setVerticalGroup(
      colorsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(colorsPanelLayout.createSequentialGroup()
        .addComponent(contentForeButton, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(contentBackButton)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(highlightForeButton)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(highlightBackButton)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(captionForeButton)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(captionBackButton)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(borderColorButton)
        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );
    stylesPanel.setBackground(new Color(204, 204, 204));
    stylesPanel.setBorder(BorderFactory.createTitledBorder(null, "Styles", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.BOLD, 14)));
    availableStylesButton.setText("Available Styles");
    availableStylesButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        availableStylesButtonActionPerformed(evt);
      }
    });

    nameLabel.setText("Name");

    saveStyleButton.setText("Save Style");
    saveStyleButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        saveStyleButtonActionPerformed(evt);
      }
    });

    GroupLayout stylesPanelLayout = new GroupLayout(stylesPanel);
    stylesPanel.setLayout(stylesPanelLayout);
    stylesPanelLayout.setHorizontalGroup(
      stylesPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(GroupLayout.Alignment.TRAILING, stylesPanelLayout.createSequentialGroup()
        .addContainerGap()
        .addGroup(stylesPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
          .addComponent(availableStylesButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 196, Short.MAX_VALUE)
          .addComponent(saveStyleButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 196, Short.MAX_VALUE)
          .addGroup(GroupLayout.Alignment.LEADING, stylesPanelLayout.createSequentialGroup()
            .addComponent(nameLabel)
            .addGap(10, 10, 10)
            .addComponent(styleNameField, GroupLayout.DEFAULT_SIZE, 159, Short.MAX_VALUE)))
        .addContainerGap())
    );
    stylesPanelLayout.setVerticalGroup(
      stylesPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(stylesPanelLayout.createSequentialGroup()
        .addComponent(availableStylesButton)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(stylesPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(styleNameField, GroupLayout.DEFAULT_SIZE, 21, Short.MAX_VALUE)
          .addComponent(nameLabel))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(saveStyleButton)
        .addContainerGap())
    );
    fontsPanel.setBackground(new Color(204, 204, 204));
    fontsPanel.setBorder(BorderFactory.createTitledBorder(null, "Fonts", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.BOLD, 14)));
    fontNameCombo.setToolTipText("Fonts Names");
    fontNameCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        fontNameComboActionPerformed(evt);
      }
    });

    captionRadio.setBackground(new Color(204, 204, 204));
    captionRadio.setText("Caption");
    contentRadio.setBackground(new Color(204, 204, 204));
    contentRadio.setText("Content");
    fontStyleCombo.setToolTipText("Fonts Styles");
    fontStyleCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        fontStyleComboActionPerformed(evt);
      }
    });

    fontSizeCombo.setToolTipText("Fonts Sizes");
    fontSizeCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        fontSizeComboActionPerformed(evt);
      }
    });

    GroupLayout fontsPanelLayout = new GroupLayout(fontsPanel);
    fontsPanel.setLayout(fontsPanelLayout);
    fontsPanelLayout.setHorizontalGroup(
      fontsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(fontsPanelLayout.createSequentialGroup()
        .addContainerGap()
        .addGroup(fontsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
          .addComponent(contentRadio, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
          .addComponent(captionRadio, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(fontsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
          .addGroup(GroupLayout.Alignment.TRAILING, fontsPanelLayout.createSequentialGroup()
            .addComponent(fontStyleCombo, 0, 85, Short.MAX_VALUE)
            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
            .addComponent(fontSizeCombo, GroupLayout.PREFERRED_SIZE, 38, GroupLayout.PREFERRED_SIZE))
          .addComponent(fontNameCombo, 0, 133, Short.MAX_VALUE))
        .addContainerGap())
    );
    fontsPanelLayout.setVerticalGroup(
      fontsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(fontsPanelLayout.createSequentialGroup()
        .addGroup(fontsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(captionRadio)
          .addComponent(fontNameCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .addGroup(fontsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(contentRadio)
          .addComponent(fontStyleCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addComponent(fontSizeCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
    );
    borderLabel.setFont(new Font("Tahoma", Font.BOLD, 12));
    borderLabel.setText("Border");
    borderCombo.setFont(new Font("Tahoma", Font.BOLD, 12));
    // The item order gives the borderStyle values 0, 1 and 2 used by syncFontControls and
    // borderComboActionPerformed.
    borderCombo.setModel(new DefaultComboBoxModel(new String[] { "No border", "One line", "Two lines" }));
    borderCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        borderComboActionPerformed(evt);
      }
    });

    windowsLabel.setFont(new Font("Tahoma", Font.BOLD, 12));
    windowsLabel.setHorizontalAlignment(SwingConstants.CENTER);
    windowsLabel.setText("Windows");
    GroupLayout designPanelLayout = new GroupLayout(designPanel);
    designPanel.setLayout(designPanelLayout);
    designPanelLayout.setHorizontalGroup(
      designPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(designPanelLayout.createSequentialGroup()
        .addGroup(designPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
          .addGroup(designPanelLayout.createSequentialGroup()
            .addContainerGap()
            .addComponent(windowScroll, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE))
          .addGroup(designPanelLayout.createSequentialGroup()
            .addGap(28, 28, 28)
            .addComponent(windowsLabel, GroupLayout.PREFERRED_SIZE, 71, GroupLayout.PREFERRED_SIZE)))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(colorsPanel, GroupLayout.PREFERRED_SIZE, 170, GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
        .addGroup(designPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
          .addGroup(designPanelLayout.createSequentialGroup()
            .addComponent(borderLabel, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
            .addComponent(borderCombo, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
          .addComponent(fontsPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
          .addComponent(stylesPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );
    designPanelLayout.setVerticalGroup(
      designPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(designPanelLayout.createSequentialGroup()
        .addContainerGap()
        .addGroup(designPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
          .addGroup(GroupLayout.Alignment.LEADING, designPanelLayout.createSequentialGroup()
            .addComponent(stylesPanel, GroupLayout.PREFERRED_SIZE, 110, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
            .addGroup(designPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
              .addComponent(borderLabel, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
              .addComponent(borderCombo, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 15, Short.MAX_VALUE)
            .addComponent(fontsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
          .addComponent(colorsPanel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
          .addGroup(designPanelLayout.createSequentialGroup()
            .addComponent(windowsLabel)
            .addGap(18, 18, 18)
            .addComponent(windowScroll, GroupLayout.PREFERRED_SIZE, 196, GroupLayout.PREFERRED_SIZE)))
        .addContainerGap())
    );
    // Design must stay the first tab: tabPaneStateChanged refreshes windowList only when index 0
    // is selected.
    tabPane.addTab("Design", designPanel);

    elementList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // Selecting a row copies the name into elementNameField, which
    // deleteElementButtonActionPerformed then uses to find the element.
    elementList.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent evt) {
        elementListValueChanged(evt);
      }
    });

    elementScroll.setViewportView(elementList);

    uiElementsLabel.setFont(new Font("Tahoma", Font.BOLD, 12));
    uiElementsLabel.setHorizontalAlignment(SwingConstants.CENTER);
    uiElementsLabel.setText("UI Elements");
    addLabelButton.setText("Label");
    addLabelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        addLabelButtonActionPerformed(evt);
      }
    });

    addButtonButton.setText("Button");
    addButtonButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        addButtonButtonActionPerformed(evt);
      }
    });

    addCheckBoxButton.setText("Check Box");
    addCheckBoxButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        addCheckBoxButtonActionPerformed(evt);
      }
    });

    addComboBoxButton.setText("Combo Box");
    addComboBoxButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        addComboBoxButtonActionPerformed(evt);
      }
    });

    addTextFieldButton.setText("Text Field");
    addTextFieldButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        addTextFieldButtonActionPerformed(evt);
      }
    });

    addPanelButton.setText("Panel");
    addPanelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        addPanelButtonActionPerformed(evt);
      }
    });

    // The type list only mirrors elementList row by row; it is disabled and unfocusable so it
    // cannot be selected on its own.
    elementTypeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    elementTypeList.setEnabled(false);
    elementTypeList.setFocusable(false);
    typeScroll.setViewportView(elementTypeList);

    elementTypesLabel.setFont(new Font("Tahoma", Font.BOLD, 12));
    elementTypesLabel.setText("UI Element's Types");
    elementEditPanel.setBorder(BorderFactory.createEtchedBorder());
    deleteElementButton.setText("Delete Element");
    deleteElementButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        deleteElementButtonActionPerformed(evt);
      }
    });

    GroupLayout elementEditPanelLayout = new GroupLayout(elementEditPanel);
    elementEditPanel.setLayout(elementEditPanelLayout);
    elementEditPanelLayout.setHorizontalGroup(
      elementEditPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(elementEditPanelLayout.createSequentialGroup()
        .addContainerGap()
        .addGroup(elementEditPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
          .addComponent(deleteElementButton, GroupLayout.DEFAULT_SIZE, 124, Short.MAX_VALUE)
          .addComponent(elementNameField, GroupLayout.DEFAULT_SIZE, 124, Short.MAX_VALUE))
        .addContainerGap())
    );
    elementEditPanelLayout.setVerticalGroup(
      elementEditPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(elementEditPanelLayout.createSequentialGroup()
        .addContainerGap()
        .addComponent(elementNameField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(deleteElementButton)
        .addContainerGap(162, Short.MAX_VALUE))
    );
    addTitledPanelButton.setText("Titled Panel");
    addTitledPanelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        addTitledPanelButtonActionPerformed(evt);
      }
    });

    addImageButton.setText("Image");
    addImageButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        addImageButtonActionPerformed(evt);
      }
    });

    GroupLayout uiElementsPanelLayout = new GroupLayout(uiElementsPanel);
    uiElementsPanel.setLayout(uiElementsPanelLayout);
    uiElementsPanelLayout.setHorizontalGroup(
      uiElementsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(uiElementsPanelLayout.createSequentialGroup()
        .addContainerGap()
        .addGroup(uiElementsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
          .addGroup(uiElementsPanelLayout.createSequentialGroup()
            .addComponent(elementScroll, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(typeScroll, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
            .addGap(18, 18, 18)
            .addGroup(uiElementsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
              .addComponent(addImageButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
              .addComponent(addTitledPanelButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
              .addComponent(addTextFieldButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
              .addComponent(addComboBoxButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
              .addComponent(addCheckBoxButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
              .addComponent(addButtonButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
              .addComponent(addLabelButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
              .addComponent(addPanelButton, GroupLayout.DEFAULT_SIZE, 104, Short.MAX_VALUE)))
          .addGroup(uiElementsPanelLayout.createSequentialGroup()
            .addComponent(uiElementsLabel, GroupLayout.PREFERRED_SIZE, 89, GroupLayout.PREFERRED_SIZE)
            .addGap(35, 35, 35)
            .addComponent(elementTypesLabel)))
        .addGap(10, 10, 10)
        .addComponent(elementEditPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .addGap(18, 18, 18))
    );
    uiElementsPanelLayout.setVerticalGroup(
      uiElementsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(uiElementsPanelLayout.createSequentialGroup()
        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .addGroup(uiElementsPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
          .addComponent(elementEditPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addGroup(uiElementsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(uiElementsPanelLayout.createSequentialGroup()
              .addGroup(uiElementsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(elementTypesLabel)
                .addComponent(uiElementsLabel))
              .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
              .addGroup(uiElementsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(elementScroll, GroupLayout.PREFERRED_SIZE, 196, GroupLayout.PREFERRED_SIZE)
                .addComponent(typeScroll, GroupLayout.PREFERRED_SIZE, 196, GroupLayout.PREFERRED_SIZE)))
            .addGroup(uiElementsPanelLayout.createSequentialGroup()
              .addComponent(addLabelButton)
              .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
              .addComponent(addButtonButton)
              .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
              .addComponent(addCheckBoxButton)
              .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
              .addComponent(addComboBoxButton)
              .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
              .addComponent(addTextFieldButton)
              .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
              .addComponent(addPanelButton)
              .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
              .addComponent(addTitledPanelButton)
              .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
              .addComponent(addImageButton))))
        .addContainerGap(20, Short.MAX_VALUE))
    );
    // UI Elements is tab 1 and Special Ops tab 2; tabPaneStateChanged does nothing for either.
    tabPane.addTab("UI Elements", uiElementsPanel);

    exportDesignButton.setText("Export Design");
    exportDesignButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        exportDesignButtonActionPerformed(evt);
      }
    });

    importDesignButton.setText("Import Design");
    importDesignButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        importDesignButtonActionPerformed(evt);
      }
    });

    GroupLayout specialOpsPanelLayout = new GroupLayout(specialOpsPanel);
    specialOpsPanel.setLayout(specialOpsPanelLayout);
    specialOpsPanelLayout.setHorizontalGroup(
      specialOpsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(specialOpsPanelLayout.createSequentialGroup()
        .addContainerGap()
        .addGroup(specialOpsPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
          .addComponent(exportDesignButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
          .addComponent(importDesignButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        .addContainerGap(445, Short.MAX_VALUE))
    );
    specialOpsPanelLayout.setVerticalGroup(
      specialOpsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(specialOpsPanelLayout.createSequentialGroup()
        .addContainerGap()
        .addComponent(exportDesignButton)
        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
        .addComponent(importDesignButton)
        .addContainerGap(189, Short.MAX_VALUE))
    );
    tabPane.addTab("Special Ops", specialOpsPanel);

    // The panel stacks tabPane above buttonPanel, so Delete, Cancel and Save stay visible on every
    // tab.
    GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addContainerGap()
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
          .addComponent(tabPane, GroupLayout.DEFAULT_SIZE, 559, Short.MAX_VALUE)
          .addComponent(buttonPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        .addContainerGap())
    );
    layout.setVerticalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addContainerGap()
        .addComponent(tabPane, GroupLayout.PREFERRED_SIZE, 285, GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(buttonPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );
  }

  /**
   * Loads a design into the current layer and then rebuilds the element and type lists; windowList
   * catches up the next time the Design tab is selected.
   */
  private void importDesignButtonActionPerformed(ActionEvent evt) {
    ((CustomLayer) AppState.toolBox.currentLayer).importCustomDesign();
    populateElementLists();
  }

  /**
   * Writes the current layer's design out; the panel's lists are not changed.
   */
  private void exportDesignButtonActionPerformed(ActionEvent evt) {
    ((CustomLayer) AppState.toolBox.currentLayer).exportCustomDesign();
  }

  /**
   * Adds an image element under the typed name. Unlike the other add handlers it always places the
   * element on customLayer, appends the name to windowList at once and clears the name field
   * afterwards.
   */
  private void addImageButtonActionPerformed(ActionEvent evt) {
    if (validateName()){
      String name = elementNameField.getText().trim();
      // Name and type are appended together so the two lists stay index-aligned.
      DefaultListModel dm = (DefaultListModel)elementList.getModel();
      dm.addElement(name);
      dm = (DefaultListModel)elementTypeList.getModel();
      dm.addElement("Image");
      ImagePanel imgPan = new ImagePanel();
      placeComponent(imgPan, name, "Image", customLayer);
      dm = (DefaultListModel)windowList.getModel();
      dm.addElement(name);
      elementNameField.setText("");
    }
  }

  /**
   * Adds a titled panel. Like most add handlers it targets the current layer, or its input layer
   * when that one is showing, and leaves the typed name in the field.
   */
  private void addTitledPanelButtonActionPerformed(ActionEvent evt) {
    if (validateName()){
      String name = elementNameField.getText().trim();
      DefaultListModel dm = (DefaultListModel)elementList.getModel();
      dm.addElement(name);
      dm = (DefaultListModel)elementTypeList.getModel();
      dm.addElement("Titled Panel");
      Layer layer = AppState.toolBox.currentLayer;
      if (layer.inputLayer != null && layer.inputLayer.isShowing())
        layer = layer.inputLayer;
      JPanel panel = new JPanel();
      panel.setName(name);
      placeComponent(panel, name, "Titled Panel", layer);
    }
  }

  /**
   * Removes the element whose name is in elementNameField from the current layer, or from its
   * input layer when that is showing. A name missing from elementList changes nothing, and a layer
   * with no element list makes the method return before the lists are touched.
   */
  private void deleteElementButtonActionPerformed(ActionEvent evt) {
    Layer layer = AppState.toolBox.currentLayer;
    if (layer.inputLayer != null && layer.inputLayer.isShowing())
      layer = layer.inputLayer;
    if (layer.elements == null )return;

    DefaultListModel dm = (DefaultListModel)elementList.getModel();
    String name = elementNameField.getText().trim();

    for (int i=0;i < dm.size();i++){
      String el = (String)dm.elementAt(i);
      if (! name.equals(el))
        continue;
      // Only the first element with the name is removed; the break right after the removal means
      // the shifted elements are never indexed.
      for (int j=0;j < layer.elements.size();j++){
        final LayerElement le = (LayerElement)layer.elements.elementAt(j);
        if (le.name.equals(name)){
          layer.elements.remove(le);
          layer.remove(le.component);
          // An element nested inside another container is detached from that container too, and
          // its link to it is cleared.
          if (le.parentContainer != null) {
            le.parentContainer.remove(le.component);
            le.parentContainer = null;
          }
          layer.repaint();
          break;
        }
      }
      // The row is removed from both lists at the same index i, which relies on them being
      // parallel. windowList is not touched here; it is rebuilt on the next switch to the Design
      // tab.
      dm.removeElementAt(i);
      dm = (DefaultListModel)elementTypeList.getModel();
      dm.removeElementAt(i);
      break;
    }
  }

  /**
   * Adds a plain panel, 40 by 40 in placeComponent, whose Swing name is the element name.
   */
  private void addPanelButtonActionPerformed(ActionEvent evt) {
     if (validateName()){
      String name = elementNameField.getText().trim();
      DefaultListModel dm = (DefaultListModel)elementList.getModel();
      dm.addElement(name);
      dm = (DefaultListModel)elementTypeList.getModel();
      dm.addElement("Panel");
      Layer layer = AppState.toolBox.currentLayer;
      if (layer.inputLayer != null && layer.inputLayer.isShowing())
        layer = layer.inputLayer;
      JPanel panel = new JPanel();
      panel.setName(name);
      placeComponent(panel, name, "Panel", layer);
    }

  }

  /**
   * Adds an empty text field sized from its name's width; the name is not put into the field's
   * text.
   */
  private void addTextFieldButtonActionPerformed(ActionEvent evt) {
    if (validateName()){
      String name = elementNameField.getText().trim();
      DefaultListModel dm = (DefaultListModel)elementList.getModel();
      dm.addElement(name);
      dm = (DefaultListModel)elementTypeList.getModel();
      dm.addElement("Text Field");
      Layer layer = AppState.toolBox.currentLayer;
      if (layer.inputLayer != null && layer.inputLayer.isShowing())
        layer = layer.inputLayer;
      
      JTextField textField = new JTextField();
      placeComponent(textField, name, "Text Field", layer);
    }
  }

  /**
   * Adds a combo box whose single item is the element name.
   */
  private void addComboBoxButtonActionPerformed(ActionEvent evt) {
    if (validateName()){
      String name = elementNameField.getText().trim();      
      DefaultListModel dm = (DefaultListModel)elementList.getModel();
      dm.addElement(name);
      dm = (DefaultListModel)elementTypeList.getModel();
      dm.addElement("Combobox");
      Layer layer = AppState.toolBox.currentLayer;
      if (layer.inputLayer != null && layer.inputLayer.isShowing())
        layer = layer.inputLayer;
      String [] items = {name};
      JComboBox comboBox = new JComboBox(items);
      placeComponent(comboBox, name, "Combobox", layer);
    }
  }

  /**
   * Adds a check box labelled with the element name.
   */
  private void addCheckBoxButtonActionPerformed(ActionEvent evt) {
    if (validateName()){
      String name = elementNameField.getText().trim();
      DefaultListModel dm = (DefaultListModel)elementList.getModel();
      dm.addElement(name);
      dm = (DefaultListModel)elementTypeList.getModel();
      dm.addElement("Checkbox");
      Layer layer = AppState.toolBox.currentLayer;
      if (layer.inputLayer != null && layer.inputLayer.isShowing())
        layer = layer.inputLayer;
      JCheckBox checkBox = new JCheckBox(name);
      placeComponent(checkBox, name, "Checkbox", layer);
    }
  }

  /**
   * Adds a button labelled with the element name.
   */
  private void addButtonButtonActionPerformed(ActionEvent evt) {
    if (validateName()){
      String name = elementNameField.getText().trim();
      DefaultListModel dm = (DefaultListModel)elementList.getModel();
      dm.addElement(name);
      dm = (DefaultListModel)elementTypeList.getModel();
      dm.addElement("Button");
      Layer layer = AppState.toolBox.currentLayer;
      if (layer.inputLayer != null && layer.inputLayer.isShowing())
        layer = layer.inputLayer;
      JButton button = new JButton(name);
      placeComponent(button, name, "Button", layer);
    }
  }

  /**
   * Mirrors the selected element name into elementNameField, or clears the field when the
   * selection is gone, as happens when populateElementLists empties the list.
   */
  private void elementListValueChanged(ListSelectionEvent evt) {
    JList list = (JList) evt.getSource();
    String name = (String)list.getSelectedValue();
    if (name != null)
      elementNameField.setText(name);
    else
      elementNameField.setText("");
    
    // Focus is then taken from whatever holds it and given to the toolbox, or to the main top
    // container when there is no toolbox.
    KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
    kfm.clearGlobalFocusOwner();
    if (AppState.toolBox == null) {
      MainPanel.getTopContainer().requestFocus();
    }else
      AppState.toolBox.requestFocusInWindow();
  }

  /**
   * Adds a label showing the element name.
   */
  private void addLabelButtonActionPerformed(ActionEvent evt) {
    if (validateName()){
      String name = elementNameField.getText().trim();      
      DefaultListModel dm = (DefaultListModel)elementList.getModel();
      dm.addElement(name);
      dm = (DefaultListModel)elementTypeList.getModel();
      dm.addElement("Label");
      Layer layer = AppState.toolBox.currentLayer;
      if (layer.inputLayer != null && layer.inputLayer.isShowing())
        layer = layer.inputLayer;
      JLabel label = new JLabel(name);
      placeComponent(label, name, "Label", layer);
    }
  }

  /**
   * Style saving is delegated to ToolBoxUser, which reads the style name from styleNameField.
   */
  private void saveStyleButtonActionPerformed(ActionEvent evt) {
    ToolBoxUser.saveStyle(styleNameField);
  }

  /**
   * Listing styles is also delegated to ToolBoxUser, which is handed styleNameField.
   */
  private void availableStylesButtonActionPerformed(ActionEvent evt) {
     ToolBoxUser.clearAndOpenStyles(styleNameField);
  }

  /**
   * Only the main window has a frame color; with an element row selected nothing changes apart
   * from the repaint.
   */
  private void borderColorButtonActionPerformed(ActionEvent evt) {
    LayerWindow lw = getSelectedLayerWindow();
    if (lw != null) {
      lw.frameColor = ToolBox.chooseColor(
          "Choose Border Color ", lw.frameColor);
    }
    customLayer.repaint();
  }

  /**
   * For the main window this sets the caption background; for an element it sets the component
   * background, the same property the content and highlight background handlers set.
   */
  private void captionBackButtonActionPerformed(ActionEvent evt) {
    LayerWindow lw = getSelectedLayerWindow();
    if (lw != null) {
      lw.captionBackColor = ToolBox.chooseColor(
          "Choose Caption Background Color ", lw.captionBackColor);
    }else if (customLayer.elements != null) {
      // The selected row's text is the element name; only the first element with that name is
      // changed.
      String elementName = (String)windowList.getSelectedValue();
      for (int i=0;i < customLayer.elements.size();i++){
        LayerElement le = (LayerElement)customLayer.elements.elementAt(i);
        if (le.name.equals(elementName)){
          Color c = ToolBox.chooseColor(
              "Choose Highlight Background Color ", le.component.getBackground());
          le.component.setBackground(c);
          break;
        }
      }
    }
    customLayer.repaint();
  }

  /**
   * For the main window this sets the caption text color; for an element it sets the foreground,
   * or the title color of a titled panel, whose title is its only text.
   */
  private void captionForeButtonActionPerformed(ActionEvent evt) {
    LayerWindow lw = getSelectedLayerWindow();
    if (lw != null) {
      lw.captionTextColor = ToolBox.chooseColor("Choose Caption Foreground Color ", lw.captionTextColor);
    }else if (customLayer.elements != null) {
      String elementName = (String)windowList.getSelectedValue();
      for (int i=0;i < customLayer.elements.size();i++){
        LayerElement le = (LayerElement)customLayer.elements.elementAt(i);
        if (le.name.equals(elementName)){
          Color c = ToolBox.chooseColor(
              "Choose Caption Foreground Color ", le.component.getForeground());
          if (le.type.equals("Titled Panel")){
            TitledBorder tb = (TitledBorder) le.component.getBorder();
            tb.setTitleColor(c);
          }else
            le.component.setForeground(c);
          break;
        }
      }
    }
    customLayer.repaint();
  }

  /**
   * Sets the main window's selection color, or an element's background.
   */
  private void highlightBackButtonActionPerformed(ActionEvent evt) {
    LayerWindow lw = getSelectedLayerWindow();
    if (lw != null) {
      lw.selectionColor = ToolBox.chooseColor("Choose Hightlight Background Color ", lw.selectionColor);
    }else if (customLayer.elements != null) {
      String elementName = (String)windowList.getSelectedValue();
      for (int i=0;i < customLayer.elements.size();i++){
        LayerElement le = (LayerElement)customLayer.elements.elementAt(i);
        if (le.name.equals(elementName)){
          Color c = ToolBox.chooseColor(
              "Choose Highlight Foreground Color ", le.component.getBackground());
          le.component.setBackground(c);
          break;
        }
      }
    }
    customLayer.repaint();
  }

  /**
   * Sets the main window's selected-text color, or an element's foreground, or a titled panel's
   * title color.
   */
  private void highlightForeButtonActionPerformed(ActionEvent evt) {
    LayerWindow lw = getSelectedLayerWindow();
    if (lw != null) {
      lw.selectedTextColor = ToolBox.chooseColor(
          "Choose Highlight Foreground Color ", lw.selectedTextColor);
    }else if (customLayer.elements != null) {
      String elementName = (String)windowList.getSelectedValue();
      for (int i=0;i < customLayer.elements.size();i++){
        LayerElement le = (LayerElement)customLayer.elements.elementAt(i);
        if (le.name.equals(elementName)){
          Color c = ToolBox.chooseColor(
              "Choose Highlight Foreground Color ", le.component.getForeground());
          if (le.type.equals("Titled Panel")){
            TitledBorder tb = (TitledBorder) le.component.getBorder();
            tb.setTitleColor(c);
          }else
            le.component.setForeground(c);
          break;
        }
      }
    }
    customLayer.repaint();
  }

  /**
   * Sets the main window's background, or an element's background. This handler and the content
   * foreground handler repaint ToolBox.currentLayer rather than customLayer.
   */
  private void contentBackButtonActionPerformed(ActionEvent evt) {
    LayerWindow lw = getSelectedLayerWindow();
    if (lw != null) {
      lw.backColor = ToolBox.chooseColor("Choose Background Color ", lw.backColor);
    }else if (customLayer.elements != null) {
      String elementName = (String)windowList.getSelectedValue();
      for (int i=0;i < customLayer.elements.size();i++){
        LayerElement le = (LayerElement)customLayer.elements.elementAt(i);
        if (le.name.equals(elementName)){
          Color c = ToolBox.chooseColor(
              "Choose Background Color ", le.component.getBackground());
          le.component.setBackground(c);
          break;
        }
      }
    }
    ToolBox.currentLayer.repaint();
  }

  /**
   * Sets the main window's text color, or an element's foreground, or a titled panel's border
   * title color.
   */
  private void contentForeButtonActionPerformed(ActionEvent evt) {
    LayerWindow lw = getSelectedLayerWindow();
    if (lw != null) {
      lw.textColor = ToolBox.chooseColor("Choose Foreground Color ", lw.textColor);
    }else if (customLayer.elements != null) {
      String elementName = (String)windowList.getSelectedValue();
      for (int i=0;i < customLayer.elements.size();i++){
        LayerElement le = (LayerElement)customLayer.elements.elementAt(i);
        if (le.name.equals(elementName)){
          Color c = ToolBox.chooseColor(
              "Choose Foreground Color ", le.component.getForeground());
          if (le.type.equals("Titled Panel")){
            TitledBorder tb = (TitledBorder) le.component.getBorder();
            tb.setTitleColor(c);
          }else
             le.component.setForeground(c);
          break;
        }
      }
    }
    ToolBox.currentLayer.repaint();
  }

  /**
   * On return to the Design tab, rebuilds windowList so elements added or removed on the UI
   * Elements tab appear. The rebuild clears the selection, so later Design actions fall back to
   * row 0, the main window.
   */
  private void tabPaneStateChanged(ChangeEvent evt) {
    JTabbedPane tp = (JTabbedPane)evt.getSource();
    int tabIndex = tp.getSelectedIndex();
    switch (tabIndex){
      case 0: {
          if (initialized)
            refreshWindowList(windowList);
          else
            return;
        }
    }

  }

  private void borderComboActionPerformed(ActionEvent evt) {
    String borderStyle = (String) borderCombo.getSelectedItem();
    LayerWindow lw = getSelectedLayerWindow();
    // A UI element chosen in the window list has no border style of its own.
    if (lw == null) return;
    // Maps the item text back to the 0, 1 or 2 that syncFontControls uses as the combo index.
    if (borderStyle.equals("No border")) lw.borderStyle = 0;
    if (borderStyle.equals("One line")) lw.borderStyle = 1;
    if (borderStyle.equals("Two lines")) lw.borderStyle = 2;
    ToolBox.currentLayer.repaint();
  }

  /**
   * Stores the layer through initNewLayer and stops, restoring the cursor, if that reports
   * failure. On success it leaves construction mode, links the layer into its parent by the
   * parent's type, takes the layer off the main panel, returns to the parent and closes the
   * toolbox.
   */
  private void saveButtonActionPerformed(ActionEvent evt) {
    Utils.setWaitCursor();
    
    CustomLayer cl = (CustomLayer) ToolBox.currentLayer;
    // constructionMode is passed in before it is cleared below, so initNewLayer is told whether
    // the layer is new.
    if (! cl.initNewLayer(ToolBox.constructionMode)){
      Utils.setDefaultCursor();
      return;
    }    

    ToolBox.constructionMode = false;

    if (ToolBox.currentLayer.parentLayer != null) {
      // Each parent type stores the link its own way: menu and table layers directly, filter
      // layers through their docsLayer; a parent of any other type gets no link.
      if (ToolBox.currentLayer.parentLayer.layerType.equals("Menu Layer")){
          ((MenuLayer) ToolBox.currentLayer.parentLayer).setLink(ToolBox.currentLayer);
          ((MenuLayer) ToolBox.currentLayer.parentLayer).registerNewLayer(false);
      }
      if (ToolBox.currentLayer.parentLayer.layerType.equals("Table Layer")){
          ((SpravLayer) ToolBox.currentLayer.parentLayer).setLink(ToolBox.currentLayer);
          ((SpravLayer) ToolBox.currentLayer.parentLayer).saveNewLayer(false);
      }
      if (ToolBox.currentLayer.parentLayer.layerType.equals("Filter Layer")){
          ((FilterLayer) ToolBox.currentLayer.parentLayer).docsLayer.setLink(ToolBox.currentLayer);
          ((FilterLayer) ToolBox.currentLayer.parentLayer).docsLayer.save(false);
      }
      ToolBox.currentLayer.setVisible(false);
      MainFrame.mainPanel.removeLayer(ToolBox.currentLayer);
      // The layer listens to its own mouse events; those listeners and all child components are
      // dropped before control goes back to the parent.
      ToolBox.currentLayer.removeMouseMotionListener(ToolBox.currentLayer);
      ToolBox.currentLayer.removeMouseListener(ToolBox.currentLayer);
      ToolBox.currentLayer.removeAll();
      MainFrame.mainPanel.repaint();
      // A filter parent is re-entered through its docsLayer, any other parent directly, each with
      // 0.
      if (ToolBox.currentLayer.parentLayer.layerType.equals("Filter Layer")){
        ((FilterLayer) ToolBox.currentLayer.parentLayer).docsLayer.enter(0);
      } else
        ToolBox.currentLayer.parentLayer.enter(0);
    }
    // Without a parent layer only the toolbox closes, and the layer stays on the main panel.
    AppState.toolBox.close();
    Utils.setDefaultCursor();
  }

  /**
   * Discards the edits inside one long transaction. In construction mode the layer's record is
   * deleted and a DummyLayer is constructed without keeping the reference; otherwise the edited
   * layer is removed and a new CustomLayer is constructed from the same layer name.
   */
  private void cancelButtonActionPerformed(ActionEvent evt) {

    Utils.setWaitCursor();
    User.startLongTransaction();
    if (ToolBox.constructionMode){
      // showingWaitCursor is true only while deleteRecord runs.
      AppState.showingWaitCursor = true;
      ToolBox.layersSpravLayer.deleteRecord();
      AppState.showingWaitCursor = false;
      ToolBox.currentLayer.mainPanel.removeLayer(ToolBox.currentLayer);
      DummyLayer dummyLayer = new DummyLayer();
    }else{
      ToolBox.currentLayer.mainPanel.removeLayer(ToolBox.currentLayer);
      new CustomLayer(ToolBox.currentLayer.layerName);
    }
    AppState.toolBox.close();
    User.commitLongTransaction();
    Utils.setDefaultCursor();
  }

  /**
   * Deletes the layer: drops its cache entry, deletes its record, takes it off the main panel,
   * clears and saves the parent's link, then calls deleteLayer, all inside one long transaction
   * that is committed before the toolbox closes and the message shows.
   */
  private void deleteButtonActionPerformed(ActionEvent evt) {
    ArrayCache.remove(ToolBox.currentLayer.layerName);
    Utils.setWaitCursor();
    User.startLongTransaction();
    AppState.showingWaitCursor = true;
    ToolBox.layersSpravLayer.deleteRecord();
    AppState.showingWaitCursor = false;
    ToolBox.currentLayer.mainPanel.removeLayer(ToolBox.currentLayer);
    // Unlinking follows the same three parent types as saving, passing null to setLink before each
    // parent saves.
    if (ToolBox.currentLayer.parentLayer != null){
    if (ToolBox.currentLayer.parentLayer.layerType.equals("Menu Layer")){
        ((MenuLayer) ToolBox.currentLayer.parentLayer).setLink(null);
        ((MenuLayer) ToolBox.currentLayer.parentLayer).registerNewLayer(false);
    }
    if (ToolBox.currentLayer.parentLayer.layerType.equals("Table Layer")){
        ((SpravLayer) ToolBox.currentLayer.parentLayer).setLink(null);
        ((SpravLayer) ToolBox.currentLayer.parentLayer).saveNewLayer(false);
    }
    if (ToolBox.currentLayer.parentLayer.layerType.equals("Filter Layer")){
        ((FilterLayer) ToolBox.currentLayer.parentLayer).docsLayer.setLink(null);
        ((FilterLayer) ToolBox.currentLayer.parentLayer).docsLayer.save(false);
    }
    }
    ToolBox.currentLayer.deleteLayer();
    User.commitLongTransaction();
    AppState.toolBox.close();
    Utils.showMessage("Custom Layer Deleted");
    Utils.setDefaultCursor();
  }

  /**
   * All three font combos route to applyFont, which reads every combo afresh.
   */
  private void fontSizeComboActionPerformed(ActionEvent evt) {
    applyFont();
  }

  private void fontStyleComboActionPerformed(ActionEvent evt) {
    applyFont();
  }

  private void fontNameComboActionPerformed(ActionEvent evt) {
    applyFont();
  }


  /**
   * Controls created in initComponents and null before it runs; those declared without private,
   * such as borderCombo and windowList, can be reached from the rest of the package.
   */
  private javax.swing.JButton addButtonButton;
  private javax.swing.JButton addCheckBoxButton;
  private javax.swing.JButton addComboBoxButton;
  private javax.swing.JButton addImageButton;
  private javax.swing.JButton addLabelButton;
  private javax.swing.JButton addPanelButton;
  private javax.swing.JButton addTextFieldButton;
  private javax.swing.JButton addTitledPanelButton;
  private javax.swing.JButton availableStylesButton;
  private javax.swing.JButton borderColorButton;
  javax.swing.JComboBox borderCombo;
  private javax.swing.JLabel borderLabel;
  private javax.swing.JPanel buttonPanel;
  private javax.swing.JButton cancelButton;
  private javax.swing.JButton captionBackButton;
  private javax.swing.JButton captionForeButton;
  private javax.swing.JRadioButton captionRadio;
  private javax.swing.JPanel colorsPanel;
  private javax.swing.JButton contentBackButton;
  private javax.swing.JButton contentForeButton;
  private javax.swing.JRadioButton contentRadio;
  private javax.swing.JButton deleteButton;
  private javax.swing.JButton deleteElementButton;
  private javax.swing.JPanel designPanel;
  private javax.swing.JPanel elementEditPanel;
  /**
   * Names of the layer's elements, index-aligned with elementTypeList.
   */
  javax.swing.JList elementList;
  /**
   * Holds the name typed for a new element or copied from the selected row; validateName may
   * overwrite it with a message.
   */
  javax.swing.JTextField elementNameField;
  private javax.swing.JScrollPane elementScroll;
  javax.swing.JList elementTypeList;
  private javax.swing.JLabel elementTypesLabel;
  private javax.swing.JButton exportDesignButton;
  private javax.swing.JComboBox fontNameCombo;
  private javax.swing.JComboBox fontSizeCombo;
  private javax.swing.JComboBox fontStyleCombo;
  private javax.swing.JPanel fontsPanel;
  private javax.swing.JButton highlightBackButton;
  private javax.swing.JButton highlightForeButton;
  private javax.swing.JButton importDesignButton;
  private javax.swing.JLabel nameLabel;
  private javax.swing.JButton saveButton;
  private javax.swing.JButton saveStyleButton;
  private javax.swing.JPanel specialOpsPanel;
  private javax.swing.JPanel stylesPanel;
  javax.swing.JTextField styleNameField;
  private javax.swing.JTabbedPane tabPane;
  private javax.swing.ButtonGroup targetGroup;
  private javax.swing.JLabel uiElementsLabel;
  private javax.swing.JPanel uiElementsPanel;
  private javax.swing.JScrollPane typeScroll;
  private javax.swing.JScrollPane windowScroll;
  /**
   * Row 0 is the main window and later rows are element names; the Design handlers act on the
   * selected row.
   */
  JList windowList;
  private javax.swing.JLabel windowsLabel;

}
