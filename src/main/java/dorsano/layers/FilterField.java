/*
 * Holds one filter condition of a filter layer: a name shown as a label or button, a value
 * textField, an operatorCombo and an optional second text field. setColorAndSize styles these
 * parts from the layer's first window and font. saveFieldParams and readFieldParams turn their
 * bounds into a flat string list and back. createFilterTextField needs filterLayer set and
 * textField already positioned, since the new field copies its geometry and is added to
 * filterLayer.
 */
package dorsano.layers;

import java.util.Vector;

public class FilterField extends InputField{
public int textFieldWidth = 0;
public OperatorCombo operatorCombo = null;
public FilterLayer filterLayer = null;
public InputTextField filterTextField = null;

public final void createFilterTextField(){
    // Returning early stops a second call from adding a duplicate field; removeFilterTextField
    // clears the reference so a later call builds a new one.
    if (filterTextField != null) return;
    filterTextField = new InputTextField(this);
    // The new field sits 4 pixels right of textField at the same y and size, e.g. textField at x
    // 100 with width 80 puts it at x 184.
    filterTextField.setBounds(textField.getX() + textField.getWidth() + 4, textField.getY(),
                                textField.getWidth(), textField.getHeight());
    filterTextField.setFont(textField.getFont());
    filterTextField.addMouseListener(filterLayer);
    filterTextField.addKeyListener(filterLayer);
    filterTextField.addFocusListener(filterLayer);
	filterLayer.add(filterTextField);
    filterTextField.useHandCursor = true;
}

public final void removeFilterTextField(){
	filterLayer.remove(filterTextField);
	filterTextField = null;
}

public void setColorAndSize(Layer layer){
	// Validating first lets the text measurements below use the current layout and font.
	layer.validate();
	int namew = getTextWidth(name, layer);
	int h = getTextHeight(name, layer);
	int oper = getTextWidth("==", layer);
    LayerWindow lw = (LayerWindow)layer.layerWindows.firstElement();
	label.setSize(namew, h);
    // The last filter field of docsLayer is shown as a button, and every other field as a label.
    if(this != filterLayer.docsLayer.filterFields.lastElement()){
        label.setForeground(lw.textColor);
        label.setBackground(lw.backColor);
        label.setFont(layer.font);
        }
    else{
        // The button gets 25 pixels of padding beyond the name and 1.4 times the text height,
        // truncated: h 14 gives 19.
        button.setSize(namew + 25, (int)(h*1.4));
        button.setForeground(lw.textColor);
        button.setBackground(lw.backColor);
        button.setFont(layer.font);
        }
    textField.setSize(textField.getWidth(), (int)(h*1.4));
	textField.setFont(layer.font);
	operatorCombo.setFont(layer.font);
	operatorCombo.updateLayout();
	}

/**
 * Writes 14 strings in a fixed order: the name, four label or button bounds, four textField
 * bounds, four operatorCombo bounds, and supportedField; readFieldParams reads them back in the same
 * order.
 */
public void saveFieldParams(Vector params, boolean withLabel){
	params.add(name);
    // withLabel picks which component's bounds are written; readFieldParams applies the one saved
    // rectangle to both label and button.
    if(withLabel){
        params.add(""+label.getX());
        params.add(""+label.getY());
        params.add(""+label.getWidth());
        params.add(""+label.getHeight());
        }
    else{
        params.add(""+button.getX());
        params.add(""+button.getY());
        params.add(""+button.getWidth());
        params.add(""+button.getHeight());
        }
    params.add(""+textField.getX());
    params.add(""+textField.getY());
	params.add(""+textField.getWidth());
    params.add(""+textField.getHeight());
    params.add(""+operatorCombo.getX());
    params.add(""+operatorCombo.getY());
	params.add(""+operatorCombo.getWidth());
    params.add(""+operatorCombo.getHeight());
    params.add(""+supportedField);
    } // End of saveFieldParams().

public void readFieldParams(String lines[], int startPos){
	// startPos points at the name, and 14 entries are consumed, so lines must reach startPos + 13;
	// a non-numeric bound throws NumberFormatException to the caller.
	int i = startPos;
	name = lines[i++];
	label.setText(name);
    int x = Integer.parseInt(lines[i++]);
    int y = Integer.parseInt(lines[i++]);
    int w = Integer.parseInt(lines[i++]);
    int h = Integer.parseInt(lines[i++]);
	label.setBounds(x, y, w, h);
	button.setBounds(x, y, w, h);
	// The label position is also kept in this field's own x and y.
	this.x = x; this.y = y;
    x = Integer.parseInt(lines[i++]);
    y = Integer.parseInt(lines[i++]);
    w = Integer.parseInt(lines[i++]);
    h = Integer.parseInt(lines[i++]);
    textField.setBounds(x, y, w, h);
    x = Integer.parseInt(lines[i++]);
    y = Integer.parseInt(lines[i++]);
    w = Integer.parseInt(lines[i++]);
    h = Integer.parseInt(lines[i++]);
    // Each read replaces operatorCombo with a new OperatorCombo.
    operatorCombo = new OperatorCombo(this);
    operatorCombo.setBounds(x, y, w, h);
    supportedField = lines[i++];
    } // End of readFieldParams().

} // End of FilterField.
