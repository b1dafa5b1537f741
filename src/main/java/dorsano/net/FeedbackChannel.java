/*
 * Keeps one socket connection to the server's feedback port and, on its own daemon thread, reads
 * length-prefixed messages, decodes them with ZipCodec and acts on each one according to its first
 * entry. The socket and streams are static, and FeedbackPinger writes its pings through out. The
 * status button is the shared state: connect sets pinging, FeedbackPinger sets connected and sends
 * pings, the echo handling sets connected again, and status 0 marks a lost connection. start()
 * retries the connection every 3 s until it succeeds, and ping replies and content changes are
 * handed to the Swing event thread.
 */
package dorsano.net;

import dorsano.gui.StatusButton;
import dorsano.layers.Layer;
import dorsano.layers.docs.DocsLayer;
import dorsano.layers.sprav.SpravLayer;
import dorsano.layers.sprav.SpravRecord;
import dorsano.main.AppState;
import dorsano.main.Utils;
import dorsano.user.User;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.swing.SwingUtilities;

public final class FeedbackChannel extends Thread implements ActionListener {
  /**
   * Set by FeedbackPinger when it sends a ping, and compared with the stamp in the echo.
   */
  long pingSentTime = 0L;
  private int port = 0;

  StatusButton status = null;
  /**
   * Connect timeout in milliseconds.
   */
  private static int connectTimeout = 10000;

  /**
   * Keeps the read loop going; when cleared, the loop ends without a reconnect.
   */
  public boolean flagRun = false;

  private FeedbackPinger feedbackThread = null;
  static FeedbackChannel instance = null;
  private static InetAddress address = null;
  private static InetSocketAddress socketAddress = null;
  private static Socket socket = null;
  /**
   * Shared with FeedbackPinger, which writes its pings through it.
   */
  static PrintWriter out = null;
  private static BufferedReader in = null;

  private FeedbackChannel(int port) {
    this.port = port;
    // The new channel registers itself in AppState when it is constructed.
    AppState.feedbackChannel = this;
  }

  public static void start(int serverPort, StatusButton statusBtn) {
    // A reconnect replaces the light's listener, so one click still toggles pinging once.
    statusBtn.removeActionListener(instance);
    instance = new FeedbackChannel(serverPort);
    instance.status = statusBtn;
    instance.status.addActionListener(instance);
    boolean connectedOK = instance.connect();

    // Blocks the caller until a connection succeeds, retrying every 3 s.
    while (!connectedOK) {
      try {
        Thread.sleep(3000L);
      } catch (Exception ee) {
      }
      connectedOK = instance.connect();
    }
  }

  private boolean connect() {
    try {
      // The host name comes from AppState.serverHost.
      address = InetAddress.getByName(AppState.serverHost);
      socketAddress = new InetSocketAddress(address, this.port);
      socket = new Socket();
      socket.connect(socketAddress, FeedbackChannel.connectTimeout);
      out = new PrintWriter(socket.getOutputStream());
      in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      // The thread starts only after both streams are open, and after pinging is shown, so the
      // connected status that its new pinger sets is the one the pinger's first turn sees. Any
      // failure sets status 0 and returns false.
      instance.status.setStatus(StatusButton.STATUS_PINGING);
      instance.setDaemon(true);
      instance.start();
    } catch (Exception e) {
      instance.status.setStatus(0);
      return false;
    }
    return true;
  }

