/*
 * Builds the Swing panel that edits a menu layer inside the tool box. The Design tab holds the
 * color, border, font and style controls. The Menu Lines tab holds the row buttons next to a
 * MenuRecordsPanel table. The Special Ops tab holds export and import, and Delete, Cancel and Save
 * sit at the bottom. Nearly every handler works on the static ToolBox.currentLayer and its first
 * LayerWindow rather than on the parentLayer given to the constructor, then repaints that layer so
 * the change shows at once. Row edits keep the layer's records vector, its activeRecord index and
 * the table's model and selection in step. Delete, Cancel and Save each end by closing
 * AppState.toolBox.
 */
package dorsano.toolbox;

import dorsano.cache.ArrayCache;
import dorsano.layers.DummyLayer;
import dorsano.layers.FilterLayer;
import dorsano.layers.Layer;
import dorsano.layers.LayerWindow;
import dorsano.layers.RecordValue;
import dorsano.layers.custom.CustomLayer;
import dorsano.layers.menu.MenuLayer;
import dorsano.layers.menu.MenuRecord;
import dorsano.layers.sprav.SpravLayer;
import dorsano.main.AppState;
import dorsano.main.MainFrame;
import dorsano.main.Utils;
import dorsano.user.User;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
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
import javax.swing.table.AbstractTableModel;

/**
 * The static instance field points at the most recently constructed panel once its constructor has
 * finished, and getInstance hands it to other code.
 */
public class MenuOptions extends JPanel {

    /**
     * Places itself inside the parent layer with a 10-pixel margin on the left, right and bottom
     * and 20 pixels at the top. For example, a 600 by 400 parent gets a 580 by 370 panel at (10,
     * 20).
     */
    public MenuOptions(Layer parentLayer) {
        this.parentLayer = parentLayer;

        // The background is copied once from the parent's first window. The parent must have at
        // least one window, because firstElement on an empty Vector throws NoSuchElementException.
        // Later changes to that window's backColor do not recolor this panel.
        this.setBackground(((LayerWindow) this.parentLayer.layerWindows.firstElement()).backColor);

        // Must run before anything else here, because every widget field used below is created
        // inside initComponents.
        initComponents();
        setBounds(10, 20, parentLayer.getWidth() - 20, parentLayer.getHeight() - 30);
        parentLayer.add(this);
        // Selects "Main Window", the only entry of the fixed styles list model.
        stylesList.setSelectedIndex(0);

        // Guarantees a records vector on the layer being edited, so the records table and the row
        // buttons always have a list to work on. Note that this is ToolBox.currentLayer, not
        // parentLayer.
        if(ToolBox.currentLayer.records == null)
            ToolBox.currentLayer.records = new Vector();
            
        // Created only after initComponents, because it is given menuLinesPanel and is added to
        // it. It must also exist before populateFontLists, which ends by calling
        // recordsPanel.refreshTable().
        recordsPanel = new MenuRecordsPanel(400,240, menuLinesPanel);
        menuLinesPanel.add(recordsPanel);
        populateFontLists();

        // Until this point applyFont returns at once. Without the guard, the action events that
        // the combos fire while they are filled and preselected would write half-set fonts into
        // the layer.
        initialized = true;
        instance = this;

        // In construction mode the menu is still new, so Delete is hidden and Cancel takes over
        // removing its layer record.
        if(ToolBox.constructionMode)
        {
            deleteButton.setVisible(false);
        }

        // In applet mode the export and import buttons are disabled, and their tooltips tell the
        // user that the hard drive cannot be reached.
        if(AppState.runMode.equals("Applet"))
        {
            exportMenuButton.setEnabled(false);
            importMenuButton.setEnabled(false);
            exportMenuButton.setToolTipText("You cannot access your hard drive from Java Applet");
            importMenuButton.setToolTipText("You cannot access your hard drive from Java Applet");
        }
    }

    /**
     * Returns null until a MenuOptions constructor has completed. After that it returns the panel
     * built last, even if an earlier one is still on screen.
     */
    public static MenuOptions getInstance()
    {
        return instance;
    }

    /**
     * Switches all 27 interactive widgets together. The labels, the inner panels and the records
     * table are left out. Passing true also enables the export and import buttons that the
     * constructor disabled in applet mode, and the Delete button that the constructor hid in
     * construction mode.
     */
    public final void setAllComponentsEnabled(boolean enabled)
    {
        Component[] components = new Component[]{availableStylesButton, saveStyleButton, contentForegroundButton,
            exportMenuButton, cancelButton, saveButton, deleteButton, importMenuButton, addLineButton, 
            contentBackgroundButton, highlightForegroundButton, highlightBackgroundButton, 
            captionForegroundButton, captionBackgroundButton, frameColorButton, removeLineButton,
            moveUpButton, moveDownButton, borderCombo, fontNameCombo, fontSizeCombo,  fontStyleCombo,
            stylesList, captionRadio, contentRadio, nameField, tabbedPane}
            ;

        for(int i=0;i<components.length;i++)components[i].setEnabled(enabled);
    }

