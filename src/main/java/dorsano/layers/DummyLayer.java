/*
 * Creates a starting layer at 100,100, sized 300 by 200, with a customizing hint, then paints its
 * first layer window and itself light gray.
 */
package dorsano.layers;

import dorsano.main.MainFrame;
import dorsano.main.Utils;

import java.awt.Color;

public final class DummyLayer extends Layer
{
    public DummyLayer()
    {
        super(100, 100, 300, 200, "Right-Click here to start customizing", 
        "Dummy Layer", Utils.getLayers(), MainFrame.mainPanel);
        
        LayerWindow window = (LayerWindow)layerWindows.firstElement();
        window.backColor = Color.lightGray;
        setBackground(window.backColor);
    }
}
