/*
 * Builds the toolbox panel for designing a text layer. It is a tabbed Swing form whose controls
 * write fonts, colours and border styles into the layer shared as ToolBox.currentLayer. A row in
 * the window list picks the target: row 0 edits the layer's first LayerWindow, and any other row
 * edits the layer element whose name matches that row. The constructor needs a fixed order: build
 * the widgets, swap in the list model, fill the choices, sync them from the layer, then raise the
 * initialized flag. Save, Cancel and Delete end the session by linking or unlinking the parent
 * layer, closing the toolbox and leaving a fresh layer or none in place.
 */
package dorsano.toolbox;

import dorsano.cache.ArrayCache;
import dorsano.layers.DummyLayer;
import dorsano.layers.FilterLayer;
import dorsano.layers.Layer;
import dorsano.layers.LayerElement;
import dorsano.layers.LayerWindow;
import dorsano.layers.docs.DocsLayer;
import dorsano.layers.menu.MenuLayer;
import dorsano.layers.sprav.SpravLayer;
import dorsano.layers.text.HtmlLayer;
import dorsano.layers.text.TextLayer;
import dorsano.main.AppState;
import dorsano.main.MainFrame;
import dorsano.main.Utils;
import dorsano.user.User;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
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
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

// ToolBox panel for text layer design
public class TextOptions extends JPanel {

    /**
     * Queried at most once for font family names, and only while the static name cache below is
     * still empty.
     */
    private GraphicsEnvironment graphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();

    /**
     * Set in the constructor by casting ToolBox.currentLayer, so it is null until construction
     * ends. applyFont and the colour handlers read the layer's elements through it.
     */
    TextLayer textLayer = null;

    /**
     * The layer this panel sits on, given to the constructor. applyFont declares a local of the
     * same name holding textLayer, which hides this field there.
     */
    private Layer layer = null;

    /**
     * Static, so the family list is fetched once and shared by every panel built later. Index i of
     * fontNameCombo holds fontFamilyNames[i], because the combo is filled from this array in
     * order; refreshFromLayer relies on that match.
     */
    private static String[] fontFamilyNames = null;

    /**
     * Stays false while the combos are filled and synced, so the action events those calls fire do
     * not reach applyFont's body before textLayer is set.
     */
    private boolean initialized = false;

    /**
     * Points at the most recently built panel, returned by getInstance.
     */
    private static TextOptions instance = null;

    /**
     * Replaces the placeholder model that initComponents puts on windowList. The constructor
     * passes the list to CustomOptions.refreshWindowList after installing this model.
     */
    private DefaultListModel windowListModel = new DefaultListModel();
    // Construct text options panel
    public TextOptions (Layer layer) {
        // The panel takes its background colour from the first window of the layer it is placed
        // on.
        this.layer = layer;
        setBackground (((LayerWindow)this.layer.layerWindows.firstElement()).backColor);
        // All widget fields are null until this runs, so every later step in the constructor must
        // follow it.
        initComponents();
        // Inset 10 pixels from the left and 20 from the top. For a 600 by 400 layer the panel is
        // 580 by 370, which leaves 10 pixels on each side.
        setBounds (10, 20, layer.getWidth()-20, layer.getHeight()-30);
        layer.add (this);
        // Swapped in after initComponents has installed the one-row placeholder model.
        windowList.setModel (windowListModel);
        CustomOptions.refreshWindowList (windowList);
        // Runs before initialized is set, so the action events fired while the combos are filled
        // return early in applyFont.
        populateChoices();
        // Row 0 is the one that getSelectedWindow maps to the layer's first window, so the panel
        // opens editing that window.
        windowList.setSelectedIndex (0);
        initialized = true;
        // Flags and the static handle are set only after the choices are filled and synced.
        instance = this;

        // A layer still being constructed has nothing stored to delete, so the Delete button is
        // hidden.
        if (ToolBox.constructionMode)
            deleteButton.setVisible (false);

        // Assigned after initialized has become true. Nothing between the two steps fires a combo
        // event, so applyFont never meets a null textLayer.
        textLayer = (TextLayer)ToolBox.currentLayer;

        // In Applet run mode both file buttons are disabled and get a tooltip giving the reason.
        if (AppState.runMode.equals ("Applet")) {
            exportButton.setEnabled (false);
            importButton.setEnabled (false);
            exportButton.setToolTipText ("You cannot access your hard drive from Java Applet");
            importButton.setToolTipText ("You cannot access your hard drive from Java Applet");
        }
    }

    /**
     * Returns the last panel built, or null if none has been built yet.
     */
    public static TextOptions getInstance() {
        return instance;
    }

