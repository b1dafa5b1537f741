/*
 * Holds one field's label, button, text field and metadata, with the button placed on the label's
 * spot. setColorAndSize sizes the components from the name's text metrics in the owner layer's
 * font. saveFieldParams writes a flat record of twelve strings: name, four numbers of label or
 * button geometry, four of text-field geometry, type, visible and supportedField. readFieldParams
 * reads the same record back from startIndex and applies the first geometry to both label and
 * button.
 */
package dorsano.layers;

import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;

@SuppressWarnings("serial")
public class InputField {

    public String name = "";
    public String type = "";

    public JLabel label = null;
    public InputTextField textField = null;
    public LayerWindow window = null;
    public String content = null;
    public boolean visible = false;

    public JButton button = null;

    /**
     * The markers "(Calendar)" and "(Clock)" make FilterLayer treat the field as Date or Time.
     */
    public String supportedField = "";
    public long supportParentRecordId = 0;

    /**
     * Anchor of label and button, used by FilterLayer.checkTheStyle as the base position.
     */
    public int x, y;

    public Layer ownerLayer = null;

    public InputField() {
        label = new JLabel();
        x = 100;
        y = 100;
        label.setLocation(x, y);

        button = new JButton();
        button.setLocation(x, y);

        textField = new InputTextField(this);
        textField.setBounds(200, 100, 100, 20);

        type = "String";
        visible = true;
    }

    /**
     * Right edge of the string bounds in the owner's font plus 10. Returns 0 when the owner has no
     * graphics context, e.g. before it is displayable.
     */
    public static int getTextWidth(String text, Layer owner) {
        int i_Width = 0;

        Graphics2D g = (Graphics2D) owner.getGraphics();
        if (g == null) return 0;

        FontRenderContext frc = g.getFontRenderContext();
        Rectangle2D r = owner.font.getStringBounds(text, frc);
        i_Width = (int) r.getMaxX() + 10;

        g.dispose();
        return i_Width;
    }

    /**
     * Bottom of the string bounds plus 15, or 0 without a graphics context.
     */
    public static int getTextHeight(String text, Layer owner) {
        int i_Height = 0;

        Graphics2D g = (Graphics2D) owner.getGraphics();
        if (g == null) return 0;

        FontRenderContext frc = g.getFontRenderContext();
        Rectangle2D r = owner.font.getStringBounds(text, frc);
        i_Height = (int) r.getMaxY() + 15;

        g.dispose();
        return i_Height;
    }

    /**
     * The button is 25 wider than the text and 1.4 times as high: a text of 60 by 20 gives a
     * button of 85 by 28 and a text field 28 high with its width kept.
     */
    public void setColorAndSize(Layer owner) {
        owner.validate();
        int width = getTextWidth(name, owner);
        int height = getTextHeight(name, owner);
        LayerWindow window = (LayerWindow) owner.layerWindows.firstElement();

        label.setSize(width, height);
        if (label != null) {
            label.setSize(width, height);
            label.setForeground(window.textColor);
            label.setBackground(window.backColor);
            label.setFont(owner.font);
        }

        if (button != null) {
            button.setSize(width + 25, (int) (height * 1.4));
            button.setForeground(window.textColor);
            button.setBackground(window.backColor);
            button.setFont(owner.font);
        }

        textField.setSize((int) textField.getWidth(), (int) (height * 1.4));
        textField.setFont(owner.font);
    }

    /**
     * The withLabel flag picks whether label or button geometry is stored; readFieldParams does
     * not know which was used.
     */
    public void saveFieldParams(Vector values, boolean withLabel) {
        values.add(name);
        if (withLabel) {
            values.add("" + label.getX());
            values.add("" + label.getY());
            values.add("" + label.getWidth());
            values.add("" + label.getHeight());
        }
        else {
            values.add("" + button.getX());
            values.add("" + button.getY());
            values.add("" + button.getWidth());
            values.add("" + button.getHeight());
        }

        values.add("" + textField.getX());
        values.add("" + textField.getY());
        values.add("" + textField.getWidth());
        values.add("" + textField.getHeight());

        values.add("" + type);
        values.add("" + visible);
        values.add("" + supportedField);
    }

    /**
     * A non-numeric entry throws NumberFormatException from parseInt. visible is true only for the
     * exact string "true".
     */
    public void readFieldParams(String[] params, int startIndex) {
        int left, top, w, h;

        name = params[startIndex];
        label.setText(name);

        left = Integer.parseInt(params[startIndex + 1]);
        top = Integer.parseInt(params[startIndex + 2]);
        w = Integer.parseInt(params[startIndex + 3]);
        h = Integer.parseInt(params[startIndex + 4]);
        label.setBounds(left, top, w, h);
        button.setBounds(left, top, w, h);

        x = left;
        y = top;

        left = Integer.parseInt(params[startIndex + 5]);
        top = Integer.parseInt(params[startIndex + 6]);
        w = Integer.parseInt(params[startIndex + 7]);
        h = Integer.parseInt(params[startIndex + 8]);
        textField.setBounds(left, top, w, h);

        type = params[startIndex + 9];

        if (params[startIndex + 10].equals("true")) visible = true;
        else visible = false;

        // older saves end before the supported field entry
        if (startIndex + 11 >= params.length) return;
        supportedField = params[startIndex + 11];
        // Support is switched on for a marker or a Date/Time type but never switched off here.
        if (!supportedField.isEmpty() || type.equals("Date") || type.equals("Time")) textField.hasSupport = true;
    }

}