    /**
     * Shared by the color and border handlers. Every style edit on this panel goes to the first
     * window of the current layer. It throws NoSuchElementException if the layer has no windows.
     */
    public static LayerWindow getMainWindow()
    {
        LayerWindow layerWindow = (LayerWindow) ToolBox.currentLayer.layerWindows.firstElement();
        return layerWindow;
    }
    /**
     * Fills the font controls, then loads the layer's current font into them. It must run after
     * the initialized flag is still false, so that the selections made here do not reach
     * applyFont.
     */
    private void populateFontLists()
    {
        // The shared group makes Caption and Content mutually exclusive, so applyFont writes to
        // exactly one of the two fonts.
        fontRadioGroup.add(captionRadio);
        fontRadioGroup.add(contentRadio);

        // Content is the default target, so a font change made before touching the radios updates
        // the content font and its line spacing.
        contentRadio.setSelected(true);

        // Adds sizes 8 to 47 inclusive, 40 entries, as strings. Both applyFont and loadCurrentFont
        // parse these strings back with Integer.parseInt.
        for(int i=8;i<48;i++) fontSizeCombo.addItem(""+i);

        // The four styles are added in this order so that the combo index equals the java.awt.Font
        // constant: PLAIN is 0, BOLD is 1, ITALIC is 2, and BOLD|ITALIC is 3. This lets applyFont
        // and loadCurrentFont use the index directly as the style.
        fontStyleCombo.addItem("Plain");
        fontStyleCombo.addItem("Bold");
        fontStyleCombo.addItem("Italic");
        fontStyleCombo.addItem("Bold Italic");

        // The family list is static and cached. The graphics environment is queried once per JVM,
        // and every later panel reuses the same array.
        if(fontFamilies == null)
        {
            fontFamilies = fontEnvironment.getAvailableFontFamilyNames();
        }
        // Names are added in array order, so combo index i always matches fontFamilies[i].
        // loadCurrentFont relies on this when it selects by array position.
        for(int i=0;i<fontFamilies.length;i++)
        {
            fontNameCombo.addItem(""+fontFamilies[i]);
        }

        // Runs only after all combos are filled, because it selects entries by index.
        loadCurrentFont();
        
        if(ToolBox.currentLayer.records==null) return;
        recordsPanel.refreshTable();
    }

    /**
     * Shows the current layer's content font and first-window border in the controls, whichever
     * radio is selected. The caption font is never loaded back into them.
     */
    public final void loadCurrentFont()
    {
        // Finds the combo entry whose parsed number equals the font size. A size outside 8 to 47
        // matches nothing, and the size combo keeps its previous selection.
        int s = ToolBox.currentLayer.font.getSize();
        for(int i=0;i<fontSizeCombo.getItemCount();i++)
        {
            int size = Integer.parseInt((String)fontSizeCombo.getItemAt(i));
            if(size==s)
            {
                fontSizeCombo.setSelectedIndex(i);
                break;
            }
        }
        // The name is compared with the family names collected in populateFontLists. If nothing is
        // equal, the name combo keeps its previous selection.
        String fontName = ToolBox.currentLayer.font.getName();
        for(int i=0;i<fontFamilies.length;i++)
        {
            if(fontFamilies[i].equals(fontName))
            {
                fontNameCombo.setSelectedIndex(i);
                break;
            }
        }
        int fontStyle = ToolBox.currentLayer.font.getStyle();
        // Works because the style entries are in Font constant order. A style of 2 (ITALIC)
        // selects "Italic".
        fontStyleCombo.setSelectedIndex(fontStyle);
        
        LayerWindow layerWindow = (LayerWindow) ToolBox.currentLayer.layerWindows.firstElement();
        // borderStyle must be 0, 1 or 2, because JComboBox.setSelectedIndex throws
        // IllegalArgumentException outside the item range. This selection fires
        // borderComboActionPerformed, which writes the same value back and repaints.
        borderCombo.setSelectedIndex(layerWindow.borderStyle);
    }
    
    /**
     * Rebuilds a whole Font from all three combos at once, whichever one changed. It then stores
     * the Font either as the content font or as the caption font, depending on the radio.
     */
    final void applyFont()
    {
        // Skips the many action events fired while the constructor fills and preselects the
        // combos.
        if(!initialized) return;        
        String name = (String)fontNameCombo.getSelectedItem();
        int style = fontStyleCombo.getSelectedIndex();
        // The size item is always one of the "8" to "47" strings added in populateFontLists, so
        // the parseInt calls below get plain integers.
        String size = (String)fontSizeCombo.getSelectedItem();
        if(contentRadio.isSelected())
        {
            ToolBox.currentLayer.font = new Font(name,style,Integer.parseInt(size));
            // line spacing follows the content font: twice its size
            ToolBox.currentLayer.verticalSpread = Integer.parseInt(size)<<1;
            // Each content font change also puts contentOffset back to 0. A caption font change
            // touches neither contentOffset nor verticalSpread.
            ToolBox.currentLayer.contentOffset = 0;
        }
        else
        {
            ToolBox.currentLayer.captionFont = new Font(name,style,Integer.parseInt(size));
        }
        ToolBox.currentLayer.repaint();
    }
    
    /**
     * Each panel keeps its own graphics environment handle, but populateFontLists only uses it
     * when the static family cache is still empty.
     */
    private GraphicsEnvironment fontEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();
    private Layer parentLayer = null;
    /**
     * Static so that the font family list survives across panels. It is filled by the first panel
     * ever built.
     */
    private static String[] fontFamilies = null;
    /**
     * Package-visible table of menu lines. The row handlers notify its model and move its
     * selection after every change to the records vector.
     */
    MenuRecordsPanel recordsPanel = null;
    /**
     * Becomes true at the end of the constructor and gates applyFont.
     */
    private boolean initialized = false;
    private static MenuOptions instance = null;
    
