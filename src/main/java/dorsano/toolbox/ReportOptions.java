/*
 * Builds and drives a Swing editor for one ReportLayer, shown on a separate options layer, and
 * edits that report in place so changes appear on it at once. A Design tab recolours, refonts and
 * reborders a report window or a named element, a Report Columns tab holds a ReportFieldsPanel,
 * and a Report Elements tab adds and deletes elements. The colour, border and font actions first
 * ask selectedWindow which report window the window list points at; when it returns null, the
 * selected name is looked up in report.elements instead. The element name and type lists are kept
 * in step by index, and combo events are ignored through the initialized flag until the
 * constructor has filled and synced the font selectors. openEditor builds a report and this editor
 * together, and closeOptions tears both down and refills the caller's report list.
 */
package dorsano.toolbox;

import dorsano.layers.ImagePanel;
import dorsano.layers.InputField;
import dorsano.layers.Layer;
import dorsano.layers.LayerElement;
import dorsano.layers.LayerWindow;
import dorsano.layers.access.ReportLayer;
import dorsano.main.AppState;
import dorsano.main.MainFrame;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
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
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A panel that adds itself to the options layer it is given; Save Report only records the report
 * object in the current layer's list, because every edit has already been applied to it.
 */
public class ReportOptions extends JPanel {
    /**
     * Read only once, when the static font family cache is still empty.
     */
    private GraphicsEnvironment graphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();
    /**
     * The options layer hosting this panel; closeOptions hides it and removes it from the main
     * panel.
     */
    private Layer layer = null;
    /**
     * Stays null until late in the constructor, after the tabs have fired their first change
     * event; refreshFieldsPanel checks for that.
     */
    private ReportFieldsPanel fieldsPanel = null;
    /**
     * The report being edited; package-visible, and used as a plain Layer by the element and font
     * code.
     */
    ReportLayer report = null;
    /**
     * Backs windowList once the constructor installs it; each element creation button appends the
     * new name here, and selectedWindow maps index 0 to the report's first window.
     */
    private DefaultListModel windowListModel = new DefaultListModel();
    /**
     * Entry i of this model and entry i of elementTypesModel describe the same element; adding
     * appends to both and deleting removes index i from both.
     */
    private DefaultListModel elementNamesModel = new DefaultListModel();
    private DefaultListModel elementTypesModel = new DefaultListModel();
    /**
     * Groups the Caption and Content radios so that only one is selected; applyFont reads only
     * contentRadio to choose the target font.
     */
    private ButtonGroup targetGroup = new ButtonGroup();
    /**
     * Static, so the system font family names are read once and shared by every editor;
     * syncFontSelectors reads it directly and needs populateFontChoices to have filled it first.
     */
    private static String fontFamilies[] = null;
    /**
     * False while the constructor fills and selects combo items, so the combo listeners do not
     * apply half-set fonts to the report.
     */
    private boolean initialized = false;
    /**
     * Its item index equals the LayerWindow.borderStyle value: 0 no border, 1 one line, 2 two
     * lines.
     */
    JComboBox borderCombo;
    private JComboBox fontNameCombo;
    private JComboBox fontSizeCombo;
    private JComboBox fontStyleCombo;
    private JButton availableStylesButton;
    private JButton contentBackgroundButton;
    private JButton highlightedForegroundButton;
    private JButton highlightedBackgroundButton;
    private JButton captionForegroundButton;
    private JButton captionBackgroundButton;
    private JButton borderColorButton;
    private JButton labelButton;
    private JButton saveStyleButton;
    private JButton panelButton;
    private JButton deleteElementButton;
    private JButton titledPanelButton;
    private JButton contentForegroundButton;
    private JButton textFieldButton;
    private JButton cancelButton;
    private JButton saveReportButton;
    private JButton textAreaButton;
    private JButton imageButton;
    private JLabel bordersLabel;
    private JLabel nameLabel;
    private JLabel elementsLabel;
    private JLabel elementsNamesLabel;
    private JLabel elementsTypesLabel;
    /**
     * Its selection decides what the Design tab acts on: a report window through selectedWindow,
     * otherwise the element with the selected name.
     */
    JList windowList;
    JList elementNameList;
    JList elementTypeList;
    private JPanel designPanel;
    private JPanel elementEditPanel;
    private JPanel buttonsPanel;
    private JPanel colorsPanel;
    private JPanel fontsPanel;
    private JPanel stylesPanel;
    private JPanel reportColumnsPanel;
    private JPanel reportElementsPanel;
    private JRadioButton captionRadio;
    private JRadioButton contentRadio;
    private JScrollPane windowListScroll;
    private JScrollPane elementNameScroll;
    private JScrollPane elementTypeScroll;
    private JTabbedPane tabs;
    JTextField styleNameField;
    JTextField elementNameField;

