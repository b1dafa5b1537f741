/*
 * Shows the records of ToolBox.currentLayer as a single-column, headerless, editable table and
 * keeps the layer's active record in step with the selection. The nested model holds no copy: each
 * call reads or writes content[0] of the record at that row in the current layer. Selecting a row
 * sets activeRecord and repaints the layer, and refreshTable pushes activeRecord back into the
 * selection.
 */
package dorsano.toolbox;

import dorsano.layers.menu.MenuRecord;

import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class MenuRecordsPanel extends JPanel implements ListSelectionListener {
  public JTable table = null;

  public MenuRecordsPanel(int tableX, int tableY, final JPanel panelPtr) {
    super(new GridLayout(1, 0));
    setBounds(10,10,400,240);
    TableModel tableModel = new TableModel(this);
    table = new JTable(tableModel);
    table.setPreferredScrollableViewportSize(new Dimension(400, 240));
    table.setFillsViewportHeight(true);
    table.setTableHeader(null);
    ListSelectionModel lsm = table.getSelectionModel();
    lsm.addListSelectionListener(this);
    JScrollPane scrollPane = new JScrollPane(table);
    add(scrollPane);
  }

  public void valueChanged(ListSelectionEvent e) {
    ListSelectionModel listSelectionModel = (ListSelectionModel) e.getSource();
    int firstIndex = listSelectionModel.getMinSelectionIndex();
    int lastIndex = listSelectionModel.getMaxSelectionIndex();
    // The lowest selected index wins: selecting rows 2 to 5 makes record 2 active.
    for (int i = firstIndex; i <= lastIndex; i++) {
      if (listSelectionModel.isSelectedIndex(i)) {
        ToolBox.currentLayer.activeRecord = i;
        ToolBox.currentLayer.repaint();
        return;
      }
    }
  }
  
  /**
   * Clearing and then setting the selection fires valueChanged, which writes the same active
   * record back to the layer.
   */
  public final void refreshTable() {
    TableModel tm = (TableModel) table.getModel();
    tm.fireTableDataChanged();
    ListSelectionModel lsm = table.getSelectionModel();
    lsm.clearSelection();
    lsm.setSelectionInterval(ToolBox.currentLayer.activeRecord, ToolBox.currentLayer.activeRecord);
  }

  static class TableModel extends AbstractTableModel {

    private String[] columnNames = {"Menu Lines"};

    TableModel(MenuRecordsPanel mrp) {
    }

    public String getColumnName(int col) {
      return columnNames[col];
    }

    public int getColumnCount() {
      return columnNames.length;
    }

    public int getRowCount() {
      // The row count follows whatever layer is current at call time, so a layer change needs
      // refreshTable.
      return (ToolBox.currentLayer.records.size());
    }

    public boolean isCellEditable(int row, int col) {
      return (true);
    }

    private static String getRecordText(int row) {
      MenuRecord r = (MenuRecord) ToolBox.currentLayer.records.elementAt(row);
      return r.content[0];
    }

    /**
     * Reads row 0 to get the class, so it needs at least one record; the result is String.
     */
    public Class getColumnClass(int c) {
      return getRecordText(0).getClass();
    }

    /**
     * An edit goes straight into the record, and the layer is repainted so the drawn menu shows
     * the new text.
     */
    public void setValueAt(Object value, int row, int col) {
      MenuRecord r = (MenuRecord) ToolBox.currentLayer.records.elementAt(row);
      r.content[0] = (String) value;
      fireTableCellUpdated(row, col);
      r = (MenuRecord) ToolBox.currentLayer.records.elementAt(row);
      r.content[0] = (String) value;
      ToolBox.currentLayer.repaint();
    }

    public Object getValueAt(int row, int col) {
      return getRecordText(row);
    }


  }
}
