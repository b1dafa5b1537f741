/*
 * A 24 by 24 print button in a report layer's caption row, drawn with the shared printer image,
 * that calls the layer's printReport when clicked.
 */
package dorsano.layers.access;

import dorsano.layers.sprav.SpravFieldWindow;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

import javax.swing.JButton;

final class PrintButton extends JButton implements ActionListener {

    private ReportLayer grid = null;

    public PrintButton(ReportLayer grid) {

        this.grid = grid;

        // It measures the same text the caption shows, for example "Orders = 3 : 10" for active
        // record 2 of 10. The layer must have records and be displayable so that getGraphics
        // returns a context.
        String totalString = (grid.activeRecord + 1) + " : " + grid.records.size();

        totalString = grid.layerName + " = " + totalString;

        Graphics2D g2 = (Graphics2D) grid.getGraphics();

        FontRenderContext frc = g2.getFontRenderContext();

        Rectangle2D stringBounds = grid.captionFont.getStringBounds(totalString, frc);
        // The context came from getGraphics, so it is disposed once the text has been measured.
        g2.dispose();

        int cw = (int) stringBounds.getMaxX();
        cw += 10;

        // Placed 20 pixels past the caption text, whose width here already includes 10 pixels of
        // padding.
        setBounds(cw + 20, 0, 24, 24);
        addActionListener(this);

    }

    protected final void paintComponent(final Graphics g) {
        super.paintComponent(g);
        g.drawImage(SpravFieldWindow.printerImage, 0, 0, getWidth(), getHeight(), null);
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
          grid.printReport();
    }

}