    /**
     * Turns every interactive control on or off as a group, including the tab pane and the window
     * list. Passing true also re-enables the export and import buttons.
     */
    public final void setControlsEnabled (boolean toggle) {
        Component[] components = {availableStylesButton, saveStyleButton,
            contentForegroundButton, exportButton, cancelButton, saveButton,
            deleteButton, importButton, contentBackgroundButton,
            highlightForegroundButton, highlightBackgroundButton,
            captionForegroundButton, captionBackgroundButton,
            borderButton, borderCombo, fontNameCombo, fontSizeCombo,
            fontStyleCombo, windowList, captionRadio, contentRadio, nameField, tabbedPane};
        // Only the components named in the array are affected; labels and container panels keep
        // their current state.
        for (int count = 0; count < components.length; count++)
            components[count].setEnabled (toggle);
    }

    /**
     * Groups the radio buttons, fills the size, style and font-name combos, and then syncs them
     * from the current layer. Adding the first item to an empty combo selects it and fires an
     * action event, which applyFont ignores while initialized is false.
     */
    private void populateChoices () {
        // Add radio buttons to the group
        buttonGroup.add (captionRadio);
        buttonGroup.add (contentRadio);
        // The ButtonGroup keeps Caption and Content exclusive, so applyFont has only two cases to
        // handle.
        contentRadio.setSelected (true);  // select "Content" by default
        // Populate the combo boxes
        for (int count = 8; count < 48; count++)
            fontSizeCombo.addItem (""+count);
        // The order must match the Font style constants, because the selected index is used as the
        // style. Plain is 0, Bold is 1, Italic is 2, and Bold Italic is 3, which equals BOLD |
        // ITALIC.
        fontStyleCombo.addItem ("Plain");
        fontStyleCombo.addItem ("Bold");
        fontStyleCombo.addItem ("Italic");
        fontStyleCombo.addItem ("Bold Italic");
        // Only the first panel pays for the environment query; later panels reuse the static
        // array.
        if (fontFamilyNames == null)
            fontFamilyNames = graphicsEnvironment.getAvailableFontFamilyNames();
        // Must fill in array order, so that a combo index equals an index into fontFamilyNames.
        for (int count = 0; count < fontFamilyNames.length; count++)
            fontNameCombo.addItem (fontFamilyNames[count]);
        // Syncing is done here, after every combo has its items, because the setSelectedIndex
        // calls in it need those items to exist.
        refreshFromLayer();
    }

    // Refresh controls from the current Layer
    public final void refreshFromLayer () {
        // Reads ToolBox.currentLayer rather than textLayer, and is public so other code can
        // re-sync the controls. Once initialized is true, each setSelectedIndex here fires that
        // combo's listener, and so also runs applyFont.
        int size = ToolBox.currentLayer.font.getSize();
        // The combo holds the sizes 8 to 47 as strings. A layer font of size 12 selects index 4,
        // while size 60 matches nothing and leaves the current selection as it is.
        for (int count = 0; count < fontSizeCombo.getItemCount(); count++) {
            int fontSize = Integer.parseInt ((String)fontSizeCombo.getItemAt (count));
            if (fontSize == size) {
                fontSizeCombo.setSelectedIndex (count);
                break;
            }
        }
        // The name is matched exactly against the family array. If nothing matches, fontNameCombo
        // keeps its previous selection.
        String name = ToolBox.currentLayer.font.getName();
        for (int count = 0; count < fontFamilyNames.length; count++) {
            if (fontFamilyNames[count].equals (name)) {
                fontNameCombo.setSelectedIndex (count);
                break;
            }
        }
        // The style value is used directly as a combo index; this works because of the Plain,
        // Bold, Italic, Bold Italic order set in populateChoices.
        int style = ToolBox.currentLayer.font.getStyle();
        fontStyleCombo.setSelectedIndex (style);
        // Border style 0, 1 or 2 selects "No border", "One line" or "Two lines".
        // borderComboActionPerformed has no initialized check, so this call also runs it, and with
        // row 0 selected it writes back the style just read.
        LayerWindow window = (LayerWindow)ToolBox.currentLayer.layerWindows.firstElement();
        borderCombo.setSelectedIndex (window.borderStyle);
    }

