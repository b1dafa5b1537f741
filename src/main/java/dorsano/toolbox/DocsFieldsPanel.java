/*
 * Edits the links of the current layer's input fields. It fills a chooser list with three fixed
 * targets and the visible field names, writes the combo choice into the first selected field, or
 * starts an interactive linking mode. Linking disables the docs options and table, swaps the combo
 * for a Stop/Cancel button and shows a glass pane over a dimmed layer. The Stop/Cancel handler
 * then closes layers opened above that layer, restores its shadow, removes the glass pane and
 * swaps the combo back. The handler relies on the layer and combo saved when linking starts, so
 * the two must run in that order.
 */
package dorsano.toolbox;

import dorsano.net.ServerClient;
import dorsano.layers.InputField;
import dorsano.layers.InputLayer;
import dorsano.layers.Layer;
import dorsano.layers.menu.MenuLayer;
import dorsano.main.AppState;
import dorsano.main.MainFrame;
import dorsano.main.MainPanel;
import dorsano.main.Utils;

import java.awt.Container;
import java.awt.event.ActionEvent;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

public class DocsFieldsPanel extends SpravFieldsPanel {

        /**
         * The size handed to the parent is fixed at 530 by 205.
         */
        public DocsFieldsPanel(int dx, int dy, JPanel options) {
        super(530, 205, options);

        
    }

    @Override
    public final void fillFieldList(JList fieldList) {
        int c = ToolBox.currentLayer.fields.size();
        InputField inputField;

        // The list must use a DefaultListModel or the cast fails; clearing it first keeps repeated
        // calls from stacking entries.
        DefaultListModel listModel = (DefaultListModel) fieldList.getModel();
        listModel.removeAllElements();

        listModel.addElement("Main Window");
         listModel.addElement("Input Form");
        listModel.addElement("Filter Form");

         // Hidden fields are skipped, so list positions after the first three need not match field
         // indexes: five fields with two hidden give six entries.
         for (int f = 0; f < c; f++) {
            inputField = (InputField) ToolBox.currentLayer.fields.elementAt(f);
            if (inputField.visible) {
                listModel.addElement(inputField.name);
            }
        }               
    }

    @Override
    public final void applyLink(String selecteditem, JComboBox fieldCombo) {
        ListSelectionModel lsm = table.getSelectionModel();

        // With nothing selected both indexes are -1, so the loop checks only row -1, finds it
        // unselected and changes nothing.
        int firstIndex = lsm.getMinSelectionIndex();
        int lastIndex = lsm.getMaxSelectionIndex();
        InputField inputField;

        // Only the lowest selected row is changed, because of the break below; the row index is
        // used directly as the field index.
        for (int rowIndex = firstIndex; rowIndex <= lastIndex; rowIndex++) {
            if (lsm.isSelectedIndex(rowIndex)) {
                inputField = (InputField) ToolBox.currentLayer.fields.elementAt(rowIndex);
                // Choices in parentheses are stored as the link itself, while the command entries
                // either clear it or start linking.
                if (selecteditem.startsWith("(")) {
                    inputField.supportedField = selecteditem;
                }
                if (selecteditem.equals("No link")) {
                    inputField.  supportedField = "";
                }
                if (selecteditem.equals("Set The Link") || selecteditem.equals("Cancel/Stop")) {
                    startLinking(ToolBox.currentLayer.inputLayer, (InputField) ToolBox.currentLayer.fields.elementAt(rowIndex),
                    fieldCombo);
                }
                // Column 3 is redrawn so the table shows the new link.
                TableModel mm = (TableModel) table.getModel();
                mm.fireTableCellUpdated(rowIndex, 3);
                break;
            }
        }
    }

    @Override
    public final void startLinking(InputLayer selectedLayer, InputField selectedField, JComboBox fieldCombo) {
        
        // The docs options and the table stay disabled until the Stop/Cancel handler in
        // actionPerformed enables them again.
        ToolBox.instance.docsOptions.setControlsEnabled(false);
        table.setEnabled(false);

        // the combo box is replaced by a stop button while linking
        fieldCombo.setVisible(false);
        // The button takes the combo's place and font in the same parent, and this panel receives
        // its click.
        Container fieldPanel = fieldCombo.getParent();
        JButton stopButton = new JButton("Stop/Cancel");
        stopButton.setBounds(fieldCombo.getBounds());
        stopButton.setFont(fieldCombo.getFont());
        stopButton.addActionListener(this);
        fieldPanel.add(stopButton);

        // Kept for actionPerformed, which needs them to restore the layer and the combo.
        linkLayer = selectedLayer;
        linkCombo = fieldCombo;

        AppState.splashShown = true;
        selectedLayer.shadow.flagDimmed = true;
        // While linking, the dimmed shadow is stretched to 2000 by 2000 from the origin;
        // actionPerformed puts it back to the layer's own bounds.
        selectedLayer.shadow.setBounds(0, 0, 2000, 2000);
        AppState.glassPane = new LinkGlassPane(selectedLayer, selectedField, table);

        new MenuLayer(AppState.startingLayer);

        AppState.glassPane.setVisible(true);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
         String command = event.getActionCommand();

        if (command.equals("Stop/Cancel")) {
            // close every layer opened on top of the linked layer
            Layer tmplayer;
            // Layers are removed from the top of the stack until the linked layer is the topmost
            // again, or at once if it was escaped while picking. A layer whose parent is a table
            // layer is reported to the server before it is removed.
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
            // The shadow is offset 5 pixels per floor: a layer at x 100 on floor 2 gets its shadow
            // at x 110.
            linkLayer.shadow.setBounds(linkLayer.x + 5 * linkLayer.layerFloor, linkLayer.y + 5 * linkLayer.layerFloor,
                    linkLayer.dx, linkLayer.dy);
            AppState.glassPane.setVisible(false);
            ((JFrame) MainFrame.currentFrame).remove(AppState.glassPane);
            AppState.glassPane = null;

            // The source is the Stop/Cancel button made in startLinking; removing it and showing
            // the combo again reverses the swap.
            JComponent comp = (JComponent) event.getSource();
            comp.setVisible(false);
            Container fieldPanel = linkCombo.getParent();
            fieldPanel.remove(comp);
            linkCombo.setVisible(true);

            table.setEnabled(true);
            ToolBox.instance.docsOptions.setControlsEnabled(true);
            Utils.setDefaultCursor();
        }
    }

}