    /**
     * Creates every widget, wires each button or combo through an anonymous listener to a private
     * handler method, and arranges the four tab panels, the bottom bar and this panel with
     * GroupLayout.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        fontRadioGroup = new ButtonGroup();
        tabbedPane = new JTabbedPane();
        designPanel = new JPanel();
        stylesScrollPane = new JScrollPane();
        stylesList = new JList();
        colorsPanel = new JPanel();
        contentForegroundButton = new JButton();
        contentBackgroundButton = new JButton();
        highlightForegroundButton = new JButton();
        highlightBackgroundButton = new JButton();
        captionForegroundButton = new JButton();
        captionBackgroundButton = new JButton();
        frameColorButton = new JButton();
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
        menuLinesPanel = new JPanel();
        addLineButton = new JButton();
        removeLineButton = new JButton();
        moveUpButton = new JButton();
        moveDownButton = new JButton();
        specialOpsPanel = new JPanel();
        exportMenuButton = new JButton();
        importMenuButton = new JButton();
        bottomPanel = new JPanel();
        deleteButton = new JButton();
        cancelButton = new JButton();
        saveButton = new JButton();

        // A fixed one-entry model. No selection listener is attached here, so picking it has no
        // effect beyond being selected.
        stylesList.setModel(new AbstractListModel() {
            String[] strings = { "Main Window" };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        stylesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        stylesScrollPane.setViewportView(stylesList);

        colorsPanel.setBackground(new Color(204, 204, 204));
        // The Colors, Styles and Fonts panels share the same grey background and bold 14-point
        // Tahoma titled border.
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

        frameColorButton.setText("Border");
        frameColorButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                frameColorButtonActionPerformed(evt);
            }
        });

        GroupLayout colorsPanelLayout = new GroupLayout(colorsPanel);
        colorsPanel.setLayout(colorsPanelLayout);


        // All seven color buttons are stretched to the same width in one parallel group, in the
        // same order top to bottom as the vertical group below.
        colorsPanelLayout.setHorizontalGroup(colorsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(colorsPanelLayout.createSequentialGroup().addContainerGap().addGroup(colorsPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false).addComponent(frameColorButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(captionBackgroundButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(captionForegroundButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(highlightForegroundButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(highlightBackgroundButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(contentBackgroundButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(contentForegroundButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        // The first button is fixed at 20 pixels high, and the other six use their preferred
        // heights.
        colorsPanelLayout.setVerticalGroup(colorsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(colorsPanelLayout.createSequentialGroup().addComponent(contentForegroundButton, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(contentBackgroundButton).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(highlightForegroundButton).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(highlightBackgroundButton).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(captionForegroundButton).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(captionBackgroundButton).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(frameColorButton).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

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
        // Stacks Available Styles, the Name label with its field, and Save Style, with the two
        // buttons stretching to the field row's width.
        stylesPanelLayout.setHorizontalGroup(
            stylesPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(stylesPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(stylesPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(availableStylesButton, GroupLayout.DEFAULT_SIZE, 196, Short.MAX_VALUE)
                    .addComponent(saveStyleButton, GroupLayout.DEFAULT_SIZE, 196, Short.MAX_VALUE)
                    .addGroup(stylesPanelLayout.createSequentialGroup()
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

        // Radios in the left column. The name combo sits on the right of the top row, and the
        // style and size combos share the right of the second row.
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

        // Gives both radios the same width so the combos to their right line up.
        fontsPanelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {captionRadio, contentRadio});

        // Caption sits beside the name combo and Content beside style and size only for layout.
        // All three combos always apply to whichever radio is selected.
        fontsPanelLayout.setVerticalGroup(
            fontsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(fontsPanelLayout.createSequentialGroup()
                .addGroup(fontsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(captionRadio)
                    .addComponent(fontNameCombo, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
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
        // The order of these three strings matches borderStyle values 0, 1 and 2. loadCurrentFont
        // selects by that number, and borderComboActionPerformed maps back by text.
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
        // Left column has the Windows label over the styles list, then the Colors panel, then a
        // right column with Styles, the border row and Fonts.
        designPanelLayout.setHorizontalGroup(
            designPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(designPanelLayout.createSequentialGroup()
                .addGroup(designPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(designPanelLayout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(stylesScrollPane, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE))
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
                    .addComponent(stylesPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                )
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Styles, the border row and Fonts are stacked on the right, while Colors spans the full
        // height beside them.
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
                        .addComponent(stylesScrollPane, GroupLayout.PREFERRED_SIZE, 196, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );

        // First tab, so Design is the one shown when the panel opens.
        tabbedPane.addTab("Design", designPanel);

        // Each row button acts on ToolBox.currentLayer.activeRecord and then syncs the records
        // table.
        addLineButton.setText("Add Line");
        addLineButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addLineButtonActionPerformed(evt);
            }
        });

        removeLineButton.setText("Remove Line");
        removeLineButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeLineButtonActionPerformed(evt);
            }
        });

        moveUpButton.setText("Move Up");
        moveUpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                moveUpButtonActionPerformed(evt);
            }
        });

        moveDownButton.setText("Move Down");
        moveDownButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                moveDownButtonActionPerformed(evt);
            }
        });

        GroupLayout menuLinesPanelLayout = new GroupLayout(menuLinesPanel);
        menuLinesPanel.setLayout(menuLinesPanelLayout);
        // The 451-pixel leading gap pushes the four row buttons to the right edge of the Menu
        // Lines tab, leaving the left side free for the records panel that the constructor adds
        // later.
        menuLinesPanelLayout.setHorizontalGroup(
            menuLinesPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, menuLinesPanelLayout.createSequentialGroup()
                .addContainerGap(451, Short.MAX_VALUE)
                .addGroup(menuLinesPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                    .addComponent(moveDownButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(moveUpButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(addLineButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(removeLineButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        menuLinesPanelLayout.setVerticalGroup(
            menuLinesPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(menuLinesPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(addLineButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(removeLineButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(moveUpButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(moveDownButton)
                .addContainerGap(136, Short.MAX_VALUE))
        );

        // Second tab, holding the row buttons and, after construction, the records table.
        tabbedPane.addTab("Menu Lines", menuLinesPanel);

        exportMenuButton.setText("Export Menu");
        exportMenuButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                exportMenuButtonActionPerformed(evt);
            }
        });

        importMenuButton.setText("Import Menu");
        importMenuButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                importMenuButtonActionPerformed(evt);
            }
        });

        GroupLayout specialOpsPanelLayout = new GroupLayout(specialOpsPanel);
        specialOpsPanel.setLayout(specialOpsPanelLayout);
        // Mirror of the Menu Lines layout: here the 451-pixel gap is trailing, so the export and
        // import buttons sit on the left.
        specialOpsPanelLayout.setHorizontalGroup(
            specialOpsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(specialOpsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(specialOpsPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                    .addComponent(exportMenuButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(importMenuButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap(451, Short.MAX_VALUE))
        );
        specialOpsPanelLayout.setVerticalGroup(
            specialOpsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(specialOpsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(exportMenuButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(importMenuButton)
                .addContainerGap(189, Short.MAX_VALUE))
        );

        // Third tab. Its two buttons are disabled in applet mode by the constructor.
        tabbedPane.addTab("Special Ops", specialOpsPanel);

        bottomPanel.setBorder(BorderFactory.createEtchedBorder());

        // Red Delete, yellow Cancel and green Save mark the three closing actions.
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

        GroupLayout bottomPanelLayout = new GroupLayout(bottomPanel);
        bottomPanel.setLayout(bottomPanelLayout);
        // Delete on the left with a stretchable gap, then Cancel and Save at fixed widths with an
        // 18-pixel gap between them.
        bottomPanelLayout.setHorizontalGroup(
            bottomPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(bottomPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(deleteButton, GroupLayout.PREFERRED_SIZE, 161, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 14, Short.MAX_VALUE)
                .addComponent(cancelButton, GroupLayout.PREFERRED_SIZE, 172, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(saveButton, GroupLayout.PREFERRED_SIZE, 170, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        bottomPanelLayout.setVerticalGroup(
            bottomPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(bottomPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(bottomPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(deleteButton)
                    .addComponent(saveButton)
                    .addComponent(cancelButton))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // The tabbed pane is fixed at 285 pixels high above the bottom bar, and both stretch to
        // the panel width.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(bottomPanel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(tabbedPane, GroupLayout.DEFAULT_SIZE, 559, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(7, 7, 7)
                .addComponent(tabbedPane, GroupLayout.PREFERRED_SIZE, 285, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(bottomPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    /**
     * Each color handler works the same way. It opens ToolBox.chooseColor with the current color
     * of the first window, stores whatever it returns into that window field, and repaints the
     * current layer.
     */
    private void contentForegroundButtonActionPerformed(ActionEvent evt) {
        LayerWindow layerWindow = getMainWindow();
        layerWindow.textColor = ToolBox.chooseColor("Choose Foreground Color ", layerWindow.textColor);
        ToolBox.currentLayer.repaint();
    }