    /**
     * Builds one Font from the three font combos and applies it to the target chosen by the window
     * list and the radio buttons. It runs on every change to any of the three combos.
     */
    final void applyFont () {
        // Returns while the constructor is still filling and syncing the combos.
        if (!initialized)
            return;
        // This local is textLayer seen as a Layer and hides the field of the same name.
        Layer layer = (Layer)textLayer;
        LayerWindow window = getSelectedWindow();
        String name = (String)fontNameCombo.getSelectedItem();
        int style = fontStyleCombo.getSelectedIndex();
        String sizeString = (String)fontSizeCombo.getSelectedItem();
        // The style is the combo index and the size is parsed from the selected item's text, so
        // the size items must stay numeric strings.
        Font font = new Font (name, style, Integer.parseInt (sizeString));
        // The first else below belongs to the inner radio-button test and the second to this
        // window test. Changing the braces here would change which branch runs.
        if (window != null)
            if (contentRadio.isSelected()) {
                layer.font = font;
                // The line spread is twice the font size, so size 14 gives 28, and the content
                // offset goes back to the top. Only the content font affects these two values; the
                // caption font does not.
                layer.verticalSpread = Integer.parseInt (sizeString) << 1;
                layer.contentOffset = 0;
            }
            else
                layer.captionFont = font;
        else
            if (textLayer.elements != null) {
                // Window null means an element row is selected, and the row's text is the
                // element's name.
                String selName = (String)windowList.getSelectedValue();
                for (int count = 0; count < textLayer.elements.size(); count++) {
                    LayerElement element = (LayerElement)textLayer.elements.elementAt (count);
                    if (element.name.equals (selName)) {
                        // A titled panel shows its font only in its border title, so the font goes
                        // to the TitledBorder and not to the component.
                        if (element.type.equals ("Titled Panel")) {
                            TitledBorder border = (TitledBorder)element.component.getBorder();
                            border.setTitleFont (font);
                        }
                        else if (element.type.equals ("Text Area"))
                            element.component.setFont (font);
                        else {
                            // Elements other than titled panels and text areas are resized to fit
                            // their name in the new font. The name's string bounds give the size:
                            // a maxX of 62.7 and a maxY of 4.2 give 72 by 19.
                            element.component.setFont (font);
                            Graphics2D g2 = (Graphics2D)element.component.getGraphics();
                            FontRenderContext frc = g2.getFontRenderContext();
                            Rectangle2D rect = (Rectangle2D)font.getStringBounds (element.name, frc);
                            // The casts truncate, and the fixed 10 and 15 pixels are added to the
                            // width and height as padding.
                            int width = ((int)rect.getMaxX()) + 10;
                            int height = ((int)rect.getMaxY()) + 15;
                            g2.dispose();
                            element.component.setSize (width, height);
                        }
                        // Only the first element with a matching name is changed.
                        break;
                    }
                }
            }
        // The repaint runs on every path, including when no element matches.
        layer.repaint();
    }

    /**
     * Maps the list selection to a window. With no selection it first selects row 0. Row 0 returns
     * the current layer's first LayerWindow; every other row returns null, which the callers read
     * as "an element is selected".
     */
    public final LayerWindow getSelectedWindow () {
        int index = windowList.getSelectedIndex();
        if (index == -1) {
            windowList.setSelectedIndex (0);
            index = 0;
        }
        // The returned value is not used, so this call changes nothing here.
        windowList.getSelectedValue();
        if (index == 0)
            return ((LayerWindow)ToolBox.currentLayer.layerWindows.firstElement());
        return null;
    }

    /**
     * Widget fields created by initComponents. Four of them have package access so that other
     * toolbox classes can reach them.
     */
    private ButtonGroup buttonGroup;
    private JButton availableStylesButton;
    private JButton borderButton;
    private JButton cancelButton;
    private JButton captionBackgroundButton;
    private JButton captionForegroundButton;
    private JButton contentBackgroundButton;
    private JButton contentForegroundButton;
    private JButton deleteButton;
    private JButton exportButton;
    private JButton highlightBackgroundButton;
    private JButton highlightForegroundButton;
    private JButton importButton;
    private JButton saveButton;
    private JButton saveStyleButton;
    /**
     * Indices 0, 1 and 2 match the borderStyle values set by borderComboActionPerformed.
     */
    JComboBox borderCombo;
    private JComboBox fontNameCombo;
    private JComboBox fontSizeCombo;
    private JComboBox fontStyleCombo;
    private JLabel borderLabel;
    private JLabel nameLabel;
    private JLabel windowsLabel;
    /**
     * Row 0 stands for the layer's main window. Later rows hold element names, which the handlers
     * match against LayerElement.name.
     */
    JList windowList;
    private JPanel buttonPanel;
    private JPanel colorsPanel;
    private JPanel designPanel;
    private JPanel fontsPanel;
    private JPanel specialOpsPanel;
    private JPanel stylesPanel;
    private JRadioButton captionRadio;
    private JRadioButton contentRadio;
    private JScrollPane windowScroll;
    private JTabbedPane tabbedPane;
    /**
     * Holds the style name used by the Available Styles and Save Style buttons.
     */
    JTextField nameField;