    /** Creates new form ReportOptions */
    public ReportOptions(Layer l, ReportLayer r) {
        super();
        layer = l;
        report = r;
        // Takes the background from the first window of the hosting options layer, so that layer
        // must already have at least one window.
        setBackground(((LayerWindow) layer.layerWindows.firstElement()).backColor);
        // Named alias of this panel for the anonymous listeners below, where this refers to the
        // listener.
        final ReportOptions options = this;
        tabs = new JTabbedPane();
        designPanel = new JPanel();
        windowListScroll = new JScrollPane();
        windowList = new JList();
        bordersLabel = new JLabel();
        elementsLabel = new JLabel();
        fontsPanel = new JPanel();
        fontNameCombo = new JComboBox();
        captionRadio = new JRadioButton();
        contentRadio = new JRadioButton();
        fontStyleCombo = new JComboBox();
        fontSizeCombo = new JComboBox();
        stylesPanel = new JPanel();
        availableStylesButton = new JButton();
        nameLabel = new JLabel();
        styleNameField = new JTextField();
        saveStyleButton = new JButton();
        borderCombo = new JComboBox();
        colorsPanel = new JPanel();
        contentForegroundButton = new JButton();
        contentBackgroundButton = new JButton();
        highlightedForegroundButton = new JButton();
        highlightedBackgroundButton = new JButton();
        captionForegroundButton = new JButton();
        captionBackgroundButton = new JButton();
        borderColorButton = new JButton();
        reportColumnsPanel = new JPanel();
        reportElementsPanel = new JPanel();
        elementsNamesLabel = new JLabel();
        elementsTypesLabel = new JLabel();
        elementNameScroll = new JScrollPane();
        elementNameList = new JList();
        elementTypeScroll = new JScrollPane();
        elementTypeList = new JList();
        elementEditPanel = new JPanel();
        elementNameField = new JTextField();
        deleteElementButton = new JButton();
        labelButton = new JButton();
        panelButton = new JButton();
        titledPanelButton = new JButton();
        textFieldButton = new JButton();
        textAreaButton = new JButton();
        imageButton = new JButton();
        buttonsPanel = new JPanel();
        cancelButton = new JButton();
        saveReportButton = new JButton();
        setPreferredSize(new Dimension(575, 376));
        // Registered before any tab exists; adding the first tab selects index 0 and fires this
        // listener while fieldsPanel is still null.
        tabs.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent evt) {
                JTabbedPane pane = (JTabbedPane) evt.getSource();
                int sel = pane.getSelectedIndex();
                // Only the first tab triggers the refresh; switching to the other tabs leaves the
                // fields panel as it is.
                if (sel == 0) {
                    refreshFieldsPanel();
                }
            }
        });
        // This one-entry model is replaced by windowListModel near the end of the constructor, so
        // the list the user works with starts from that model.
        windowList.setModel(new AbstractListModel() {
            String childs[] = { "Main Form" };

            @Override
            public int getSize() {
                return childs.length;
            }

            @Override
            public Object getElementAt(int index) {
                return childs[index];
            }
        });
        windowListScroll.setViewportView(windowList);
        bordersLabel.setFont(new Font("Tahoma", Font.BOLD, 12));
        bordersLabel.setText("Borders");
        elementsLabel.setFont(new Font("Tahoma", Font.BOLD, 12));
        elementsLabel.setHorizontalAlignment(SwingConstants.CENTER);
        elementsLabel.setText("Elements");
        fontsPanel.setBackground(new Color(204, 204, 204));
        fontsPanel.setBorder(BorderFactory.createTitledBorder(null, "Fonts", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.BOLD, 14)));
        fontNameCombo.setToolTipText("Fonts Names");
        // Fires on user choice and also when items are added or selected programmatically, which
        // is why applyFont returns early until initialized is set.
        fontNameCombo.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                applyFont();
            }
        });
        captionRadio.setBackground(new Color(204, 204, 204));
        captionRadio.setText("Caption");
        contentRadio.setBackground(new Color(204, 204, 204));
        contentRadio.setText("Content");
        fontStyleCombo.setToolTipText("Fonts Styles");
        fontStyleCombo.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                applyFont();
            }
        });
        fontSizeCombo.setToolTipText("Fonts Sizes");
        fontSizeCombo.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                applyFont();
            }
        });
        GroupLayout fontsPanelLayout = new GroupLayout(fontsPanel);
        fontsPanel.setLayout(fontsPanelLayout);
        fontsPanelLayout.setHorizontalGroup(fontsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(fontsPanelLayout.createSequentialGroup().addContainerGap().addGroup(fontsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false).addComponent(contentRadio, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(captionRadio, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(fontsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(GroupLayout.Alignment.TRAILING, fontsPanelLayout.createSequentialGroup().addComponent(fontStyleCombo, 0, 78, Short.MAX_VALUE).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(fontSizeCombo, GroupLayout.PREFERRED_SIZE, 38, GroupLayout.PREFERRED_SIZE)).addComponent(fontNameCombo, 0, 126, Short.MAX_VALUE)).addContainerGap()));
        fontsPanelLayout.setVerticalGroup(fontsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(fontsPanelLayout.createSequentialGroup().addGroup(fontsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(captionRadio).addComponent(fontNameCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addGroup(fontsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(contentRadio).addComponent(fontStyleCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(fontSizeCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))));
        stylesPanel.setBackground(new Color(204, 204, 204));
        stylesPanel.setBorder(BorderFactory.createTitledBorder(null, "Styles", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.BOLD, 14)));
        availableStylesButton.setText("Available Styles");
        availableStylesButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                // Both style buttons pass only styleNameField to ToolBoxUser; no other state of
                // this panel is read.
                ToolBoxUser.clearAndOpenStyles(styleNameField);
            }
        });
        nameLabel.setText("Name");
        saveStyleButton.setText("Save Style");
        saveStyleButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                ToolBoxUser.saveStyle(styleNameField);
            }
        });
        GroupLayout stylesPanelLayout = new GroupLayout(stylesPanel);
        stylesPanel.setLayout(stylesPanelLayout);
        stylesPanelLayout.setHorizontalGroup(stylesPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(GroupLayout.Alignment.TRAILING, stylesPanelLayout.createSequentialGroup().addContainerGap().addGroup(stylesPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING).addComponent(availableStylesButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 189, Short.MAX_VALUE).addComponent(saveStyleButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 189, Short.MAX_VALUE).addGroup(GroupLayout.Alignment.LEADING, stylesPanelLayout.createSequentialGroup().addComponent(nameLabel).addGap(10, 10, 10).addComponent(styleNameField, GroupLayout.DEFAULT_SIZE, 152, Short.MAX_VALUE))).addContainerGap()));
        stylesPanelLayout.setVerticalGroup(stylesPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(stylesPanelLayout.createSequentialGroup().addComponent(availableStylesButton).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(stylesPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(styleNameField, GroupLayout.DEFAULT_SIZE, 21, Short.MAX_VALUE).addComponent(nameLabel)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(saveStyleButton).addContainerGap()));
        borderCombo.setFont(new Font("Tahoma", Font.BOLD, 12));
        // Item order must match the borderStyle numbers written below and read back by
        // syncFontSelectors.
        borderCombo.setModel(new DefaultComboBoxModel(new String[] { "No border", "One line", "Two lines" }));
        borderCombo.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                // Compares the shown text; the three tests are exclusive, so exactly one
                // borderStyle is written for a selected window.
                String option = (String) borderCombo.getSelectedItem();
                LayerWindow window = selectedWindow();
                // When the selection names an element rather than a window, the border choice is
                // ignored and nothing is repainted.
                if (window != null) {
                    if (option.equals("No border"))
                        window.borderStyle = 0;
                    if (option.equals("One line"))
                        window.borderStyle = 1;
                    if (option.equals("Two lines"))
                        window.borderStyle = 2;
                    report.repaint();
                }
            }
        });
        colorsPanel.setBackground(new Color(204, 204, 204));
        colorsPanel.setBorder(BorderFactory.createTitledBorder(null, "Colors", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.BOLD, 14)));
        contentForegroundButton.setText("Content Foreground");
        // Sets the window's textColor, or for an element its foreground; the same element path is
        // shared by the highlighted and caption foreground buttons.
        contentForegroundButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                // Stays null if neither a window nor a matching element is found; the repaint
                // still runs.
                Color clr = null;
                LayerWindow window = selectedWindow();
                if (window != null) {
                    clr = ToolBox.chooseColor("Choose Foreground Color ", window.textColor);
                    window.textColor = clr;
                } else if (report.elements != null) {
                    // selectedWindow returned null, so the selected entry is treated as an element
                    // name.
                    String sel = (String) options.windowList.getSelectedValue();
                    for (int i = 0; i < report.elements.size(); i++) {
                        LayerElement elem = (LayerElement) report.elements.elementAt(i);
                        if (elem.name.equals(sel)) {
                            clr = ToolBox.chooseColor("Choose Foreground Color ", elem.component.getForeground());
                            // A titled panel's caption is painted by its TitledBorder using the
                            // border's own title colour, so the colour is set there instead of on
                            // the component.
                            if (elem.type.equals("Titled Panel")) {
                                TitledBorder bdr = (TitledBorder) elem.component.getBorder();
                                bdr.setTitleColor(clr);
                            } else
                                elem.component.setForeground(clr);
                            // Stops at the first element with that name; names are kept unique by
                            // validateNewName.
                            break;
                        }
                    }
                }
                report.repaint();
            }
        });
        contentBackgroundButton.setText("Content Background");
        // Writes the window's backColor, or for an element its component background; titled panels
        // get no special case here.
        contentBackgroundButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                Color clr = null;
                LayerWindow window = selectedWindow();
                if (window != null) {
                    clr = ToolBox.chooseColor("Choose Background Color ", window.backColor);
                    window.backColor = clr;
                } else if (report.elements != null) {
                    String sel = (String) options.windowList.getSelectedValue();
                    for (int i = 0; i < report.elements.size(); i++) {
                        LayerElement elem = (LayerElement) report.elements.elementAt(i);
                        if (elem.name.equals(sel)) {
                            clr = ToolBox.chooseColor("Choose Background Color ", elem.component.getBackground());
                            elem.component.setBackground(clr);
                            break;
                        }
                    }
                }
                report.repaint();
            }
        });
        highlightedForegroundButton.setText("Highlighted Foreground");
        // For a window this writes selectedTextColor; for an element it changes the same
        // foreground as the content button does.
        highlightedForegroundButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                Color clr = null;
                LayerWindow window = selectedWindow();
                if (window != null) {
                    clr = ToolBox.chooseColor("Choose Highlight Foreground Color ", window.selectedTextColor);
                    window.selectedTextColor = clr;
                } else if (report.elements != null) {
                    String sel = (String) options.windowList.getSelectedValue();
                    for (int i = 0; i < report.elements.size(); i++) {
                        LayerElement elem = (LayerElement) report.elements.elementAt(i);
                        if (elem.name.equals(sel)) {
                            clr = ToolBox.chooseColor("Choose Highlight Foreground Color ", elem.component.getForeground());
                            if (elem.type.equals("Titled Panel")) {
                                TitledBorder bdr = (TitledBorder) elem.component.getBorder();
                                bdr.setTitleColor(clr);
                            } else
                                elem.component.setForeground(clr);
                            break;
                        }
                    }
                }
                report.repaint();
            }
        });
        highlightedBackgroundButton.setText("Highlighted Background");
        // For a window this writes selectionColor; for an element it sets the component background
        // like the content background button.
        highlightedBackgroundButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                Color clr = null;
                LayerWindow window = selectedWindow();
                if (window != null) {
                    clr = ToolBox.chooseColor("Choose Hightlight Background Color ", window.selectionColor);
                    window.selectionColor = clr;
                } else if (report.elements != null) {
                    String sel = (String) options.windowList.getSelectedValue();
                    for (int i = 0; i < report.elements.size(); i++) {
                        LayerElement elem = (LayerElement) report.elements.elementAt(i);
                        if (elem.name.equals(sel)) {
                            clr = ToolBox.chooseColor("Choose Highlight Foreground Color ", elem.component.getBackground());
                            elem.component.setBackground(clr);
                            break;
                        }
                    }
                }
                report.repaint();
            }
        });
        captionForegroundButton.setText("Caption Foreground");
        // For a window this writes captionTextColor; for an element it sets the foreground, or a
        // titled panel's title colour.
        captionForegroundButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                Color clr = null;
                LayerWindow window = selectedWindow();
                if (window != null) {
                    clr = ToolBox.chooseColor("Choose Caption Foreground Color ", window.captionTextColor);
                    window.captionTextColor = clr;
                } else if (report.elements != null) {
                    String sel = (String) options.windowList.getSelectedValue();
                    for (int i = 0; i < report.elements.size(); i++) {
                        LayerElement elem = (LayerElement) report.elements.elementAt(i);
                        if (elem.name.equals(sel)) {
                            clr = ToolBox.chooseColor("Choose Caption Foreground Color ", elem.component.getForeground());
                            if (elem.type.equals("Titled Panel")) {
                                TitledBorder bdr = (TitledBorder) elem.component.getBorder();
                                bdr.setTitleColor(clr);
                            } else
                                elem.component.setForeground(clr);
                            break;
                        }
                    }
                }
                report.repaint();
            }
        });
        captionBackgroundButton.setText("Caption Background");
        // For a window this writes captionBackColor; for an element it sets the component
        // background.
        captionBackgroundButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                Color clr = null;
                LayerWindow window = selectedWindow();
                if (window != null) {
                    clr = ToolBox.chooseColor("Choose Caption Background Color ", window.captionBackColor);
                    window.captionBackColor = clr;
                } else if (report.elements != null) {
                    String sel = (String) options.windowList.getSelectedValue();
                    for (int i = 0; i < report.elements.size(); i++) {
                        LayerElement elem = (LayerElement) report.elements.elementAt(i);
                        if (elem.name.equals(sel)) {
                            clr = ToolBox.chooseColor("Choose Highlight Background Color ", elem.component.getBackground());
                            elem.component.setBackground(clr);
                            break;
                        }
                    }
                }
                report.repaint();
            }
        });
        borderColorButton.setText("Border");
        // Only windows have a frame colour; with an element selected nothing changes, though the
        // report is still repainted.
        borderColorButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                LayerWindow window = selectedWindow();
                if (window != null) {
                    Color clr = ToolBox.chooseColor("Choose Border Color ", window.frameColor);
                    window.frameColor = clr;
                }
                report.repaint();
            }
        });
        GroupLayout colorsPanelLayout = new GroupLayout(colorsPanel);
        colorsPanel.setLayout(colorsPanelLayout);
        colorsPanelLayout.setHorizontalGroup(colorsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(colorsPanelLayout.createSequentialGroup().addContainerGap().addGroup(colorsPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false).addComponent(borderColorButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(captionBackgroundButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(captionForegroundButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(highlightedForegroundButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(highlightedBackgroundButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(contentBackgroundButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(contentForegroundButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        colorsPanelLayout.setVerticalGroup(colorsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(colorsPanelLayout.createSequentialGroup().addComponent(contentForegroundButton, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(contentBackgroundButton).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(highlightedForegroundButton).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(highlightedBackgroundButton).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(captionForegroundButton).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(captionBackgroundButton).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(borderColorButton).addContainerGap(25, Short.MAX_VALUE)));
        GroupLayout designPanelLayout = new GroupLayout(designPanel);
        designPanel.setLayout(designPanelLayout);
        // Design tab: window list and its label on the left, the colour buttons in the middle,
        // styles, border and fonts stacked on the right.
        designPanelLayout.setHorizontalGroup(designPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(designPanelLayout.createSequentialGroup().addGroup(designPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(designPanelLayout.createSequentialGroup().addContainerGap().addComponent(windowListScroll, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)).addGroup(designPanelLayout.createSequentialGroup().addGap(28, 28, 28).addComponent(elementsLabel, GroupLayout.PREFERRED_SIZE, 71, GroupLayout.PREFERRED_SIZE))).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(colorsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(designPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING).addGroup(GroupLayout.Alignment.LEADING, designPanelLayout.createSequentialGroup().addComponent(bordersLabel, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(borderCombo, 0, 167, Short.MAX_VALUE)).addComponent(stylesPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(fontsPanel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).addContainerGap()));
        designPanelLayout.setVerticalGroup(designPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(designPanelLayout.createSequentialGroup().addContainerGap().addGroup(designPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(colorsPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addGroup(designPanelLayout.createSequentialGroup().addComponent(stylesPanel, GroupLayout.PREFERRED_SIZE, 110, GroupLayout.PREFERRED_SIZE).addGap(11, 11, 11).addGroup(designPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(bordersLabel, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE).addComponent(borderCombo, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 29, Short.MAX_VALUE).addComponent(fontsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addGroup(GroupLayout.Alignment.TRAILING, designPanelLayout.createSequentialGroup().addComponent(elementsLabel).addGap(18, 18, 18).addComponent(windowListScroll, GroupLayout.PREFERRED_SIZE, 196, GroupLayout.PREFERRED_SIZE))).addContainerGap()));
        tabs.addTab("Design", designPanel);
        GroupLayout reportColumnsPanelLayout = new GroupLayout(reportColumnsPanel);
        reportColumnsPanel.setLayout(reportColumnsPanelLayout);
        reportColumnsPanelLayout.setHorizontalGroup(reportColumnsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGap(0, 550, Short.MAX_VALUE));
        reportColumnsPanelLayout.setVerticalGroup(reportColumnsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGap(0, 271, Short.MAX_VALUE));
        tabs.addTab("Report Columns", reportColumnsPanel);
        elementsNamesLabel.setFont(new Font("Tahoma", Font.BOLD, 12));
        elementsNamesLabel.setHorizontalAlignment(SwingConstants.CENTER);
        elementsNamesLabel.setText("Elements Names");
        elementsTypesLabel.setFont(new Font("Tahoma", Font.BOLD, 12));
        elementsTypesLabel.setText("Elements Types");
        // Copies the clicked name into elementNameField, which is what Delete Element reads; a
        // cleared selection passes null and empties the field.
        elementNameList.addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent evt) {
                JList list = (JList) evt.getSource();
                String elemName = (String) list.getSelectedValue();
                elementNameField.setText(elemName);
            }
        });
        elementNameScroll.setViewportView(elementNameList);
        // The type list only mirrors the name list by index, so it is single-select, disabled and
        // not focusable.
        elementTypeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        elementTypeList.setEnabled(false);
        elementTypeList.setFocusable(false);
        elementTypeScroll.setViewportView(elementTypeList);
        elementEditPanel.setBorder(BorderFactory.createEtchedBorder());
        deleteElementButton.setText("Delete Element");
        // Deletes by the typed or clicked name: it must appear in the name list, otherwise nothing
        // happens.
        deleteElementButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                Layer sourceLayer = report;
                if (sourceLayer.elements != null) {
                    DefaultListModel model = (DefaultListModel) elementNameList.getModel();
                    // Trimmed so that surrounding spaces still match names stored trimmed by the
                    // creation buttons.
                    String sel = elementNameField.getText().trim();
                    for (int i = 0; i < model.size(); i++) {
                        String name = (String) model.elementAt(i);
                        if (sel.equals(name)) {
                            // Removes the first element with that name from the report's element
                            // vector and its component from the layer, then repaints the layer.
                            for (int j = 0; j < sourceLayer.elements.size(); j++) {
                                LayerElement elem = (LayerElement) sourceLayer.elements.elementAt(j);
                                if (elem.name.equals(sel)) {
                                    sourceLayer.elements.remove(elem);
                                    sourceLayer.remove(elem.component);
                                    sourceLayer.repaint();
                                    break;
                                }
                            }
                            // Removes the same index i from both list models, which holds only
                            // while the name and type lists stay aligned.
                            model.removeElementAt(i);
                            model = (DefaultListModel) elementTypeList.getModel();
                            model.removeElementAt(i);
                            break;
                        }
                    }
                }
            }
        });
        GroupLayout elementEditPanelLayout = new GroupLayout(elementEditPanel);
        elementEditPanel.setLayout(elementEditPanelLayout);
        elementEditPanelLayout.setHorizontalGroup(elementEditPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(elementEditPanelLayout.createSequentialGroup().addContainerGap().addGroup(elementEditPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(deleteElementButton, GroupLayout.DEFAULT_SIZE, 128, Short.MAX_VALUE).addComponent(elementNameField, GroupLayout.DEFAULT_SIZE, 128, Short.MAX_VALUE)).addContainerGap()));
        elementEditPanelLayout.setVerticalGroup(elementEditPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(elementEditPanelLayout.createSequentialGroup().addContainerGap().addComponent(elementNameField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(deleteElementButton).addContainerGap(155, Short.MAX_VALUE)));
        labelButton.setText("Label");
        labelButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                // Each creation button runs the same steps: validate the name, append name and
                // type at the same index, build the component, add it to the report, list the name
                // for Design targeting, and clear the field.
                if (options.validateNewName()) {
                    String sel = elementNameField.getText().trim();
                    DefaultListModel model = (DefaultListModel) elementNameList.getModel();
                    model.addElement(sel);
                    model = (DefaultListModel) elementTypeList.getModel();
                    model.addElement("Label");
                    // The label shows its own name as text, and addElementToLayer sizes it from
                    // that text.
                    JComponent comp = new JLabel(sel);
                    addElementToLayer(comp, sel, "Label", report);
                    model = (DefaultListModel) windowList.getModel();
                    model.addElement(sel);
                    elementNameField.setText("");
                }
            }
        });
        panelButton.setText("Panel");
        panelButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                if (options.validateNewName()) {
                    String sel = elementNameField.getText().trim();
                    DefaultListModel model = (DefaultListModel) elementNameList.getModel();
                    model.addElement(sel);
                    model = (DefaultListModel) elementTypeList.getModel();
                    model.addElement("Panel");
                    JComponent comp = new JPanel();
                    // Panels get the element name as their component name; the label, text and
                    // image components do not.
                    comp.setName(sel);
                    addElementToLayer(comp, sel, "Panel", report);
                    model = (DefaultListModel) windowList.getModel();
                    model.addElement(sel);
                    elementNameField.setText("");
                }
            }
        });
        titledPanelButton.setText("Titled Panel");
        titledPanelButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                if (options.validateNewName()) {
                    String sel = elementNameField.getText().trim();
                    DefaultListModel model = (DefaultListModel) elementNameList.getModel();
                    model.addElement(sel);
                    model = (DefaultListModel) elementTypeList.getModel();
                    model.addElement("Titled Panel");
                    // The titled border, carrying the name as its title, is built by
                    // addElementToLayer for this type.
                    JComponent comp = new JPanel();
                    comp.setName(sel);
                    addElementToLayer(comp, sel, "Titled Panel", report);
                    model = (DefaultListModel) windowList.getModel();
                    model.addElement(sel);
                    elementNameField.setText("");
                }
            }
        });
        textFieldButton.setText("Text Field");
        textFieldButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                if (options.validateNewName()) {
                    String sel = elementNameField.getText().trim();
                    DefaultListModel model = (DefaultListModel) elementNameList.getModel();
                    model.addElement(sel);
                    model = (DefaultListModel) elementTypeList.getModel();
                    model.addElement("Text Field");
                    // addElementToLayer widens a text field by 25 and makes it 1.4 times the text
                    // height, with a white background.
                    JComponent comp = new JTextField();
                    addElementToLayer(comp, sel, "Text Field", report);
                    model = (DefaultListModel) windowList.getModel();
                    model.addElement(sel);
                    elementNameField.setText("");
                }
            }
        });
        textAreaButton.setText("Text Area");
        textAreaButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                if (options.validateNewName()) {
                    String sel = elementNameField.getText().trim();
                    DefaultListModel model = (DefaultListModel) elementNameList.getModel();
                    model.addElement(sel);
                    model = (DefaultListModel) elementTypeList.getModel();
                    model.addElement("Text Area");
                    // A text area gets a fixed 60 by 60 size and a white background from
                    // addElementToLayer.
                    JComponent comp = new JTextArea();
                    addElementToLayer(comp, sel, "Text Area", report);
                    model = (DefaultListModel) windowList.getModel();
                    model.addElement(sel);
                    elementNameField.setText("");
                }
            }
        });
        imageButton.setText("Image");
        imageButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                if (options.validateNewName()) {
                    String sel = elementNameField.getText().trim();
                    DefaultListModel model = (DefaultListModel) elementNameList.getModel();
                    model.addElement(sel);
                    model = (DefaultListModel) elementTypeList.getModel();
                    model.addElement("Image");
                    // addElementToLayer links this ImagePanel back to its LayerElement through
                    // imageField.
                    ImagePanel img = new ImagePanel();
                    addElementToLayer(img, sel, "Image", report);
                    model = (DefaultListModel) windowList.getModel();
                    model.addElement(sel);
                    elementNameField.setText("");
                }
            }
        });
        GroupLayout reportElementsPanelLayout = new GroupLayout(reportElementsPanel);
        reportElementsPanel.setLayout(reportElementsPanelLayout);
        reportElementsPanelLayout.setHorizontalGroup(reportElementsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(reportElementsPanelLayout.createSequentialGroup().addContainerGap().addGroup(reportElementsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(reportElementsPanelLayout.createSequentialGroup().addComponent(elementsNamesLabel, GroupLayout.PREFERRED_SIZE, 106, GroupLayout.PREFERRED_SIZE).addGap(28, 28, 28).addComponent(elementsTypesLabel)).addGroup(reportElementsPanelLayout.createSequentialGroup().addComponent(elementNameScroll, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(elementTypeScroll, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addGroup(reportElementsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(labelButton, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 116, Short.MAX_VALUE).addComponent(panelButton, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 116, Short.MAX_VALUE).addComponent(titledPanelButton, GroupLayout.DEFAULT_SIZE, 116, Short.MAX_VALUE).addComponent(textFieldButton, GroupLayout.DEFAULT_SIZE, 116, Short.MAX_VALUE).addComponent(textAreaButton, GroupLayout.DEFAULT_SIZE, 116, Short.MAX_VALUE).addComponent(imageButton, GroupLayout.DEFAULT_SIZE, 116, Short.MAX_VALUE)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(elementEditPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))).addContainerGap()));
        reportElementsPanelLayout.setVerticalGroup(reportElementsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(reportElementsPanelLayout.createSequentialGroup().addContainerGap().addGroup(reportElementsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(elementsNamesLabel).addComponent(elementsTypesLabel)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(reportElementsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(reportElementsPanelLayout.createSequentialGroup().addComponent(labelButton).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(panelButton).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(titledPanelButton).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(textFieldButton).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(textAreaButton).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(imageButton)).addGroup(reportElementsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false).addComponent(elementTypeScroll, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 196, Short.MAX_VALUE).addComponent(elementNameScroll, GroupLayout.DEFAULT_SIZE, 219, Short.MAX_VALUE).addComponent(elementEditPanel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))).addContainerGap(20, Short.MAX_VALUE)));
        tabs.addTab("Report Elements", reportElementsPanel);
        buttonsPanel.setBorder(BorderFactory.createEtchedBorder());
        cancelButton.setBackground(new Color(255, 255, 0));
        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                // Only closes; edits already applied to the report object stay on it, and a new
                // report is not added to the list.
                closeOptions();
            }
        });
        saveReportButton.setBackground(new Color(0, 204, 0));
        saveReportButton.setText("Save Report");
        saveReportButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                // Looks the report up by identity in the current layer's reports: -1 appends it,
                // otherwise it is written back at the same index, so a report at index 2 stays at
                // 2.
                int x = ToolBox.currentLayer.reports.indexOf(report);
                if (x == -1) {
                    ToolBox.currentLayer.reports.add(report);
                } else
                    ToolBox.currentLayer.reports.setElementAt(report, x);
                // Closing after saving also refills the caller's report list from the updated
                // vector.
                closeOptions();
            }
        });
        GroupLayout buttonsPanelLayout = new GroupLayout(buttonsPanel);
        buttonsPanel.setLayout(buttonsPanelLayout);
        buttonsPanelLayout.setHorizontalGroup(buttonsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(GroupLayout.Alignment.TRAILING, buttonsPanelLayout.createSequentialGroup().addContainerGap(181, Short.MAX_VALUE).addComponent(cancelButton, GroupLayout.PREFERRED_SIZE, 172, GroupLayout.PREFERRED_SIZE).addGap(18, 18, 18).addComponent(saveReportButton, GroupLayout.PREFERRED_SIZE, 170, GroupLayout.PREFERRED_SIZE).addContainerGap()));
        buttonsPanelLayout.setVerticalGroup(buttonsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(buttonsPanelLayout.createSequentialGroup().addContainerGap().addGroup(buttonsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(saveReportButton).addComponent(cancelButton)).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The tabs fill the width above a fixed-height row holding Cancel and Save Report.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addGap(10, 10, 10).addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING).addComponent(tabs, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 555, Short.MAX_VALUE).addComponent(buttonsPanel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).addContainerGap()));
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addContainerGap().addComponent(tabs, GroupLayout.DEFAULT_SIZE, 299, Short.MAX_VALUE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(buttonsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addContainerGap()));
        // From here the lists use the field models: windowList starts empty and grows through the
        // creation buttons, while the name and type lists are filled by loadElementList.
        windowList.setModel(windowListModel);
        elementNameList.setModel(elementNamesModel);
        elementTypeList.setModel(elementTypesModel);
        // On an empty list this selects nothing; selectedWindow treats no selection as index 0
        // anyway.
        windowList.setSelectedIndex(0);
        // Insets 10 on each side and 20 above plus 10 below: a 600 by 420 options layer gives a
        // 580 by 390 panel at (10, 20).
        setBounds(10, 20, layer.getWidth() - 20, layer.getHeight() - 30);
        // Adds this panel to the options layer; openEditor does not add it anywhere else.
        l.add(this);
        // The fields panel is given a fixed 530 by 205 size and works on the same report.
        fieldsPanel = new ReportFieldsPanel(530, 205, reportColumnsPanel, report);
        reportColumnsPanel.add(fieldsPanel);
        // Order matters: the fields panel is filled first, then the font combos are filled and
        // synced while initialized is still false, then the element lists, and only then may combo
        // events change fonts.
        refreshFieldsPanel();
        populateFontChoices();
        loadElementList();
        initialized = true;
    }

    /**
     * Both populate calls read windowList; the null check covers the tab event that fires before
     * fieldsPanel exists.
     */
    final void refreshFieldsPanel() {
        if (fieldsPanel != null) {
            fieldsPanel.populateIncludedFields(windowList);
            fieldsPanel.populateAllElements(windowList);
        }
    }

    /**
     * Accepts a trimmed, non-empty name that is not already in the element name list; the
     * comparison is exact and case-sensitive.
     */
    final boolean validateNewName() {
        String name = elementNameField.getText().trim();
        // An empty or blank name marks the field red with white text and rejects it.
        if (name.length() == 0) {
            elementNameField.setBackground(Color.red);
            elementNameField.setForeground(Color.white);
            return false;
        }
        // Resets the colours before the duplicate check, so a previous error colouring clears once
        // a name passes.
        elementNameField.setBackground(Color.white);
        elementNameField.setForeground(Color.black);
        DefaultListModel model = (DefaultListModel) elementNameList.getModel();
        for (int i = 0; i < model.size(); i++) {
            String sel = (String) model.elementAt(i);
            if (sel.equals(name)) {
                elementNameField.setBackground(Color.red);
                elementNameField.setForeground(Color.white);
                // On a duplicate the typed name is replaced by the message text, so the field must
                // be edited again before the next try.
                elementNameField.setText("Already exist");
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a LayerElement for comp, sizes and colours comp, centres it on the layer, hooks up
     * the element's mouse listeners and appends it to the layer's elements; the type string
     * decides the size rules.
     */
    static void addElementToLayer(JComponent comp, String pName, String pType, Layer sourceLayer) {
        // Starts from the name's text width and height in the layer's font; the type checks below
        // adjust or replace them.
        int width = InputField.getTextWidth(pName, sourceLayer);
        int height = InputField.getTextHeight(pName, sourceLayer);
        // Foreground and non-text backgrounds come from the layer's first window, so the layer
        // must have at least one window.
        LayerWindow layerWindow = (LayerWindow) sourceLayer.layerWindows.firstElement();
        // Text-like controls get room around the text: a 40 by 15 name becomes 65 wide and
        // (int)(15 * 1.4) = 21 high.
        if (pType.equals("Button") || pType.equals("Text Field")) {
            width += 25;
            height = (int) (height * 1.4);
        }
        // Check box and combo box types gain 25 width for the box or arrow and keep the text
        // height.
        if (pType.equals("Checkbox") || pType.equals("Combobox")) {
            width += 25;
        }
        // Panels ignore the text size: 40 by 40, no layout manager, transparent, with a raised
        // bevel.
        if (pType.equals("Panel")) {
            width = 40;
            height = 40;
            comp.setLayout(null);
            comp.setOpaque(false);
            comp.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
        }
        // A titled panel is 60 by 60 and shows its name as the border title in the layer's font.
        if (pType.equals("Titled Panel")) {
            width = 60;
            height = 60;
            comp.setLayout(null);
            comp.setOpaque(false);
            Border bevel = BorderFactory.createBevelBorder(BevelBorder.RAISED);
            TitledBorder titledBorder = BorderFactory.createTitledBorder(bevel, pName, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, sourceLayer.font);
            comp.setBorder(titledBorder);
        }
        // Text areas and images also ignore the name size and start at 60 by 60.
        if (pType.equals("Text Area") || pType.equals("Image")) {
            width = 60;
            height = 60;
        }
        LayerElement element = new LayerElement(pType, pName, comp, sourceLayer.layerType, sourceLayer);
        // Done after the element exists, since the image panel keeps a reference to it.
        if (pType.equals("Image")) {
            ((ImagePanel) comp).imageField = element;
        }
        // Places the top-left corner at the layer's centre: a 400 by 300 layer puts it at (200,
        // 150).
        comp.setBounds(sourceLayer.getWidth() / 2, sourceLayer.getHeight() / 2, width, height);
        comp.setForeground(layerWindow.textColor);
        // Text entry components get a white background; every other type takes the window's
        // backColor.
        if (pType.equals("Text Area") || pType.equals("Text Field"))
            comp.setBackground(Color.white);
        else
            comp.setBackground(layerWindow.backColor);
        comp.setFont(sourceLayer.font);
        sourceLayer.add(comp);
        // Removing first means that a component passed in again does not receive the same listener
        // twice.
        comp.removeMouseListener(element);
        comp.removeMouseMotionListener(element);
        comp.addMouseListener(element);
        comp.addMouseMotionListener(element);
        // The elements vector is created lazily, so callers must handle a null vector until the
        // first element is added.
        if (sourceLayer.elements == null)
            sourceLayer.elements = new Vector();
        sourceLayer.elements.add(element);
        sourceLayer.repaint();
    }

    /**
     * Maps the window list selection to a report window; no selection is first turned into index
     * 0, which always means the report's first window.
     */
    public final LayerWindow selectedWindow() {
        int i = windowList.getSelectedIndex();
        if (i == -1) {
            windowList.setSelectedIndex(0);
            i = 0;
        }
        String sel = (String) windowList.getSelectedValue();
        // Index 0 returns the first report window without looking at the shown name.
        if (i == 0) {
            return (LayerWindow) report.layerWindows.firstElement();
        }
        // Other entries are matched by name against the remaining windows, starting at index 1.
        for (int x = 1; x < report.layerWindows.size(); x++) {
            LayerWindow window = (LayerWindow) report.layerWindows.elementAt(x);
            if (sel.equals(window.name))
                return window;
        }
        // Null tells callers that the selected entry names an element rather than a window.
        return null;
    }

    /**
     * Builds a font from the three combos and applies it to the report's content or caption font,
     * or to the selected element.
     */
    final void applyFont() {
        // Skips the events fired while the constructor adds and selects combo items.
        if (!initialized)
            return;
        Layer sourceLayer = report;
        LayerWindow window = selectedWindow();
        String fName = (String) fontNameCombo.getSelectedItem();
        int sIndex = fontStyleCombo.getSelectedIndex();
        String sSize = (String) fontSizeCombo.getSelectedItem();
        // The style index is used directly as the Font style: Plain 0, Bold 1, Italic 2 and Bold
        // Italic 3 match PLAIN, BOLD, ITALIC and BOLD plus ITALIC.
        Font f = new Font(fName, sIndex, Integer.parseInt(sSize));
        if (window != null) {
            // For a window the radio decides the target; the font is set on the report layer, not
            // on the chosen window.
            if (contentRadio.isSelected()) {
                sourceLayer.font = f;
                // Line spacing is twice the point size: size 12 gives verticalSpread 24.
                sourceLayer.verticalSpread = Integer.parseInt(sSize) << 1;
                // Resets contentOffset whenever the content font changes.
                sourceLayer.contentOffset = 0;
            } else
                sourceLayer.captionFont = f;
        } else if (report.elements != null) {
            String sel = (String) windowList.getSelectedValue();
            for (int i = 0; i < report.elements.size(); i++) {
                LayerElement elem = (LayerElement) report.elements.elementAt(i);
                if (elem.name.equals(sel)) {
                    // A titled panel's visible text is its border title, so only that font
                    // changes.
                    if (elem.type.equals("Titled Panel")) {
                        TitledBorder bdr = (TitledBorder) elem.component.getBorder();
                        bdr.setTitleFont(f);
                    } else if (elem.type.equals("Text Area"))
                        elem.component.setFont(f);
                    else {
                        // Other elements are resized to the name drawn in the new font: maxX is
                        // the text width, maxY the part below the baseline, so maxX 48.6 and maxY
                        // 3.2 give 58 by 18.
                        elem.component.setFont(f);
                        Graphics2D g = (Graphics2D) elem.component.getGraphics();
                        FontRenderContext frc = g.getFontRenderContext();
                        Rectangle2D r2D = f.getStringBounds(elem.name, frc);
                        int width = (int) r2D.getMaxX() + 10;
                        int height = (int) r2D.getMaxY() + 15;
                        // Releases the graphics context fetched for measuring before the resize.
                        g.dispose();
                        elem.component.setSize(width, height);
                    }
                    break;
                }
            }
        }
        sourceLayer.repaint();
    }

    /**
     * Links the radios, fills the size, style and family combos, then selects the report's current
     * font; called once from the constructor while initialized is false.
     */
    private void populateFontChoices() {
        targetGroup.add(captionRadio);
        targetGroup.add(contentRadio);
        contentRadio.setSelected(true);
        // Offers sizes 8 through 47, forty entries in all.
        for (int i = 8; i < 48; i++) {
            String item = "" + i;
            fontSizeCombo.addItem(item);
        }
        // Added in this order so that each item's index equals its Font style value.
        fontStyleCombo.addItem("Plain");
        fontStyleCombo.addItem("Bold");
        fontStyleCombo.addItem("Italic");
        fontStyleCombo.addItem("Bold Italic");
        // Reads the system font families only on first use; later editors reuse the cached array.
        if (fontFamilies == null)
            fontFamilies = graphicsEnvironment.getAvailableFontFamilyNames();
        for (int i = 0; i < fontFamilies.length; i++) {
            fontNameCombo.addItem(fontFamilies[i]);
        }
        syncFontSelectors();
    }

    /**
     * Selects the combo items that match the report's content font and sets the border combo from
     * the first window's borderStyle.
     */
    public final void syncFontSelectors() {
        Layer sourceLayer = report;
        // A size outside 8 to 47 finds no item and leaves the size combo as it was.
        int sz = sourceLayer.font.getSize();
        for (int i = 0; i < fontSizeCombo.getItemCount(); i++) {
            String sitem = (String) fontSizeCombo.getItemAt(i);
            int xsize = Integer.parseInt(sitem);
            if (xsize == sz) {
                fontSizeCombo.setSelectedIndex(i);
                break;
            }
        }
        // Font.getName is compared with family names; if none is equal the family combo keeps its
        // current item.
        String nm = sourceLayer.font.getName();
        for (int i = 0; i < fontFamilies.length; i++) {
            String sitem = fontFamilies[i];
            if (sitem.equals(nm)) {
                fontNameCombo.setSelectedIndex(i);
                break;
            }
        }
        int fontStyle = sourceLayer.font.getStyle();
        // Works because the style items were added in Font style order.
        fontStyleCombo.setSelectedIndex(fontStyle);
        LayerWindow window = (LayerWindow) sourceLayer.layerWindows.firstElement();
        // borderStyle must be 0, 1 or 2 to be a valid combo index.
        borderCombo.setSelectedIndex(window.borderStyle);
    }

    /**
     * Tears down the editor: drops the toolbox reference, hides and removes the options layer and
     * then the report with their shadows, refreshes the caller's report list and returns focus.
     */
    final void closeOptions() {
        // Clears the toolbox's reference so it no longer points at a closed editor.
        AppState.toolBox.reportOptions = null;
        layer.setVisible(false);
        // The shadow is hidden before its reference is dropped, so it does not stay on screen.
        layer.shadow.setVisible(false);
        layer.mainPanel.removeLayer(layer);
        layer.shadow = null;
        // Repaints only when the application is not suppressing repaints.
        if (!AppState.suppressRepaint)
            layer.mainPanel.repaint();
        report.setVisible(false);
        report.shadow.setVisible(false);
        report.mainPanel.removeLayer(report);
        report.shadow = null;
        if (!AppState.suppressRepaint)
            report.mainPanel.repaint();
        // Set only when the editor was started by openEditor; then the list shows the reports as
        // saved.
        if (reportList != null)
            fillReportList(reportList);
        // Focus goes to the toolbox when it exists, otherwise to the main frame.
        if (AppState.toolBox == null)
            MainFrame.currentFrame.requestFocus();
        else
            AppState.toolBox.requestFocus();
    }

    /**
     * The report list of the table or filtered table options that started this editor; it gets
     * the layer's reports again when the editor closes.
     */
    private JList reportList = null;

    /**
     * Starts the reports editor from the table and filtered table options: on report r of
     * ToolBox.currentLayer, or on a new report named name when r is null. The report shows over
     * its layer, the editor over the options panel.
     */
    static void openEditor(ReportLayer r, String name, JList list) {
        Layer cur = ToolBox.currentLayer;
        // A report shares its layer's records, and paints once they exist.
        if (cur.records == null)
            cur.records = new Vector();
        // A new report sits 20 pixels right and down from the current layer, with the same size: a
        // layer at (100, 80) gives a report at (120, 100).
        if (r == null)
            r = new ReportLayer(cur.x + 20, cur.y + 20, cur.dx, cur.dy, name, cur.root, cur.mainPanel, cur);
        else
            r.syncFields();
        // The report is shown over its root layer before the editor is built on top.
        r.showOver(r.root);
        // The options layer comes from the named resource; the ReportOptions constructor adds
        // itself to it.
        ReportOptionsLayer ol = new ReportOptionsLayer(ReportOptionsLayer.readResourceLines("Report Options Panel.png"));
        AppState.toolBox.reportOptions = new ReportOptions(ol, r);
        // Set after the constructor returns, so only closeOptions, not construction, uses the
        // list.
        AppState.toolBox.reportOptions.reportList = list;
    }

    /** Lists the names of ToolBox.currentLayer's reports, in their order. */
    static void fillReportList(JList list) {
        // Clears the list, then adds each report's layerName; the list must use a
        // DefaultListModel.
        DefaultListModel model = (DefaultListModel) list.getModel();
        model.removeAllElements();
        Vector reports = ToolBox.currentLayer.reports;
        // A layer with no reports vector yields an empty list.
        for (int i = 0; reports != null && i < reports.size(); i++)
            model.addElement(((ReportLayer) reports.elementAt(i)).layerName);
    }

    /**
     * Fills the name and type lists from the report's existing elements, in vector order, keeping
     * the two lists aligned by index.
     */
    private void loadElementList() {
        if (report.elements != null) {
            for (int i = 0; i < report.elements.size(); i++) {
                LayerElement elem = (LayerElement) report.elements.elementAt(i);
                DefaultListModel model = (DefaultListModel) elementNameList.getModel();
                model.addElement(elem.name);
                model = (DefaultListModel) elementTypeList.getModel();
                model.addElement(elem.type);
            }
        }
    }
}
