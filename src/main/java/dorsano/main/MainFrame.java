package dorsano.main;

import dorsano.user.User;

import java.awt.Container;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * Derived from JFrame. Used to create the application's main frame to hold
 * an instance of MainPanel
 */
public class MainFrame extends JFrame implements KeyListener, MouseListener 
{

    /**
     * Static variable to store current instance of this class.
     */
    public static Container currentFrame = null;

    /**
     * Reference to application's main panel.
     */
    public static MainPanel mainPanel = null;

    public static SafeEventQueue startupHelper = null;

    /**
     * Application's main frame constructor with parameters.
     * @param x Horizontal position of the main frame on screen.
     * @param y Vertical position of the main frame on screen.
     * @param frameWidth Width of the main frame on screen.
     * @param frameHeight Height of the main frame on the screen.
     * @param serverHost The server name.
     * @param applicationName The application name.
     * @param port1 Server port.
     * @param port2 Service port.
     * @param userName The user name.
     * @param password User's password.
     * @param appLabel Application label.
     */
    @SuppressWarnings("OverridableMethodCallInConstructor")
    public MainFrame(int x, int y, int frameWidth, int frameHeight,
                    String serverHost, String applicationName,
                    int port1, int port2,
                    String userName, String password, String appLabel){

        // The look and feel is set before any child is created so they pick it up; if it fails the
        // default one stays.
        try {
            javax.swing.UIManager.setLookAndFeel(
                    javax.swing.UIManager.getSystemLookAndFeelClassName());
            javax.swing.SwingUtilities.updateComponentTreeUI(this);
        } catch (Exception e) {
        }

	AppState.serverHost = serverHost;
	AppState.applicationName = applicationName;
	AppState.userName = userName;
	AppState.password = password;
	AppState.appLabel = appLabel;
        // Ports are kept as strings.
        AppState.port1 = port1 +  "";
        AppState.port2 = port2 + "";

	setBounds(x, y, frameWidth, frameHeight);
	setTitle(AppState.productName);
	// The frame itself does nothing on close; the window listener added below handles it.
	setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
	addWindowListener(new MainFrameWindowCloser(this));
        addComponentListener(new MainFrameResizeListener(this));
	// Null layout: every child needs explicit bounds.
	getContentPane().setLayout(null);
	rootPane = getRootPane();
        // The main panel lives on the root pane's layered pane, so other panels can be stacked
        // above it by layer number.
        mainPanel = new MainPanel(this, rootPane.getLayeredPane(), "MainPanel");
	setVisible(true);
        addKeyListener(this);
        addMouseListener(this);
        // Set only after the frame is visible.
        currentFrame = this;
        startupHelper = new SafeEventQueue();
        // The connection dialog is shown only when the user code asks for it.
        if (User.getUserCode().preStartConnectionDialog()) {
            MainPanel.getMainPanel().showConnectionDialog();
        }
        setFont(new java.awt.Font("Dialog", 0, 12));
   } // public MainFrame(int x, int y, int frameWidth, int frameHeight,

    /**
     * Implementation of KeyListener interface method.
     */
    @Override
    public void keyPressed(KeyEvent ke) {
        // Keys and clicks on the frame are forwarded to Utils.
        Utils.handleKeyPress(ke);
    }

    /**
     * Implementation of KeyListener interface method.
     */
    @Override
    public void keyTyped(KeyEvent ej) {
    }

    /**
     * Implementation of KeyListener interface method.
     */
    @Override
    public void keyReleased(KeyEvent ej) {
    }

    /**
     * Implementation of MouseListener interface method.
     */
    @Override
    public void mouseClicked(MouseEvent ej) {
        Utils.handleMouseButton(ej);
    }

    /**
     * Implementation of MouseListener interface method.
     */
    @Override
    public void mousePressed(MouseEvent ej) {
    }

    /**
     * Implementation of MouseListener interface method.
     */
    @Override
    public void mouseExited(MouseEvent ej) {
    }

    /**
     * Implementation of MouseListener interface method.
     */
    @Override
    public void mouseEntered(MouseEvent ej) {
    }

    /**
     * Implementation of MouseListener interface method.
     */
    @Override
    public void mouseReleased(MouseEvent ej) {
    }

    /**
     * Called when the frame is being closed.
     */
    void frameWindowClosing(WindowEvent we) {
        // Exit goes through MainPanel.logOff (sign out, then exit) rather than disposing the frame.
        MainPanel.logOff();
    }

    /**
     * Called when the frame has been resized; passes the event on to the main panel.
     */
    void frameComponentResized(ComponentEvent ce) {
        // Resize events can arrive before mainPanel is assigned, because the resize listener is
        // added first.
        if (mainPanel != null) {
            mainPanel.resizeTo(ce);
        }
    }


} // public class MainFrame extends JFrame implements KeyListener, MouseListener {
