/*
 * Shows an image in a modal dialog centered over the top-level frame and closes it on any mouse
 * press. The image is shrunk to fit the frame while keeping its aspect ratio. The constructor does
 * the sizing, the placement and the blocking display. paint then draws the image at the stored
 * scaled size inside a 40-pixel margin.
 */
package dorsano.layers;

import dorsano.main.Utils;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JDialog;

public final class ImageDialog extends JDialog implements MouseListener
{
    private Image image = null;
    private int imageWidth = 0;
    private int imageHeight = 0;
    
    public ImageDialog(Image image)
    {
        super((Frame)Utils.getTopContainer(), "Dorsano Full Size Image - Click anywhere to close", true);
        this.image = image;
        
        imageWidth = image.getWidth(null);
        imageHeight = image.getHeight(null);
        
        // Width is fitted first, then height, and each step scales the other side by the same
        // ratio; a 2000x1000 image on a 1000x800 frame becomes 1000x500, and the height check then
        // leaves it there.
        Frame parent = (Frame)Utils.getTopContainer();
        if (imageWidth > parent.getWidth())
        {
            imageHeight = (int)(imageHeight * 1D *  parent.getWidth()/imageWidth);
            imageWidth = parent.getWidth();
        }
        
        if (imageHeight > parent.getHeight())
        {
            imageWidth = (int)(imageWidth * 1D * parent.getHeight()/imageHeight);
            imageHeight = parent.getHeight();
        }

        setSize(imageWidth + 80, imageHeight + 80);
        setLocation(
        (int)(parent.getLocation().getX() + parent.getWidth()/2 - getWidth()/2),
        (int)(parent.getLocation().getY() + parent.getHeight()/2 - getHeight()/2));
        
        addMouseListener(this);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // The dialog is modal, so this call blocks the constructor until a mouse press disposes
        // it.
        setVisible(true);
    }
    
    public final void update(Graphics g)
    {
        paint(g);
    }
    
    public final void paint(Graphics g)
    {
        if (image != null)
        {
            g.setColor(Color.black);
        }
        g.fillRect(0, 0, getWidth(), getHeight());
        
        g.drawImage(image, 40, 50, imageWidth, imageHeight, null);
    }

    public final void mouseClicked(MouseEvent e)
    {
    }
    
    public final void mousePressed(MouseEvent e)
    {
        dispose();
    }

    public final void mouseReleased(MouseEvent e)
    {
    }

    public final void mouseEntered(MouseEvent e)
    {
    }

    public final void mouseExited(MouseEvent e)
    {
    }
}
