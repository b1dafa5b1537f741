/*
 * Shows the filter fields of the current docs layer in a two-column table of name and link, and
 * lets the user set a link either from a combo choice or through an interactive linking mode on
 * the filter layer. The nested table model reads and writes the layer's filter field list
 * directly, so rows follow that list's order and size. applyLink writes into the first selected
 * field or calls startLinking. startLinking disables the controls, swaps the combo for a
 * Stop/Cancel button and shows a glass pane. actionPerformed reverses those steps using the layer
 * and combo saved when linking began.
 */
package dorsano.toolbox;

import dorsano.net.ServerClient;
import dorsano.layers.FilterField;
import dorsano.layers.FilterLayer;
import dorsano.layers.Layer;
import dorsano.layers.docs.DocsLayer;
import dorsano.layers.menu.MenuLayer;
import dorsano.main.AppState;
import dorsano.main.MainFrame;
import dorsano.main.MainPanel;
import dorsano.main.Utils;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

public class DocsFilterFieldsPanel extends JPanel implements ActionListener, ListSelectionListener {

    public JTable table = null;
    /**
     * Set to true by any cell edit in the table model; nothing in this class clears it.
     */
    public boolean modified;

    public DocsFilterFieldsPanel(int dx, int dy, JPanel options) {
        // A grid of one row holding only the scroll pane, so the table fills the 530 by 205
        // bounds.
        super(new GridLayout(1, 0));
        this.setBounds(10, 10, 530, 205);

        table = new JTable(new TableModel(this));
        table.setPreferredScrollableViewportSize(new Dimension(530, 205));
        table.setFillsViewportHeight(true);

        TableColumn tc = table.getColumnModel().getColumn(0);
        // The two column widths add up to the 530 pixel panel width: 300 for names, 230 for links.
        tc.setPreferredWidth(300);
        tc = table.getColumnModel().getColumn(1);
        tc.setPreferredWidth(230);

        ListSelectionModel rowSM = table.getSelectionModel();
        rowSM.addListSelectionListener(this);

        add(new JScrollPane(table));
    }

    public final void applyLink(String selecteditem, JComboBox fieldCombo) {
        ListSelectionModel lsm = table.getSelectionModel();

        // With no selection both bounds are -1, so the loop only checks row -1 and leaves every
        // field unchanged.
        int firstIndex = lsm.getMinSelectionIndex();
        int lastIndex = lsm.getMaxSelectionIndex();
        FilterField ff;

        for (int rowIndex = firstIndex; rowIndex <= lastIndex; rowIndex++) {
            // Only the lowest selected filter field is updated, since the loop breaks after it.
            if (lsm.isSelectedIndex(rowIndex)) {
                ff = (FilterField) ((DocsLayer) ToolBox.currentLayer).filterFields.elementAt(rowIndex);
                // Entries in parentheses become the link, No link empties it, and the two command
                // entries start linking on the filter layer.
                if (selecteditem.startsWith("(")) {
                    ff.  supportedField = selecteditem;
                }
                if (selecteditem.equals("No link")) {
                    ff.  supportedField = "";
                }
                if (selecteditem.equals("Set The Link") || selecteditem.equals("Cancel/Stop")) {
                    startLinking(((DocsLayer) ToolBox.currentLayer).filterLayer, (FilterField) ((DocsLayer) ToolBox.currentLayer).filterFields.elementAt(rowIndex),
                            fieldCombo);
                }
                TableModel mm = (TableModel) table.getModel();
                // Column 1 is the Link column, so only that cell is redrawn.
                mm.fireTableCellUpdated(rowIndex, 1);
                break;
            }
        }
    }

    /**
     * Set by startLinking and read by actionPerformed to restore the filter layer and the combo
     * when linking stops.
     */
    private FilterLayer linkLayer = null;
    private JComboBox linkComboBox = null;