  @Override
  public final void run() {
    if (instance.feedbackThread != null) {
      this.flagRun = false;
      try {
        instance.feedbackThread.interrupt();
      } catch (Exception e) {
      }
      try {
        instance.join();
      } catch (Exception e) {
      }
    }
    // The pinger is created here, so pinging starts only once the reader thread is running.
    this.flagRun = true;
    instance.feedbackThread = new FeedbackPinger(instance);
    while (this.flagRun) {
      // While disconnected, the reader leaves the stream alone and checks the status again every 5
      // s.
      if (instance.status.getStatus() == 0) {
        try {
          sleep(5000L);
        } catch (Exception e) {
        }
      } else {
        try {
          // Each message is a length line followed by that many characters
          String line = in.readLine();
          // The end of the stream ends the loop; blank length lines are skipped.
          if (line == null) {
            break;
          }
          if ((line != null) && !line.isEmpty()) {
            int bodyLength = Integer.parseInt(line);
            // The body is read in chunks of at most 8192 chars until the announced length is
            // reached; a 20000-char body needs at least three reads, such as 8192, 8192 and 3616.
            // An early end of stream leaves a shorter body.
            char[] buffer = new char[Math.min(bodyLength, 8192)];
            StringBuilder body = new StringBuilder(buffer.length);
            int offset = 0;
            while (offset < bodyLength) {
              int read = in.read(buffer, 0, Math.min(buffer.length, bodyLength - offset));
              if (read < 0) {
                break;
              }
              body.append(buffer, 0, read);
              offset += read;
            }
            String request = body.toString();
            // totalReceived grows by the body plus the length line: 500 + 3 = 503.
            AppState.lastReceived = request.length() + line.length();
            AppState.totalReceived += AppState.lastReceived;
            Utils.refreshMainPanel();
            String[] contentDecoded = ZipCodec.decode(request, -1);
            // A ping echo carrying the last sent stamp schedules PingOkTask; any other stamp
            // schedules PingFailTask.
            if (contentDecoded[0].startsWith("Feedback Ping")) {
              final String pt = contentDecoded[1];
              if (pt.equals("" + instance.pingSentTime)) {
                SwingUtilities.invokeLater(new PingOkTask(this));
                continue;
              }
              SwingUtilities.invokeLater(new PingFailTask(this));
              continue;
            }
            // Every message other than a ping must have at least three entries, since entry 2 is
            // unescaped here.
            contentDecoded[2] = Utils.unescapeQuotes(contentDecoded[2]);
            // Lock messages are applied on this reader thread, while content changes go to the
            // event thread.
            if (contentDecoded[0].equals("Lock Record To Edit")) {
              handleLockRecord(contentDecoded);
              continue;
            }
            if (contentDecoded[0].equals("Unlock Record To Edit")) {
              handleUnlockRecord(contentDecoded);
              continue;
            }
            if (contentDecoded[0].equals("Enter Lock State Changed")) {
              handleEnterLockStateChanged(contentDecoded);
              continue;
            }
            if (contentDecoded[0].equals("Content Changed")) {
              SwingUtilities.invokeLater(new ContentChangedTask(this, contentDecoded));
              continue;
            }
            // Design changes from this session are ignored; changes from other sessions flash the
            // light and reload the named layer's design, and any error is swallowed.
            if (contentDecoded[0].equals("Design Changed")) {
              try {
                final String session = contentDecoded[1];
                final String layer = contentDecoded[2];
                if (!AppState.sessionName.equals(session)) {
                  flashStatus();
                  Layer lt = Utils.getLayerByName(layer);
                  if (lt != null)
                  {
                    lt.reloadDesign(contentDecoded);
                  }
                }
              } catch (Exception e) {
              }
              continue;
            }
            // Server shutdown and restart only show a message, and unknown commands are skipped.
            if (contentDecoded[0].equals("Shut Down Server")) {
              Utils.showMessage("Server has been SHUTDOWN");
              continue;
            }
            if (contentDecoded[0].equals("Restart Server")) {
              Utils.showMessage("Server has been RESTARTED");
              continue;
            }
          }
        } catch (Exception e) {
          // Any read or parse failure marks the connection as lost and leaves the loop.
          instance.status.setStatus(0);
          break;
        }
      }
    }
    try {
      in.close();
      out.close();
      socket.close();
    } catch (Exception e) {
    }
    // When flagRun was cleared, no reconnect is attempted. Otherwise status 0 makes the pinger
    // reconnect through start(), with a new thread.
    if (!this.flagRun) {
      return;
    }
    instance.status.setStatus(0);
  }

  private static void handleEnterLockStateChanged(String[] contentDecoded) {
    // Entry 4 is a number: 0 clears the record's enter lock, and any other value is stored as its
    // decimal string. Only the first record with the matching id is updated, and a layer that is
    // missing or has no records is left alone.
    String layerName = contentDecoded[2];
    long recordId = Long.parseLong(contentDecoded[3]);
    int editLockChar = Integer.parseInt(contentDecoded[4]);
    Layer lt = Utils.getLayerByName(layerName);
    SpravLayer sl = (SpravLayer)lt;
    if ((sl == null) || (sl.records == null)) {
      return;
    }
    for (int rIdx = 0; rIdx < sl.records.size(); ++rIdx) {
      SpravRecord sr = (SpravRecord)sl.records.elementAt(rIdx);
      if (sr.recordId == recordId) {
        if (editLockChar == 0) {
          sr.enterLock = "";
        } else {
          sr.enterLock = ("" + editLockChar);
        }
        sl.repaint();
        break;
      }
    }
  }