    /**
     * Creates the widgets, wires each listener to its handler, and lays out the Design and Special
     * Ops tabs plus the button bar with GroupLayout. The sizes passed here are preferred pixel
     * widths and heights.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        buttonGroup = new ButtonGroup();
        buttonPanel = new JPanel();
        deleteButton = new JButton();
        cancelButton = new JButton();
        saveButton = new JButton();
        tabbedPane = new JTabbedPane();
        designPanel = new JPanel();
        windowScroll = new JScrollPane();
        windowList = new JList();
        colorsPanel = new JPanel();
        contentForegroundButton = new JButton();
        contentBackgroundButton = new JButton();
        highlightForegroundButton = new JButton();
        highlightBackgroundButton = new JButton();
        captionForegroundButton = new JButton();
        captionBackgroundButton = new JButton();
        borderButton = new JButton();
        stylesPanel = new JPanel();
        availableStylesButton = new JButton();
        nameLabel = new JLabel();
        nameField = new JTextField();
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
        specialOpsPanel = new JPanel();
        exportButton = new JButton();
        importButton = new JButton();

        buttonPanel.setBorder(BorderFactory.createEtchedBorder());

        // The Delete, Cancel and Save buttons are coloured red, yellow and green.
        deleteButton.setBackground(new Color(255, 0, 0));
        deleteButton.setText("Delete");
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

        // The Delete button sits at the left, and Cancel and Save sit at the right with an
        // 18-pixel gap. The stretchable gap between them grows as the panel widens.
        GroupLayout buttonPanelLayout = new GroupLayout(buttonPanel);
        buttonPanel.setLayout(buttonPanelLayout);
        buttonPanelLayout.setHorizontalGroup(
            buttonPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(buttonPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(deleteButton, GroupLayout.PREFERRED_SIZE, 161, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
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

        tabbedPane.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                tabbedPaneStateChanged(evt);
            }
        });

        // A one-row placeholder model; the constructor replaces it with windowListModel.
        windowList.setModel(new AbstractListModel() {
            String[] windowNames = { "Main Window" };
            public int getSize() { return windowNames.length; }
            public Object getElementAt(int i) { return windowNames[i]; }
        });
        // Single selection keeps getSelectedIndex and getSelectedValue down to one row, which the
        // handlers rely on.
        windowList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        windowScroll.setViewportView(windowList);

        colorsPanel.setBackground(new Color(204, 204, 204));
        colorsPanel.setBorder(BorderFactory.createTitledBorder(null, "Colors", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.BOLD, 14)));
        contentForegroundButton.setText("Content Foreground");
        contentForegroundButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                contentForegroundButtonActionPerformed(evt);
            }
        });

        contentBackgroundButton.setText("Content Background");
        contentBackgroundButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                contentBackgroundButtonActionPerformed(evt);
            }
        });

        highlightForegroundButton.setText("Highlighted Foreground");
        highlightForegroundButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                highlightForegroundButtonActionPerformed(evt);
            }
        });

        highlightBackgroundButton.setText("Highlighted Background");
        highlightBackgroundButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                highlightBackgroundButtonActionPerformed(evt);
            }
        });

        captionForegroundButton.setText("Caption Foreground");
        captionForegroundButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                captionForegroundButtonActionPerformed(evt);
            }
        });

        captionBackgroundButton.setText("Caption Background");
        captionBackgroundButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                captionBackgroundButtonActionPerformed(evt);
            }
        });

        borderButton.setText("Border");
        borderButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                borderButtonActionPerformed(evt);
            }
        });

        GroupLayout colorsPanelLayout = new GroupLayout(colorsPanel);
        colorsPanel.setLayout(colorsPanelLayout);
        colorsPanelLayout.setHorizontalGroup(
            colorsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(colorsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(colorsPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                    .addComponent(borderButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(captionBackgroundButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(captionForegroundButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(highlightForegroundButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(highlightBackgroundButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(contentBackgroundButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(contentForegroundButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        colorsPanelLayout.setVerticalGroup(
            colorsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(colorsPanelLayout.createSequentialGroup()
                .addComponent(contentForegroundButton, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(contentBackgroundButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(highlightForegroundButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(highlightBackgroundButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(captionForegroundButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(captionBackgroundButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(borderButton)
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
                        .addComponent(nameField, GroupLayout.DEFAULT_SIZE, 159, Short.MAX_VALUE)))
                .addContainerGap())
        );
        stylesPanelLayout.setVerticalGroup(
            stylesPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(stylesPanelLayout.createSequentialGroup()
                .addComponent(availableStylesButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(stylesPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(nameField, GroupLayout.DEFAULT_SIZE, 21, Short.MAX_VALUE)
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
                    .addComponent(fontSizeCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                )
        );

        borderLabel.setFont(new Font("Tahoma", Font.BOLD, 12));
        borderLabel.setText("Border");

        borderCombo.setFont(new Font("Tahoma", Font.BOLD, 12));
        // The item order gives the indices 0 to 2 that refreshFromLayer selects by borderStyle.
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
        // The Design tab holds the window list and the Colors, Styles and Fonts panels together
        // with the border combo.
        tabbedPane.addTab("Design", designPanel);

        exportButton.setText("Export Design");
        exportButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                exportButtonActionPerformed(evt);
            }
        });

        importButton.setText("Import Design");
        importButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                importButtonActionPerformed(evt);
            }
        });

        GroupLayout specialOpsPanelLayout = new GroupLayout(specialOpsPanel);
        specialOpsPanel.setLayout(specialOpsPanelLayout);
        specialOpsPanelLayout.setHorizontalGroup(
            specialOpsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(specialOpsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(specialOpsPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                    .addComponent(exportButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(importButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap(445, Short.MAX_VALUE))
        );
        specialOpsPanelLayout.setVerticalGroup(
            specialOpsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(specialOpsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(exportButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(importButton)
                .addContainerGap(189, Short.MAX_VALUE))
        );
        // The Special Ops tab holds only the export and import buttons.
        tabbedPane.addTab("Special Ops", specialOpsPanel);

        // The tab pane is fixed at 285 pixels high, and the button panel is pinned to the bottom
        // below it.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(buttonPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addGap(6, 6, 6)
                    .addComponent(tabbedPane, GroupLayout.DEFAULT_SIZE, 559, Short.MAX_VALUE)
                    .addGap(6, 6, 6)))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(298, Short.MAX_VALUE)
                .addComponent(buttonPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addGap(7, 7, 7)
                    .addComponent(tabbedPane, GroupLayout.PREFERRED_SIZE, 285, GroupLayout.PREFERRED_SIZE)
                    .addContainerGap(66, Short.MAX_VALUE)))
        );
    }//GEN-END:initComponents

    /**
     * All three font combos go through applyFont, so a change to any one of them rebuilds the
     * whole Font from all three.
     */
    private void fontSizeComboActionPerformed (ActionEvent e) {
        applyFont();
    }

