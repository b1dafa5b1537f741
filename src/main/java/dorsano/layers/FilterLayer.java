/*
 * Runs a floating panel of filter fields for a documents layer, where the fields live in the
 * owner's filterFields vector and the last field's button applies the filter. That button (left
 * click, Space or Enter) calls enter, which shows the documents layer, reloads its records and
 * disables the fields. Escape, escape() or a non-left click on the button call close, which hides
 * the documents layer and re-enables the fields, or removes that layer from the main panel if it
 * was not showing. While AppState.toolBox is set, drags move or resize single fields rather than
 * the panel. Clicking a field with a supportedField opens a date chooser, time chooser or support
 * layer.
 */
package dorsano.layers;

import dorsano.layers.docs.DocsLayer;
import dorsano.main.AppState;
import dorsano.main.MainFrame;
import dorsano.main.MainPanel;
import dorsano.main.Utils;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

@SuppressWarnings({"unused", "serial"})
public class FilterLayer extends InputLayer implements KeyListener {
    
    // Owning documents layer, read and changed throughout; it must be set before any other method
    // runs, since none of them checks it for null.
    public DocsLayer docsLayer = null;

    public FilterLayer(DocsLayer owner) {
        super();
        docsLayer = owner;
        root = docsLayer.root;

        setLayout(null);

        x = 500;
        y = 30;
        dx = 400;
        dy = 200;
        layerName = "Filter";
        layerType = "Filter Layer";
        setBounds(x, y, dx, dy);

        setLayout(null);
        mainPanel = docsLayer.mainPanel;
        // These fonts are the ones in effect while createLayerWindows runs; the documents layer's
        // fonts replace them right after.
        font = MainPanel.getTopContainer().getFont();
        captionFont = MainPanel.getTopContainer().getFont();
        // Must run before the look is copied below, because layerWindows.firstElement() needs the
        // window created here.
        createLayerWindows();

        addMouseMotionListener(this);
        addMouseListener(this);

        // take over the look of the documents layer
        font = docsLayer.font;
        captionFont = docsLayer.captionFont;
        LayerWindow lw0 = (LayerWindow) docsLayer.layerWindows.firstElement();
        LayerWindow lw = (LayerWindow) layerWindows.firstElement();
        lw.captionTextColor = lw0.captionTextColor;
        lw.captionBackColor = lw0.captionBackColor;
        // Color.brighter gives a lighter shade of the documents window's background.
        lw.backColor = lw0.backColor.brighter();
        lw.borderStyle = lw0.borderStyle;
        lw.frameColor = lw0.frameColor;
        lw.textColor = lw0.textColor;

    }