  private static void handleLockRecord(String[] contentDecoded) {
    String session = contentDecoded[1];
    String layerName = contentDecoded[2];
    long recordId = Long.parseLong(contentDecoded[3]);
    
    String recordContent = contentDecoded[5];
    String detailsContent = contentDecoded[6];
    // User code is told about the lock before the record is marked, even when the layer is not
    // loaded.
    User.getUserCode().recordLockStateChanged(layerName, recordId, recordContent, detailsContent, true);
    Layer lt = Utils.getLayerByName(layerName);
    SpravLayer sl = (SpravLayer)lt;
    if ((sl == null) || (sl.records == null)) {
      return;
    }
    for (int rIdx = 0; rIdx < sl.records.size(); ++rIdx) {
      SpravRecord sr = (SpravRecord)sl.records.elementAt(rIdx);
      if (sr.recordId == recordId) {
        // editLock holds the session that locked the record.
        sr.editLock = session;
        sl.repaint();
        break;
      }
    }
  }

  private static void handleUnlockRecord(String[] contentDecoded) {
    String layerName = contentDecoded[2];
    long recordId = Long.parseLong(contentDecoded[3]);
    String recordContent = contentDecoded[5];
    String detailsContent = contentDecoded[6];
    // As in handleLockRecord, user code hears of the unlock first, and then the record's edit lock
    // is cleared.
    User.getUserCode().recordLockStateChanged(layerName, recordId, recordContent, detailsContent, false);
    Layer lt = Utils.getLayerByName(layerName);
    SpravLayer sl = (SpravLayer)lt;
    if ((sl == null) || (sl.records == null)) {
      return;
    }
    for (int rIdx = 0; rIdx < sl.records.size(); ++rIdx) {
      SpravRecord sr = (SpravRecord)sl.records.elementAt(rIdx);
      if (sr.recordId == recordId) {
        sr.editLock = "";
        sl.repaint();
        break;
      }
    }
  }

  private void flashStatus() {
    // The flash runs on the Swing event thread.
    SwingUtilities.invokeLater(new StatusFlashTask(this));
  }

  /**
   * A button click cycles the status. Status 0 goes to pinging with a new pinger (none while still
   * connecting), stopped goes to connected (the pinger sends at its next turn), and any other
   * status goes to stopped. A null event skips restoring keyboard focus.
   */
  @Override
  public final void actionPerformed(ActionEvent e) {
    if (instance.status.getStatus() == 0) {
      // While start() is still connecting there is no pinger yet, and start() retries by itself.
      if (instance.feedbackThread != null) {
        instance.status.setStatus(StatusButton.STATUS_PINGING);
        instance.feedbackThread.flagRun = false;
        instance.feedbackThread.interrupt();
        instance.feedbackThread = new FeedbackPinger(instance);
      }
    } else if (instance.status.getStatus() != StatusButton.STATUS_STOPPED) {
      instance.status.setStatus(StatusButton.STATUS_STOPPED);
    } else {
      instance.status.setStatus(StatusButton.STATUS_CONNECTED);
    }
    if (e != null)
      Utils.restoreKeyboardFocus();
  }

  final void handleContentChanged(String[] contentDecoded) {
    // Runs on the event thread through ContentChangedTask. A change from this session only
    // notifies user code; a change from another session flashes the light and stops there unless
    // user code returns true.
    String session = contentDecoded[1];
    String layerName = contentDecoded[2];
    try {
      if (AppState.sessionName.equals(session)) {
        User.getUserCode().contentChangedInternally(layerName);
      } else {
        flashStatus();
        if (!User.getUserCode().contentChangedExternally(layerName)) {
          return;
        }
        Layer lt = null;
        Layer ot = null;
        lt = Utils.getLayerByName(layerName);
        ot = Utils.getActiveLayer();
        // The layer reloads when it or its input layer is active, and a docs layer also reloads
        // when its filter layer is active; when both conditions hold, it reloads twice. Errors are
        // swallowed.
        if (lt != null) {
          DocsLayer dl = null;
          if ((lt == ot) || 
              (lt.inputLayer == ot)) {
            lt.reloadContent(contentDecoded);
            User.getUserCode().contentUpdatedAsynchronously((SpravLayer)lt);
          }
          if (lt.layerType.equals("Docs Layer")) {
            dl = (DocsLayer)lt;
            if (dl.filterLayer == ot) {
              lt.reloadContent(contentDecoded);
              User.getUserCode().contentUpdatedAsynchronously(dl);
            }
          }
        }
      }
    } catch (Exception e) {
    }
  }
}
