/*
 * Client side of a line-based request and answer exchange with the application server. Each call
 * opens a fresh socket, sends a version line, the length of the ZipCodec-encoded request and the
 * request itself, then reads a length line and exactly that many characters and decodes them into
 * a string array. Sign-in resolves the server address, stores the session fields in AppState and
 * either builds a new application or opens the starting menu layer; later requests carry the
 * stored session name. Failures come back as a one-element array whose text starts with '*', which
 * callers test instead of catching exceptions.
 */
package dorsano.net;

import dorsano.layers.DummyLayer;
import dorsano.layers.Layer;
import dorsano.layers.RecordValue;
import dorsano.layers.access.FieldDescriptor;
import dorsano.layers.menu.MenuLayer;
import dorsano.layers.sprav.SpravFieldWindow;
import dorsano.main.AppState;
import dorsano.main.ConnectionDialog;
import dorsano.main.MainFrame;
import dorsano.main.MainPanel;
import dorsano.main.Utils;
import dorsano.net.tasks.RequestThread;
import dorsano.net.tasks.ResponseListener;
import dorsano.toolbox.ToolBox;
import dorsano.user.OwnerUser;
import dorsano.user.ServerAdminUser;
import dorsano.user.User;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Vector;

import javax.swing.JFrame;

public class ServerClient {

  /**
   * Created in the static initializer, so getInstance never returns null.
   */
  static ServerClient instance = null;
  static {
    instance = new ServerClient();
  }
  /**
   * Start of the current request, overwritten at the start of each talk call and used for the
   * elapsed time shown when it finishes.
   */
  private static long startTime = 0;

  public static ServerClient getInstance() {
    return instance;
  }

  /**
   * Set by signIn and used by openSocket for every later connection; signOut treats a null
   * serverAddress as never signed in.
   */
  public static InetAddress serverAddress = null;
  public static InetSocketAddress socketAddress = null;

  public final void signIn(ConnectionDialog connectDialog) {
    Utils.setWaitCursor();
    try {
      // If the host cannot be resolved, the error is only shown and sign-in still goes on to
      // attempt the request.
      serverAddress = InetAddress.getByName(AppState.serverHost);
    }
    catch (Exception ee) {
      Utils.showMessage("Dialogs : clientLogon : ee = " + ee);
    }
    socketAddress = new InetSocketAddress(serverAddress, AppState.serverPort);
    String[] requests = {
      "Sign in",
      AppState.applicationName,
      AppState.userName,
      AppState.password,
      AppState.lastPage };
    String[] answers = talkToServerWithProgress(requests);
    Utils.setDefaultCursor();
    // On a '*' answer the dialog stays visible and no AppState session field is changed.
    if (answers[0].startsWith("*")) {
      Utils.showMessage("D : " + answers[0]);
      return;
    }
    connectDialog.setVisible(false);

    // Answer positions 0 to 3 and 5 hold session name, starting layer, connection key, user group
    // and client address; index 4 is not read here.
    AppState.sessionName = answers[0];
    AppState.startingLayer = answers[1];
    AppState.connectionKey = answers[2];
    AppState.userGroup = answers[3];
    AppState.clientAddress = answers[5];
    // The connection key picks which user code is installed; an owner gets OwnerUser code only
    // when no application name was given.
    if (AppState.connectionKey.equals("admin")) {
      ServerAdminUser.setUserCode();
      Utils
          .showMessage("Connected to Server as Admin");
    }
    else if (AppState.connectionKey.equals("owner")) {
      if (AppState.applicationName.isEmpty())
        OwnerUser.setUserCode();
      Utils
          .showMessage("Connected to Server as Applications Owner");
    }
    else {
      Utils.showMessage("Connected to Server as User");
    }

    // An empty starting layer and the text 'No Starting Layer' both lead to building a new
    // application, allowed only when FieldDescriptor.isModeB() is true; otherwise only a message
    // is shown.
    if (AppState.startingLayer.length() == 0) {
      if (FieldDescriptor.isModeB()) {
        Utils.showMessage("Connected to Server. Prepearing for construction...");
        ToolBox.createDefaultLayers();
        Utils.showMessage("Connected to Server. Building a new Application");
        new DummyLayer();
      }
      else {
        Utils
            .showMessage("Connected to Server : You have no rights to build Application.");
      }
    }
    else if (AppState.startingLayer.equals("No Starting Layer")) {
      if (FieldDescriptor.isModeB()) {
        ToolBox.createDefaultLayers();
        Utils.showMessage("Connected to Server. Building a new Application");
        new DummyLayer();
      }
      else {
        Utils
            .showMessage("Connected to Server : You have no rights to build Application.");
      }
    }
    else {
      // The menu layer is opened only if the user code's pre-load hook returns true, and the
      // post-load hook runs after it is created.
      if (User.getUserCode().preLoadEntryLayer(AppState.applicationName,
          AppState.startingLayer, AppState.userName, AppState.password)) {
        new MenuLayer(AppState.startingLayer);
        User.getUserCode().postLoadEntryLayer(AppState.applicationName,
            AppState.startingLayer, AppState.userName, AppState.password);
      }
    }
    // Only a non-applet run gets the connection details appended to its window title, in the form
    // 'app@host as user from address'.
    if (!AppState.runMode.equals("Applet")) {
      ((JFrame) MainFrame.currentFrame).setTitle(
          ((JFrame) MainFrame.currentFrame).getTitle() + " : "
              + AppState.applicationName + "@" + AppState.serverHost + " as "
              + AppState.userName + " from " + AppState.clientAddress);
      MainFrame.currentFrame.repaint();
    }
    // The feedback channel starts after any sign-in that got past the '*' check, whichever branch
    // was taken above.
    FeedbackChannel.start(AppState.feedbackPort,
        MainPanel.mainPanel.getStatusBar().feedbackLight);

  }

