/*
 * A panel for a layer element: after normal Swing painting it passes its graphics, the element's
 * name, the owner layer and itself to the user code hook.
 */
package dorsano.layers;

import dorsano.user.User;

import java.awt.Graphics;

import javax.swing.JPanel;

public final class ElementPanel extends JPanel {

    private LayerElement element = null;

    public ElementPanel(LayerElement node) {
        super();
        element = node;
    }

    protected final void  paintComponent(final Graphics g) {
        super.paintComponent(g);
        User.getUserCode().postPaintCustomComponent(g, element.name, element.ownerLayer, this);
    }

}