    /**
     * Changes the window's backColor. This panel's own background, copied from it in the
     * constructor, stays as it was.
     */
    private void contentBackgroundButtonActionPerformed(ActionEvent evt) {
        LayerWindow layerWindow = getMainWindow();
        layerWindow.backColor = ToolBox.chooseColor("Choose Background Color ", layerWindow.backColor);
        ToolBox.currentLayer.repaint();
    }

    /**
     * Sets the text color used for the highlighted menu line.
     */
    private void highlightForegroundButtonActionPerformed(ActionEvent evt) {
        LayerWindow layerWindow = getMainWindow();
        layerWindow.selectedTextColor = ToolBox.chooseColor("Choose Highlight Foreground Color ", layerWindow.selectedTextColor);
        ToolBox.currentLayer.repaint();
    }

    /**
     * Sets the fill color behind the highlighted menu line.
     */
    private void highlightBackgroundButtonActionPerformed(ActionEvent evt) {
        LayerWindow layerWindow = getMainWindow();
        layerWindow.selectionColor = ToolBox.chooseColor("Choose Hightlight Background Color ", layerWindow.selectionColor);
        ToolBox.currentLayer.repaint();
    }

    /**
     * Sets the caption text color. The caption font itself is chosen through the Caption radio and
     * the font combos.
     */
    private void captionForegroundButtonActionPerformed(ActionEvent evt) {
        LayerWindow layerWindow = getMainWindow();
        layerWindow.captionTextColor = ToolBox.chooseColor("Choose Caption Foreground Color ", layerWindow.captionTextColor);
        ToolBox.currentLayer.repaint();
    }

