/*
 * Stand-in for the BDCP server, which cannot be had. Written from what the Dorsano client sends
 * and expects (see ../shared/analysis/1-protocol.md); it is not the real server.
 *
 * StandInServer: settings, the two sockets (requests, one per connection; the long-lived
 * feedback channel), the "BDCP 1.0" framing with the client's own ZipCodec, and the sessions.
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.StandInServer
 */
package standin;

import dorsano.net.ZipCodec;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public final class StandInServer {

  /** A signed-in client. The name ends with the 5 rights letters. */
  static final class Session {
    String name;
    String app;
    String user;
    String key;
    String group;
    String address;
    String currentLayer = "";
    /** The account's row in AdminConsole (Users or Application Owners); 0 for the admin. */
    String rowLayer;
    long userRowId;
    long hits;
    int depth;
    byte[] snapshot;
    volatile Feedback feedback;
  }

  /** One feedback socket; writes from the echo and from pushes are serialised. */
  static final class Feedback {
    final Socket socket;
    final Writer out;

    Feedback(Socket socket) throws IOException {
      this.socket = socket;
      this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.ISO_8859_1);
    }

    synchronized void send(String[] message) {
      try {
        writeFrame(out, message);
      }
      catch (IOException e) {
        close();
      }
    }

    void close() {
      try {
        socket.close();
      }
      catch (IOException e) {
      }
    }
  }

  private final int wantedPort;
  private final int wantedFeedbackPort;
  private final String bind;
  final File dataFolder;
  private final File shippedFolder;
  final String adminId;
  final String adminPassword;
  private final boolean logging;

  final Map<String, Store> stores = new ConcurrentHashMap<>();
  final Map<String, Session> sessions = new ConcurrentHashMap<>();
  private final Set<Feedback> feedbacks = ConcurrentHashMap.newKeySet();
  long started = System.currentTimeMillis();
  private long sessionCount;
  private ServerSocket requestSocket;
  private ServerSocket feedbackSocket;
  private ExecutorService pool;
  // What "Get Runtime Info" reports: requests served, bytes in and out, requests waiting, the most
  // sessions at once; while paused only admin sessions are served. Logs keep their last lines.
  final AtomicLong hits = new AtomicLong(), received = new AtomicLong(), sent = new AtomicLong();
  final AtomicInteger queue = new AtomicInteger();
  int peak;
  boolean paused;
  final Map<String, List<String>> logs = new LinkedHashMap<>(Map.of("Requests Log", new ArrayList<>(), "Sessions Log", new ArrayList<>()));

  /**
   * Keys: port (8081), feedbackPort (8082), bind (127.0.0.1), data (stubs/data), shipped
   * (stubs/admin), admin.id, admin.password, log (false). Port 0 takes a free port.
   */
  public StandInServer(Properties settings) {
    wantedPort = Integer.parseInt(settings.getProperty("port", "8081").trim());
    wantedFeedbackPort = Integer.parseInt(settings.getProperty("feedbackPort", "8082").trim());
    bind = settings.getProperty("bind", "127.0.0.1").trim();
    dataFolder = new File(settings.getProperty("data", "stubs/data").trim());
    shippedFolder = new File(settings.getProperty("shipped", "stubs/admin").trim());
    adminId = settings.getProperty("admin.id", "admin").trim();
    adminPassword = settings.getProperty("admin.password", "admin").trim();
    logging = Boolean.parseBoolean(settings.getProperty("log", "false").trim());
  }

  public static void main(String[] args) throws Exception {
    String file = args.length > 0 ? args[0] : System.getProperty("standin.settings", "stubs/standin.properties");
    Properties settings = new Properties();
    try (InputStream in = new FileInputStream(file)) {
      settings.load(in);
    }
    StandInServer server = new StandInServer(settings);
    server.start();
    System.out.println("BDCP stand-in: requests on " + server.bind + ":" + server.getPort() + ", feedback on "
        + server.getFeedbackPort() + ", data in " + server.dataFolder.getAbsolutePath());
    synchronized (server) {
      while (server.requestSocket != null) server.wait();
    }
  }

  /** Loads the stored applications, the shipped AdminConsole definitions, and starts listening. */
  public synchronized void start() throws IOException {
    if (!dataFolder.isDirectory() && !dataFolder.mkdirs()) throw new IOException("cannot make " + dataFolder);
    File[] files = dataFolder.listFiles((d, n) -> n.endsWith(".store"));
    for (File f : files) {
      Store st = new Store(Store.nameOf(f), dataFolder);
      st.load();
      stores.put(st.name, st);
    }
    loadShipped();
    requestSocket = listen(wantedPort);
    feedbackSocket = listen(wantedFeedbackPort);
    pool = Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "stand-in");
      t.setDaemon(true);
      return t;
    });
    ServerSocket rs = requestSocket, fs = feedbackSocket;
    pool.execute(() -> accept(rs, this::serveRequest));
    pool.execute(() -> accept(fs, this::serveFeedback));
  }

  public synchronized void stop() {
    try {
      if (requestSocket != null) requestSocket.close();
      if (feedbackSocket != null) feedbackSocket.close();
    }
    catch (IOException e) {
    }
    requestSocket = null;
    feedbackSocket = null;
    for (Feedback f : feedbacks) f.close();
    if (pool != null) pool.shutdownNow();
    notifyAll();
  }

  public int getPort() {
    return requestSocket.getLocalPort();
  }

  public int getFeedbackPort() {
    return feedbackSocket.getLocalPort();
  }

  private ServerSocket listen(int port) throws IOException {
    ServerSocket socket = new ServerSocket();
    socket.setReuseAddress(true);
    socket.bind(new InetSocketAddress(InetAddress.getByName(bind), port));
    return socket;
  }

  /**
   * Every file of the shipped folder is one request or design, one element per line (each line
   * ends with a newline, so trailing empty elements are kept). A file whose first line is
   * "Create Sprav Content" or "Create Docs Content" is that request (line 2, the session, is
   * ignored) and defines a layer's columns; any other file is a design array (layer name, layer
   * type, ...), as a "Save ... Design" request holds it from element [3] on. Each is stored in
   * AdminConsole under its layer name: a design always (so a changed file reaches existing data), a
   * layer's columns only when it has none yet.
   */
  private void loadShipped() throws IOException {
    Store admin = stores.get(Commands.ADMIN_APP);
    if (admin == null) {
      admin = new Store(Commands.ADMIN_APP, dataFolder);
      stores.put(admin.name, admin);
    }
    File[] files = shippedFolder.listFiles(File::isFile);
    if (files != null) {
      Arrays.sort(files);
      for (File f : files) {
        String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace("\r\n", "\n");
        if (text.endsWith("\n")) text = text.substring(0, text.length() - 1);
        String[] e = text.split("\n", -1);
        boolean docs = e[0].equals("Create Docs Content");
        if (docs || e[0].equals("Create Sprav Content")) {
          if (!admin.data.layers.containsKey(e[2])) admin.defineContent(e, docs);
        }
        else admin.putDesign(e);
      }
    }
    admin.save();
  }

  private void accept(ServerSocket server, Consumer<Socket> handler) {
    while (!server.isClosed()) {
      try {
        Socket socket = server.accept();
        pool.execute(() -> handler.accept(socket));
      }
      catch (Exception e) {
        // closed by stop()
      }
    }
  }

  /** One request per connection: frame in, run under the lock, answer, then the pushes. */
  private void serveRequest(Socket socket) {
    try (socket) {
      socket.setSoTimeout(120000);
      String payload = readFrame(reader(socket));
      if (payload == null) return;
      String[] request = ZipCodec.decode(payload, -1);
      Commands command = new Commands(this, request, socket.getInetAddress().getHostAddress());
      String[] answer;
      received.addAndGet(payload.length());
      queue.incrementAndGet();
      synchronized (this) {
        while (paused && requestSocket != null && !Commands.admin(this, request)) wait();
        queue.decrementAndGet();
        hits.incrementAndGet();
        answer = command.run();
        peak = Math.max(peak, sessions.size());
      }
      if (!request[0].startsWith("Read") && !request[0].startsWith("Get")) log(request[0] + " " + (request.length > 2 ? request[2] : "") + " -> " + answer[0]);
      for (int i = 0; i < answer.length; i++) answer[i] = answer[i] == null ? "" : answer[i].replace("'", "''");
      Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.ISO_8859_1);
      sent.addAndGet(writeFrame(out, answer));
      sendPushes(command.pushes);
      if (command.shutDown) stop();
    }
    catch (Exception e) {
      log("request dropped: " + e);
    }
  }

  /** Pings bind the socket to the session they name and are echoed with the client's time. */
  private void serveFeedback(Socket socket) {
    Feedback channel;
    try {
      channel = new Feedback(socket);
    }
    catch (IOException e) {
      return;
    }
    feedbacks.add(channel);
    try {
      BufferedReader in = reader(socket);
      String payload;
      while ((payload = readFrame(in)) != null) {
        String[] ping = ZipCodec.decode(payload, -1);
        if (!ping[0].equals("Feedback Ping") || ping.length < 3) continue;
        Session x = sessions.get(ping[1]);
        if (x != null && x.feedback != channel) {
          Feedback old = x.feedback;
          x.feedback = channel;
          if (old != null) old.close();
        }
        channel.send(new String[] { "Feedback Ping", ping[2] });
      }
    }
    catch (IOException | RuntimeException e) {
      // the client went away
    }
    finally {
      channel.close();
      feedbacks.remove(channel);
      for (Session x : sessions.values())
        if (x.feedback == channel) x.feedback = null;
    }
  }

  /** Ends a session: frees its locks and presence, adds its hits to its account row. */
  void endSession(Session x, List<Object[]> pushes) {
    Store st = stores.get(x.app);
    if (st != null) Commands.release(this, x, st, pushes);
    Store admin = stores.get(Commands.ADMIN_APP);
    Store.Row row = x.userRowId == 0 ? null : admin.row(x.rowLayer, x.userRowId);
    if (row != null) {
      long hits = 0;
      try {
        hits = Long.parseLong(admin.cell(x.rowLayer, row, "Hits").trim());
      }
      catch (NumberFormatException e) {
      }
      admin.setCell(x.rowLayer, row, "Hits", "" + (hits + x.hits));
      admin.save();
    }
    sessions.remove(x.name);
    if (x.feedback != null) x.feedback.close();
    log("signed out " + x.user + " (" + x.name + ")");
  }

  private static void sendPushes(List<Object[]> pushes) {
    for (Object[] p : pushes) {
      String[] message = ((String[]) p[1]).clone();
      if (message.length > 2) message[2] = message[2].replace("'", "''");
      ((Feedback) p[0]).send(message);
    }
  }

  String newSessionId() {
    return Long.toString(started, 36) + "." + (++sessionCount);
  }

  void log(String line) {
    if (logging) System.out.println(line);
    List<String> kept = logs.get(line.startsWith("signed ") ? "Sessions Log" : "Requests Log");
    synchronized (kept) {
      kept.add(String.format("%tF %<tT ", System.currentTimeMillis()) + line);
      if (kept.size() > 1000) kept.remove(0);
    }
  }

  private static BufferedReader reader(Socket socket) throws IOException {
    return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
  }

  /** "BDCP 1.0", the length N, then N characters; null at the end of the stream. */
  static String readFrame(BufferedReader in) throws IOException {
    String line;
    do {
      line = in.readLine();
      if (line == null) return null;
    } while (line.trim().isEmpty());
    if (!line.trim().equals("BDCP 1.0")) throw new IOException("not a BDCP 1.0 request: " + line);
    line = in.readLine();
    if (line == null) return null;
    char[] payload = new char[Integer.parseInt(line.trim())];
    for (int done = 0; done < payload.length;) {
      int n = in.read(payload, done, payload.length - done);
      if (n < 0) return null;
      done += n;
    }
    return new String(payload);
  }

  /** The length line, then the ZipCodec payload and a newline. */
  static int writeFrame(Writer out, String[] message) throws IOException {
    String[] safe = message.length == 0 ? new String[] { "" } : message;
    String payload = ZipCodec.encode(safe);
    out.write(payload.length() + "\n" + payload + "\n");
    out.flush();
    return payload.length();
  }
}