    private void fontStyleComboActionPerformed (ActionEvent e) {
        applyFont();
    }

    private void fontNameComboActionPerformed (ActionEvent e) {
        applyFont();
    }

    /**
     * Switching tabs triggers nothing.
     */
    private void tabbedPaneStateChanged (ChangeEvent e) {
    }

    /**
     * Commits the design. If initNewLayer refuses, the method returns with the toolbox still open.
     * Otherwise it links the layer into its parent, tears it down and re-enters the parent, then
     * closes the toolbox.
     */
    private void saveButtonActionPerformed (ActionEvent e) {
        Utils.setWaitCursor();
        // The result is checked before construction mode is cleared, so a failed first save leaves
        // the panel still in construction mode.
        if (!((TextLayer)ToolBox.currentLayer).initNewLayer (ToolBox.constructionMode)) {
            Utils.setDefaultCursor();
            return;
        }
        // Cleared before the link calls, so the rest of the session sees a layer that already
        // exists.
        ToolBox.constructionMode = false;
        // Without a parent layer, only the toolbox is closed and the edited layer stays on screen.
        if (ToolBox.currentLayer.parentLayer != null) {
            // The parent type string selects the link call. A Filter Layer parent links through
            // its docsLayer, and a Docs Layer parent gets no link here but is still re-entered
            // below.
            if (ToolBox.currentLayer.parentLayer.layerType.equals ("Menu Layer")) {
                ((MenuLayer)ToolBox.currentLayer.parentLayer).setLink (ToolBox.currentLayer);
                ((MenuLayer)ToolBox.currentLayer.parentLayer).registerNewLayer (false);
            }
            if (ToolBox.currentLayer.parentLayer.layerType.equals ("Table Layer")) {
                ((SpravLayer)ToolBox.currentLayer.parentLayer).setLink (ToolBox.currentLayer);
                ((SpravLayer)ToolBox.currentLayer.parentLayer).saveNewLayer (false);
            }
            if (ToolBox.currentLayer.parentLayer.layerType.equals ("Filter Layer")) {
                ((FilterLayer)ToolBox.currentLayer.parentLayer).docsLayer.setLink (ToolBox.currentLayer);
                ((FilterLayer)ToolBox.currentLayer.parentLayer).docsLayer.save (false);
            }
            // The layer is hidden and removed, its self-registered mouse listeners are removed,
            // and its children are cleared before the parent is entered again.
            ToolBox.currentLayer.setVisible (false);
            MainFrame.mainPanel.removeLayer (ToolBox.currentLayer);
            ToolBox.currentLayer.removeMouseMotionListener (ToolBox.currentLayer);
            ToolBox.currentLayer.removeMouseListener (ToolBox.currentLayer);
            ToolBox.currentLayer.removeAll();
            MainFrame.mainPanel.repaint();
            // A filter parent is entered through its docsLayer, the layer that was linked above;
            // every other parent is entered directly, in both cases at 0.
            if (ToolBox.currentLayer.parentLayer.layerType.equals ("Filter Layer"))
                ((FilterLayer)ToolBox.currentLayer.parentLayer).docsLayer.enter (0);
            else
                ToolBox.currentLayer.parentLayer.enter (0);
        }
        // Runs on every path that gets past initNewLayer, whether or not there is a parent.
        AppState.toolBox.close();
        Utils.setDefaultCursor();
    }

