/*
 * A label for a layer element: after normal Swing painting it passes its graphics, the element's
 * name, the owner layer and itself to the user code hook.
 */
package dorsano.layers;

import dorsano.user.User;

import java.awt.Graphics;

import javax.swing.JLabel;

public final class ElementLabel extends JLabel {

    private LayerElement element = null;

    public ElementLabel(String ptext, LayerElement node) {
        super(ptext);
        element = node;
    }

    protected final void paintComponent(final Graphics g) {
        super.paintComponent(g);
        User.getUserCode().postPaintCustomComponent(g, element.name, element.ownerLayer, this);
    }

}
