/*
 * Shows a layer's text as rendered HTML in a read-only JEditorPane, with an HTML button that
 * switches to an editable source view and back. Content comes through TextRequests as a reply
 * array whose element 5 holds Base64 text, and setContent decodes it into the editor pane. Typing
 * in the pane shows the Save button, which TextLayer's actionPerformed handles, and leaving source
 * mode saves first when the user has the rights. F2 opens the service menu and disables the pane
 * until paintComponent finds this layer active again.
 */
package dorsano.layers.text;

import dorsano.layers.LayerWindow;
import dorsano.layers.access.FieldDescriptor;
import dorsano.main.MainPanel;
import dorsano.main.Utils;
import dorsano.net.Base64Codec;
import dorsano.net.TextRequests;

import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

public class HtmlLayer extends TextLayer {

    public HtmlLayer(String layerName) {
        // The superclass constructor loads the design and content and then calls setContent, which
        // here is the override below, so the text goes to editorPane.
        super(layerName);

        layerType = "Html Layer";
    }

    public HtmlLayer(int x, int y, int dx, int dy,
            String layerName,
            Vector windows,
            MainPanel containerPanel) {
        super(x, y, dx, dy, layerName, windows, containerPanel);
        // Replaces the "Text Layer" type that the superclass passed to CustomLayer.
        layerType = "Html Layer";
    }

    @Override
    public final void createComponents() {

        editorPane = new JEditorPane();
        editorPane.setEditable(false);
        editorPane.setContentType("text/html");

        LayerWindow layerWindow = (LayerWindow) layerWindows.firstElement();
        editorPane.setForeground(layerWindow.textColor);
        editorPane.setBackground(layerWindow.backColor.brighter());
        editorPane.setFont(font);

        scrollPane = new JScrollPane(editorPane);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // Uses the same inset as the non-Vista branch of layoutComponents: 10 px from the left, 20
        // px down, 20 px narrower and 30 px shorter than the layer.
        scrollPane.setBounds(10, 20, dx - 20, dy - 30);
        add(scrollPane);
        editorPane.addKeyListener(this);

        // The Save button gets no bounds here; keyPressed places it the first time a key is
        // pressed in the editor pane.
        saveButton = new JButton("Save");
        saveButton.setFont(captionFont);
        saveButton.addActionListener(this);
        saveButton.addKeyListener(this);
        add(saveButton);

        htmlButton = new JButton("HTML");
        // Sits left of the Save button's slot: with dx = 500 the HTML button spans x 270 to 370,
        // and Save, once keyPressed places it, spans 380 to 480.
        htmlButton.setBounds(dx - 230, 0, 100, 20);
        htmlButton.setFont(captionFont);
        htmlButton.addActionListener(this);
        htmlButton.addKeyListener(this);
        add(htmlButton);

    }

    @Override
    public void setSize(int dxx, int dyy) {
        super.setSize(dxx, dyy);
        // Any exception is swallowed, for example when the layer is resized before
        // createComponents has built the button and panes.
        try {
            if (htmlButton.isShowing()) {
                htmlButton.setBounds(dx - 230, 0, 100, 20);
            }
            scrollPane.setSize(dx - 20, dy - 30);
            editorPane.setSize(dx - 20, dy - 30);
        } catch (Exception e) {
        }
    }

    @Override
    public void actionPerformed(ActionEvent ae) {

        super.actionPerformed(ae);
        if (ae.getSource() == htmlButton) {
            // The button's label is the mode flag: "HTML" means the rendered view is showing, and
            // a click switches to source.
            if (htmlButton.getText().equals("HTML")) {
                editorPane.setEditable(true);
                // The text is fetched again after the type change so that it is set under the new
                // type and shows as editable markup.
                editorPane.setContentType("text");
                setContent(TextRequests.getTextInstance().fetchTextContent(this));
                htmlButton.setText("Text");
            } else {
                // Leaving source mode saves the edited text before reloading it as HTML, with the
                // rights the Save button asks for; without them nothing is saved.
                if (FieldDescriptor.isModeCOrU()) {
                    String[] data = TextRequests.getTextInstance().saveTextContent(this);
                    // A reply whose status starts with "*" is an error; the edits stay in source
                    // mode.
                    if (data[0].startsWith("*")) {
                        return;
                    }
                }
                // Back in the rendered view, the Save button stays hidden until the next key press
                // in the pane.
                saveButton.setVisible(false);
                editorPane.setEditable(false);
                editorPane.setContentType("text/html");
                setContent(TextRequests.getTextInstance().fetchTextContent(this));
                htmlButton.setText("HTML");
            }
        }
    }

    @Override
    public void paintComponent(Graphics gr) {
        // The editor pane that F2 disabled is enabled again once this layer is the active one.
        if (editorPane != null && Utils.getActiveLayer() == this) {
            editorPane.setEnabled(true);
        }
        super.paintComponent(gr);
    }

    @Override
    public void keyPressed(KeyEvent ke) {
        int keyCode = ke.getKeyCode();
        if (ke.getSource() == saveButton) {
            if (keyCode == KeyEvent.VK_ESCAPE) {
                escape();
            }
        } else if (ke.getSource() == editorPane) {
            // Any key in the pane shows the Save button at dx - 120, which is x 380 for dx = 500.
            saveButton.setBounds(dx - 120, 0, 100, 20);
            saveButton.setVisible(true);
            if (keyCode == KeyEvent.VK_ESCAPE) {
                escape();
            }
            if (keyCode == KeyEvent.VK_F2) {
                openServiceMenu();
                // The pane is disabled and focus moves to the top container; paintComponent
                // enables the pane again once this layer is active.
                editorPane.setEnabled(false);
                MainPanel.getTopContainer().requestFocus();
            }
        } else {
            super.keyPressed(ke);
        }
    }

    @Override
    public final void setContent(String[] data) {

        // Replies other than "OK" leave the pane unchanged. The decoded bytes become a String in
        // the platform default charset, and a decode failure puts the exception text in the pane.
        if (data[0].equals("OK")) {
            try {
                byte zipbuf[] = Base64Codec.decode(data[5]);
                String st = new String(zipbuf);
                editorPane.setText(st);
            } catch (Exception e) {
                editorPane.setText(e.toString());
            }
        }
    }

}