    /**
     * Discards the session inside one long transaction. A layer still under construction has its
     * record deleted and is replaced by a DummyLayer. An existing layer is replaced by a newly
     * constructed layer of the same name.
     */
    private void cancelButtonActionPerformed (ActionEvent e) {
        Utils.setWaitCursor();
        // The begin and commit calls bracket both the record deletion and the layer swap.
        User.startLongTransaction();
        if (ToolBox.constructionMode) {
            // showingWaitCursor is held true only around the record deletion.
            AppState.showingWaitCursor = true;
            ToolBox.layersSpravLayer.deleteRecord();
            AppState.showingWaitCursor = false;
            ToolBox.currentLayer.mainPanel.removeLayer (ToolBox.currentLayer);
            new DummyLayer();
        }
        else {
            // The new layer's class follows the old layerType: "Html Layer" gives an HtmlLayer,
            // and any other type gives a TextLayer.
            ToolBox.currentLayer.mainPanel.removeLayer (ToolBox.currentLayer);
            if (ToolBox.currentLayer.layerType.equals ("Html Layer"))
                new HtmlLayer (ToolBox.currentLayer.layerName);
            else
                new TextLayer (ToolBox.currentLayer.layerName);
        }
        // The toolbox is closed before the transaction is committed and the cursor is restored.
        AppState.toolBox.close();
        User.commitLongTransaction();
        Utils.setDefaultCursor();
    }

    /**
     * Both style buttons pass nameField to ToolBoxUser, which reads or fills the style name
     * through it.
     */
    private void availableStylesButtonActionPerformed (ActionEvent e) {
        TextOptions options = this;
        ToolBoxUser.clearAndOpenStyles (nameField);
    }

    private void saveStyleButtonActionPerformed (ActionEvent e) {
        TextOptions options = this;
        ToolBoxUser.saveStyle (nameField);
    }

    /**
     * Only the main window has a border colour. With an element row selected, the colour dialog is
     * not shown, but the layer is still repainted.
     */
    private void borderButtonActionPerformed (ActionEvent e) {
        LayerWindow window = null;
        TextOptions options = this;
        window = getSelectedWindow();
        // The window's current frame colour is passed as the dialog's starting colour.
        if (window != null)
            window.frameColor = ToolBox.chooseColor (
                "Choose Border Color ", window.frameColor);
        textLayer.repaint();
    }

    /**
     * Row 0 sets the window's caption background. An element row sets that element's component
     * background, starting from its current background.
     */
    private void captionBackgroundButtonActionPerformed (ActionEvent e) {
        LayerWindow window = null;
        TextOptions options = this;
        if ((window = getSelectedWindow()) != null)
            window.captionBackColor = ToolBox.chooseColor (
                "Choose Caption Background Color ",
                window.captionBackColor);
        else if (textLayer.elements != null) {
            // The window list's text is compared with element names, and the loop stops at the
            // first match.
            String selName = (String)windowList.getSelectedValue();
            for (int count = 0; count < textLayer.elements.size(); count++) {
                LayerElement element = (LayerElement)textLayer.elements.elementAt (count);
                if (element.name.equals (selName)) {
                    Color color = ToolBox.chooseColor (
                        "Choose Highlight Background Color ",
                        element.component.getBackground());
                    element.component.setBackground (color);
                    break;
                }
            }
        }
        textLayer.repaint();
    }