    // With a tool box open, a drag on a field's component edits that field's layout and returns;
    // otherwise only drags that start on the panel itself move or resize it.
    @Override
    public void mouseDragged(MouseEvent e) {
        if (AppState.toolBox != null) {
            int mx = e.getX(), my = e.getY();
            Object co = e.getSource();
            FilterField f;
            if (docsLayer.filterFields != null) {
                for (int i = 0; i < docsLayer.filterFields.size(); i++) {
                    f = (FilterField) docsLayer.filterFields.elementAt(i);
                    JLabel label = f.label;
                    JTextField textField = f.textField;
                    JButton button = f.button;
                    OperatorCombo combo = f.operatorCombo;
                    if (textField == co) {
                        // Exact match: left button with no other modifier moves the text field,
                        // and any other modifier set widens it instead.
                        if (e.getModifiers() == InputEvent.BUTTON1_MASK) {
                            textField.setLocation(
                                textField.getX() + mx - dragX, textField.getY()
                                + my - dragY);
                        }
                        else {
                            textField.setSize(
                                textField.getWidth() + mx - dragX,
                                textField.getHeight());
                            // The anchor is updated only when resizing, because the field does not
                            // move and the mouse's component-relative x keeps growing: dragX 10,
                            // mouse at 25 adds 15, and the next event only adds what lies beyond
                            // 25. When moving, the field follows the mouse, so the relative
                            // position stays put.
                            dragX = mx;
                        }
                        e.consume();
                        return;
                    }
                    // Label and button share one position, so dragging either moves the whole
                    // group by the same delta. f.x and f.y keep the new spot, which checkTheStyle
                    // uses as its base.
                    if (label == co) {
                        int x0 = label.getX() + mx - dragX;
                        int y0 = label.getY() + my - dragY;
                        label.setLocation(x0, y0);
                        textField.setLocation(
                            textField.getX() + mx - dragX, textField.getY()
                            + my - dragY);
                        combo.setLocation(
                            combo.getX() + mx - dragX, combo.getY() + my
                            - dragY);
                        button.setLocation(x0, y0);
                        f.x = x0;
                        f.y = y0;
                        return;
                    }
                    if (button == co) {
                        int x0 = button.getX() + mx - dragX;
                        int y0 = button.getY() + my - dragY;
                        button.setLocation(x0, y0);
                        textField.setLocation(
                            textField.getX() + mx - dragX, textField.getY()
                            + my - dragY);
                        combo.setLocation(
                            combo.getX() + mx - dragX, combo.getY() + my
                            - dragY);
                        label.setLocation(x0, y0);
                        f.x = x0;
                        f.y = y0;
                        return;
                    }

                }

            }

        }
        else {
            if (e.getSource() != this) return;
        }

        Layer l = this;
        int mx = e.getX(), my = e.getY();

        // New size is the current size plus the mouse delta. A size below the caption's length or
        // height is refused without moving the anchor, so the next event measures from the same
        // point.
        if (l.flagResize) {
            if (!l.flagResizeAllowed) return;
            l.dx = l.getWidth() + mx - l.dragX;
            l.dy = l.getHeight() + my - l.dragY;
            if (l.dx < l.captionLength || l.dy < l.captionHeight) return;
            l.setSize(l.dx, l.dy);

            if (!l.shadow.flagHighlighted) {
                l.shadow.updateBounds();
                l.controlBar.refreshVisibility();
            }

            // The panel does not move while resizing, so the anchor must follow the mouse, or each
            // event would add the whole delta again.
            l.dragX = mx;
            l.dragY = my;
            l.repaint();
        }
        else if (l.flagWindowDrag) {
            // No anchor update here: the panel moves with the mouse, so the relative coordinates
            // stay where the drag began.
            int newLeft = l.getX() + mx - l.dragX;
            int newTop = l.getY() + my - l.dragY;
            l.x = newLeft;
            l.y = newTop;

            l.setLocation(newLeft, newTop);
            if (!l.shadow.flagHighlighted) {
                l.shadow.updateBounds();
                l.controlBar.refreshVisibility();
            }

        }

    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // While the documents layer shows, the filter is applied and clicks on the panel are
        // ignored.
        if (docsLayer.isShowing()) return;

        int iButton = e.getButton();
        Object c = e.getSource();
        if (iButton == 1) {
            FilterField f;

            if (docsLayer.filterFields != null) {
                // The last field's button is the apply button.
                f = (FilterField) docsLayer.filterFields.lastElement();
                JButton button = f.button;
                if (c == button) {
                    if (AppState.toolBox != null) return;
                    if (!docsLayer.isShowing()) {
                        enter();
                        return;
                    }
                }

                for (int i = 0; i < docsLayer.filterFields.size(); i++) {
                    FilterField f0 = (FilterField) docsLayer.filterFields.elementAt(i);
                    JTextField textField = f0.textField;
                    JTextField filterTextField = f0.filterTextField;

                    if (textField == c) {
                        // A field without a supportedField accepts the click but opens nothing.
                        if (f0.supportedField.length() == 0) {
                        }
                        else {
                            // The click may come before the focus that sets the type from these
                            // markers, so they are applied here too.
                            if (f0.supportedField.equals("(Calendar)")) f0.type = "Date";
                            if (f0.supportedField.equals("(Clock)")) f0.type = "Time";
                            if (docsLayer.getActiveLayer() == docsLayer.filterLayer) {
                                f0.textField.setFocusable(true);
                            }
                            // The field is cleared before the chooser or support layer opens for
                            // it.
                            f0.textField.setText("");
                            if (f0.type.equals("Date")) {
                                startDateChooser(f0.textField, f0, this);
                            }
                            else if (f0.type.equals("Time")) {
                                startTimeChooser(f0.textField, f0, this);
                            }
                            else {
                                startSupportLayer(f0, f0.textField, this);
                            }
                        }
                        return;
                    }
                    // filterTextField is optional, and fields without one are skipped.
                    if (filterTextField == null) continue;
                    if (filterTextField == c) {
                        if (f0.supportedField.length() == 0) {
                        }
                        else {
                            if (f0.supportedField.equals("(Calendar)")) f0.type = "Date";
                            if (f0.supportedField.equals("(Clock)")) f0.type = "Time";
                            if (docsLayer.getActiveLayer() == docsLayer.filterLayer) {
                                f0.filterTextField.setFocusable(true);
                            }
                            f0.filterTextField.setText("");
                            if (f0.type.equals("Date")) {
                                startDateChooser(f0.filterTextField, f0, this);
                            }
                            else if (f0.type.equals("Time")) {
                                startTimeChooser(f0.filterTextField, f0, this);
                            }
                            else {
                                startSupportLayer(f0, f0.filterTextField, this);
                            }
                        }
                        return;
                    }
                }

            }

        }
        else {
            // A right or middle click on the apply button closes the panel.
            FilterField f = (FilterField) docsLayer.filterFields.lastElement();
            JButton button = f.button;
            if (c == button) close();
        }

    }

