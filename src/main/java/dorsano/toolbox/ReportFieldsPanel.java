/*
 * Edits a report layer's field descriptors in a five-column table and fills list models with field
 * or element names from the same report. The nested model reads and writes the FieldDescriptor at
 * each row of report.reportFields. Every edit sets the panel's modified flag and asks the report
 * to clear its totals.
 */
package dorsano.toolbox;

import dorsano.layers.LayerElement;
import dorsano.layers.access.FieldDescriptor;
import dorsano.layers.access.ReportLayer;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class ReportFieldsPanel extends JPanel implements ActionListener, ListSelectionListener {

    private JTable table = null;
    public boolean modified = false;
    ReportLayer report = null;
    /**
     * The report is set before the model is built because the table asks the model for its row
     * count, which reads report.reportFields.
     */
    public ReportFieldsPanel(int x, int y, final JPanel panelPtr, ReportLayer r) {
      super(new GridLayout(1, 0));
      setBounds(10,10,530,205);
      report = r;
      TableModel tableModel = new TableModel(this);
      table = new JTable(tableModel);
      table.setPreferredScrollableViewportSize(new Dimension(530, 205));
      table.setFillsViewportHeight(true);
      // Preferred widths of the five columns
      table.getColumnModel().getColumn(0).setPreferredWidth(190);
      table.getColumnModel().getColumn(1).setPreferredWidth(100);
      table.getColumnModel().getColumn(2).setPreferredWidth(80);
      table.getColumnModel().getColumn(3).setPreferredWidth(80);
      table.getColumnModel().getColumn(4).setPreferredWidth(80);
      ListSelectionModel lsm = table.getSelectionModel();
      lsm.addListSelectionListener(this);
      JScrollPane scrollPane = new JScrollPane(table);
      add(scrollPane);
    }
    public void actionPerformed(ActionEvent e) {
    }
    public void valueChanged(ListSelectionEvent e) {
      ListSelectionModel listSelectionModel = (ListSelectionModel) e.getSource();
      int firstIndex = listSelectionModel.getMinSelectionIndex();
      int lastIndex = listSelectionModel.getMaxSelectionIndex();
      for (int i = firstIndex; i <= lastIndex; i++) {
        if (listSelectionModel.isSelectedIndex(i)) {
          break;
        }
      }
    }

  /**
   * The list is always cleared and starts with "Main Form", followed by each field whose numeric
   * flag is set; fields A (numeric), B and C (numeric) give Main Form, A, C. A null field list
   * leaves only "Main Form".
   */
  public final void populateIncludedFields(JList includedList) {
    DefaultListModel model = (DefaultListModel) includedList.getModel();
    model.removeAllElements();
    model.addElement("Main Form");
    if (report.reportFields == null) return;
    int c = report.reportFields.size();
     for (int i = 0; i < c; i++) {
       FieldDescriptor field = (FieldDescriptor) report.reportFields.elementAt(i);
       if (!field.numeric) continue;
       model.addElement(field.name);
     }
  }

  /**
   * Appends without clearing, so a second call repeats every name; a null element list leaves the
   * list untouched.
   */
  public final void populateAllElements(JList addList) {
    DefaultListModel model = (DefaultListModel) addList.getModel();
    if (report.elements == null) return;
    for (int i = 0; i < report.elements.size(); i++) {
    model.addElement(((LayerElement) report.elements.elementAt(i)).name);
    }
  }

  static class TableModel extends AbstractTableModel {

    /**
     * The headers map to descriptor flags by position: Included is numeric, Totaled is searchable
     * and Averaged is visible.
     */
    private String[] columnNames = {"Name", "Type", "Included", "Totaled", "Averaged"};
    private ReportFieldsPanel panel;

    TableModel(ReportFieldsPanel _panel) {
      super();
      panel =  _panel;
    }

    public String getColumnName(int col) {
      return columnNames[col];
    }

    public int getColumnCount() {
      return columnNames.length;
    }

    public int getRowCount() {
      return panel.report.reportFields.size();
    }

    public boolean isCellEditable(int row, int col) {
      return (true);
    }

   /**
    * The flags come back as boxed Booleans, which makes JTable show columns 2 to 4 as check boxes;
    * any other column gives an empty string.
    */
   public Object getValueAt(int row, int col) {
      FieldDescriptor r = (FieldDescriptor) panel.report.reportFields.elementAt(row);
      if (col == 0) return r.name;
      if (col == 1) return r.type;
      if (col == 2) return r.numeric;
      if (col == 3) return r.searchable;
      if (col == 4) return r.visible;
      return "";
  }

    /**
     * The class is taken from row 0, so this needs at least one field descriptor.
     */
    public Class getColumnClass(int c) {
      return getValueAt(0,c).getClass();
    }

    /**
     * The casts expect a String for columns 0 and 1 and a Boolean for columns 2 to 4, as
     * getColumnClass arranges. Even an unchanged value marks the panel as modified and clears the
     * report totals.
     */
    public void setValueAt(Object value, int row, int col) {
      FieldDescriptor r = (FieldDescriptor) panel.report.reportFields.elementAt(row);
      panel.modified = true;
      if (col == 0) r.name = (String) value;
      if (col == 1) r.type = (String) value;
      if (col == 2) r.numeric = (Boolean) value;
      if (col == 3) r.searchable = (Boolean) value;
      if (col == 4) r.visible = (Boolean) value;
      fireTableCellUpdated(row, col);
      panel.report.clearTotals(this);
    }

  }
}
