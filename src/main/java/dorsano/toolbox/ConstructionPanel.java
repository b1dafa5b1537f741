/*
 * Paints a black panel crossed by slanted yellow bands whose width and spacing scale with the
 * panel width.
 */
package dorsano.toolbox;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;

import javax.swing.JPanel;

public class ConstructionPanel extends JPanel {

    public ConstructionPanel() {
        super();
        this.setBackground(new Color(0, 0, 0));
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        g.setColor(Color.yellow);

        Polygon p;
        // Band width d is a twentieth of the width and bands start every 2d; at width 400, d is 20
        // and bands start at x 0, 40, 80.
        int d = getWidth() / 20;
        for (int i = -20; i < 20; i++) {
            p = new Polygon();
            p.addPoint(i * 2 * d, 20);
            p.addPoint(i * 2 * d + 20, 0);
            p.addPoint(i * 2 * d + 20 + d, 0);
            p.addPoint(i * 2 * d + d, getHeight());
            g.fillPolygon(p);
        }
    }
}