    private void startLinking(FilterLayer selectedLayer, FilterField selectedField, JComboBox fieldCombo) {

        ToolBox.instance.docsOptions.setControlsEnabled(false);
        table.setEnabled(false);

        // the combo box is replaced by a stop button while linking
        fieldCombo.setVisible(false);
        Container fieldPanel = fieldCombo.getParent();
        JButton bb = new JButton("Stop/Cancel");
        // The button sits where the combo was and reports clicks to this panel, whose
        // actionPerformed matches its label.
        bb.setBounds(fieldCombo.getBounds());
        bb.setFont(fieldCombo.getFont());
        bb.addActionListener(this);
        fieldPanel.add(bb);

        linkLayer = selectedLayer;
        linkComboBox = fieldCombo;

        AppState.splashShown = true;
        selectedLayer.shadow.flagDimmed = true;
        // The dimmed shadow covers 2000 by 2000 from the origin while linking; the Stop handler
        // sets it back to the layer's own bounds.
        selectedLayer.shadow.setBounds(0, 0, 2000, 2000);
        AppState.glassPane = new LinkGlassPane(selectedLayer, selectedField, table);

        new MenuLayer(AppState.startingLayer);

        AppState.glassPane.setVisible(true);
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {

        ListSelectionModel lsm = (ListSelectionModel) e.getSource();

        int firstIndex = lsm.getMinSelectionIndex();
        int lastIndex = lsm.getMaxSelectionIndex();

        for (int rowIndex = firstIndex; rowIndex <= lastIndex; rowIndex++) {
            if (lsm.isSelectedIndex(rowIndex)) {
                break;
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        String command = event.getActionCommand();

        if (command.equals("Stop/Cancel")) {
            // close every layer opened on top of the linked layer
            Layer tmplayer;
            // Layers are popped until the filter layer is on top again, or not at all if it was
            // escaped while picking. Children of a table layer are reported to the server first.
            while (MainPanel.layers.contains(linkLayer) && MainPanel.layers.lastElement() != linkLayer) {
                tmplayer = (Layer) MainPanel.layers.lastElement();
                if (tmplayer.parentLayer != null) {
                    if (tmplayer.parentLayer.layerType.equals("Table Layer")) {
                        ServerClient.getInstance().reportLayerChange(tmplayer, tmplayer.parentLayer, false);
                    }
                }
                tmplayer.setVisible(false);
                tmplayer.mainPanel.removeLayer(tmplayer);
            }

            linkLayer.shadow.flagDimmed = false;
            // The shadow is offset 5 pixels per floor: a layer at y 60 on floor 3 gets its shadow
            // at y 75.
            linkLayer.shadow.setBounds(linkLayer.x + 5 * linkLayer.layerFloor, linkLayer.y + 5 * linkLayer.layerFloor,
                    linkLayer.dx, linkLayer.dy);
            // The glass pane is hidden, taken off the frame and cleared from the app state.
            AppState.glassPane.setVisible(false);
            ((JFrame) MainFrame.currentFrame).remove(AppState.glassPane);
            AppState.glassPane = null;

            // The source is the button added in startLinking; removing it and showing the combo
            // again reverses the swap.
            JComponent comp = (JComponent) event.getSource();
            comp.setVisible(false);
            Container fieldPanel = linkComboBox.getParent();
            fieldPanel.remove(comp);
            linkComboBox.setVisible(true);

            table.setEnabled(true);
            ToolBox.instance.docsOptions.setControlsEnabled(true);
            Utils.setDefaultCursor();
        }
    }

    /**
     * Every call reads ToolBox.currentLayer, which must be a DocsLayer or the casts fail.
     */
    static class TableModel extends AbstractTableModel {

        private String[] columnNames = {"Name",
            "Link"};
        private DocsFilterFieldsPanel owner;

        TableModel(DocsFilterFieldsPanel owner) {
            super();
            this.owner = owner;
        }

        @Override
        public String getColumnName(int col) {
            return columnNames[col];
        }

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public int getRowCount() {
            // Row count follows the filter field list, so the table grows or shrinks with it.
            return ((DocsLayer) ToolBox.currentLayer).filterFields.size();
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            return true;
        }

        @Override
        public Object getValueAt(int row, int col) {
            FilterField ff = (FilterField) ((DocsLayer) ToolBox.currentLayer).filterFields.elementAt(row);
            if (col == 0) {
                return ff.name;
            }
            if (col == 1) {
                return ff.supportedField;
            }
            return "";
        }

        @Override
        public Class getColumnClass(int col) {
            // The class is read from row 0's value, so at least one filter field must exist when
            // the table asks for it.
            return getValueAt(0, col).getClass();
        }

        @Override
        public void setValueAt(Object value, int row, int col) {
            FilterField ff = (FilterField) ((DocsLayer) ToolBox.currentLayer).filterFields.elementAt(row);
            // The owner panel is marked modified before the field changes.
            owner.modified = true;
            if (col == 0) {
                ff.name = (String) value;
            }
            if (col == 1) {
                ff.supportedField = (String) value;
            }
            // After the cell is redrawn, the model itself is handed to the docs layer's
            // fillFromModel.
            fireTableCellUpdated(row, col);
            ((DocsLayer) ToolBox.currentLayer).fillFromModel(this);
        }
    }
}
