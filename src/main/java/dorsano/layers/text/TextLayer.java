/*
 * Shows a layer's stored text in a scrollable JTextArea that the user can edit and save back
 * through TextRequests. The design is loaded first, loadDesign then builds the components, and
 * content replies go through setContent, which decodes the Base64 text in element 5. A key press
 * in the text area sets the editing flag and shows the Save button. A successful save hides the
 * button and clears the flag, and setSize keeps the button in place while editing. HtmlLayer
 * overrides createComponents and setContent to work on editorPane instead, so textArea stays null
 * there.
 */
package dorsano.layers.text;

import dorsano.layers.LayerWindow;
import dorsano.layers.access.FieldDescriptor;
import dorsano.layers.custom.CustomLayer;
import dorsano.main.AppState;
import dorsano.main.MainPanel;
import dorsano.main.Utils;
import dorsano.net.Base64Codec;
import dorsano.net.TextRequests;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class TextLayer extends CustomLayer
        implements ActionListener, KeyListener {

    public JScrollPane scrollPane = null;

    public JTextArea textArea = null;
    public JButton saveButton = null;
    public JButton htmlButton = null;
    /**
     * Only HtmlLayer fills this; TextLayer itself works through textArea.
     */
    public JEditorPane editorPane = null;

    /**
     * Loads the design and then the content from the server before returning, showing a wait
     * cursor unless AppState.suppressRepaint is set.
     */
    public TextLayer(String layerName) {

        this.layerName = layerName;
        layerType = "Text Layer";

        if (!AppState.suppressRepaint) {
            Utils.setWaitCursor();
        }
        TextRequests.getTextInstance().loadTextDesign(this);
        String[] data = TextRequests.getTextInstance().fetchTextContent(this);

        // setContent can be overridden, so a subclass such as HtmlLayer receives the content here
        // through its own version.
        setContent(data);
        if (!AppState.suppressRepaint) {
            Utils.setDefaultCursor();
        }
    }

    public void setContent(String[] data) {

        // Only a reply whose status is "OK" changes the text. Element 5 holds the Base64 text,
        // decoded with the platform default charset, and a decode failure shows the exception text
        // instead.
        if (data[0].equals("OK")) {
            try {
                byte zipbuf[] = Base64Codec.decode(data[5]);
                String st = new String(zipbuf);
                textArea.setText(st);
            } catch (Exception e) {
                textArea.setText(e.toString());
            }
        }
    }

    public TextLayer(int x, int y, int dx, int dy,
            String layerName,
            Vector windows,
            MainPanel containerPanel) {
        super(x, y, dx, dy, layerName, "Text Layer", windows, containerPanel);
        LayerWindow layerWindow = (LayerWindow) layerWindows.firstElement();
        // Layers built with this constructor start with a white first window, whatever color that
        // window had before.
        layerWindow.backColor = Color.white;
        setBackground(layerWindow.backColor);

    }

    @Override
    public final boolean initNewLayer(boolean newLayerFlag) {
        this.newLayerFlag = newLayerFlag;
        // A new layer gets default access and becomes the starting layer only when it has no
        // parent; the design is then saved and the result of that save is returned.
        layerAccess = "Default Access";

        if (parentLayer == null) {
            layerAttribute = "Starting Layer";
        } else {
            layerAttribute = "Default Layer";
        }

        boolean success = TextRequests.getTextInstance().saveTextDesign(this);
        if (!success) {
            return false;
        }
        return true;
    }

    @Override
    public final void loadDesign(String[] data, boolean loadInstanceOnly, Vector layers) {
        super.loadDesign(data, loadInstanceOnly, layers);
        // Components are built after the design because createComponents reads font, captionFont
        // and the first window's colors.
        createComponents();
    }

    public void createComponents() {

        textArea = new JTextArea(5, 5);

        textArea.setFont(font);
        textArea.setWrapStyleWord(true);

        LayerWindow layerWindow = (LayerWindow) layerWindows.firstElement();
        textArea.setForeground(layerWindow.textColor);
        // The text area uses a brighter shade of the window's back color.
        textArea.setBackground(layerWindow.backColor.brighter());
        scrollPane = new JScrollPane(textArea);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        // layoutComponents sizes scrollPane and the view inside it, so it must follow their creation.
        layoutComponents();
        this.add(scrollPane);
        textArea.addKeyListener(this);

        saveButton = new JButton("Save");
        saveButton.setFont(captionFont);
        saveButton.addActionListener(this);
        saveButton.addKeyListener(this);
        this.add(saveButton);
        // Hidden until a key is pressed in the text area.
        saveButton.setVisible(false);
    }

    @Override
    public void setSize(int dxx, int dyy) {
        super.setSize(dxx, dyy);
        // Exceptions are swallowed, for example on a resize before createComponents has built the
        // scroll pane and the Save button.
        try {
            if (editing) {
                // Vista style places the Save button 3 px lower.
                if (AppState.vistaStyle) {
                    saveButton.setBounds(dx - 150, 3, 100, 20);
                } else {
                    saveButton.setBounds(dx - 150, 0, 100, 20);
                }
            }
            layoutComponents();
        } catch (Exception e) {
        }
    }

    /**
     * True from the first key pressed in the text area until a save succeeds; setSize moves the
     * Save button only while this is true.
     */
    private boolean editing = false;

    @Override
    public void paintComponent(Graphics gr) {
        try {
            // Colors and font are applied again on every paint so that design changes show. Any
            // exception, such as from a null textArea in HtmlLayer, skips this block, and painting
            // still goes on.
            LayerWindow layerWindow = (LayerWindow) layerWindows.firstElement();
            textArea.setForeground(layerWindow.textColor);
            textArea.setBackground(layerWindow.backColor.brighter());
            textArea.setFont(font);
            if (Utils.getActiveLayer() == this) {
                // Enables again the area that F2 disabled, once this layer is the active one.
                textArea.setEnabled(true);
            }
        } catch (Exception e) {
        }
        super.paintComponent(gr);
    }

    @Override
    public void actionPerformed(ActionEvent ae) {

        if (ae.getSource() == saveButton) {
            // Saving needs the rights that FieldDescriptor.isModeCOrU reports. A reply whose
            // status begins with "*" is an error, and in that case the button stays visible and
            // editing stays true.
            if (FieldDescriptor.isModeCOrU()) {
                String[] data = TextRequests.getTextInstance().saveTextContent(this);
                if (!data[0].startsWith("*")) {
                    saveButton.setVisible(false);
                    editing = false;
                }
            } else {
                Utils.showMessage("You have no rights to save content. Sorry.");
            }
        }
    }

    @Override
    public void keyPressed(KeyEvent ke) {
        int keyCode = ke.getKeyCode();
        if (ke.getSource() == saveButton) {
            if (keyCode == KeyEvent.VK_ESCAPE) {
                escape();
            }
        } else if (ke.getSource() == textArea) {
            // Any key, even Escape or F2, counts as editing and shows the Save button.
            editing = true;
            if (AppState.vistaStyle) {
                saveButton.setBounds(dx - 150, 3, 100, 20);
            } else {
                saveButton.setBounds(dx - 150, 0, 100, 20);
            }
            saveButton.setVisible(true);
            if (keyCode == KeyEvent.VK_ESCAPE) {
                escape();
            }
            if (keyCode == KeyEvent.VK_F2) {
                openServiceMenu();
                // The area is disabled and focus moves to the top container; paintComponent
                // enables the area again once this layer is active.
                textArea.setEnabled(false);
                MainPanel.getTopContainer().requestFocus();
            }
        } else {
            super.keyPressed(ke);
        }
    }

    @Override
    public void reloadContent(String[] data) {
        // Element 3 is compared as decimal text with parentRecordId, so "42" matches 42; the
        // content is read again only on a match.
        String otherRid = data[3];
        if (otherRid.equals("" + parentRecordId)) {
            TextRequests.getTextInstance().readTextContent(this);
        }
    }

    @Override
    public void getServerResponce(String[] data) {
        // Only replies that arrive while currentCommand is "Read Text Content" are handled. A "*"
        // status is shown as a message prefixed "TL : ", and any other reply goes to setContent.
        if (currentCommand.equals("Read Text Content")) {
            if (data[0].startsWith("*")) {
                Utils.showMessage("TL : " + data[0]);
            } else {
                setContent(data);
            }
        }
    }

    public final String[] getTextDesignData() {
        // The element order is the message layout: command, session, layer params, windows, UI
        // elements, then both link pairs. Every element must be a String, or the cast below
        // throws.
        Vector data = new Vector<>();
        data.add("Save Text Design");
        data.add(AppState.sessionName);
        saveLayerParams(data);
        saveLayerWindows(data);
        saveLayerUIElements(data);
        data.add(linkLayerName);
        data.add(linkLayerType);
        data.add(f2LinkLayerName);
        data.add(f2LinkLayerType);
        // Copies the vector into a String array of the same length and order.
        String[] sdata = new String[data.size()];
        for (int i = 0; i < data.size(); i++) {
            sdata[i] = (String) data.elementAt(i);
        }

        return sdata;

    }

    /**
     * Places the scroll pane and its text area or editor pane inside the layer's current bounds.
     */
    public final void layoutComponents() {
        // Example with dx = 400, dy = 300: Vista style gives a 390 x 265 pane at (5, 30), otherwise
        // 380 x 270 at (10, 20).
        if (AppState.vistaStyle) {
            scrollPane.setBounds(5, 30, dx - 10, dy - 35);
            // The view, textArea or editorPane, gets the same size as the pane.
            scrollPane.getViewport().getView().setSize(dx - 10, dy - 35);
        } else {
            scrollPane.setBounds(10, 20, dx - 20, dy - 30);
            scrollPane.getViewport().getView().setSize(dx - 20, dy - 30);
        }
    }

}