    /**
     * Sets the caption fill color of the first window.
     */
    private void captionBackgroundButtonActionPerformed(ActionEvent evt) {
        LayerWindow layerWindow = getMainWindow();
        layerWindow.captionBackColor = ToolBox.chooseColor("Choose Caption Background Color ", layerWindow.captionBackColor);
        ToolBox.currentLayer.repaint();
    }

    /**
     * Sets frameColor. Which border is drawn is chosen separately through borderStyle in the
     * border combo.
     */
    private void frameColorButtonActionPerformed(ActionEvent evt) {
        LayerWindow layerWindow = getMainWindow();
        layerWindow.frameColor = ToolBox.chooseColor("Choose Frame Color ", layerWindow.frameColor);
        ToolBox.currentLayer.repaint();
    }

    /**
     * Style saving is handled by ToolBoxUser. This panel only supplies its name field.
     */
    private void saveStyleButtonActionPerformed(ActionEvent evt) {
        ToolBoxUser.saveStyle(nameField);
    }

    /**
     * Also delegated to ToolBoxUser with the same name field.
     */
    private void availableStylesButtonActionPerformed(ActionEvent evt) {
        ToolBoxUser.clearAndOpenStyles(nameField);
    }

    /**
     * All three font combos go through applyFont, so a change in any one of them re-applies the
     * full name, style and size.
     */
    private void fontNameComboActionPerformed(ActionEvent evt) {
        applyFont();
    }

    private void fontStyleComboActionPerformed(ActionEvent evt) {
        applyFont();
    }

    private void fontSizeComboActionPerformed(ActionEvent evt) {
        applyFont();
    }

    /**
     * Maps the selected text to borderStyle 0, 1 or 2. Text that matches none of the three leaves
     * the current style unchanged.
     */
    private void borderComboActionPerformed(ActionEvent evt) {
        String item = (String)borderCombo.getSelectedItem();
        LayerWindow layerWindow = getMainWindow();
        if(item.equals("No border"))
            layerWindow.borderStyle = 0;
        if(item.equals("One line"))
            layerWindow.borderStyle = 1;
        if(item.equals("Two lines"))
            layerWindow.borderStyle = 2;
        
        ToolBox.currentLayer.repaint();
    }

    /**
     * Appends a blank line at the end of the menu and makes it both the active record and the
     * selected table row.
     */
    private void addLineButtonActionPerformed(ActionEvent evt) {
        MenuRecord mr = new MenuRecord("", "", "", "0");

        if (ToolBox.currentLayer.records == null) {
            ToolBox.currentLayer.records = new Vector();
        }
        // The record is added before the id scan and before the table is notified, so the model
        // already reports the new size when fireTableRowsInserted runs.
        ToolBox.currentLayer.records.add(mr);

        long id = 0;

        // the new line gets an id one above the highest in use
        for (int i = 0; i < ToolBox.currentLayer.records.size(); i++) {
            RecordValue rvn = (RecordValue) ToolBox.currentLayer.records.elementAt(i);

            if (rvn.recordId > id) {
                id = rvn.recordId;
            }
        }
        mr.recordId = id + 1;
        // The new line is always last, so with four lines in the menu it becomes active record 3.
        ToolBox.currentLayer.activeRecord = ToolBox.currentLayer.records.size() - 1;
        ToolBox.currentLayer.repaint();

        // Tells the table about the single row added at the last index, rather than reloading
        // every row.
        AbstractTableModel tableModel = (AbstractTableModel) recordsPanel.table.getModel();
        tableModel.fireTableRowsInserted(ToolBox.currentLayer.records.size() - 1, ToolBox.currentLayer.records.size() - 1);

        // Clears the selection first so that exactly the new row is selected, keeping the table
        // selection equal to activeRecord.
        ListSelectionModel model = recordsPanel.table.getSelectionModel();
        model.clearSelection();
        model.setSelectionInterval(ToolBox.currentLayer.activeRecord, ToolBox.currentLayer.activeRecord);
    }

    /**
     * Removes the active line, keeps activeRecord inside the shortened list, and tells the table
     * which row went away.
     */
    private void removeLineButtonActionPerformed(ActionEvent evt) {
        // Nothing to remove when there is no records vector or it is empty.
        if (ToolBox.currentLayer.records == null || ToolBox.currentLayer.records.size() == 0) {
            return;
        }
        // Keeps the removed position before activeRecord is clamped, because fireTableRowsDeleted
        // must report the row that was removed.
        int removed = ToolBox.currentLayer.activeRecord;
        MenuRecord mr = (MenuRecord) ToolBox.currentLayer.records.elementAt(ToolBox.currentLayer.activeRecord);
        ToolBox.currentLayer.records.remove(mr);
        if (ToolBox.currentLayer.records.size() <= ToolBox.currentLayer.activeRecord) {
            ToolBox.currentLayer.activeRecord = ToolBox.currentLayer.records.size() - 1;
        }
        // Removing the only line leaves size 0, and the clamp above gives -1. Here it is raised
        // back to 0 so activeRecord is never negative.
        if (ToolBox.currentLayer.activeRecord < 0) {
            ToolBox.currentLayer.activeRecord = 0;
        }
        ToolBox.currentLayer.repaint();

        AbstractTableModel tableModel = (AbstractTableModel) recordsPanel.table.getModel();
        tableModel.fireTableRowsDeleted(removed, removed);

        ListSelectionModel model = recordsPanel.table.getSelectionModel();
        model.clearSelection();
        model.setSelectionInterval(ToolBox.currentLayer.activeRecord, ToolBox.currentLayer.activeRecord);
    }

