package dorsano.toolbox;

import dorsano.layers.FilterField;
import dorsano.layers.docs.DocsLayer;

import javax.swing.table.AbstractTableModel;

/**
 * Rows are read live from the filter fields of the current DocsLayer on every call, not from a
 * copy.
 */
class DocsFilterFieldsPanel$TableModel extends AbstractTableModel {

    private String[] columnNames = {"Name",
        "Link"};
    private DocsFilterFieldsPanel owner;

    DocsFilterFieldsPanel$TableModel(DocsFilterFieldsPanel owner) {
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
        // Column indices other than 0 and 1 give an empty string.
        return "";
    }

    @Override
    public Class getColumnClass(int col) {
        // The class is taken from row 0, so at least one filter field must exist when this is
        // asked.
        return getValueAt(0, col).getClass();
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        FilterField ff = (FilterField) ((DocsLayer) ToolBox.currentLayer).filterFields.elementAt(row);
        // Any edit marks the owning panel as modified.
        owner.modified = true;
        if (col == 0) {
            ff.name = (String) value;
        }
        if (col == 1) {
            ff.supportedField = (String) value;
        }
        fireTableCellUpdated(row, col);
        ((DocsLayer) ToolBox.currentLayer).fillFromModel(this);
    }
}