    public final void enter() {

        // Shows the documents layer and its shadow unless it is a ghost or repainting is
        // suppressed. Inside this guard the setVisible argument is always true. reloadRecords runs
        // in every case.
        if (!docsLayer.flagGhost && !AppState.suppressRepaint) {
            docsLayer.shadow.setVisible(!AppState.suppressRepaint);
            docsLayer.setVisible(!AppState.suppressRepaint);
            controlBar.refreshVisibility();
        }

        docsLayer.reloadRecords();

        if (!docsLayer.flagGhost && !AppState.suppressRepaint && AppState.vistaStyle) {
            docsLayer.setWindowsStyle(0, 10);
        }

        // Fields stay disabled while the filter is applied; close turns them back on.
        setFieldsEnabled(false);
        Utils.restoreKeyboardFocus();
    }

    // Switches the apply button and every field's text field and operator combo on or off. A
    // filterTextField is changed only while it is showing, so hidden ones keep their state.
    private void setFieldsEnabled(boolean b) {
        FilterField f;

        f = (FilterField) docsLayer.filterFields.lastElement();
        JButton button = f.button;
        button.setEnabled(b);

        for (int i = 0; i < docsLayer.filterFields.size(); i++) {
            FilterField f0 = (FilterField) docsLayer.filterFields.elementAt(i);
            if (f0.filterTextField != null && f0.filterTextField.isShowing()) {
                f0.filterTextField.setEnabled(b);
                f0.filterTextField.setFocusable(b);
            }
            f0.textField.setFocusable(b);
            f0.operatorCombo.setFocusable(b);
            f0.textField.setEnabled(b);
            f0.operatorCombo.setEnabled(b);

        }

    }

    @Override
    public void keyPressed(KeyEvent e) {
        int i = e.getKeyCode();

        // When another layer is active, the key goes to the global handler after focus is
        // restored.
        if (this != getActiveLayer()) {
            Utils.restoreKeyboardFocus();
            Utils.handleKeyPress(e);
            return;
        }

        if (i == KeyEvent.VK_ESCAPE) {
            close();
            return;
        }

        Object c = e.getSource();
        FilterField f = (FilterField) docsLayer.filterFields.lastElement();
        JButton button = f.button;

        if (c == button) {
            if (i == KeyEvent.VK_SPACE || i == KeyEvent.VK_ENTER) {
                enter();
                return;
            }
        }

        // Keys not used by the panel go to the documents layer while it is visible.
        if (docsLayer.isVisible()) docsLayer.keyPressed(e);
    }

    @Override
    public void escape() {
        close();
    }

    public final void close() {

        // If the filter is applied, close only removes it: sorting and the active record are reset
        // and the panel's fields become usable again.
        if (docsLayer.isShowing()) {
            docsLayer.sorted = false;
            docsLayer.activeRecord = 0;

            LayerWindow lw;
            // Starts at 1, so the first window keeps its name; others lose a leading "! ", e.g. "!
            // Amount" becomes "Amount".
            for (int i = 1; i < docsLayer.layerWindows.size(); i++) {
                lw = (LayerWindow) docsLayer.layerWindows.elementAt(i);
                if (lw.name.startsWith("! ")) {
                    lw.name = lw.name.substring(2);
                }
            }

            docsLayer.shadow.setVisible(false);
            docsLayer.setVisible(false);

            setFieldsEnabled(true);
            FilterField f = (FilterField) docsLayer.filterFields.lastElement();
            JButton button = f.button;
            button.requestFocusInWindow();
        }
        else {
            // No filter applied: the documents layer is removed entirely and focus goes to the
            // tool box if one is open, else to the main frame.
            if (mainPanel != null) mainPanel.removeLayer(docsLayer);
            AppState.splashShown = false;
            if (AppState.toolBox == null) MainFrame.currentFrame.requestFocus();
            else AppState.toolBox.requestFocus();
        }

        // Whichever layer is active after the change gets its shadow undimmed and its control bar
        // refreshed.
        Layer l = Utils.getActiveLayer();
        l.shadow.flagDimmed = false;
        l.shadow.updateBounds();
        l.controlBar.refreshVisibility();

        // While this filter is still on top (only the rows were hidden) a lookup stays open.
        if (AppState.inputLocked && l != this) {
            AppState.inputLocked = false;
            // The cast relies on both "Filter Layer" and "Input Layer" types being InputLayers.
            if (l.layerType.equals("Filter Layer") || l.layerType.equals("Input Layer")) {
                ((InputLayer) l).supportedTextField.hasError = false;
            }
        }
    }