    /**
     * Swaps the active line with the one above it, and the active index and table selection follow
     * the moved line.
     */
    private void moveUpButtonActionPerformed(ActionEvent evt) {
        if (ToolBox.currentLayer.records == null || ToolBox.currentLayer.records.size() == 0) {
            return;
        }
        // The top line cannot move up.
        if (ToolBox.currentLayer.activeRecord == 0) {
            return;
        }
        MenuRecord mr = (MenuRecord) ToolBox.currentLayer.records.elementAt(ToolBox.currentLayer.activeRecord);
        MenuRecord mrup = (MenuRecord) ToolBox.currentLayer.records.elementAt(ToolBox.currentLayer.activeRecord - 1);

        ToolBox.currentLayer.records.setElementAt(mr, ToolBox.currentLayer.activeRecord - 1);
        ToolBox.currentLayer.records.setElementAt(mrup, ToolBox.currentLayer.activeRecord);

        ToolBox.currentLayer.activeRecord--;

        ToolBox.currentLayer.repaint();

        AbstractTableModel tableModel = (AbstractTableModel) recordsPanel.table.getModel();
        // Two rows changed, so the whole table is refreshed instead of one row.
        tableModel.fireTableDataChanged();

        ListSelectionModel model = recordsPanel.table.getSelectionModel();
        model.clearSelection();
        model.setSelectionInterval(ToolBox.currentLayer.activeRecord, ToolBox.currentLayer.activeRecord);
    }

    /**
     * Swaps the active line with the one below it. This is the mirror of moveUp.
     */
    private void moveDownButtonActionPerformed(ActionEvent evt) {
        if (ToolBox.currentLayer.records == null || ToolBox.currentLayer.records.size() == 0) {
            return;
        }
        // The last line cannot move down.
        if (ToolBox.currentLayer.activeRecord == ToolBox.currentLayer.records.size() - 1) {
            return;
        }
        MenuRecord mr = (MenuRecord) ToolBox.currentLayer.records.elementAt(ToolBox.currentLayer.activeRecord);
        MenuRecord mrdown = (MenuRecord) ToolBox.currentLayer.records.elementAt(ToolBox.currentLayer.activeRecord + 1);

        ToolBox.currentLayer.records.setElementAt(mr, ToolBox.currentLayer.activeRecord + 1);
        ToolBox.currentLayer.records.setElementAt(mrdown, ToolBox.currentLayer.activeRecord);

        ToolBox.currentLayer.activeRecord++;

        ToolBox.currentLayer.repaint();

        AbstractTableModel tableModel = (AbstractTableModel) recordsPanel.table.getModel();
        // As in moveUp, both changed rows are redrawn by refreshing the whole table.
        tableModel.fireTableDataChanged();

        ListSelectionModel model = recordsPanel.table.getSelectionModel();
        model.clearSelection();
        model.setSelectionInterval(ToolBox.currentLayer.activeRecord, ToolBox.currentLayer.activeRecord);
    }

    /**
     * Assumes the current layer is a MenuLayer. Any other layer type makes this cast throw
     * ClassCastException.
     */
    private void exportMenuButtonActionPerformed(ActionEvent evt) {
        MenuLayer ml = (MenuLayer) ToolBox.currentLayer;
        ml.exportMenuDesign();
    }

    /**
     * Uses the same MenuLayer cast as export, and the import itself is done by the layer.
     */
    private void importMenuButtonActionPerformed(ActionEvent evt) {
        MenuLayer ml = (MenuLayer) ToolBox.currentLayer;
        ml.importMenuDesign();
    }