    /**
     * Row 0 sets the window's caption text colour. For an element row, a titled panel gets the
     * colour on its border title and any other element gets it as its foreground.
     */
    private void captionForegroundButtonActionPerformed (ActionEvent e) {
        LayerWindow window = null;
        TextOptions options = this;
        if ((window = getSelectedWindow()) != null)
            window.captionTextColor = ToolBox.chooseColor (
                "Choose Caption Foreground Color ", window.captionTextColor);
        else if (textLayer.elements != null) {
            String selName = (String)windowList.getSelectedValue();
            for (int count = 0; count < textLayer.elements.size(); count++) {
                LayerElement element = (LayerElement)textLayer.elements.elementAt (count);
                if (element.name.equals (selName)) {
                    Color color = ToolBox.chooseColor (
                        "Choose Caption Foreground Color ",
                        element.component.getForeground());
                    // The break inside this branch skips the setForeground below, so a titled
                    // panel's own foreground is not changed.
                    if (element.type.equals ("Titled Panel")) {
                        TitledBorder border = (TitledBorder)element.component.getBorder();
                        border.setTitleColor (color);
                        break;
                    }
                    element.component.setForeground (color);
                    break;
                }
            }
        }
        textLayer.repaint();
    }

    /**
     * Row 0 sets the window's selection colour. An element row changes the element's component
     * background instead.
     */
    private void highlightBackgroundButtonActionPerformed (ActionEvent e) {
        LayerWindow window = null;
        TextOptions options = this;
        if ((window = getSelectedWindow()) != null)
            window.selectionColor = ToolBox.chooseColor (
                "Choose Hightlight Background Color ", window.selectionColor);
        else if (textLayer.elements != null) {
            String selName = (String)windowList.getSelectedValue();
            for (int count = 0; count < textLayer.elements.size(); count++) {
                LayerElement element = (LayerElement)textLayer.elements.elementAt (count);
                if (element.name.equals (selName)) {
                    Color color = ToolBox.chooseColor (
                        "Choose Highlight Foreground Color ",
                        element.component.getBackground());
                    element.component.setBackground (color);
                    break;
                }
            }
        }
        textLayer.repaint();
    }

    /**
     * Row 0 sets the window's selected-text colour. For an element row, it follows the same
     * titled-panel rule as the caption foreground.
     */
    private void highlightForegroundButtonActionPerformed (ActionEvent e) {
        LayerWindow window = null;
        TextOptions options = this;
        if ((window = getSelectedWindow()) != null)
            window.selectedTextColor = ToolBox.chooseColor (
                "Choose Highlight Foreground Color ", window.selectedTextColor);
        else if (textLayer.elements != null) {
            String selName = (String)windowList.getSelectedValue();
            for (int count = 0; count < textLayer.elements.size(); count++) {
                LayerElement element = (LayerElement)textLayer.elements.elementAt (count);
                if (element.name.equals (selName)) {
                    Color color = ToolBox.chooseColor (
                        "Choose Highlight Foreground Color ",
                        element.component.getForeground());
                    if (element.type.equals ("Titled Panel")) {
                        TitledBorder border = (TitledBorder)element.component.getBorder();
                        border.setTitleColor (color);
                        break;
                    }
                    element.component.setForeground (color);
                    break;
                }
            }
        }
        textLayer.repaint();
    }

    /**
     * Row 0 sets the window's back colour. An element row sets its component background, starting
     * from the current background.
     */
    private void contentBackgroundButtonActionPerformed (ActionEvent e) {
        LayerWindow window = null;
        TextOptions options = this;
        if ((window = getSelectedWindow()) != null)
            window.backColor = ToolBox.chooseColor (
                "Choose Background Color ", window.backColor);
        else if (textLayer.elements != null) {
            String selName = (String)windowList.getSelectedValue();
            for (int count = 0; count < textLayer.elements.size(); count++) {
                LayerElement element = (LayerElement)textLayer.elements.elementAt (count);
                if (element.name.equals (selName)) {
                    Color color = ToolBox.chooseColor (
                        "Choose Background Color ",
                        element.component.getBackground());
                    element.component.setBackground (color);
                    break;
                }
            }
        }
        // ToolBox.currentLayer is the object that textLayer was cast from in the constructor, so
        // this repaints the same layer as long as currentLayer has not been reassigned since then.
        ToolBox.currentLayer.repaint();
    }

    /**
     * Maps the selected label to border style 0, 1 or 2 on the main window. The three exact
     * strings must match the combo model set in initComponents.
     */
    private void borderComboActionPerformed (ActionEvent e) {
        String style = (String)borderCombo.getSelectedItem();
        LayerWindow window = getSelectedWindow();
        // An element row chosen in the window list has no border style of its own.
        if (window == null)
            return;
        if (style.equals ("No border"))
            window.borderStyle = 0;
        if (style.equals ("One line"))
            window.borderStyle = 1;
        if (style.equals ("Two lines"))
            window.borderStyle = 2;
        ToolBox.currentLayer.repaint();
    }

