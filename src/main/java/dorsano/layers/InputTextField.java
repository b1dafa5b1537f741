/*
 * Paints a text field that, in Vista style, draws itself from images chosen by its owner layer's
 * type, whether that layer is active, and whether the filter is applied. Painting runs in order:
 * base look, then an error look that ends painting early, then the cursor, then a support frame
 * whose background in Vista style depends on the owner's edit mode. The images load once,
 * statically, from MainPanel's resource path. The key listener methods do nothing.
 */
package dorsano.layers;

import dorsano.main.MainPanel;
import dorsano.main.Utils;
import dorsano.main.AppState;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.ImageIcon;
import javax.swing.JTextField;

@SuppressWarnings("serial")
public final class InputTextField extends JTextField implements KeyListener {

    /**
     * Selects the error look. FilterLayer.close clears it when it unlocks input.
     */
    public boolean hasError = false;
    public boolean hasSupport = false;
    public boolean supportMenuShown = false;
    public InputField inputField = null;

    private static Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);
    private static Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
    public boolean useHandCursor = false;

    private static Image filterFieldImage = new ImageIcon(MainPanel.class.getResource("pics/filterfield.png"))
            .getImage();
    private static Image filterInactiveImage = new ImageIcon(MainPanel.class.getResource("pics/filterinactive.png"))
            .getImage();
    private static Image textFieldImage = new ImageIcon(MainPanel.class.getResource("pics/textfield0.png")).getImage();
    private static Image yellowTextFieldImage = new ImageIcon(
            MainPanel.class.getResource("pics/win_textfield_yellow.png")).getImage();
    private static Image textField3Image = new ImageIcon(MainPanel.class.getResource("pics/win_textfield3.png"))
            .getImage();
    private static Image pinkTextFieldImage = new ImageIcon(MainPanel.class.getResource("pics/win_textfield_pink.png"))
            .getImage();
    private static Image blueTextFieldImage = new ImageIcon(MainPanel.class.getResource("pics/win_textfield_blue.png"))
            .getImage();
    private static Image textField4Image = new ImageIcon(MainPanel.class.getResource("pics/textfield4.png")).getImage();

    /**
     * inputField and its ownerLayer must be set before the first paint, since paintComponent reads
     * them without a null check.
     */
    public InputTextField(InputField inputField) {
        super();
        this.inputField = inputField;
    }

    @Override
    protected final void paintComponent(Graphics g) {

        // In Vista style, fields of a filter layer are drawn from images with the text at (10,16).
        // The inactive image appears when a filter is applied or the filter layer is not active.
        if (Utils.getActiveLayer() == inputField.ownerLayer && (inputField.ownerLayer.layerType
                .equals("Filter Layer"))) {
            if (AppState.vistaStyle) {
                if (((FilterLayer) inputField.ownerLayer).docsLayer.isShowing()) {
                    g.drawImage(filterInactiveImage, 0, 0, (int) getWidth(), (int) getHeight(), null);
                    g.drawString(getText(), 10, 16);
                }
                else {
                    g.drawImage(filterFieldImage, 0, 0, (int) getWidth(), (int) getHeight(), null);
                    g.drawString(getText(), 10, 16);
                }
            }
            else super.paintComponent(g);
        }
        else if (AppState.vistaStyle) {
            if (inputField.ownerLayer.layerType.equals("Filter Layer")) {
                g.drawImage(filterInactiveImage, 0, 0, (int) getWidth(), (int) getHeight(), null);
                g.drawString(getText(), 10, 16);
            }
            else super.paintComponent(g);
        }
        else super.paintComponent(g);

        // The error look takes precedence: painting ends here, before the cursor update and the
        // support frame. Outside Vista style it draws three nested red frames inset by 1, 2 and 3
        // px.
        if (hasError) {
            if (AppState.vistaStyle) {
                g.drawImage(textField4Image, 0, 0, (int) getWidth(), (int) getHeight(), null);
                g.setColor(Color.white);
                g.drawString(getText(), 10, 15);
            }
            else {
                g.setColor(Color.red);
                g.drawRect(1, 1, (int) getWidth() - 3, (int) getHeight() - 3);
                g.drawRect(2, 2, (int) getWidth() - 5, (int) getHeight() - 5);
                g.drawRect(3, 3, (int) getWidth() - 7, (int) getHeight() - 7);
            }
            return;
        }

        // hasSupport fields switch to the hand cursor again below, so this choice only stays for
        // fields without support.
        if (!useHandCursor) setCursor(defaultCursor);
        else setCursor(handCursor);

        // The cast below requires the owner of a supported field to be an InputLayer.
        if (!hasSupport) return;

        // background depends on the owner's edit mode
        if (AppState.vistaStyle) {
            // Edit modes 0 to 4 each pick a background; any other value draws no image, but the
            // text is still drawn at (10,15).
            if (((InputLayer) inputField.ownerLayer).editMode == 0) {
                g.drawImage(textField3Image, 0, 0, (int) getWidth(), (int) getHeight(), null);
            }
            else if (((InputLayer) inputField.ownerLayer).editMode == 1) {
                g.drawImage(textFieldImage, 0, 0, (int) getWidth(), (int) getHeight(), null);
            }
            else if (((InputLayer) inputField.ownerLayer).editMode == 2) {
                g.drawImage(pinkTextFieldImage, 0, 0, (int) getWidth(), (int) getHeight(), null);
            }
            else if (((InputLayer) inputField.ownerLayer).editMode == 3) {
                g.drawImage(blueTextFieldImage, 0, 0, (int) getWidth(), (int) getHeight(), null);
            }
            else if (((InputLayer) inputField.ownerLayer).editMode == 4) {
                g.drawImage(yellowTextFieldImage, 0, 0, (int) getWidth(), (int) getHeight(), null);
            }
            g.drawString(getText(), 10, 15);
        }
        else {
            // Outside Vista style, support is shown as three blue frames inset by 0, 1 and 2 px.
            g.setColor(Color.blue);
            g.drawRect(0, 0, (int) getWidth() - 1, (int) getHeight() - 1);
            g.drawRect(1, 1, (int) getWidth() - 3, (int) getHeight() - 3);
            g.drawRect(2, 2, (int) getWidth() - 5, (int) getHeight() - 5);
        }

        setCursor(handCursor);

    }

    /**
     * The key handlers are empty, so registering this field as a key listener has no effect.
     */
    @Override
    public final void keyTyped(KeyEvent e) {
    }

    @Override
    public final void keyPressed(KeyEvent e) {
    }

    @Override
    public final void keyReleased(KeyEvent e) {
    }

}