    /**
     * Deletes the menu being edited. It drops the menu's cache entry and its layers-table record,
     * detaches it from its parent layer and deletes the layer, then closes the tool box.
     */
    private void deleteButtonActionPerformed(ActionEvent evt) 
    {
        // a menu with linked components cannot be deleted
        if (ToolBox.currentLayer.records != null) 
        {
            // Any line with a non-empty link blocks the whole delete. The check runs before the
            // cache removal and before the transaction starts, so a refused delete changes
            // nothing.
            for (int i = 0; i < ToolBox.currentLayer.records.size(); i++) 
            {
                RecordValue rvn = (RecordValue) ToolBox.currentLayer.records.elementAt(i);

                if (rvn.link.length() > 0) {
                    Utils.showMessage("Menu cannot be deleted. Please remove all components attached.");
                    // After a refusal, Delete stays disabled for the rest of this panel's life.
                    deleteButton.setEnabled(false);
                    return;
                }
            }
        }

        // The cached data stored under this layer's name is dropped before the delete.
        ArrayCache.remove(ToolBox.currentLayer.layerName);

        Utils.setWaitCursor();
        // Everything from the record deletion to deleteLayer, including the parent updates,
        // happens inside one long transaction that is committed just before the tool box closes.
        User.startLongTransaction();
        // The flag is raised only around deleteRecord.
        AppState.showingWaitCursor = true;
        
        ToolBox.layersSpravLayer.deleteRecord();
        
        AppState.showingWaitCursor = false;

        // Removes the layer from its own mainPanel before the parent is updated. Save uses
        // MainFrame.mainPanel instead.
        ToolBox.currentLayer.mainPanel.removeLayer(ToolBox.currentLayer);
        if (ToolBox.currentLayer.parentLayer != null) 
        {
            // These four type checks are separate ifs rather than else-ifs. Menu, Table and Filter
            // parents are matched by their layerType string, and custom layers by instanceof.
            if (ToolBox.currentLayer.parentLayer.layerType.equals("Menu Layer")) 
            {
                ((MenuLayer) ToolBox.currentLayer.parentLayer).setLink(null);
                ((MenuLayer) ToolBox.currentLayer.parentLayer).registerNewLayer(false);
            }
            if (ToolBox.currentLayer.parentLayer.layerType.equals("Table Layer")) 
            {
                // A table parent keeps a normal link and a separate F2 link, and the service-menu
                // flag decides which one is cleared before the parent is saved.
                if (ToolBox.currentLayer.flagIsServiceMenu) {
                    ((SpravLayer) ToolBox.currentLayer.parentLayer).setF2Link(null);
                } else {
                    ((SpravLayer) ToolBox.currentLayer.parentLayer).setLink(null);
                }
                ((SpravLayer) ToolBox.currentLayer.parentLayer).saveNewLayer(false);
            }
            if (ToolBox.currentLayer.parentLayer.layerType.equals("Filter Layer")) 
            {
                // A filter parent stores its links on its docsLayer, so the link is cleared and
                // saved there.
                if (ToolBox.currentLayer.flagIsServiceMenu)
                    ((FilterLayer) ToolBox.currentLayer.parentLayer).docsLayer.setF2Link(null);
                else
                    ((FilterLayer) ToolBox.currentLayer.parentLayer).docsLayer.setLink(null);
                
                ((FilterLayer) ToolBox.currentLayer.parentLayer).docsLayer.save(false);
            }
            // A custom parent only ever holds the F2 link to this menu, so only that link is
            // cleared.
            if (ToolBox.currentLayer.parentLayer instanceof CustomLayer) 
            {
                ((CustomLayer) ToolBox.currentLayer.parentLayer).setF2Link(null);
                ((CustomLayer) ToolBox.currentLayer.parentLayer).initNewLayer(false);
            }
        }
        
        // The layer itself is deleted only after every parent has dropped its reference.
        ToolBox.currentLayer.deleteLayer();
        
        // Committed before the tool box closes, so the delete is complete when the "Menu Deleted"
        // message appears.
        User.commitLongTransaction();
        
        AppState.toolBox.close();
        
        Utils.showMessage("Menu Deleted");
        Utils.setDefaultCursor();
    }

    /**
     * Drops the edits and closes the tool box inside one long transaction. In construction mode
     * the new menu's layers-table record is deleted and a DummyLayer is constructed. Otherwise a
     * new MenuLayer is constructed from the same layerName.
     */
    private void cancelButtonActionPerformed(ActionEvent evt) 
    {
        Utils.setWaitCursor();
        User.startLongTransaction();
        // A menu still in construction has only its new layers-table record, so that record is
        // deleted here.
        if (ToolBox.constructionMode) 
        {
            AppState.showingWaitCursor = true;
            ToolBox.layersSpravLayer.deleteRecord();
            AppState.showingWaitCursor = false;
            ToolBox.currentLayer.mainPanel.removeLayer(ToolBox.currentLayer);
            // The DummyLayer constructor is called after the menu layer has left the main panel.
            DummyLayer dl = new DummyLayer();
        } 
        else 
        {
            // The edited instance leaves the panel, and a MenuLayer is then built again from the
            // same layerName.
            ToolBox.currentLayer.mainPanel.removeLayer(ToolBox.currentLayer);
            MenuLayer ml = new MenuLayer(ToolBox.currentLayer.layerName);
        }
        
        // Here the tool box closes before the transaction is committed, which is the reverse of
        // the order used by Delete.
        AppState.toolBox.close();
        User.commitLongTransaction();
        Utils.setDefaultCursor();
    }

