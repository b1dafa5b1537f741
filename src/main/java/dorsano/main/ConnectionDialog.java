/*
 * Builds a fixed-layout panel of labeled fields for server, application, ports, user and password,
 * places it on the main panel's layered pane, and turns Enter or the Enter button into a sign-in
 * attempt. Fields start with the values in AppState; in applet mode ConnectionFieldUpdater fills
 * them later. The labeled components are handed by name to the user code hook
 * preShowConnectionDialog. submitForm checks that both port fields parse as integers and marks bad
 * ones red. Only when both ports pass does it copy every field into AppState and run a
 * SignInWorker. Cancel and Escape both log off.
 */
package dorsano.main;

import dorsano.net.tasks.SignInWorker;
import dorsano.user.User;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Panel for entering the connection settings and starting a logon.
 */
public final class ConnectionDialog extends JPanel implements KeyListener, MouseListener {

    MainPanel mainPanel = null;
    private Container parentContainer = null;
    private JButton cancelButton;
    private JButton enterButton;
    private JLabel applicationLabel;
    private JLabel passwordLabel;
    private JLabel serverLabel;
    private JLabel serverPortLabel;
    private JLabel feedbackPortLabel;
    private JLabel userLabel;
    JTextField applicationField;
    JPasswordField passwordField;
    JTextField serverField;
    JTextField serverPortField;
    JTextField feedbackPortField;
    JTextField userField;
    /**
     * Maps names such as "TextField User" to the components, so user code can find and change them
     * by name.
     */
    private java.util.Properties fieldRegistry = new java.util.Properties();

    /**
     * ConnectionDialog constructor
     *
     * @param parentContainer container used to center the dialog
     * @param mainPanel the application's main panel
     *
     */
    public ConnectionDialog(Container parentContainer, MainPanel mainPanel) {

        // With no layout manager, every child needs explicit bounds.
        setLayout(null);

        serverLabel = new JLabel();
        serverField = new JTextField();
        applicationLabel = new JLabel();
        applicationField = new JTextField();
        userLabel = new JLabel();
        userField = new JTextField();
        passwordLabel = new JLabel();
        passwordField = new JPasswordField();
        cancelButton = new JButton();
        enterButton = new JButton();

        serverPortLabel = new JLabel("Server Port");
        serverPortField = new JTextField();
        feedbackPortLabel = new JLabel("Feedback Port");
        feedbackPortField = new JTextField();

        // The grid puts labels at x 20 and 360 and fields at x 190 and 530. Rows are at y 20 for
        // server and application, 50 for the ports, 80 for user and password, and 110 for the
        // buttons.
        serverLabel.setBounds(20, 20, 100, 20);
        add(serverLabel);
        serverField.setBounds(190, 20, 150, 20);
        add(serverField);

        applicationLabel.setBounds(360, 20, 150, 20);
        add(applicationLabel);
        applicationField.setBounds(530, 20, 150, 20);
        add(applicationField);

        userLabel.setBounds(20, 80, 100, 20);
        add(userLabel);
        userField.setBounds(190, 80, 150, 20);
        add(userField);

        passwordLabel.setBounds(360, 80, 150, 20);
        add(passwordLabel);
        passwordField.setBounds(530, 80, 150, 20);
        add(passwordField);

        cancelButton.setBounds(20, 110, 150, 20);
        add(cancelButton);
        enterButton.setBounds(530, 110, 150, 20);
        add(enterButton);

        serverPortLabel.setBounds(20, 50, 100, 20);
        add(serverPortLabel);
        serverPortField.setBounds(190, 50, 150, 20);
        add(serverPortField);

        feedbackPortLabel.setBounds(360, 50, 100, 20);
        add(feedbackPortLabel);
        feedbackPortField.setBounds(530, 50, 150, 20);
        add(feedbackPortField);

        // These texts replace the ones given to the port labels' constructors, so the second port
        // shows as "Service Port:".
        serverPortLabel.setText("Server Port:");
        feedbackPortLabel.setText("Service Port:");
        serverLabel.setText("Server Name:");
        applicationLabel.setText("Application Name:");
        passwordLabel.setText("Password:");
        userLabel.setText("User Name :");

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new CancelButtonForwarder(this));

        enterButton.setText("Enter");
        enterButton.addActionListener(new EnterButtonForwarder(this));

        addMouseListener(this);

        this.mainPanel = mainPanel;
        this.parentContainer = parentContainer;
        // Every field and both buttons forward keys here, so Enter and Escape work wherever focus
        // is.
        enterButton.addKeyListener(this);
        cancelButton.addKeyListener(this);
        applicationField.addKeyListener(this);
        serverField.addKeyListener(this);
        serverPortField.addKeyListener(this);
        feedbackPortField.addKeyListener(this);
        userField.addKeyListener(this);
        passwordField.addKeyListener(this);
        // In applet mode ConnectionFieldUpdater fills the fields, queued with invokeLater rather
        // than run here, so the hook at the end of this constructor can run before the fields hold
        // values.
        if (AppState.runMode.equals("Applet")) {
            ConnectionFieldUpdater cfu = new ConnectionFieldUpdater(this);
            SwingUtilities.invokeLater(cfu);
        } else {
            // AppState.port1 and port2 hold the ports as text; submitForm later stores the parsed
            // numbers in serverPort and feedbackPort.
            applicationField.setText(AppState.applicationName);
            serverField.setText(AppState.serverHost);
            serverPortField.setText(AppState.port1);
            feedbackPortField.setText(AppState.port2);
            userField.setText(AppState.userName);
            passwordField.setText(AppState.password);
        }
        int h = this.parentContainer.getHeight();
        // Centered horizontally and raised 110 px above the vertical center: for a 1000 x 800
        // parent, x = (1000 - 700) / 2 = 150 and y = (800 - 140) / 2 - 110 = 220.
        setBounds((this.parentContainer.getWidth() - 700) / 2, (h - 140) / 2 - 110, 700, 150);
        this.setBackground(this.mainPanel.background.getBackground());
        // Added at layer 2000 of the layered pane, so it paints above components on lower layers.
        this.mainPanel.layeredPane.add(this, Integer.valueOf(2000));
        