  public final void signOut() {

    // Without a resolved server address there is no session, so no sign-out request is sent.
    if (serverAddress == null) {
      return;
    }
    Utils.showMessage("Signing out...");
    String[] requests = { "Sign out",
      AppState.sessionName };
    String[] answers = talkToServerWithProgress(requests);
    Utils.showMessage("D : " + answers[0]);

  }

  public static void sendInBackground(Vector<String> sendMessage, ResponseListener responder,
      SpravFieldWindow parent) {
    // Builds a RequestThread from the message, listener and parent window; nothing is returned to
    // the caller.
    new RequestThread(sendMessage, responder, parent);
  }

  public final String[] startLongTransaction() {
    String[] requests = { "Start Long Transaction", AppState.sessionName };
    return talkToServerWithProgress(requests);
  }

  public final void commitLongTransaction() {
    String[] requests = { "Commit Long Transaction", AppState.sessionName};
    talkToServerWithProgress(requests);
  }

  public final void rollbackLongTransaction() {
    String[] requests = { "Rollback Long Transaction", AppState.sessionName};
    talkToServerWithProgress(requests);
  }

  public final String[] lockLayer(Layer layer) {
    String[] requests = { "Lock Layer For Construction",
      AppState.sessionName, layer.layerName };
    return talkToServerWithProgress(requests);
  }

  public final String[] releaseLayerLock(Layer layer) {
    // ToolBox.constructionMode is sent in its string form as the fourth field.
    String[] requests = { "Release Layer Lock",
      AppState.sessionName, layer.layerName, ToolBox.constructionMode + "" };
    return talkToServerWithProgress(requests);
  }

  public final boolean checkNameForDuplicates(String layerName) {
    String[] requests = { "Check Name For Duplicates", AppState.sessionName,
      layerName };
    String[] answers = talkToServerWithProgress(requests);
    // Returns true for any answer starting with '*', so a failed connection also yields true.
    if (answers[0].startsWith("*"))
      return true;
    return false;
  }

  public final String[] talkToServerVector(Vector<String> requestVector) {
    String[] requests = requestVector.toArray(new String[0]);
    return talkToServerWithProgress(requests);
  }

