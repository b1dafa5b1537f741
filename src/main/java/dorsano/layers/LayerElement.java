/*
 * Layer elements hold a position, a size and a type string, and from these build the matching
 * Swing component on a layer. Each element listens to its own component's mouse events. While the
 * tool box is open, a left-button drag moves the component and any other button resizes it.
 * Releasing the mouse moves the component into the topmost titled panel under its corner, or back
 * onto the layer. A double click toggles a panel's bevel border, and a single click on an image
 * element starts an image import. paintElement draws the component at its stored position into any
 * Graphics2D.
 */
package dorsano.layers;

import dorsano.main.AppState;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;

/**
 * Объекты этого класса добавляются на слои. Они представляют UI-компоненты, которые можно перемещать и растягивать мышью
 * и вкладывать в панели с заголовком.
 */
public final class LayerElement extends JComponent implements MouseListener, MouseMotionListener {

    /**
     * Selects what createComponent builds: "Label", "Total Label", "Average Label", "Button",
     * "Checkbox", "Combobox", "Text Field", "Text Area", "Panel", "Titled Panel" or "Image". Any
     * other value attaches nothing.
     */
    public String type = "";
    public String name = "";
    /**
     * Position in the container that holds the component: layer coordinates at top level, and
     * coordinates relative to the titled panel once mouseReleased nests it.
     */
    int x;
    public int y;
    /**
     * Size; a zero in either one is filled from the text size of the name by setColorAndSize.
     */
    int dx;
    int dy;
    /**
     * Mouse point inside the component from mousePressed; mouseDragged measures pointer movement
     * against it.
     */
    private int dragX;
    private int dragY;
    public JComponent component = null;
    Layer ownerLayer = null;

    /**
     * Button from the last press; it decides whether a drag moves or resizes.
     */
    private int button;

    /**
     * Kept across rebuilds so a toggled lowered border is used again when the border is recreated.
     */
    int borderStyle = BevelBorder.RAISED;

    public int foregroundRgb;
    public int backgroundRgb;

    String note = "";

    int fontSize;
    int fontStyle;

    /**
     * Null means the component sits directly on the layer; otherwise it is the titled panel's
     * component that holds it, and parentPanelName is that panel element's name (empty at top
     * level).
     */
    public JComponent parentContainer = null;
    public String parentPanelName = "";

    public LayerElement() {

    }

    /**
     * Bounds are copied from the given component, so it must be non-null and already placed and
     * sized.
     */
    public LayerElement(String ntype, String nname, JComponent component, String script, Layer ownerLayer) {

        this.type = ntype;
        this.name = nname;
        x = component.getX();
        y = component.getY();
        dx = component.getWidth();
        dy = component.getHeight();
        this.component = component;
        this.ownerLayer = ownerLayer;
    }

    /**
     * Создаёт компонент по типу элемента и добавляет его в переданный слой
     */
    public final void createComponent(Layer layer) {

        // The types are distinct strings, so at most one branch attaches a component; ownerLayer
        // is set afterwards in every case.
        if (type.equals("Label") || type.equals("Total Label") || type.equals("Average Label")) {
            attachComponent(new ElementLabel(name, this), layer);
        }
        if (type.equals("Button"))
            attachComponent(new JButton(name), layer);
        if (type.equals("Checkbox"))
            attachComponent(new JCheckBox(name), layer);
        if (type.equals("Combobox")) {
            String elements[] = {name};
            attachComponent(new JComboBox(elements), layer);
        }
        if (type.equals("Text Field"))
            attachComponent(new JTextField(), layer);
        if (type.equals("Text Area"))
            attachComponent(new JTextArea(), layer);

        if (type.equals("Panel")) {

            ElementPanel panel = new ElementPanel(this);
            panel.setOpaque(false);
            panel.setLayout(null);

            // The bevel is built from the stored borderStyle, so a style toggled by a double click
            // survives a rebuild.
            panel.setBorder(BorderFactory.createBevelBorder(borderStyle));

            attachComponent(panel, layer);
        }
        if (type.equals("Titled Panel")) {

            ElementPanel panel = new ElementPanel(this);
            panel.setOpaque(false);
            panel.setLayout(null);

            // The title shows the element name in the layer font; the two zeros select the default
            // title justification and position.
            panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createBevelBorder(borderStyle), name, 0, 0, layer.font));