        fieldRegistry.put("Label Application", applicationLabel);
        fieldRegistry.put("Label Server", serverLabel);
        fieldRegistry.put("Label Server Port", serverPortLabel);
        fieldRegistry.put("Label Feedback Port", feedbackPortLabel);
        fieldRegistry.put("Label User", userLabel);
        fieldRegistry.put("Label Password", passwordLabel);
        fieldRegistry.put("TextField Application", applicationField);
        fieldRegistry.put("TextField Server", serverField);
        fieldRegistry.put("TextField Server Port", serverPortField);
        fieldRegistry.put("TextField Feedback Port", feedbackPortField);
        fieldRegistry.put("TextField User", userField);
        fieldRegistry.put("PasswordField Password", passwordField);
        fieldRegistry.put("Enter Button", enterButton);
        fieldRegistry.put("Cancel Button", cancelButton);
        // Runs after every component is built, placed and registered, so the user code sees the
        // finished dialog.
        User.getUserCode().preShowConnectionDialog(fieldRegistry);

    } // public ConnectionDialog(Container parentContainer, MainPanel mainPanel) {

    /**
     * Used to read from input fields and to update
     * global variables.
     * Also, trigger a connection attempt.
     */
    final void submitForm() {
        boolean error = false;


        // Colors are reset first, so a field corrected since the last attempt loses its red
        // marking.
        serverPortField.setBackground(Color.white);
        serverPortField.setForeground(Color.black);
        feedbackPortField.setBackground(Color.white);
        feedbackPortField.setForeground(Color.black);

        try {
            // Any text that Integer.parseInt rejects marks the field: empty text, "80a" or a value
            // beyond int range, while "-1" passes. Both ports are checked before the message, so
            // both can be marked at once.
            Integer.parseInt(serverPortField.getText());
        } catch (Exception e) {
            error = true;
            serverPortField.setBackground(Color.red);
            serverPortField.setForeground(Color.white);
        }
        serverPortField.repaint();

        try {
            Integer.parseInt(feedbackPortField.getText());
        } catch (Exception e) {
            error = true;
            feedbackPortField.setBackground(Color.red);
            feedbackPortField.setForeground(Color.white);
        }
        feedbackPortField.repaint();

        if (error) {
            Utils.showMessage("Please check your input");
        } else {
	    // AppState changes only when both ports are valid.
	    AppState.serverHost = serverField.getText();
	    AppState.applicationName = applicationField.getText();
	    AppState.userName = userField.getText();
	    // The password's char array becomes a String in AppState.
	    AppState.password = new String(passwordField.getPassword());
            AppState.serverPort = Integer.parseInt(serverPortField.getText());
            AppState.feedbackPort = Integer.parseInt(feedbackPortField.getText());
            // The connection runs in SignInWorker; the progress listener is added before execute
            // so no update is missed.
            SignInWorker worker = new SignInWorker(this);
            worker.addPropertyChangeListener(new ProgressPropertyListener(this));
            worker.execute();
            
        } // if (error) {
    } // final void submitForm() {

    /**
     * Called when the Cancel button is pressed.
     */
    void cancelButtonPressed(ActionEvent ae) {
        // The event is not read, which is why keyPressed can pass null.
        MainPanel.logOff();
    }

    /**
     * Called when the Enter button is pressed.
     */
    void enterButtonPressed(ActionEvent ae) {
        submitForm();
    }

    /**
     * Implementation of KeyListener method.
     *
     * @param ke - key event
     */
    @Override
    public final void keyPressed(KeyEvent ke) {

        // Enter submits from any registered component, the Cancel button included.
        if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
            submitForm();
        }
        // Escape does what the Cancel button does.
        if (ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
            cancelButtonPressed(null);
        }
   }

    /**
     * Implementation of KeyListener method.
     */
    @Override
    public final void keyReleased(KeyEvent ke) {
    }

    /**
     * Implementation of KeyListener method.
     */
    @Override
    public final void keyTyped(KeyEvent ke) {
    }

    /**
     * Implementation of MouseListener method.
     */
    @Override
    public final void mouseClicked(MouseEvent me) {
    }
    
    /**
     * Implementation of MouseListener method.
     */
    @Override
    public final void mousePressed(MouseEvent me) {
    }

    /**
     * Implementation of MouseListener method.
     */
    @Override
    public final void mouseReleased(MouseEvent me) {
    }

    /**
     * Implementation of MouseListener method.
     */
    @Override
    public final void mouseEntered(MouseEvent me) {
    }

    /**
     * Implementation of MouseListener method.
     */
    @Override
    public final void mouseExited(MouseEvent me) {
    }
    
    /**
     * Paints the panel with a rounded black border.
     *
     * @param gr graphics context
     *
     */
    @Override
    protected final void paintComponent(Graphics gr) {

        super.paintComponent(gr);
        gr.setColor(Color.black);
        // The border starts 10 px down and is 20 px shorter than the panel, leaving 10 px above
        // and below it; its corners use 20 px arcs.
        gr.drawRoundRect(0, 10, getWidth() - 1, getHeight() - 20, 20, 20);
    }

}