  /**
   * Same exchange as talkToServerWithProgress but without progress updates; it resets the cursor
   * at the end of its normal and connection-failure paths.
   */
  public final String[] talkToServer(String[] requests) {

    startTime = System.currentTimeMillis();
    Socket socket = null;
    PrintWriter out = null;
    BufferedReader in = null;
    String lengthString = null;
    String answer = null;

    String[] answers = null;
    try {
      // openSocket swallows connect errors and returns an unconnected socket, so getOutputStream
      // then throws and the outer catch builds the '*' answer.
      socket = openSocket(0);
      out = new PrintWriter(socket.getOutputStream());
      in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

      try {
        out.println("BDCP 1.0");
        String encodedRequest = ZipCodec.encode(requests);
        out.println(encodedRequest.length());
        out.println(encodedRequest);
        out.flush();

        // The reply is a decimal length line followed by exactly that many characters with no
        // terminator, so reading is looped until the count is reached.
        lengthString = in.readLine();
        int length = Integer.parseInt(lengthString);
        char[] characterBuffer = new char[length];
        int offset = 0;
        int charsRead = in.read(characterBuffer, offset, length);
        // read may return fewer characters than asked, so the loop continues until offset reaches
        // length; if the stream ends first, read returns -1 and the unfilled buffer slots stay
        // zero characters.
        while (charsRead >= 0) {
          offset += charsRead;
          if (offset >= length)
            break;
          charsRead = in.read(characterBuffer, offset, length - offset);
        }
        answer = new String(characterBuffer);

        int q = encodedRequest.length();
        int p = "BDCP 1.0".length();
        int z = ("" + encodedRequest.length()).length();
        // Traffic is counted in characters without line breaks, e.g. a 120-character request gives
        // 8 + 3 + 120 = 131 sent, and a reply with length line '250' gives 3 + 250 = 253 received.
        int sent_amount = p + z + q;
        int received_amount = lengthString.length() + answer.length();

        // что то там записывается в глобальные переменные. показывающие какой
        // объем и проч
        AppState.lastSent = sent_amount;
        AppState.totalSent = AppState.totalSent + sent_amount;
        AppState.lastReceived = received_amount;
        AppState.totalReceived = AppState.totalReceived + received_amount;
        Utils.refreshMainPanel();

        // A limit of -1 keeps trailing empty strings, so an answer ending in empty fields keeps
        // its element count.
        answers = ZipCodec.decode(answer, -1);

      }
      catch (Exception e) {

        // Errors after the streams are open return here at once, skipping quote unescaping, the
        // elapsed-time display and the cursor reset done at the end.
        answers = new String[1];
        answers[0] = "*" + e.toString();
        closeConnection(out, in, socket);
        return answers;
      }
    }
    catch (Exception e) {
      answers = new String[1];
      answers[0] = "*" + e.toString();
    }
    closeConnection(out, in, socket);
    // Quote unescaping is applied to every element, including a '*' error text from the outer
    // catch.
    for (int i = 0; i < answers.length; i++)
      answers[i] = Utils.unescapeQuotes(answers[i]);

    int ms = (int) (System.currentTimeMillis() - startTime);
    Utils.showElapsedTime(ms);

    Utils.setDefaultCursor();
    return answers;
  }

  public final String[] talkToServerWithProgress(String[] requests) {

    startTime = System.currentTimeMillis();
    Socket socket = null;
    PrintWriter out = null;
    BufferedReader in = null;
    String lengthString = null;
    String answer = null;

    String[] answers = null;
    boolean progressShown = false;

    try {
      socket = openSocket(0);
      out = new PrintWriter(socket.getOutputStream());
      in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

      try {
        out.println("BDCP 1.0");
        String encodedRequest = ZipCodec.encode(requests);
        out.println(encodedRequest.length());
        out.println(encodedRequest);
        out.flush();

        lengthString = in.readLine();
        int charsToRead = Integer.parseInt(lengthString);
        char[] characterBuffer = new char[charsToRead];
        int offset = 0;
        int charsRead = in.read(characterBuffer, offset, charsToRead);
        // Progress is the percentage of characters read so far, e.g. 500 of 2000 gives 25; it is
        // never set when the whole reply arrives in the first read.
        while (charsRead >= 0) {
          offset += charsRead;
          if (offset >= charsToRead)
            break;

          // Progress is shown only while more data is still to come
          int procent = (int) (100.0 * offset / charsToRead);
          MainPanel.mainPanel.statusBar.setProgress(procent);
          MainPanel.mainPanel.statusBar.setProgressText(procent + " %");
          progressShown = true;

          charsRead = in.read(characterBuffer, offset, charsToRead - offset);
        }
        answer = new String(characterBuffer);

        int q = encodedRequest.length();
        int p = "BDCP 1.0".length();
        int z = ("" + encodedRequest.length()).length();
        int sent_amount = p + z + q;
        int received_amount = lengthString.length() + answer.length();

        // что то там записывается в глобальные переменные. показывающие какой
        // объем и проч
        AppState.lastSent = sent_amount;
        AppState.totalSent = AppState.totalSent + sent_amount;
        AppState.lastReceived = received_amount;
        AppState.totalReceived = AppState.totalReceived + received_amount;
        Utils.refreshMainPanel();

        answers = ZipCodec.decode(answer, -1);

      }
      catch (Exception e) {
        answers = new String[1];
        // This text marks a failure after the streams were opened; the outer catch uses 'cannot
        // connect' for a failure before that.
        answers[0] = "* talkToServer : no answer : " + e.toString();
        closeConnection(out, in, socket);

        // Progress is cleared here as well because this path returns before the common cleanup
        // below.
        if (progressShown) {
          MainPanel.mainPanel.statusBar.setProgressText("");
          MainPanel.mainPanel.statusBar.setProgress(0);
        }

        return answers;
      }
    }
    catch (Exception e) {
      answers = new String[1];
      answers[0] = "* talkToServer : cannot connect : " + e.toString();
    }

    closeConnection(out, in, socket);

    for (int i = 0; i < answers.length; i++)
      answers[i] = Utils.unescapeQuotes(answers[i]);

    int ms = (int) (System.currentTimeMillis() - startTime);
    Utils.showElapsedTime(ms);

    // Unlike talkToServer, this method leaves the cursor as it is.
    if (progressShown) {
      MainPanel.mainPanel.statusBar.setProgressText("");
      MainPanel.mainPanel.statusBar.setProgress(0);
    }

    return answers;
  }

