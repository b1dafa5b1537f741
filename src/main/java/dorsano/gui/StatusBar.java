package dorsano.gui;

import dorsano.layers.FilterLayer;
import dorsano.layers.InputLayer;
import dorsano.layers.Layer;
import dorsano.layers.sprav.SpravFieldWindow;
import dorsano.layers.sprav.SpravLayer;
import dorsano.layers.sprav.SpravScrollBar;
import dorsano.layers.text.TextLayer;
import dorsano.main.AppState;
import dorsano.main.MainFrame;
import dorsano.main.MainPanel;
import dorsano.main.Utils;
import dorsano.net.tasks.RequestThread;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Status Bar is a small Panel at the bottom of the window which displays
 * messages to the user.
 * 
 *        <ul>
 *        <li> This Panel listens for mouse events and toggles its display or
 *        shows who is online when clicked by the user.
 *        <li> This Panel also THREADs to provide animation to the user to let
 *        them know the system is in a BUSY mode processing.
 *        <li> This Panel also controls the display of the progress bar, which
 *        animates in the bottom right corner of the screen.
 *        </ul>
 */
public final class StatusBar extends JPanel implements MouseListener,
    MouseMotionListener, Runnable {
  // ///////////////////////////////////////////////////////////////////////////////////////
  // FIELDS
  // ///////////////////////////////////////////////////////////////////////////////////////
  private String                    message     = "";
  private Color                     foreColor   = Color.black;
  private Color                     backColor   = Color.white;
  private MainPanel                 mainPanel   = null;

  private Thread                    thread      = null;
  private volatile boolean          flagRun     = true;

  boolean                           showTimes   = true;

  /**
   * Frame 0 of busyIcons; the animation returns to it when it stops.
   */
  private ImageIcon                 idleIcon    =
                                                    new ImageIcon(MainPanel.class
                                                        .getResource("pics/idle-icon.png"));
  private int                       busyFrame   = 0;
  /**
   * Index 0 is the idle icon and indexes 1 to 15 hold busy-icon0 to busy-icon14, so the array must
   * keep 16 slots.
   */
  private java.awt.Image            busyIcons[] = new java.awt.Image[16];
  public JProgressBar               progressBar = new JProgressBar(0, 100);
  private long                      elapsedMillis = 0;

  public   StatusButton             feedbackLight = 
    new StatusButton();

  private java.awt.Image            winLcd65    =
                                                    (new ImageIcon(
                                                        MainPanel.class
                                                            .getResource("pics/win_lcd_65.png"))).getImage();
  private java.awt.Image            winLcd40    =
                                                    (new ImageIcon(
                                                        MainPanel.class
                                                            .getResource("pics/win_lcd_40.png"))).getImage();
  private java.awt.Image            winLcd25Red =
                                                    (new ImageIcon(
                                                        MainPanel.class
                                                            .getResource("pics/win_lcd_25_red.png"))).getImage();
  public java.awt.Image             lcd65       =
                                                    (new ImageIcon(
                                                        MainPanel.class
                                                            .getResource("pics/lcd_65.png"))).getImage();
  private java.awt.Image            lcd40       =
                                                    (new ImageIcon(
                                                        MainPanel.class
                                                            .getResource("pics/lcd_40.png"))).getImage();
  private java.awt.Image            lcd25Red    =
                                                    (new ImageIcon(
                                                        MainPanel.class
                                                            .getResource("pics/lcd_25_red.png"))).getImage();

  private static java.awt.Image     windowsStatusBlack =
    (new ImageIcon(
        MainPanel.class
            .getResource("pics/windows_status_black.png"))).getImage();
  public static java.awt.Image     windowsStatusBlue =
    (new ImageIcon(
        MainPanel.class
            .getResource("pics/windows_status_blue.png"))).getImage();
  public static java.awt.Image     windowsStatusNavy =
    (new ImageIcon(
        MainPanel.class
            .getResource("pics/windows_status_navy.png"))).getImage();
  public static java.awt.Image     windowsStatusGray =
    (new ImageIcon(
        MainPanel.class
            .getResource("pics/windows_status_gray.png"))).getImage();

  private static java.awt.Image     peopleWorkIcon =
                                                     (new ImageIcon(
                                                        MainPanel.class
                                                            .getResource("pics/peopleWork.png"))).getImage();
  private MemorySampler      memorySampler = null;
  private boolean hovering = false;

  // samples drawn as a graph when the times are hidden
  int[]                             minValues     = null;
  int[]                             maxValues     = null;
  int[]                             sumValues     = null;
  int                               selectedIndex = 0;
  int                               scale         = 0;

  // ///////////////////////////////////////////////////////////////////////////////////////
  // CONSTRUCTOR
  // ///////////////////////////////////////////////////////////////////////////////////////
  /**
   * Construct a status bar component.
   * 
   * @param panel
   *        the main panel of the application
   */
  public StatusBar(final MainPanel panel) {

    this.mainPanel = panel;
    
    // No layout manager
    this.setLayout(null);
    
    this.add(this.progressBar);
    this.add(this.feedbackLight);

    this.busyIcons[0] = this.idleIcon.getImage();
    for (int i = 0; i < 15; i++) {
      this.busyIcons[i + 1] =
          (new ImageIcon(MainPanel.class.getResource("pics/busy-icon" + i + ".png"))).getImage();
    }
    this.setBackground(this.backColor);
    this.setForeground(this.foreColor);
    this.setVisible(true);
    
    this.addMouseListener(this);
    this.addMouseMotionListener(this);
    
    memorySampler = new MemorySampler(this);
    
  }

  // ///////////////////////////////////////////////////////////////////////////////////////
  // METHODS
  // ///////////////////////////////////////////////////////////////////////////////////////
  public final void resize() {
    // Applet mode shifts the bar 35 px lower. In Vista style the bar is 30 px high and starts 66 px
    // above the panel bottom; otherwise it is 20 px high and starts 56 px above it.
    int r = 0;
    if (AppState.runMode.equals("Applet")) r = 35;

    if (AppState.vistaStyle == true) {
      this.setBounds(0, this.mainPanel.getHeight() - 56 - 10 + r, this
          .mainPanel.getWidth(), 30);
      this.progressBar
          .setBounds(this.getWidth() - 140, 7, 100, 17);
      this.feedbackLight.setBounds(this.getWidth() - 160, 7, 16, 16);
    } else {
      this.setBounds(0, this.mainPanel.getHeight() - 56 + r, this
          .mainPanel.getWidth(), 20);
      this.progressBar.setBounds(this.getWidth() - 140, 2, 100, 17);
      this.feedbackLight.setBounds(this.getWidth() - 160, 2, 17, 17);
    }
    // The style switch button is repositioned along with the bar, so toggleStyle gets both from this one
    // call.
    MainFrame.mainPanel.styleSwitchButton.resize();
  }

  /**
   * Paint the component.
   */
  @Override
  protected final void paintComponent(Graphics g) {
    super.paintComponent(g);
 
    if (AppState.vistaStyle == true) {
      // One extra tile covers the remainder. For example, a width of 250 draws 3 tiles, 300 px in
      // all.
      int l = this.getWidth() / 100 + 1;
      int offsetY = 0;
      for (int i = 0; i < l; i++) {
        g.drawImage(StatusBar.windowsStatusBlack, i * 100, offsetY, null);
      }
      g.drawImage(this.busyIcons[this.busyFrame], this.getWidth() - 35, 6,
          null);

      if (this.message != null && !this.message.isEmpty()) {
        g.setColor(Color.white);
        g.drawString(this.message, 10, 21);
      }
    } else {
      g.drawImage(this.busyIcons[this.busyFrame], this.getWidth() - 35, 1,
          null);

      // Clears only the message area, which ends 530 px before the right edge so it does not paint
      // over the widgets there. showMessageImmediately repaints the same rectangle.
      g.setColor(this.backColor);
      g.fillRect(1, 1, this.getWidth() - 530, 20);

      if (this.message != null && !this.message.isEmpty()) {
        g.setColor(this.foreColor);
        g.drawString(this.message, 10, 17);
      }
    }
    
    {
      int x = this.getWidth() - 200 - 5;

      // Under 1000 ms this shows milliseconds, for example " 250ms". From 1000 to 59999 it shows
      // seconds, so 2500 becomes " 2.50s". From 60000 it shows minutes, so 90000 becomes "
      // 1.50m".
      String msg = String.format(" %1$3dms", this.elapsedMillis);

      if (this.elapsedMillis > 999 && this.elapsedMillis < 60000) {
        msg = String.format(" %1$2.2fs", ((double) this.elapsedMillis / 1000.0));
      }
      if (this.elapsedMillis >= 60000) {
        msg = String.format(" %1$2.2fm", ((double) this.elapsedMillis / 60000.0));
      }

      int yOffset = 0;
      if (AppState.vistaStyle == true) {
        yOffset = 5;
        g.drawImage(this.winLcd40, x, 5, null);
        g.setColor(Color.white);
      } else {
        g.drawImage(this.lcd40, x, 0, null);
        g.setColor(this.foreColor);
      }
      g.drawString(msg, x + 3, 15 + yOffset);
    }

    // Without a session, only the message, busy icon and elapsed time are drawn. The style switch
    // button, the timers or graph, and the request count are skipped.
    if (AppState.sessionName.isEmpty()) return;
    
    // Painting makes the style switch button visible as a side effect, the first time a session exists.
    if (!MainFrame.mainPanel.styleSwitchButton.isVisible()) {
      MainFrame.mainPanel.styleSwitchButton.setVisible(true);
    }

    if (this.showTimes == true) {
      g.setColor(this.backColor);
      int start = this.getWidth() - 500;
      int yOffset = 0;
      if (AppState.vistaStyle == true) {
        yOffset = 5;
        // This hover box sits at width-532 and is 20 px wide. It matches the who-is-online hit
        // zone used in mouseMoved and mouseClicked.
        if (this.hovering) {
          g.setColor(Color.darkGray);
          g.fill3DRect(start - 32, 6, 20, 18, true);
        }
      } else {
        g.fillRect(start - 30 - 25, 1, 300, 20);
      }
      g.drawImage(StatusBar.peopleWorkIcon, start - 30, 3 + yOffset, 16, 16, null);
      String msg = Utils.formatSize(AppState.lastSent);
      String msg2 = Utils.formatSize(AppState.totalSent);

      if (AppState.vistaStyle == true) {
        g.drawImage(this.winLcd65, start, 0 + yOffset, null);
        g.drawImage(this.winLcd65, start + 65, 0 + yOffset, null);
        g.setColor(Color.white);
      } else {
        g.drawImage(this.lcd65, start, 0 + yOffset, null);
        g.drawImage(this.lcd65, start + 65, 0 + yOffset, null);
        g.setColor(this.foreColor);
      }

      // "T" labels the characters sent in the last exchange and in all; "R" below labels those
      // received. Each value sits in its own 65 px LCD image.
      g.drawString("T", start - 7, 15 + yOffset);
      g.drawString(msg, start + 15, 15 + yOffset);
      g.drawString(msg2, start + 70, 15 + yOffset);

      start += 140;

      msg = Utils.formatSize(AppState.lastReceived);
      msg2 = Utils.formatSize(AppState.totalReceived);

      if (AppState.vistaStyle == true) {
        g.drawImage(this.winLcd65, start, 0 + yOffset, null);
        g.drawImage(this.winLcd65, start + 65, 0 + yOffset, null);
        g.setColor(Color.white);
      } else {
        g.drawImage(this.lcd65, start, 0 + yOffset, null);
        g.drawImage(this.lcd65, start + 65, 0 + yOffset, null);
        g.setColor(this.foreColor);
      }

      g.drawString("R", start - 7, 15 + yOffset);
      g.drawString(msg, start + 5, 15 + yOffset);
      g.drawString(msg2, start + 70, 15 + yOffset);
    } else {
      g.setColor(this.backColor);
      int start = this.getWidth() - 500;
      int yOffset = 0;
      if (AppState.vistaStyle == true) {
        yOffset = 5;
        if (this.hovering) {
          g.setColor(Color.darkGray);
          g.fill3DRect(start - 32, 6, 20, 18, true);
        }
      } else {
        g.fillRect(start - 30 - 25, 1, 300, 20);
      }
      g.drawImage(SpravFieldWindow.peopleImage, start - 30, 3 + yOffset, 16, 16, null);

      // The spread between max and min of the selected sample, shown in thousands using integer
      // division.
      String msg = "" + ((maxValues[selectedIndex] - minValues[selectedIndex]) / 1000);

      if (AppState.vistaStyle == true) {
        g.drawImage(this.winLcd40, start - 10, 0 + yOffset, null);
        g.setColor(Color.white);
        g.drawString(msg, start - 5, 15 + yOffset);
        
        g.drawImage(this.winLcd40, start + 230, 0 + yOffset, null);
      } else {
        g.drawImage(this.lcd40, start - 10, 0 + yOffset, null);
        g.setColor(Color.red);
        g.drawString(msg, start - 5, 15 + yOffset);
        
        g.drawImage(this.lcd40, start + 230, 0 + yOffset, null);
        g.setColor(Color.green.darker());
      }
      // The sum of the selected sample, also shown in thousands.
      int sum = (int) (sumValues[selectedIndex]/1000);
      g.drawString("" + sum, start + 235, 15 + yOffset);
      
      // Each sample is one pixel column, starting at start+31, with its baseline at y=18. Values
      // are scaled so that scale maps to 17 px; a value of scale/2 gives 8 px. Green is the sum,
      // red the max, and yellow runs down from the top of max by the min height.
      for (int i = 0; i < memorySampler.sampleCount; i++) {
        int vmin = (int) ((17 * (double)minValues[i]/(double)scale));
        int vmax = (int) ((17 * (double)maxValues[i]/(double)scale));
        int vsum = (int) ((17 * (double)sumValues[i]/(double)scale));
        g.setColor(Color.green.darker());
        g.drawLine(start + i + 31, 18 + yOffset, start + i + 31, 18 - vsum + yOffset);
        g.setColor(Color.red);
        g.drawLine(start + i + 31, 18 + yOffset, start + i + 31, 18 - vmax + yOffset);
        g.setColor(Color.yellow);
        g.drawLine(start + i + 31, 18 - vmax + yOffset, start + i + 31, 18 - vmax + vmin + yOffset);
      }
    }

    // ***************************************************
    // Show outstanding requests
    // ***************************************************
    {

      int x = this.getWidth() - 220 - 10;
      int yOffset = 0;
      if (AppState.vistaStyle == true) {
        yOffset = 5;
        g.drawImage(this.winLcd25Red, x, 5, null);
        g.setColor(Color.white);
      } else {
        g.drawImage(this.lcd25Red, x, 0, null);
        g.setColor(this.foreColor);
      }

      // The count is drawn only while requests are pending, so an idle bar shows an empty box.
      if (RequestThread.pending.size() > 0) {
        g.drawString("" + RequestThread.pending.size(), this.getWidth() - 220,
            15 + yOffset);
      }
    }
  }

  /**
   * Start the animation and set the mode to busy.
   */
  public final void startProgress() {

    // The bounds are reset here, at the place resize gives the bar in the current style, because
    // an indeterminate bar needs its size before the animation starts.
    this.progressBar.setBounds(this.getWidth() - 140, AppState.vistaStyle ? 7 : 2, 100, 17);
    this.progressBar.setIndeterminate(true);

    // At most one animation thread runs. The flag is set here, so a stopProgress call made before
    // the new thread runs still ends it, and a thread that has not yet seen an earlier stop keeps
    // running. run() clears the field under the same lock when it ends, so a later call starts a
    // new one.
    synchronized (this) {
      this.flagRun = true;
      if (this.thread == null) {
        this.thread = new Thread(this);
        this.thread.start();
      }
    }
  }
   
  
  /**
   * Stop the animation thread and set the mode to idle.
   */
  public final void stopProgress() {
    // The animation thread sees this only after its current 50 ms sleep. It then shows the idle
    // frame and exits.
    this.flagRun = false;
    this.progressBar.setIndeterminate(false);
    this.progressBar.setValue(0);
  }

  /**
   * Show a message in the status bar.
   * 
   * @param msg
   *        the message
   */
  public final void showMessage(String msg) {
    this.message = msg;
    repaint();
  }

  /**
   * Show a message in the status bar and force it to update
   * 
   * @param msg
   *        the message
   */
  public final void showMessageImmediately(String msg) {
    this.message = msg;
    // status bar is drawn immediately
    paintImmediately(1, 1, this.getWidth() - 530, this.getHeight());
  }

  /**
   * Refreshes the appearance of the status bar
   */
  public final void refresh() {
    repaint();
  }
  
  public final void setElapsedTime(long millis) {
    this.elapsedMillis = millis;
    repaint();
  }

  /**
   * Show the progress for the process via a percentage amount.
   * 
   * @param per
   *        a value from 0% to 100%
   */
  public final void setProgress(int per) {
    this.progressBar.setValue(per);
  }

  /**
   * Show the progress for the process via a percentage amount.
   * 
   * @param per
   *        a value from 0% to 100%
   */
  public final void setProgressImmediately(int per) {
    // Indeterminate mode is cleared and the range is reset to 0–100, so per is shown as a
    // percentage whatever startProgress set before.
    this.progressBar.setIndeterminate(false);
    this.progressBar.setMinimum(0);
    this.progressBar.setMaximum(100);
    this.progressBar.setValue(per);

    this.progressBar.paintImmediately(0, 0, this.progressBar.getWidth(),
        this.progressBar.getHeight());
  }

  /**
   * Show the progress for the process via a text description in the status bar.
   * 
   * @param txt
   *        a description of the progress
   */
  public final void setProgressText(String txt) {
    // Null or empty text hides the string instead of painting an empty label.
    if (txt == null || txt.isEmpty()) {
      this.progressBar.setStringPainted(false);
    } else {
      this.progressBar.setStringPainted(true);
      this.progressBar.setString(txt);
    }
    this.progressBar.paintImmediately(0, 0, this.progressBar.getWidth(),
        this.progressBar.getHeight());
  }

  /**
   * Animation: busy icon
   */
  @Override
  public final void run() {
    long startTime = System.currentTimeMillis();
    while (true) {
      synchronized (this) {
        if (!this.flagRun) {
          this.thread = null;
          break;
        }
      }
      this.busyFrame = this.busyFrame + 1;
      // Cycles frames 1 to 15. Frame 0 is reserved for the idle state.
      if (this.busyFrame > 15) this.busyFrame = 1;
      
      // Elapsed time is measured from the start of this thread, not from the first startProgress
      // call.
      elapsedMillis = System.currentTimeMillis()-startTime;

      repaint();
      try {
        // 50 ms gives about 20 frames per second. An interrupt is ignored, and only flagRun ends
        // the loop.
        Thread.sleep(50);
      } catch (Exception v) {
      }
    }
    this.busyFrame = 0;
    repaint();
  }

  @Override
  public final void mouseClicked(MouseEvent e) {
    if (AppState.sessionName.isEmpty()) {
      return;
    }    
    
    // The who-is-online icon zone, x from width-530 to width-510 with both ends exclusive. It
    // responds only to the left button.
    if (e.getX() > this.getWidth() - 530 && e.getX() < this.getWidth() - 510) {
      if (e.getButton() == MouseEvent.BUTTON1) {
        SpravLayer.showLockOwners((Layer) null);
      }
    }
    
    // Any button in this zone flips between the timers and the sample graph.
    if (e.getX() > this.getWidth() - 510 && e.getX() < this.getWidth() - 310) {
      this.showTimes = !this.showTimes;
      this.repaint();
    }
    
  }

  @Override
  public final void mousePressed(MouseEvent e) {

  }

  /**
   * Respond to mouse events.
   * 
   * @param e
   *        mouse event
   */
  @Override
  public final void mouseReleased(MouseEvent e) {
  }

  /**
   * Respond to mouse events.
   * 
   * @param e
   *        mouse event
   */
  @Override
  public final void mouseEntered(MouseEvent e) {
  }

  /**
   * Respond to mouse events.
   * 
   * @param e
   *        mouse event
   */
  @Override
  public final void mouseExited(MouseEvent e) {
    // Clears the hover box and tooltip when the pointer leaves while inside the who-is-online
    // zone.
    if (this.hovering) {
      this.hovering = false;
      this.setToolTipText(null);
      this.repaint();
    }
  }
  
  public final void toggleStyle() {
    // The mode is flipped first, because resize, the layer methods and the colours below all read
    // it.
    AppState.vistaStyle = !AppState.vistaStyle;
    
    this.resize();
    
    // Every layer is set to 10,10 first, then the topmost is set to 0,0 at the end.
    for (int i = 0; i < Utils.getLayers().size(); i++) {
      Layer layer = ((Layer) Utils.getLayers().elementAt(i));
      layer.setWindowsStyle(10,10);
    }

    // Starts at 1, so layer 0 keeps its toolbox state. Only the topmost layer shows its toolbox,
    // and only in Vista style.
    for (int i = 1; i < Utils.getLayers().size(); i++) {
      Layer layer = ((Layer) Utils.getLayers().elementAt(i));
      if (i == Utils.getLayers().size() - 1) {
        layer.controlBar.setVisible(AppState.vistaStyle);
      } else {
        layer.controlBar.setVisible(false);
      }
      
      // These casts depend on layerType matching exactly. A new type string with a different class
      // would be cast wrongly or skipped.
      if (layer.layerType.equals("Table Layer"))    {
        SpravScrollBar bar = ((SpravLayer) layer).scrollBar;
        if (bar != null) {
          bar.resize();
        }
      }
      if (layer.layerType.equals("Input Layer")) {
        ((InputLayer) layer).checkTheStyle();
      }
      if (layer.layerType.equals("Filter Layer")) {
        ((FilterLayer) layer).checkTheStyle();
      }
      if (layer.layerType.equals("Text Layer") || layer.layerType.equals("Html Layer")) {
        ((TextLayer) layer).layoutComponents();
      }
    }
    
    Layer layer = ((Layer) Utils.getLayers().lastElement());
    layer.setWindowsStyle(0,0);
    
    if (AppState.vistaStyle == true) {
      MainFrame.mainPanel.background.setBackground(Color.white);
      MainFrame.mainPanel.styleSwitchButton.setToolTipText("Switch to MS DOS style");
    } else {
      MainFrame.mainPanel.background.setBackground(MainFrame.mainPanel.background.backColor);
      MainFrame.mainPanel.styleSwitchButton.setToolTipText("Switch to MS Windows Vista style");
    }
    MainFrame.mainPanel.background.repaint();
  }

  /**
   * Respond to mouse motion events.
   * 
   * @param e
   *        mouse event
   */
  @Override
  public final void mouseDragged(MouseEvent e) {
  }

  /**
   * Respond to mouse motion events.
   * 
   * @param e
   *        mouse event
   */
  @Override
  public final void mouseMoved(MouseEvent e) {
    // hovering over the "Who Is Online" area
    if (e.getX() > this.getWidth() - 530 && e.getX() < this.getWidth() - 510) {
      if (this.hovering == false) {
        this.hovering = true;
        this.setToolTipText("Who Is Online");
        this.repaint();
      }
    } else {
      if (this.hovering == true) {
        this.hovering = false;
        this.setToolTipText(null);
        this.repaint();
      }
    }
  }
}
