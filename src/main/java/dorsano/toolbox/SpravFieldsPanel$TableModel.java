package dorsano.toolbox;

import dorsano.layers.InputField;
import dorsano.layers.sprav.SpravLayer;

import javax.swing.table.AbstractTableModel;

          /**
           * Row i is element i of ToolBox.currentLayer.fields, read live on every call.
           */
          class TableModel 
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
                 // Returned as a Boolean, so the column class makes this a checkbox column.
                 return fl.visible;
               }
               if (icol == 3) {
                 return fl.supportedField;
               }

               // Any column past 3 shows an empty string.
               return "";
             }

             public Class getColumnClass (int c) 
             {
               // The class comes from row 0, so the layer needs at least one field and non-null
               // values in that row.
               return getValueAt(0, c).getClass();
             }

             public void setValueAt (Object v, int irow, int icol)
             {
               InputField fl = (InputField) ToolBox.currentLayer.fields.elementAt (irow);
               // Set before the casts, so it is set on every edit, even when the value does not
               // change.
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
               // The current layer is assumed to be a SpravLayer and gets every edit at once.
               tl.applyTableModel (this);
             }
          }
