/*
 * Shows the fields of ToolBox.currentLayer as a four-column table (name, type, visible, link) and
 * writes every edit straight into the matching InputField, then pushes the model to the
 * SpravLayer. Each table row index is used directly as an index into currentLayer.fields. A link
 * is chosen through applyLink, and the choices "Set The Link" or "Cancel/Stop" enter a linking
 * mode. startLinking disables the controls, swaps the caller's combo for a Stop/Cancel button,
 * dims the layer and shows a LinkGlassPane. actionPerformed undoes those steps when that button is
 * pressed.
 */
package dorsano.toolbox;

import dorsano.layers.InputField;
import dorsano.layers.InputLayer;
import dorsano.layers.Layer;
import dorsano.layers.sprav.SpravLayer;
import dorsano.main.AppState;
import dorsano.main.MainFrame;
import dorsano.main.MainPanel;
import dorsano.main.Utils;
import dorsano.net.ServerClient;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

public class SpravFieldsPanel 
    extends JPanel
    implements ActionListener, ListSelectionListener
{
    /**
     * Set to true by every setValueAt call, even when the new value equals the old one; nothing in
     * this class clears it.
     */
    public boolean    modified;

    public JTable     table        = null;

    /**
     * Both fields are filled by startLinking and read back by actionPerformed to restore the combo
     * and the layer's shadow.
     */
    InputLayer linkLayer;
    JComboBox  linkCombo;





    public SpravFieldsPanel (int dx, int dy, JPanel parent)
    {
        super (new GridLayout(1, 0));
        linkLayer = null;
        linkCombo = null;
        setBounds (10, 10, dx, dy);

        table = new JTable( new TableModel(this) );
        table.setPreferredScrollableViewportSize (new Dimension (dx, dy));
        table.setFillsViewportHeight (true);

        // Column order is Name, Type, Visible, Link, matching TableModel.columnNames.
        table.getColumnModel().getColumn(0).setPreferredWidth (190);
        table.getColumnModel().getColumn(1).setPreferredWidth (110);
        table.getColumnModel().getColumn(2).setPreferredWidth (40);
        table.getColumnModel().getColumn(3).setPreferredWidth (190);

        // The Type column is edited through a fixed list of strings, and the chosen string is
        // stored unchanged in InputField.type by setValueAt.
        TableColumn col1 = table.getColumnModel().getColumn(1);
        JComboBox combo1 = new JComboBox();
        combo1.addItem("String");
        combo1.addItem("Integer");
        combo1.addItem("Decimal 2");
        combo1.addItem("Decimal 3");
        combo1.addItem("Decimal 4");
        combo1.addItem("Currency");
        combo1.addItem("Date");
        combo1.addItem("Time");
        combo1.addItem("Image");
        col1.setCellEditor (new DefaultCellEditor (combo1));

        ListSelectionModel rowSM = table.getSelectionModel();
        rowSM.addListSelectionListener (this);
        JScrollPane scrollPane = new JScrollPane (table);
        add (scrollPane);
    }


    public void valueChanged (ListSelectionEvent e)
    {
        ListSelectionModel lsm2 = (ListSelectionModel) e.getSource();
        int min = lsm2.getMinSelectionIndex();
        int max = lsm2.getMaxSelectionIndex();
        for (int i = min; i <= max; i++) {
            if (lsm2.isSelectedIndex (i)) {
                break;
            }
        }
    }


    /**
     * Acts only on the first selected row. With no selection, min and max are both -1,
     * isSelectedIndex(-1) is false, and nothing changes.
     */
    public void applyLink (String ss, JComboBox combo2)
    {
        ListSelectionModel lsm2 = table.getSelectionModel();
        int min = lsm2.getMinSelectionIndex();
        int max = lsm2.getMaxSelectionIndex();
        for (int i = min; i <= max; i++) {
            if (lsm2.isSelectedIndex (i)) {
                InputField fl = (InputField) ToolBox.currentLayer.fields.elementAt (i);

                // A string starting with "(" is stored as the link text as-is, while "No link"
                // clears it to empty. These cases cannot both match, because "No link" does not
                // start with "(".
                if (ss.startsWith ("(")) {
                    fl.supportedField = ss;
                }
                if (ss.equals ("No link")) {
                    fl.supportedField = "";
                }
                if (ss.equals ("Set The Link") || ss.equals ("Cancel/Stop")) {
                    startLinking (ToolBox.currentLayer.inputLayer, (InputField)
                    ToolBox.currentLayer.fields.elementAt(i), combo2);
                }
                // Repaints only the Link cell of the changed row.
                TableModel tm = (TableModel) table.getModel();
                tm.fireTableCellUpdated (i, 3);
                break;
            }
        }
    }


    /**
     * The list model must be a DefaultListModel or the cast fails. Hidden fields are skipped after
     * the two fixed entries, so list positions and field indices differ. For example, with fields
     * A (visible), B (hidden) and C (visible), the list holds Main Window, Input Form, A, C, and C
     * sits at list index 3 but field index 2.
     */
    public void fillFieldList (JList listt)
    {
        int i;
        int max = ToolBox.currentLayer.fields.size();
        DefaultListModel dlm = (DefaultListModel) listt.getModel();
        dlm.removeAllElements();
        dlm.addElement ("Main Window");
        dlm.addElement ("Input Form");

        for (i = 0; i < max; i++) {
            InputField fl = (InputField) ToolBox.currentLayer.fields.elementAt(i);
            if (fl.visible) {
                dlm.addElement (fl.name);
            }
        }
    }




    public void startLinking (InputLayer ml, InputField fl, JComboBox combo2)
    {
        ToolBox.instance.tableOptions.setControlsEnabled (false);
        table.setEnabled (false);
        combo2.setVisible (false);
        Container cc = combo2.getParent();
        // The button text also serves as its action command, which is the string actionPerformed
        // checks for.
        JButton bb = new JButton ("Stop/Cancel");
        bb.setBounds (combo2.getBounds());
        bb.setFont (combo2.getFont());
        bb.addActionListener (this);
        cc.add (bb);
        linkLayer = ml;
        linkCombo = combo2;
        AppState.splashShown = true;
        // The shadow is dimmed and stretched to 2000 by 2000 pixels while linking, and
        // actionPerformed restores it.
        ml.shadow.flagDimmed = true;
        ml.shadow.setBounds (0, 0, 2000, 2000);
        // The glass pane is given the table so the picked link can be shown in it.
        AppState.glassPane = new LinkGlassPane (ml, fl, table);
        new dorsano.layers.menu.MenuLayer (AppState.startingLayer);
        AppState.glassPane.setVisible (true);
    }



    /**
     * Reverses startLinking in order: closes layers above linkLayer, restores its shadow, removes
     * the glass pane, replaces the button with the combo, and re-enables the controls.
     */
    public void actionPerformed (ActionEvent e)
    {
        String ss = e.getActionCommand();
        if (ss.equals ("Stop/Cancel")) {
            // Pops layers until linkLayer is on top; a linkLayer escaped while picking stops it at
            // once. removeLayer must drop the last element, or the loop never ends.
            while (MainPanel.layers.contains (linkLayer) && MainPanel.layers.lastElement() != linkLayer) {
                Layer ll = (Layer) MainPanel.layers.lastElement();
                // Layers opened from a Table Layer are reported to the server before they are
                // removed.
                if (ll.parentLayer != null && ll.parentLayer.layerType.equals ("Table Layer")) {
                    ServerClient.getInstance();
                    ServerClient.reportLayerChange (ll, ll.parentLayer, false);
                }
                ll.setVisible (false);
                ll.mainPanel.removeLayer (ll);
            }
            linkLayer.shadow.flagDimmed = false;
            // The shadow goes back to an offset of 5 pixels per layerFloor. For example, x = 100
            // with layerFloor = 2 gives a shadow x of 110.
            linkLayer.shadow.setBounds (linkLayer.x + 5 * linkLayer.layerFloor, linkLayer.y + 5 * linkLayer.layerFloor, linkLayer.dx, linkLayer.dy);
            AppState.glassPane.setVisible (false);
            ((JFrame) MainFrame.currentFrame).remove (AppState.glassPane);
            AppState.glassPane = null;
            // The source is the Stop/Cancel button created by startLinking, which lives in the
            // same container as linkCombo.
            JComponent jc = (JComponent) e.getSource();
            jc.setVisible (false);
            Container cc = linkCombo.getParent();
            cc.remove (jc);
            linkCombo.setVisible (true);
            table.setEnabled (true);
            ToolBox.instance.tableOptions.setControlsEnabled (true);
            Utils.setDefaultCursor();
        }
    }


    /**
     * Holds no data of its own. Every call reads ToolBox.currentLayer.fields, so the table follows
     * whichever layer is current.
     */
    static class TableModel
        extends AbstractTableModel
    {
        private String[] columnNames = { "Name", "Type", "Visible", "Link" };
        private SpravFieldsPanel panel;

        TableModel (SpravFieldsPanel panel)
        {
            this.panel = panel;
        }

        public String getColumnName (int icol)
        {
            return columnNames [icol];
        }


        public int getColumnCount()
        {
            return columnNames.length;
        }

        public int getRowCount()
        {
            return ToolBox.currentLayer.fields.size();
        }

        public boolean isCellEditable (int irow, int icol)
        {
            // Every cell, including Link, can be edited in place.
            return true;
        }

        public Object getValueAt (int irow, int icol)
        {
            InputField fl = (InputField) ToolBox.currentLayer.fields.elementAt (irow);
            if (icol == 0) {
                return fl.name;
            }
            if (icol == 1) {
                return fl.type;
            }
            if (icol == 2) {
                // The boolean is boxed to Boolean, so getColumnClass reports Boolean and JTable
                // shows a checkbox for this column.
                return fl.visible;
            }
            if (icol == 3) {
                return fl.supportedField;
            }

            return "";
        }

        /**
         * The column class is taken from the value in row 0, so at least one field must exist and
         * its values must be non-null.
         */
        public Class getColumnClass (int c)
        {
            return getValueAt(0, c).getClass();
        }

        /**
         * The value is cast to the type its column holds. After the model is updated, the whole
         * model is handed to the current layer, which must be a SpravLayer for the cast to
         * succeed.
         */
        public void setValueAt (Object v, int irow, int icol)
        {
            InputField fl = (InputField) ToolBox.currentLayer.fields.elementAt (irow);
            panel.modified = true;
            if (icol == 0) {
                fl.name = (String) v;
            }
            if (icol == 1) {
                fl.type = (String) v;
            }
            if (icol == 2) {
                fl.visible = (Boolean) v;
            }
            if (icol == 3) {
                fl.supportedField = (String) v;
            }

            fireTableCellUpdated (irow, icol);
            SpravLayer tl = (SpravLayer) ToolBox.currentLayer;
            tl.applyTableModel (this);
        }
    }
}