  public static void closeConnection(PrintWriter out, BufferedReader in,
      Socket socket) {
    // Closes writer, reader, then socket; any exception is ignored, and the closes after a failing
    // one are not attempted.
    try {
      out.flush();
      out.close();
      in.close();
      socket.close();
    }
    catch (Exception e) {
    }
  }

  public static Socket openSocket(int delay) {

    // Always returns a socket, connected or not; failures are only reported through showMessage.
    Socket socket = new Socket();
    try {
      // 1 MiB buffers are requested; the system may grant different sizes.
      socket.setSendBufferSize(1024 * 1024);
      socket.setReceiveBufferSize(1024 * 1024);
      // Per the Socket API, these weights rank bandwidth highest, then latency, then connection
      // time.
      socket.setPerformancePreferences(0, 1, 2);
      // A timeout of 0 waits for the connection without limit.
      socket.connect(socketAddress, 0);
    }
    catch (SocketException e) {
      Utils.showMessage("D : Open Socket : Cannot connect : " + e);
    }
    catch (Exception e) {
      Utils.showMessage("D : getTheSocket : " + e);
    }
    return socket;
  }

  public static void reportLayerChange(Layer oldLayer, Layer newLayer,
      boolean level_up) {

    if (oldLayer == null || newLayer == null)
      return;

    String toLayerName = newLayer.layerName;
    String toLayerType = newLayer.layerType;
    String fromLayerName = oldLayer.layerName;
    String fromLayerType = oldLayer.layerType;

    // Changes into 'Lock Owners 2', out of 'Users Online', into or out of 'Record Lock Owners',
    // and to or from any Input or Filter layer are not reported.
    if (toLayerName.equals("Lock Owners 2")
        || fromLayerName.equals("Users Online"))
      return;
    if (toLayerName.equals("Record Lock Owners")
        || fromLayerName.equals("Record Lock Owners"))
      return;
    if (toLayerType.equals("Input Layer") || fromLayerType.equals("Input Layer"))
      return;
    if (toLayerType.equals("Filter Layer") || fromLayerType.equals("Filter Layer"))
      return;

    String[] request = new String[6];
    request[0] = "Report Changing Layer";
    request[1] = AppState.sessionName;

    if (oldLayer != null)
      request[2] = oldLayer.layerName;
    else
      request[2] = "";

    if (newLayer != null)
      request[3] = newLayer.layerName;
    else
      request[3] = "";

    // Field 4 carries a record id or stays empty; field 5 is the direction as 'true' or 'false'.
    request[4] = "";
    request[5] = level_up + "";

    // Going up reports the active record of the layer being left, going down that of the layer
    // entered, either one only for a Table Layer that has records.
    if (level_up) {
      if (oldLayer != null && oldLayer.layerType.equals("Table Layer")) {
        if (oldLayer.records != null && oldLayer.records.size() > 0) {
          RecordValue record = (RecordValue) oldLayer.records
              .elementAt(oldLayer.activeRecord);
          request[4] = (record.recordId + "");
        }
      }
    }
    else {
      if (newLayer.layerType.equals("Table Layer") && newLayer.records.size() > 0) {
        RecordValue record = (RecordValue) newLayer.records
            .elementAt(newLayer.activeRecord);
        request[4] = (record.recordId + "");
      }
    }

    Vector<String> vector = new Vector<String>();
    for (int i = 0; i < request.length; i++)
      vector.add(request[i]);
    // Sent through RequestThread.submit with no listener instead of the talk methods, so no answer
    // is examined here.
    RequestThread.submit(vector, null);
  }

  public final String[] removeNameFromDb(String layerName) {
    String[] requests = { "Remove Name From DB", AppState.sessionName,
      layerName };
    return talkToServerWithProgress(requests);
  }

  public final String[] backupDb(String message) {
    String[] requests = { "Backup DB", AppState.sessionName, message };
    return talkToServerWithProgress(requests);
  }

}