    /**
     * Row 0 sets the window's text colour. For an element row, a titled panel gets the colour on
     * its border title and any other element gets it as its foreground.
     */
    private void contentForegroundButtonActionPerformed (ActionEvent e) {
        LayerWindow window = null;
        TextOptions options = this;
        if ((window = getSelectedWindow()) != null)
            window.textColor = ToolBox.chooseColor (
                "Choose Foreground Color ", window.textColor);
        else if (textLayer.elements != null) {
            String selName = (String)windowList.getSelectedValue();
            for (int count = 0; count < textLayer.elements.size(); count++) {
                LayerElement element = (LayerElement)textLayer.elements.elementAt (count);
                if (element.name.equals (selName)) {
                    Color color = ToolBox.chooseColor (
                        "Choose Foreground Color ",
                        element.component.getForeground());
                    if (element.type.equals ("Titled Panel")) {
                        TitledBorder border = (TitledBorder)element.component.getBorder();
                        border.setTitleColor (color);
                        break;
                    }
                    element.component.setForeground (color);
                    break;
                }
            }
        }
        ToolBox.currentLayer.repaint();
    }

    /**
     * Both file buttons act on the current layer cast to TextLayer; in Applet mode the constructor
     * disables them.
     */
    private void exportButtonActionPerformed(ActionEvent e) {
        ((TextLayer)ToolBox.currentLayer).exportCustomDesign();
    }

    private void importButtonActionPerformed(ActionEvent e) {
        ((TextLayer)ToolBox.currentLayer).importCustomDesign();
    }

    /**
     * Removes the current layer everywhere: its cache entry, its record, its place in the main
     * panel, and the link from its parent. Then it deletes the layer itself, commits and reports.
     * The button is hidden in construction mode.
     */
    private void deleteButtonActionPerformed(ActionEvent e) {
        // The cache entry is removed by layer name before anything else, so later reads of that
        // name do not find the old arrays.
        ArrayCache.remove (ToolBox.currentLayer.layerName);
        Utils.setWaitCursor();
        // The record deletion, the parent unlinking and deleteLayer all happen inside the same
        // long transaction.
        User.startLongTransaction();
        AppState.showingWaitCursor = true;
        ToolBox.layersSpravLayer.deleteRecord();
        AppState.showingWaitCursor = false;
        ToolBox.currentLayer.mainPanel.removeLayer (ToolBox.currentLayer);
        // The parent's link is cleared and the parent is saved, so it no longer points at the
        // deleted layer. A Filter Layer parent stands for its docsLayer, as in save; a page opened
        // again from a docs row has that docs layer as its parent (TextRequests.loadTextDesign).
        if (ToolBox.currentLayer.parentLayer != null) {
            if (ToolBox.currentLayer.parentLayer.layerType.equals ("Menu Layer")) {
                ((MenuLayer)ToolBox.currentLayer.parentLayer).setLink (null);
                ((MenuLayer)ToolBox.currentLayer.parentLayer).registerNewLayer (false);
            }
            if (ToolBox.currentLayer.parentLayer.layerType.equals ("Table Layer")) {
                ((SpravLayer)ToolBox.currentLayer.parentLayer).setLink (null);
                ((SpravLayer)ToolBox.currentLayer.parentLayer).saveNewLayer (false);
            }
            if (ToolBox.currentLayer.parentLayer.layerType.equals ("Filter Layer")) {
                ((FilterLayer)ToolBox.currentLayer.parentLayer).docsLayer.setLink (null);
                ((FilterLayer)ToolBox.currentLayer.parentLayer).docsLayer.save (false);
            }
            if (ToolBox.currentLayer.parentLayer.layerType.equals ("Docs Layer")) {
                ((DocsLayer)ToolBox.currentLayer.parentLayer).setLink (null);
                ((DocsLayer)ToolBox.currentLayer.parentLayer).save (false);
            }
        }
        // ToolBox.currentLayer still refers to the removed layer, so deleteLayer and the message
        // below both use it after it has been taken off the panel.
        ToolBox.currentLayer.deleteLayer();
        User.commitLongTransaction();
        AppState.toolBox.close();
        // The message is the layer type followed by " Deleted", for example "Html Layer Deleted".
        Utils.showMessage (ToolBox.currentLayer.layerType + " Deleted");
        Utils.setDefaultCursor();
    }

}