    /**
     * Registers the menu layer, links it to its parent layer, takes the menu layer off screen, and
     * opens the parent or its service menu.
     */
    private void saveButtonActionPerformed(ActionEvent evt) {
        Utils.setWaitCursor();
        // constructionMode is passed so that registration knows whether the menu is new. On
        // failure the cursor is restored and the tool box stays open for another try.
        boolean success = ((MenuLayer) ToolBox.currentLayer).registerNewLayer(ToolBox.constructionMode);
        if(!success)
        {
            Utils.setDefaultCursor();
            return;
        }
        // Cleared right after a successful registration, so later Delete and Cancel treat this
        // menu as an existing one.
        ToolBox.constructionMode = false;
        
        // link the saved menu to its parent layer and return to the parent
        if (ToolBox.currentLayer.parentLayer != null) 
        {
            if (ToolBox.currentLayer.parentLayer.layerType.equals("Menu Layer")) 
            {
                ((MenuLayer) ToolBox.currentLayer.parentLayer).setLink(ToolBox.currentLayer);
                ((MenuLayer) ToolBox.currentLayer.parentLayer).registerNewLayer(false);
            }
            if (ToolBox.currentLayer.parentLayer.layerType.equals("Table Layer")) 
            {
                // The normal link is set only for an ordinary menu with no reload pending. In
                // every other case the menu is stored as the parent's F2 link.
                if (!ToolBox.currentLayer.flagIsServiceMenu && !AppState.reloadPending) {
                    ((SpravLayer) ToolBox.currentLayer.parentLayer).setLink(ToolBox.currentLayer);
                } else {
                    ((SpravLayer) ToolBox.currentLayer.parentLayer).setF2Link(ToolBox.currentLayer);
                }
                ((SpravLayer) ToolBox.currentLayer.parentLayer).saveNewLayer(false);
            }
            if (ToolBox.currentLayer.parentLayer.layerType.equals("Filter Layer")) 
            {
                // Applies the same rule as for a table parent, but through the filter's docsLayer.
                if (!ToolBox.currentLayer.flagIsServiceMenu && !AppState.reloadPending) {
                    ((FilterLayer) ToolBox.currentLayer.parentLayer).docsLayer.setLink(ToolBox.currentLayer);
                } else {
                    ((FilterLayer) ToolBox.currentLayer.parentLayer).docsLayer.setF2Link(ToolBox.currentLayer);
                }
                ((FilterLayer) ToolBox.currentLayer.parentLayer).docsLayer.save(false);
            }
            // A custom layer (text and HTML pages are custom layers too) links its service menu only.
            if (ToolBox.currentLayer.parentLayer instanceof CustomLayer) 
            {
                ((CustomLayer) ToolBox.currentLayer.parentLayer).setF2Link(ToolBox.currentLayer);
                ((CustomLayer) ToolBox.currentLayer.parentLayer).initNewLayer(false);
            }

            // The edited menu layer is hidden, taken off MainFrame.mainPanel, stripped of its own
            // mouse listeners and emptied of child components. This only happens when there is a
            // parent to return to.
            ToolBox.currentLayer.setVisible(false);
            MainFrame.mainPanel.removeLayer(ToolBox.currentLayer);
            ToolBox.currentLayer.removeMouseMotionListener(ToolBox.currentLayer);
            ToolBox.currentLayer.removeMouseListener(ToolBox.currentLayer);
            ToolBox.currentLayer.removeAll();
            MainFrame.mainPanel.repaint();

            // The next screen follows the same test used for linking. A filter parent reopens its
            // docsLayer. An ordinary menu enters the parent at record 0. A service menu, or any
            // menu saved while a reload is pending, opens the parent's service menu.
            if (ToolBox.currentLayer.parentLayer.layerType.equals("Filter Layer")) 
            {
                ((FilterLayer) ToolBox.currentLayer.parentLayer).docsLayer.enter(0);
            } 
            else if (!ToolBox.currentLayer.flagIsServiceMenu && !AppState.reloadPending) 
            {
                ToolBox.currentLayer.parentLayer.enter(0);
            } 
            else 
            {
                ToolBox.currentLayer.parentLayer.openServiceMenu();
            }
        }
        // With no parent layer the menu stays on screen, and only the tool box is closed.
        AppState.toolBox.close();
        Utils.setDefaultCursor();
    }
    // Variables declaration
    private JButton addLineButton;
    private JButton availableStylesButton;
    private JButton cancelButton;
    /**
     * Package-visible because the constructor hides it in construction mode and
     * deleteButtonActionPerformed disables it after a refused delete.
     */
    JButton deleteButton;
    private JButton exportMenuButton;
    private JButton importMenuButton;
    private JButton moveDownButton;
    private JButton moveUpButton;
    private JButton removeLineButton;
    private JButton saveButton;
    private JButton saveStyleButton;
    private JLabel nameLabel;
    private JLabel windowsLabel;
    private JLabel borderLabel;
    private JList stylesList;
    private JPanel bottomPanel;
    private JPanel colorsPanel;
    private JPanel designPanel;
    private JPanel fontsPanel;
    private JPanel menuLinesPanel;
    private JPanel specialOpsPanel;
    private JPanel stylesPanel;
    private JRadioButton captionRadio;
    private JRadioButton contentRadio;
    /**
     * Package-visible name field that is passed to ToolBoxUser for saving and listing styles.
     */
    JTextField nameField;
    private JScrollPane stylesScrollPane;
    private JTabbedPane tabbedPane;
    /**
     * Package-visible border chooser. Its item order fixes the meaning of borderStyle 0, 1 and 2.
     */
    JComboBox borderCombo;
    private JButton frameColorButton;
    private JButton captionBackgroundButton;
    private JButton captionForegroundButton;
    private JButton highlightBackgroundButton;
    private JButton highlightForegroundButton;
    private JButton contentBackgroundButton;
    private JButton contentForegroundButton;
    private JComboBox fontNameCombo;
    /**
     * Makes the Caption and Content radios exclusive. The members are added in populateFontLists,
     * not in initComponents.
     */
    private ButtonGroup fontRadioGroup;
    /**
     * Holds the strings "8" to "47", parsed back to ints by applyFont and loadCurrentFont.
     */
    private JComboBox fontSizeCombo;
    /**
     * Its index is used directly as the java.awt.Font style value.
     */
    private JComboBox fontStyleCombo;
    // End of variables declaration
}
