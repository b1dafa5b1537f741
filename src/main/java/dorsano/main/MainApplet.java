package dorsano.main;

import dorsano.user.User;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JApplet;

/**
 * The client started as an applet. Its host calls init(), which builds the main panel in the
 * applet's layered pane from the applet's parameters (AppletStartupTask). Keys and clicks on the
 * applet are forwarded as MainFrame forwards them.
 */
public class MainApplet extends JApplet implements KeyListener, MouseListener
{

    @Override
    public void init() {
        // The user code is set before the client starts, as ClientStartTask does.
        User.setUserCode();
        User.initApplet(this, getClass().getName());
    }

    @Override
    public void keyPressed(KeyEvent ke) {
        Utils.handleKeyPress(ke);
    }

    @Override
    public void keyTyped(KeyEvent ke) {}
    @Override
    public void keyReleased(KeyEvent ke) {}

    @Override
    public void mouseClicked(MouseEvent me) {
        Utils.handleMouseButton(me);
    }

    @Override
    public void mousePressed(MouseEvent me) {}
    @Override
    public void mouseExited(MouseEvent me) {}
    @Override
    public void mouseEntered(MouseEvent me) {}
    @Override
    public void mouseReleased(MouseEvent me) {}
}