            attachComponent(panel, layer);
        }
        if (type.equals("Image")) {

            ImagePanel panel = new ImagePanel();
            attachComponent(panel, layer);
            panel.imageField = this;
        }
        ownerLayer = layer;
    }

    /**
     * Applies the element's bounds, the first layer window's colours and the layer font, then
     * makes this element the mouse handler of the new component.
     */
    private void attachComponent(JComponent comp, Layer layer) {

        comp.setName(name);
        // firstElement throws if the layer has no windows, so a layer must hold at least one
        // window before any component is attached.
        final LayerWindow lrw = (LayerWindow) layer.layerWindows.firstElement();
        comp.setBounds(x, y, dx, dy);
        comp.setForeground(lrw.textColor);
        // Text fields and text areas keep their default background so typed text stays readable.
        if (!type.equals("Text Field") && !type.equals("Text Area"))
            comp.setBackground(lrw.backColor);
        comp.setFont(layer.font);
        // Only top-level elements are added to the layer here; a component with a parent panel
        // name is not added by this method.
        if (parentPanelName.isEmpty()) {
            layer.add(comp);
            parentContainer = null;
        }
        // Removing before adding keeps a component from getting this element registered twice,
        // which would apply each move or resize twice.
        comp.removeMouseListener(this);
        comp.removeMouseMotionListener(this);
        comp.addMouseListener(this);
        comp.addMouseMotionListener(this);

        component = comp;
    }

    /**
     * Example: a button whose name measures 60 by 14 gets 85 by 19, because the int compound
     * assignment truncates 14 * 1.4 = 19.6. This padding is added on each call.
     */
    public final void setColorAndSize(Layer layer) {
        final LayerWindow layerWindow = (LayerWindow) layer.layerWindows.firstElement();
        if (!type.equals("Panel") && !type.equals("Titled Panel")) {
            if (dx == 0)
                dx = InputField.getTextWidth(name, layer);

            if (dy == 0)
                dy = InputField.getTextHeight(name, layer);

            if (type.equals("Button") || type.equals("Text Field")) {
                dx += 25;
                dy *= 1.4;
            }
            if (type.equals("Checkbox") || type.equals("Combobox")) {
                dx += 25;
            }
            component.setSize(dx, dy);
        } else {
            component.setBackground(Color.gray);
        }
        component.setForeground(layerWindow.textColor);
        if (!type.equals("Text Field") && !type.equals("Text Area"))
            component.setBackground(layerWindow.backColor);
        component.setFont(layer.font);
    }

    /**
     * Removes every element with the name. Stepping i back after a removal re-checks the element
     * that moved into slot i, so adjacent matches at 2 and 3 are both removed.
     */
    public static void removeElementsNamed(final Layer layer, final String name) {

        if (layer.elements != null)
            for (int i = 0; i < layer.elements.size(); i++) {
                LayerElement element = (LayerElement) layer.elements.elementAt(i);
                if (element.name.equals(name)) {
                    layer.elements.remove(element);
                    i--;
                }
            }
    }

    public final void mouseClicked(MouseEvent e) {

        // Only double clicks toggle borders. The else belongs to the click-count test, so any
        // click count other than two on an image element starts an import.
        if (e.getClickCount() == 2) {
            if (type.equals("Panel")) {
                if (borderStyle == BevelBorder.RAISED)
                    borderStyle = BevelBorder.LOWERED;
                else
                    borderStyle = BevelBorder.RAISED;

                component.setBorder(BorderFactory.createBevelBorder(borderStyle));
            }
            if (type.equals("Titled Panel")) {
                if (borderStyle == BevelBorder.RAISED)
                    borderStyle = BevelBorder.LOWERED;
                else
                    borderStyle = BevelBorder.RAISED;

                // Reuses the old title font and colour so toggling the bevel does not reset them.
                // Without a border it falls back to the layer font and the component's foreground.
                TitledBorder bd = (TitledBorder) component.getBorder();
                Font f = ownerLayer.font;
                Color c = component.getForeground();
                if (bd != null) {
                    f = bd.getTitleFont();
                    c = bd.getTitleColor();
                }

                component.setBorder(BorderFactory.createTitledBorder(BorderFactory.createBevelBorder(borderStyle), name, 0, 0, f, c));
            }
        } else if (type.equals("Image")) {

            ImagePanel panel = (ImagePanel) component;
            panel.importImage();
        }
    }

    public final void mousePressed(MouseEvent e) {

        dragX = e.getX();
        dragY = e.getY();
        button = e.getButton();
    }

    /**
     * Does nothing unless the tool box is open. The component is taken out of its current
     * container first so it can be re-added to either the layer or a titled panel.
     */
    public final void mouseReleased(MouseEvent e) {
        if (AppState.toolBox == null)
            return;

        if (parentContainer == null)
            ownerLayer.remove(component);
        else
            parentContainer.remove(component);

        JComponent targetContainer = null;

        int cx;
        int cy;
        if (parentContainer == null) {
            cx = component.getX();
            cy = component.getY();
        } else {
            // Converts to layer coordinates; a component at (10,5) in a panel at (100,50) is at
            // (110,55).
            cx = component.getX() + parentContainer.getX();
            cy = component.getY() + parentContainer.getY();
        }

        // Scanning from the end lets later elements win where titled panels overlap. The test uses
        // the component's top-left corner with strict bounds, so a corner on a panel's edge does
        // not count.
        for (int i = ownerLayer.elements.size() - 1; i >= 0; i--) {

            LayerElement el = (LayerElement) ownerLayer.elements.elementAt(i);

            if (el.type.equals("Titled Panel") && cx > el.component.getX() && cx < el.component.getX() + el.component.getWidth() &&
                    cy > el.component.getY() && cy < el.component.getY() + el.component.getHeight()) {
                targetContainer = el.component;
                break;
            }
        }

        boolean isContained = false;

        for (int i = 0; i < ownerLayer.elements.size(); i++) {

            LayerElement el = (LayerElement) ownerLayer.elements.elementAt(i);

            // The check that el.component is not this component stops a titled panel from nesting
            // in itself; such a drop falls through to the layer.
            if (el.component == targetContainer && el.component != component && el.type.equals("Titled Panel")) {
                isContained = true;

                if (parentContainer == null) {
                    // Makes the position relative to the target panel; a corner at layer point
                    // (130,80) dropped into a panel at (100,50) lands at (30,30).
                    cx = component.getX() - el.component.getX();
                    cy = component.getY() - el.component.getY();
                } else {
                    cx = component.getX() + parentContainer.getX() - el.component.getX();
                    cy = component.getY() + parentContainer.getY() - el.component.getY();
                }

                parentContainer = el.component;
                parentPanelName = el.name;

                component.setLocation(cx, cy);
                x = cx;
                y = cy;

                el.component.add(component);
                break;
            }
        }

        if (!isContained) {
            parentContainer = null;
            parentPanelName = "";
            ownerLayer.add(component);
        }
        // The layer is repainted and revalidated after children were removed and added.
        ownerLayer.repaint();
        ownerLayer.validate();
    }

    public final void mouseEntered(MouseEvent e) {

    }

    public final void mouseExited(MouseEvent e) {

    }

    /**
     * Like mouseReleased, this acts only while the tool box is open.
     */
    public final void mouseDragged(MouseEvent e) {
        if (AppState.toolBox == null)
            return;

        final int i = e.getX();
        final int j = e.getY();

        int nx = component.getX() + i - dragX;
        int ny = component.getY() + j - dragY;

        // любой кнопкой, кроме левой, элемент растягивается, левой - перемещается
        if (button != MouseEvent.BUTTON1) {
            // The component's origin stays fixed while resizing, so the size grows by the pointer
            // movement since the last event, and the drag point is moved on to the current
            // pointer.
            int ndx = component.getWidth() + i - dragX;
            int ndy = component.getHeight() + j - dragY;

            // Storing the new size lets a later createComponent or attachComponent rebuild the
            // component at that size.
            dx = ndx;
            dy = ndy;

            component.setSize(ndx, ndy);
            dragX = i;
            dragY = j;
            return;
        }

        // Moving shifts the origin under the pointer, so the press point is kept. Example: pressed
        // at (5,5), the next event at (12,9) moves the component 7 right and 4 down.
        x = nx;
        y = ny;
        component.setLocation(nx, ny);
    }

    public final void mouseMoved(MouseEvent e) {

    }

    /**
     * The graphics are translated by the stored position and translated back afterwards, so the
     * caller's origin is unchanged. Image panels are drawn through paintComponent, and all other
     * types through paint.
     */
    public final void paintElement(Graphics2D g) {
        g.translate(x, y);
        if (type.equals("Image")) {
            ImagePanel panel = (ImagePanel) component;
            panel.paintComponent(g);
        } else {
            component.paint(g);
        }
        g.translate(-x, -y);
    }

}