    @Override
    public void focusGained(FocusEvent e) {
        // Sets a field's type from its "(Calendar)" or "(Clock)" marker when it gains focus.
        // Nothing is done while the filter is applied, a tool box is open or input is locked. Only
        // the first matching field is handled.
        if (docsLayer.isShowing()) return;
        if (AppState.toolBox != null) return;
        if (AppState.inputLocked) return;
        try {
            JTextField textField = (JTextField) e.getSource();
            FilterField f;
            for (int i = 0; i < docsLayer.filterFields.size(); i++) {
                f = (FilterField) docsLayer.filterFields.elementAt(i);
                if (f.textField == textField) {

                    if (f.supportedField.equals("(Calendar)")) f.type = "Date";
                    if (f.supportedField.equals("(Clock)")) {
                        f.type = "Time";
                        return;
                    }
                    return;
                }

            }

        }
        catch (Exception ee) {
            // A source that is not a JTextField ends up here through the failed cast and is only
            // printed.
            System.out.println("FilterLayer : focusGained : ee = " + ee);
        }
    }

    @Override
    public void moveFocusFurther(InputField f) {

        // Focus moves to the next field's text field, or to the apply button after the last field.
        // A field that is not in the list moves nothing.
        for (int i = 0; i < docsLayer.filterFields.size(); i++) {
            InputField f1 = (InputField) docsLayer.filterFields.elementAt(i);
            if (f1 == f) {

                if (f1 == docsLayer.filterFields.lastElement()) {
                    f1.button.requestFocusInWindow();
                    return;
                }
                FilterField f2 = (FilterField) docsLayer.filterFields.elementAt(i + 1);
                f2.textField.requestFocusInWindow();
                return;
            }
        }

    }

    @Override
    public void checkTheStyle() {

        for (int i = 0; i < docsLayer.filterFields.size(); i++) {
            FilterField f = (FilterField) docsLayer.filterFields.elementAt(i);
            // Vista style uses the status bar font and fixed heights of 21, with the combo at 45
            // by 21.
            if (AppState.vistaStyle) {
                Font newFont = mainPanel.statusBar.getFont();

                Graphics2D g = (Graphics2D) getGraphics();
                if (g != null) {
                    FontRenderContext frc = g.getFontRenderContext();
                    Rectangle2D r1 = f.label.getFont().getStringBounds(
                        f.label.getText(), frc);
                    int iWidth0 = (int) r1.getWidth();

                    r1 = newFont.getStringBounds(f.label.getText(), frc);
                    int iWidth1 = (int) r1.getWidth();

                    // The label is shifted by the width difference so the text's right end stays
                    // put: f.x 100, old width 60, new width 50 gives 110, and the text still ends
                    // at 160. Without a graphics context the label is not moved.
                    f.label.setLocation(f.x - iWidth1 + iWidth0, f.y);
                    g.dispose();
                }

                f.label.setFont(newFont);
                f.button.setFont(newFont);
                f.button.setSize(f.button.getWidth(), 21);
                f.operatorCombo.setFont(newFont);
                f.operatorCombo.setSize(45, 21);
                f.textField.setFont(newFont);
                f.textField.setSize(f.textField.getWidth(), 21);
                if (f.filterTextField != null) {
                    f.filterTextField.setFont(newFont);
                    f.filterTextField.setSize(
                        f.filterTextField.getWidth(), 21);
                }

            }
            else {
                f.label.setFont(font);
                // Outside Vista style the label goes back to the stored position, and the text
                // fields get 1.4 times the label height (a label 20 high gives 28).
                // setColorAndSize then sizes the components again from the name's text metrics.
                f.label.setLocation(f.x, f.y);
                f.button.setFont(font);
                f.operatorCombo.setFont(font);
                f.textField.setFont(font);
                f.textField.setSize(
                    f.textField.getWidth(),
                    (int) (f.label.getHeight() * 1.4));
                if (f.filterTextField != null) {
                    f.filterTextField.setFont(font);
                    f.filterTextField.setSize(
                        f.filterTextField.getWidth(),
                        (int) (f.label.getHeight() * 1.4));
                }
                f.setColorAndSize(this);

            }
        }

    }

}
