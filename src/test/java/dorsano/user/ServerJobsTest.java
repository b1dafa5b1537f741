package dorsano.user;

import static dorsano.user.Consoles.OWNERS;
import static dorsano.user.Consoles.add;
import static dorsano.user.Consoles.append;
import static dorsano.user.Consoles.edt;
import static dorsano.user.Consoles.service;
import static dorsano.user.Consoles.stored;
import static dorsano.user.Consoles.top;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorsano.layers.custom.CustomLayer;
import dorsano.layers.sprav.SpravLayer;
import dorsano.layers.sprav.SpravRecord;
import dorsano.layers.sprav.Tables;
import dorsano.layers.text.TextLayer;
import dorsano.main.AppState;
import dorsano.main.StandIn;
import dorsano.main.Utils;
import dorsano.net.ZipCodec;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The administrator's server jobs on the shipped AdminConsole layers, with an owner signed in to
 * "Shop" beside: Who Is Online, Logs, License, Profiles, backups, RunTime Environment (last: it
 * shuts the stand-in down).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerJobsTest {

  /**
   * The administrator's side session and olga's owner row id are shared by all the tests.
   */
  static String admin, olgaRow, shop;

  @BeforeAll
  static void start() throws Exception {
    StandIn.start();
    admin = Consoles.admin();
    // olga owns Shop, and the Shop store is created, so that she can sign in to it and Backup DB
    // has something to zip.
    olgaRow = append(admin, OWNERS, "Main Admin Menu", "1", "olga", "pw", "Active");
    shop = append(admin, "Applications", OWNERS, olgaRow, "Shop", "Active");
    StandIn.request("Create Application", admin, "Shop");
    assertTrue(StandIn.signIn("", "admin", "admin"), StandIn.message());
    StandIn.waitFor(() -> top().layerName.equals("Main Admin Menu"));
  }

  @Test
  @Order(1)
  void whoIsOnlineListsTheSessionsAndClosesOne() throws Exception {
    String olga = StandIn.signInOther("Shop", "olga", "pw")[0];
    edt(() -> Utils.enterMenuLine("Who is Online"));
    SpravLayer who = (SpravLayer) top();
    assertEquals("Who Is Online", who.layerName);
    // Three sessions are expected: the client's own console session, the administrator's side
    // session and olga's Shop session. The list is sorted because rows() returns its rows sorted.
    List<String> expected = new ArrayList<>(List.of(AppState.sessionName + " AdminConsole", admin + " AdminConsole",
        olga + " Shop"));
    expected.sort(null);
    assertEquals(expected, rows(who));
    assertEquals("Main Admin Menu", User.getField(who, (SpravRecord) who.records.elementAt(indexOf(who, admin)),
        "Current Layer"));

    // Selects olga's row, because the service line acts on the active record.
    edt(() -> who.activeRecord = indexOf(who, olga));
    service(who, "Close The Session");
    assertFalse(String.join(",", rows(who)).contains(olga));
    assertEquals(2, who.records.size());
    // Once it is closed, olga's session id is answered as an unknown session.
    assertTrue(StandIn.request("Get People Online", olga)[0].startsWith("* unknown session"));
    edt(who::escape);
  }

  @Test
  @Order(2)
  void eachLogLineOpensItsLog() throws Exception {
    edt(() -> Utils.enterMenuLine("Logs"));
    edt(() -> Utils.enterMenuLine("Sessions Log"));
    StandIn.waitFor(() -> top() instanceof TextLayer);
    // An empty invokeAndWait returns only after the events already queued on the event thread have
    // run, so the log text is in place before it is read.
    edt(() -> { });
    TextLayer log = (TextLayer) top();
    assertEquals("Sessions Log", log.layerName);
    // The line comes from the session that was closed in the first test.
    assertTrue(log.textArea.getText().contains("signed out olga"), log.textArea.getText());
    edt(() -> {
      log.escape();
      // The second Esc leaves the Logs menu, so the client is back on Main Admin Menu.
      top().escape();
    });
  }

  @Test
  @Order(3)
  void theLicenceIsRefusedAndThePanelStaysUnactivated() throws Exception {
    edt(() -> Utils.enterMenuLine("License"));
    CustomLayer licence = (CustomLayer) top();
    JTextField code = (JTextField) Utils.getCustomComponentByName("License Text Field", licence);
    AbstractButton enter = (AbstractButton) Utils.getCustomComponentByName("Enter License", licence);
    JLabel status = (JLabel) Utils.getCustomComponentByName("Butler Server Status", licence);
    edt(licence::paintImmediately);
    assertEquals("Server Status : NOT ACTIVATED", status.getText());

    edt(() -> {
      code.setText("1111-2222-3333-4444");
      enter.doClick();
    });
    assertTrue(StandIn.message().startsWith("* licence code refused"), StandIn.message());
    edt(licence::paintImmediately);
    assertEquals("Server Status : NOT ACTIVATED", status.getText());
    assertTrue(enter.isVisible() && code.isVisible()
        && Utils.getCustomComponentByName("Buy License", licence).isVisible());

    edt(() -> {
      // A code shorter than the four-group form gets "Try Again" in the field, checked against the
      // client's own text.
      code.setText("1234");
      enter.doClick();
    });
    assertEquals("Try Again", code.getText());
    edt(licence::escape);
  }

  @Test
  @Order(4)
  void aProfileIsPackedIntoEncodedAndSetActive() throws Exception {
    edt(() -> Utils.enterMenuLine("Profiles"));
    SpravLayer profiles = (SpravLayer) top();
    add(profiles, "root", "pw2", "24081", "24082", "");
    String id = "" + profiles.getActiveRecordId();
    List<String> row = stored(admin, "Profiles", "", "", id, 6);
    // The five plain cells of the stored row stay empty. The values are packed by ZipCodec into
    // the sixth cell, while the client still shows them as separate fields such as Admin Id.
    assertEquals(List.of("", "", "", "", ""), row.subList(0, 5));
    assertArrayEquals(new String[] {"root", "pw2", "24081", "24082", ""}, ZipCodec.decode(row.get(5), 5));
    assertEquals("root", User.getField(profiles, (SpravRecord) profiles.getActiveRecord(), "Admin Id"));

    // Set Active raises a dialog, so it runs through Tables.later while this thread answers "OK".
    // The 20-second get fails the test if the dialog never comes.
    CompletableFuture<Void> done = Tables.later(() -> {
      profiles.openServiceMenu();
      Utils.enterMenuLine("Set Active");
    });
    Tables.answer("OK");
    done.get(20, TimeUnit.SECONDS);
    row = stored(admin, "Profiles", "", "", id, 6);
    // After Set Active, the fifth packed value reads "Active".
    assertEquals("Active", ZipCodec.decode(row.get(5), 5)[4]);
    assertEquals("Active", User.getField(profiles, (SpravRecord) profiles.getActiveRecord(), "Status"));
    edt(profiles::escape);
  }

  @Test
  @Order(5)
  void backupsOfShopAreWrittenAndDownloadedByteForByte() throws Exception {
    File data = new File(StandIn.settings.getProperty("data"));
    edt(() -> Utils.enterMenuLine(OWNERS));
    SpravLayer owners = (SpravLayer) top();
    edt(() -> {
      // Selects olga's row by its id, so that entering it opens only her Applications, which hold
      // Shop.
      Utils.setActiveRecord(owners, Long.parseLong(olgaRow));
      owners.enter(0);
    });
    SpravLayer apps = (SpravLayer) top();
    service(apps, "Backup DB");
    File[] backups = data.listFiles((d, n) -> n.startsWith("Shop-") && n.endsWith(".zip"));
    // Only one Shop-*.zip may exist at this point; the second backup below adds another.
    assertEquals(1, backups.length);
    try (ZipFile zip = new ZipFile(backups[0])) {
      assertNotNull(zip.getEntry("Shop.store"));
    }

    File folder = Files.createTempDirectory("download").toFile();
    CompletableFuture<Void> done = Tables.later(() -> {
      apps.openServiceMenu();
      Utils.enterMenuLine("Backup DB and Send It Here");
    });
    // The folder chooser gets the temp folder, and the closing message must start with "Done".
    Tables.choose(folder);
    Tables.answer("Done.*");
    done.get(20, TimeUnit.SECONDS);
    File[] saved = folder.listFiles();
    assertEquals(1, saved.length);
    // The downloaded copy is compared with the data-folder file of the same name, not with the
    // earlier backup.
    assertArrayEquals(Files.readAllBytes(new File(data, saved[0].getName()).toPath()), Files.readAllBytes(saved[0].toPath()));
    edt(() -> {
      apps.escape();
      owners.escape();
    });
  }

  @Test
  @Order(6)
  void runTimeEnvironmentShowsTheFiguresPausesRestartsAndShutsDown() throws Exception {
    // olga signs in again because her first session was closed. Her feedback channel is what
    // receives the Restart and Shut Down pushes.
    String olga = StandIn.signInOther("Shop", "olga", "pw")[0];
    BufferedReader olgasFeedback = feedback(olga);
    edt(() -> Utils.enterMenuLine("RunTime Environment"));
    CustomLayer rt = (CustomLayer) top();
    JLabel sessions = (JLabel) Utils.getCustomComponentByName("Sessions", rt);
    JLabel upTime = (JLabel) Utils.getCustomComponentByName("UpTimeLabel", rt);
    // Three sessions again: the client, the administrator's side session and olga's new one.
    StandIn.waitFor(() -> sessions.getText().equals("Sessions 3"));
    assertEquals("Sessions 3", sessions.getText());
    assertTrue(upTime.getText().startsWith("UP  TIME"), upTime.getText());

    AbstractButton pause = (AbstractButton) Utils.getCustomComponentByName("Pause", rt);
    edt(pause::doClick);
    assertEquals("Resume", pause.getText());
    // While paused, olga's request must stay unanswered, so it runs on another thread and is still
    // not done after one second. After Resume its first cell is "1", because olga is the only
    // person online in Shop.
    CompletableFuture<String[]> waiting = CompletableFuture.supplyAsync(() -> StandIn.request("Get People Online", olga));
    Thread.sleep(1000);
    assertFalse(waiting.isDone());
    edt(pause::doClick);
    assertEquals("Pause", pause.getText());
    assertEquals("1", waiting.get(10, TimeUnit.SECONDS)[0]);

    edt(((AbstractButton) Utils.getCustomComponentByName("Backup", rt))::doClick);
    // The Backup button backs up every application, so the file name starts with "all-".
    assertTrue(StandIn.message().matches("Backup done::all-.*\\.zip"), StandIn.message());
    edt(((AbstractButton) Utils.getCustomComponentByName("Restart", rt))::doClick);
    assertEquals("Restart Server", next(olgasFeedback)[0]);
    // The port is read before the shutdown, so that refused() can probe it afterwards.
    int port = StandIn.server.getPort();
    edt(((AbstractButton) Utils.getCustomComponentByName("Shut Down", rt))::doClick);
    assertEquals("Shut Down Server", next(olgasFeedback)[0]);
    StandIn.waitFor(() -> refused(port));
    assertTrue(refused(port));
  }

  /** The rows of the table as "Id Application", sorted. */
  static List<String> rows(SpravLayer who) {
    List<String> rows = new ArrayList<>();
    for (Object o : who.records) {
      SpravRecord r = (SpravRecord) o;
      rows.add(User.getField(who, r, "Id") + " " + User.getField(who, r, "Application"));
    }
    rows.sort(null);
    return rows;
  }

  static int indexOf(SpravLayer who, String session) {
    for (int i = 0; i < who.records.size(); i++) {
      if (User.getField(who, (SpravRecord) who.records.elementAt(i), "Id").equals(session)) return i;
    }
    // -1 when no row has that session id; the caller then fails on elementAt.
    return -1;
  }

  /**
   * True when a connection attempt throws, meaning nothing is listening on the port.
   */
  static boolean refused(int port) {
    try (Socket socket = new Socket(StandIn.settings.getProperty("bind"), port)) {
      return false;
    } catch (java.io.IOException e) {
      return true;
    }
  }

  /** Another client's feedback channel: its first ping binds it to the session. */
  static BufferedReader feedback(String session) throws Exception {
    Socket socket = new Socket(StandIn.settings.getProperty("bind"), StandIn.server.getFeedbackPort());
    String ping = ZipCodec.encode(new String[] {"Feedback Ping", session, "1"});
    // A frame is the "BDCP 1.0" line, the payload length, the payload and a newline. ISO-8859-1
    // maps each byte to one char, so the length in chars equals the length in bytes.
    socket.getOutputStream().write(("BDCP 1.0\n" + ping.length() + "\n" + ping + "\n").getBytes(ISO_8859_1));
    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), ISO_8859_1));
    // The server echoes the ping once the channel is bound; any other first push fails here.
    assertEquals("Feedback Ping", next(in)[0]);
    return in;
  }

  /** The next push on a feedback channel, skipping content and lock pushes. */
  static String[] next(BufferedReader in) throws Exception {
    while (true) {
      char[] payload = new char[Integer.parseInt(in.readLine().trim())];
      // read may return fewer chars than were asked for, so it loops until the whole payload is
      // in.
      for (int done = 0; done < payload.length;) done += in.read(payload, done, payload.length - done);
      // Consumes the newline that ends the frame.
      in.readLine();
      String[] push = ZipCodec.decode(new String(payload), -1);
      // Content and lock pushes are skipped, so only other pushes such as "Restart Server" are
      // returned.
      if (!push[0].contains("Changed") && !push[0].contains("Lock")) return push;
    }
  }
}
