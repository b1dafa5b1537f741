/*
 * Stand-in for the BDCP server, which cannot be had. Written from what the Dorsano client sends
 * and expects (see ../shared/analysis/1-protocol.md); it is not the real server.
 *
 * Commands: one main-channel request, run under the server's lock. Request [0] is the command,
 * [1] the session (except "Sign in"/"Logon"). Errors answer {"* reason"}; an unknown command "*".
 * Pushes for the feedback channel are collected here and sent after the answer.
 */
package standin;

import standin.StandInServer.Session;
import standin.Store.Row;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Commands {

  static final String ADMIN_APP = "AdminConsole";
  static final String OWNERS = "Application Owners";
  static final String APPS = "Applications";
  static final String GROUPS = "Users Groups";
  static final String USERS = "Users";

  /** A refusal; its message becomes the "* reason" answer. */
  static final class No extends RuntimeException {
    private static final long serialVersionUID = 1L;

    No(String reason) {
      super(reason, null, false, false);
    }
  }

  private final StandInServer server;
  private final String[] r;
  private final String address;
  final List<Object[]> pushes = new ArrayList<>();
  /** Set by "Shut Down Server": the stand-in stops once the answer and the pushes are out. */
  boolean shutDown;
  private Session s;
  private Store st;

  Commands(StandInServer server, String[] request, String address) {
    this.server = server;
    this.r = request;
    this.address = address;
  }

  String[] run() {
    try {
      if (r[0].equals("Sign in") || r[0].equals("Logon")) return signIn();
      s = server.sessions.get(r[1]);
      if (s == null) throw new No("unknown session " + r[1] + ", please sign in again");
      s.hits++;
      st = server.stores.get(s.app);
      if (st == null && !r[0].equals("Sign out")) throw new No("application " + s.app + " does not exist any more");
      return command();
    }
    catch (No e) {
      return new String[] { "* " + e.getMessage() };
    }
    catch (RuntimeException e) {
      return new String[] { "* " + r[0] + " failed : " + e };
    }
  }

  private String[] command() {
    switch (r[0]) {
      case "Sign out":
        server.endSession(s, pushes);
        return ok("Signed out " + s.user);
      case "Start Long Transaction":
        if (s.depth++ == 0) s.snapshot = st.snapshot();
        return ok("Transaction started", "" + s.depth);
      case "Commit Long Transaction":
        if (s.depth > 0 && --s.depth == 0) s.snapshot = null;
        return ok("Transaction committed", "" + s.depth);
      case "Rollback Long Transaction":
        if (s.depth == 0) return ok("No transaction to roll back");
        restore(s.snapshot);
        s.depth = 0;
        s.snapshot = null;
        st.save();
        return ok("Transaction rolled back");

      case "Create Application":
        return createApplication(r[2]);
      case "Remove Application":
        return removeApplication(r[2]);
      case "Get Application Size":
        return ok("" + store(r[2]).size());

      case "Save Sprav Design":
      case "Save Menu Design":
      case "Save Custom Design":
      case "Save Text Design":
        need("B", "save designs");
        if (r.length < 5) throw new No("a design needs a name and a type");
        st.putDesign(Arrays.copyOfRange(r, 3, r.length));
        st.save();
        push(st, "Design Changed", s.name, r[3]);
        return ok("Design of " + r[3] + " saved");
      case "Read Sprav Design":
      case "Read Menu Design":
      case "Read Custom Design":
      case "Read Text Design": {
        String[] d = st.data.designs.get(r[2]);
        if (d == null) throw new No("no design for layer " + r[2]);
        return d.clone();
      }
      case "Delete Layer":
        need("B", "delete layers");
        st.deleteLayer(r[2]);
        st.save();
        push(st, "Design Changed", s.name, r[2]);
        return ok("Layer " + r[2] + " deleted");
      case "Check Name For Duplicates":
        if (nameTaken(r[2])) throw new No("Name Exist : " + r[2]);
        return ok("Name is free");
      case "Remove Name From DB":
        if (st.data.layers.remove(r[2]) == null) throw new No("no layer named " + r[2]);
        st.save();
        return ok("Name " + r[2] + " removed");
      case "Lock Layer For Construction": {
        need("B", "build");
        Session holder = holder(st.buildLocks.get(r[2]));
        if (holder != null && holder != s) throw new No(r[2] + " is being constructed by " + holder.user);
        st.buildLocks.put(r[2], s.name);
        return ok("Layer " + r[2] + " locked for construction");
      }
      case "Release Layer Lock":
        st.buildLocks.remove(r[2], s.name);
        return ok("Layer lock released");

      case "Create Sprav Content":
      case "Create Docs Content":
        need("B", "define content");
        st.defineContent(r, r[0].equals("Create Docs Content"));
        st.save();
        return ok("Content of " + r[2] + " defined");
      case "Delete All Sprav Content":
        need("DB", "delete content");
        for (Row row : st.list(r[2])) dropRecordState(r[2], row.id);
        st.data.rows.remove(r[2]);
        st.save();
        push(st, "Content Changed", s.name, r[2], "");
        return ok("Content of " + r[2] + " deleted");
      case "Read Sprav Content":
        return content(r[2], r[3], r[4], Integer.parseInt(r[5].trim()));
      case "Add Sprav Record":
        return addRecord(r[2], r[3], r[4], Long.parseLong(r[6].trim()), Long.parseLong(r[7].trim()), 8);
      case "Append Sprav Record":
        return addRecord(r[2], r[3], r[4], -1, -1, 6);
      case "Replace Sprav Record":
        return replaceRecord(r[2], id(3));
      case "Delete Sprav Record":
        return deleteRecord(r[2], id(3));
      case "Change Sprav Record Order": {
        need("U", "change the order");
        int a = existing(r[2], id(3)), b = existing(r[2], id(4));
        List<Row> rows = st.rows(r[2]);
        Row upper = rows.get(a);
        rows.set(a, rows.get(b));
        rows.set(b, upper);
        st.save();
        push(st, "Content Changed", s.name, r[2], "" + upper.parentId);
        return ok("Order changed");
      }
      case "Save Sorted Content": {
        need("U", "save the order");
        int n = Integer.parseInt(r[3].trim());
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < n; i++) ids.add(id(4 + i));
        st.reorder(r[2], ids);
        st.save();
        push(st, "Content Changed", s.name, r[2], "");
        return ok("Order saved");
      }

      case "Lock Record To Edit": {
        long id = id(3);
        existing(r[2], id);
        String key = Store.key(r[2], id);
        Session holder = holder(st.editLocks.get(key));
        if (holder != null && holder != s) throw new No("record is being edited by " + holder.user);
        if (holder == null) {
          st.editLocks.put(key, s.name);
          push(st, "Lock Record To Edit", s.name, r[2], "" + id, "", s.user, "Edit");
        }
        return ok("Record locked", s.name);
      }
      case "Unlock Record To Edit": {
        long id = id(3);
        Session holder = holder(st.editLocks.get(Store.key(r[2], id)));
        if (holder != null && holder != s) throw new No("record is being edited by " + holder.user);
        unlock(r[2], id);
        return ok("Record unlocked");
      }
      case "Get Edit Lock Owners": {
        Session holder = holder(st.editLocks.get(Store.key(r[2], id(3))));
        return list(holder == null ? List.of() : List.of(holder.user));
      }
      case "Get Enter Lock Owners": {
        List<String> names = new ArrayList<>();
        for (String n : st.enter.getOrDefault(Store.key(r[2], id(3)), Set.of())) {
          Session x = server.sessions.get(n);
          if (x != null) names.add(x.user + " : " + x.currentLayer);
        }
        return list(names);
      }
      case "Get People Online": {
        List<String> names = new ArrayList<>();
        for (Session x : server.sessions.values())
          if (x.app.equals(s.app)) names.add(x.user + " (" + x.app + ") : " + x.currentLayer);
        return list(names);
      }
      case "Report Changing Layer":
        return changeLayer(r[2], r[3], r[4], r[5].equals("true"));

      case "Read Text Content": {
        if (st.data.designs.get(r[2]) == null) throw new No("no layer " + r[2]);
        String text = st.data.texts.getOrDefault(r[2] + "\n" + r[3].trim(), "");
        return ok("OK", r[2], r[4], r[3], "", text);
      }
      case "Save Text Content":
        need("CU", "save text");
        st.data.texts.put(r[2] + "\n" + r[3].trim(), r[5]);
        st.save();
        push(st, "Content Changed", s.name, r[2], r[3].trim());
        return ok("Text saved");
      case "Upload Image":
        need("CUB", "upload images");
        st.data.images.put(r[2] + "." + r[3] + "." + r[4], r[5]);
        st.save();
        return ok("Image uploaded");
      case "Download Image": {
        String image = st.data.images.get(r[2]);
        if (image == null) throw new No("no image " + r[2]);
        return ok("OK", r[3], r[4], r[2], "", image);
      }
      // the admin console's server jobs: Who Is Online, RunTime Environment, backups, Logs, License
      case "Get People Online Extended":
      case "Remove Session":
      case "Get Runtime Info":
      case "Stop Server":
      case "Start Server":
      case "Restart Server":
      case "Shut Down Server":
      case "Backup DB":
      case "Download File":
      case "Get Log":
      case "Check The License":
        return serverCommand();
      // Docs layers (issue 9): rows filtered by their keys, rows added with keys
      case "Read Docs Content":
        return docsContent(r[2], Integer.parseInt(r[3].trim()), Integer.parseInt(r[4].trim()));
      case "Add Docs Record":
        return addDocsRecord(r[2], id(4));
      default:
        return new String[] { "*" };
    }
  }

  // ---- sign in ----

  private String[] signIn() {
    String app = r[1], user = r[2], password = r[3];
    Store admin = server.stores.get(ADMIN_APP);
    boolean console = app.isEmpty() || app.equals(ADMIN_APP);
    if (console && user.equals(server.adminId)) {
      checkPassword(password, server.adminPassword);
      return open(ADMIN_APP, user, "admin", "Admin", "CRUDB", "Main Admin Menu", null, null);
    }
    Row owner = admin.find(OWNERS, null, "Name", user);
    if (console) {
      if (owner == null) throw new No("unknown user " + user);
      checkOwner(admin, owner, password);
      return open(ADMIN_APP, user, "owner", "Owner", "CRUD ", "Main Admin Menu", OWNERS, owner);
    }
    Store target = server.stores.get(app);
    Row appRow = owner == null ? null : admin.find(APPS, owner.id, "Application name", app);
    if (appRow != null) {
      checkOwner(admin, owner, password);
      checkApplication(admin, appRow, target, app);
      return open(app, user, "owner", "Owner", "CRUDB", entry(target, ""), OWNERS, owner);
    }
    Row userRow = null, groupRow = null;
    for (Row a : admin.list(APPS)) {
      if (!admin.cell(APPS, a, "Application name").equals(app)) continue;
      if (appRow == null) appRow = a;
      for (Row g : admin.list(GROUPS)) {
        Row u = g.parentId == a.id ? admin.find(USERS, g.id, "Name", user) : null;
        if (u != null && userRow == null) {
          userRow = u;
          groupRow = g;
          appRow = a;
        }
      }
    }
    if (appRow == null) throw new No("unknown application " + app);
    if (userRow == null) throw new No("unknown user " + user + " in " + app);
    checkPassword(password, admin.cell(USERS, userRow, "Password"));
    if (!admin.cell(USERS, userRow, "Status").equals("Active")) throw new No("user " + user + " is not active");
    checkApplication(admin, appRow, target, app);
    String group = admin.cell(USERS, userRow, "Group");
    if (group.isEmpty()) group = admin.cell(GROUPS, groupRow, "Group");
    String rights = (admin.cell(USERS, userRow, "Rights") + "     ").substring(0, 5);
    return open(app, user, "user", group, rights, entry(target, admin.cell(USERS, userRow, "Starting Layer")), USERS, userRow);
  }

  private static void checkPassword(String given, String expected) {
    if (!given.equals(expected)) throw new No("wrong password");
  }

  private static void checkOwner(Store admin, Row owner, String password) {
    checkPassword(password, admin.cell(OWNERS, owner, "Password"));
    if (admin.cell(OWNERS, owner, "Status").equals("Inactive")) throw new No("owner " + admin.cell(OWNERS, owner, "Name") + " is inactive");
  }

  private static void checkApplication(Store admin, Row appRow, Store target, String app) {
    String status = admin.cell(APPS, appRow, "Status");
    if (status.equals("Inactive") || status.equals("Removed")) throw new No("application " + app + " is " + status);
    if (target == null) throw new No("application " + app + " has not been created");
  }

  /** The entry layer: the user's starting layer, else the starting menu, else by whether there are designs. */
  private static String entry(Store target, String startingLayer) {
    if (!startingLayer.isEmpty()) return startingLayer;
    if (target.data.startMenu != null) return target.data.startMenu;
    return target.data.designs.isEmpty() ? "" : "No Starting Layer";
  }

  /** Opens a session; an account row (rowLayer, row) of AdminConsole counts the sign-in in its Logins. */
  private String[] open(String app, String user, String key, String group, String rights, String entry, String rowLayer, Row row) {
    Session x = new Session();
    x.name = "S" + server.newSessionId() + rights;
    x.app = app;
    x.user = user;
    x.key = key;
    x.group = group;
    x.address = address;
    x.currentLayer = entry;
    x.rowLayer = rowLayer;
    x.userRowId = row == null ? 0 : row.id;
    if (row != null) {
      Store admin = server.stores.get(ADMIN_APP);
      admin.setCell(rowLayer, row, "Logins", "" + (number(admin.cell(rowLayer, row, "Logins")) + 1));
      admin.save();
    }
    server.sessions.put(x.name, x);
    server.log("signed in " + user + " to " + app + " as " + key + " (" + x.name + ")");
    return new String[] { x.name, entry, key, group, app, address };
  }

  // ---- applications ----

  private String[] createApplication(String name) {
    if (!s.key.equals("admin") && !s.key.equals("owner")) throw new No("only the admin or an owner may create applications");
    if (name.isEmpty() || name.equals(ADMIN_APP)) throw new No("not an application name: " + name);
    Store admin = server.stores.get(ADMIN_APP);
    Row owner = s.key.equals("owner") ? admin.find(OWNERS, null, "Name", s.user) : null;
    if (s.key.equals("owner") && owner == null) throw new No("unknown owner " + s.user);
    if (admin.find(APPS, owner == null ? null : owner.id, "Application name", name) == null)
      throw new No("no Applications row names " + name);
    if (server.stores.containsKey(name)) throw new No("application " + name + " already exists");
    Store created = new Store(name, server.dataFolder);
    created.save();
    server.stores.put(name, created);
    return ok("Application " + name + " created");
  }

  private String[] removeApplication(String name) {
    if (!s.key.equals("admin") && !s.key.equals("owner")) throw new No("only the admin or an owner may remove applications");
    if (name.equals(ADMIN_APP)) throw new No("the administration application cannot be removed");
    Store gone = store(name);
    server.stores.remove(name);
    if (!gone.file.delete()) throw new No("cannot delete " + gone.file);
    return ok("Application " + name + " removed");
  }

  private Store store(String name) {
    Store x = server.stores.get(name);
    if (x == null) throw new No("unknown application " + name);
    return x;
  }

  private boolean nameTaken(String name) {
    if (st.data.designs.containsKey(name) || st.data.layers.containsKey(name)) return true;
    for (Row row : st.list("Layers"))
      if (st.cell("Layers", row, "Name").equals(name)) return true;
    return false;
  }

  // ---- records ----

  private String[] content(String layer, String parentId, String parentLayer, int f) {
    List<String> out = new ArrayList<>();
    List<Row> rows = st.rowsUnder(layer, parentId, parentLayer);
    out.add("" + rows.size());
    for (Row row : rows) {
      out.add("" + row.id);
      out.add("" + row.parentId);
      out.add(lockHolder(layer, row.id));
      int n = st.enterCount(layer, row.id);
      out.add(n == 0 ? "" : "" + n);
      for (int i = 0; i < f; i++) out.add(i < row.cells.length ? row.cells[i] : "");
    }
    return out.toArray(new String[0]);
  }

  /** Add (at = 8, after previous / before next) or Append (at = 6): [at] F, then F values. */
  private String[] addRecord(String layer, String parentLayer, String parentId, long previous, long next, int at) {
    need("CU", "add records");
    int f = Integer.parseInt(r[at].trim());
    Store.Meta m = st.data.layers.get(layer);
    String[] cells = new String[Math.max(f, m == null ? 0 : m.columns.size())];
    Arrays.fill(cells, "");
    System.arraycopy(r, at + 1, cells, 0, f);
    Row row = st.newRow(parentLayer, parentId, cells);
    st.insert(layer, row, previous, next);
    st.save();
    push(st, "Content Changed", s.name, layer, "" + row.parentId);
    return ok(at == 6 ? "Record appended" : "Record added", "" + row.id);
  }

  private String[] replaceRecord(String layer, long id) {
    need("U", "change records");
    Row row = st.list(layer).get(existing(layer, id));
    int f = Integer.parseInt(r[4].trim());
    String[] names = new String[f], values = new String[f];
    for (int i = 0; i < f; i++) {
      names[i] = r[5 + 2 * i];
      values[i] = r[6 + 2 * i];
    }
    st.replace(row, layer, names, values);
    if (s.name.equals(st.editLocks.get(Store.key(layer, id)))) unlock(layer, id);
    st.save();
    push(st, "Content Changed", s.name, layer, "" + row.parentId);
    return ok("Record replaced");
  }

  private String[] deleteRecord(String layer, long id) {
    need("D", "delete records");
    Row row = st.list(layer).get(existing(layer, id));
    Session holder = holder(st.editLocks.get(Store.key(layer, id)));
    if (holder != null && holder != s) throw new No("record is being edited by " + holder.user);
    for (String n : st.enter.getOrDefault(Store.key(layer, id), Set.of()))
      if (!n.equals(s.name)) throw new No("someone works inside this record");
    st.rows(layer).remove(row);
    dropRecordState(layer, id);
    st.data.texts.keySet().removeIf(k -> k.endsWith("\n" + id));
    st.data.images.keySet().removeIf(k -> k.startsWith(layer + "." + id + "."));
    st.save();
    push(st, "Content Changed", s.name, layer, "" + row.parentId);
    return ok("Record deleted");
  }

  private void dropRecordState(String layer, long id) {
    st.editLocks.remove(Store.key(layer, id));
    st.enter.remove(Store.key(layer, id));
  }

  private int existing(String layer, long id) {
    int i = st.indexOf(layer, id);
    if (i < 0) throw new No("no record " + id + " in " + layer);
    return i;
  }

  private String lockHolder(String layer, long id) {
    String holder = st.editLocks.get(Store.key(layer, id));
    return holder == null ? "" : holder;
  }

  private void unlock(String layer, long id) {
    String holder = st.editLocks.remove(Store.key(layer, id));
    Session x = holder(holder);
    if (x != null) push(st, "Unlock Record To Edit", x.name, layer, "" + id, "", x.user, "Edit");
  }

  /** Going deeper enters the old layer's record; coming back leaves the new layer's record. */
  private String[] changeLayer(String from, String to, String id, boolean deeper) {
    s.currentLayer = to;
    if (id.trim().isEmpty()) return ok("Layer changed");
    String layer = deeper ? from : to;
    long rid = Long.parseLong(id.trim());
    String key = Store.key(layer, rid);
    Set<String> inside = st.enterSet(key);
    boolean changed = deeper ? inside.add(s.name) : inside.remove(s.name);
    if (inside.isEmpty()) st.enter.remove(key);
    if (changed) push(st, "Enter Lock State Changed", s.name, layer, "" + rid, "" + st.enterCount(layer, rid));
    return ok("Layer changed");
  }

  // ---- helpers ----

  /** Releases what a session holds in its application and pushes the changes. */
  static void release(StandInServer server, Session x, Store st, List<Object[]> pushes) {
    Commands c = new Commands(server, null, null);
    c.st = st;
    for (Map.Entry<String, String> e : new ArrayList<>(st.editLocks.entrySet())) {
      if (!e.getValue().equals(x.name)) continue;
      String[] k = e.getKey().split("\n");
      st.editLocks.remove(e.getKey());
      c.push(st, "Unlock Record To Edit", x.name, k[0], k[1], "", x.user, "Edit");
    }
    for (Map.Entry<String, Set<String>> e : new ArrayList<>(st.enter.entrySet())) {
      if (!e.getValue().remove(x.name)) continue;
      String[] k = e.getKey().split("\n");
      if (e.getValue().isEmpty()) st.enter.remove(e.getKey());
      c.push(st, "Enter Lock State Changed", x.name, k[0], k[1], "" + e.getValue().size());
    }
    st.buildLocks.values().removeIf(x.name::equals);
    pushes.addAll(c.pushes);
  }

  /** Queues a push to every session of the application that has a feedback channel. */
  private void push(Store to, String... message) {
    for (Session x : server.sessions.values())
      if (x.app.equals(to.name) && x.feedback != null) pushes.add(new Object[] { x.feedback, message });
  }

  private Session holder(String sessionName) {
    return sessionName == null ? null : server.sessions.get(sessionName);
  }

  private void need(String letters, String what) {
    String rights = s.name.substring(s.name.length() - 5);
    for (char c : letters.toCharArray())
      if (rights.indexOf(c) >= 0) return;
    throw new No("no rights to " + what);
  }

  private long id(int i) {
    return Long.parseLong(r[i].trim());
  }

  private static long number(String text) {
    try {
      return Long.parseLong(text.trim());
    }
    catch (NumberFormatException e) {
      return 0;
    }
  }

  /** A one-cell content list: count, then per entry: number, parent 0, no locks, the text. */
  private static String[] list(List<String> texts) {
    List<String> out = new ArrayList<>();
    out.add("" + texts.size());
    for (int i = 0; i < texts.size(); i++) out.addAll(List.of("" + (i + 1), "0", "", "", texts.get(i)));
    return out.toArray(new String[0]);
  }

  private static String[] ok(String... answer) {
    return answer;
  }

  /** Puts back a snapshot and pushes Content Changed for each layer whose rows that changes. */
  private void restore(byte[] snapshot) {
    Map<String, List<Row>> before = st.data.rows;
    st.restore(snapshot);
    Set<String> layers = new java.util.LinkedHashSet<>(before.keySet());
    layers.addAll(st.data.rows.keySet());
    for (String layer : layers)
      if (!rowsText(before.get(layer)).equals(rowsText(st.data.rows.get(layer)))) push(st, "Content Changed", s.name, layer, "");
  }

  /** A layer's rows as text: id, parent id and cells of each. */
  private static String rowsText(List<Row> rows) {
    StringBuilder b = new StringBuilder();
    for (Row row : rows == null ? List.<Row>of() : rows) b.append(row.id).append(' ').append(row.parentId).append(Arrays.toString(row.cells)).append('\n');
    return b.toString();
  }

  // ---- the admin console's server jobs ----

  /** True when the request comes from an administrator's session (served while paused). */
  static boolean admin(StandInServer server, String[] request) {
    Session x = request.length > 1 ? server.sessions.get(request[1]) : null;
    return x != null && x.key.equals("admin");
  }

  private String[] serverCommand() {
    if (!s.key.equals("admin")) throw new No("only the administrator may run " + r[0]);
    switch (r[0]) {
      case "Get People Online Extended":
        return online();
      case "Remove Session": {
        Session x = server.sessions.get(r[3]);
        if (x == null || !x.app.equals(r[2])) throw new No("no session " + r[3] + " in " + r[2]);
        server.endSession(x, pushes);
        return ok("Session of " + x.user + " in " + x.app + " closed");
      }
      case "Get Runtime Info": {
        Runtime rt = Runtime.getRuntime();
        return ok("" + System.currentTimeMillis(), "" + server.started, "" + rt.freeMemory(), "" + rt.totalMemory(),
            "" + rt.maxMemory(), "" + server.sessions.size(), "" + server.hits, "" + server.queue, "" + server.received,
            "" + server.sent, "BDCP stand-in 1.0", "", "NOT ACTIVATED", "", "" + server.peak, "none, the stand-in has no licence");
      }
      case "Stop Server":
        server.paused = true;
        return ok("Server paused: only the administrator is served");
      case "Start Server":
        server.paused = false;
        server.notifyAll();
        return ok("Server resumed");
      case "Restart Server":
        server.paused = false;
        server.notifyAll();
        server.started = System.currentTimeMillis();
        server.hits.set(0);
        server.received.set(0);
        server.sent.set(0);
        server.peak = server.sessions.size();
        pushAll("Restart Server");
        return ok("Server restarted");
      case "Shut Down Server":
        pushAll("Shut Down Server");
        shutDown = true;
        return ok("Server shuts down");
      case "Backup DB":
        return backup(r[2]);
      case "Download File": {
        File f = new File(server.dataFolder, r[2]);
        if (!r[2].endsWith(".zip") || !f.getName().equals(r[2]) || !f.isFile()) throw new No("no backup " + r[2]);
        try {
          return ok(Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath())));
        }
        catch (IOException e) {
          throw new No("cannot read " + r[2] + ": " + e.getMessage());
        }
      }
      case "Get Log": {
        List<String> log = server.logs.get(r[2]);
        if (log == null) throw new No("no log " + r[2]);
        synchronized (log) {
          return log.isEmpty() ? ok("") : log.toArray(new String[0]);
        }
      }
      default:
        throw new No("licence code refused: the stand-in has no licence server to check it with");
    }
  }

  /** One row per session, one cell per column of the "Who Is Online" table. */
  private String[] online() {
    Store.Meta m = st.data.layers.get("Who Is Online");
    List<String> columns = m == null ? List.of() : m.columns;
    List<String> out = new ArrayList<>(List.of("" + server.sessions.size()));
    int n = 0;
    for (Session x : new TreeMap<>(server.sessions).values()) {
      out.addAll(List.of("" + ++n, "0", "", ""));
      for (String c : columns)
        out.add(c.equals("Id") ? x.name : c.equals("User") ? x.user : c.equals("Application") ? x.app
            : c.equals("Current Layer") ? x.currentLayer : "");
    }
    return out.toArray(new String[0]);
  }

  /** Zips the saved data of one application, or of all (""), into the data folder. */
  private String[] backup(String app) {
    List<Store> which = app.isEmpty() ? new ArrayList<>(server.stores.values()) : List.of(store(app));
    String name = URLEncoder.encode(app.isEmpty() ? "all" : app, StandardCharsets.UTF_8) + "-"
        + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date()) + ".zip";
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(server.dataFolder, name)))) {
      for (Store x : which) {
        zip.putNextEntry(new ZipEntry(x.file.getName()));
        zip.write(x.snapshot());
        zip.closeEntry();
      }
    }
    catch (IOException e) {
      throw new No("cannot write " + name + ": " + e.getMessage());
    }
    return ok("Backup done::" + name);
  }

  /** Queues a push to every session with a feedback channel, of every application. */
  private void pushAll(String message) {
    for (Session x : server.sessions.values())
      if (x.feedback != null) pushes.add(new Object[] { x.feedback, new String[] { message, s.name, "" } });
  }

  // ---- docs records ----

  /** [5] K filters of 6 (type, name, format, operator, value, value2); per matching row: id, locks, F cells, K keys. */
  private String[] docsContent(String layer, int f, int k) {
    List<String> out = new ArrayList<>();
    out.add("");
    int n = 0;
    for (Row row : st.list(layer)) {
      boolean all = true;
      for (int i = 0; i < k && all; i++)
        all = matches(i < row.keys.length ? row.keys[i] : "", r[8 + 6 * i], r[9 + 6 * i].trim(), r[10 + 6 * i].trim());
      if (!all) continue;
      n++;
      out.add("" + row.id);
      out.add(lockHolder(layer, row.id));
      int e = st.enterCount(layer, row.id);
      out.add(e == 0 ? "" : "" + e);
      for (int i = 0; i < f; i++) out.add(i < row.cells.length ? row.cells[i] : "");
      for (int i = 0; i < k; i++) out.add(i < row.keys.length ? row.keys[i] : "");
    }
    out.set(0, "" + n);
    return out.toArray(new String[0]);
  }

  /** [5] F, the F cells, then K and the K keys; inserted before the next id, else at the end. */
  private String[] addDocsRecord(String layer, long next) {
    need("CU", "add records");
    int f = Integer.parseInt(r[5].trim());
    Store.Meta m = st.data.layers.get(layer);
    String[] cells = new String[Math.max(f, m == null ? 0 : m.columns.size())];
    Arrays.fill(cells, "");
    System.arraycopy(r, 6, cells, 0, f);
    Row row = st.newRow("", "", cells);
    int k = Integer.parseInt(r[6 + f].trim());
    row.keys = Arrays.copyOfRange(r, 7 + f, 7 + f + k);
    st.insert(layer, row, -1, next);
    st.save();
    push(st, "Content Changed", s.name, layer, "" + row.parentId);
    return ok("Record added", "" + row.id);
  }

  /** An empty value sets no condition; "~" means contains; "><" takes value to value2 (an empty value2 bounds nothing). */
  static boolean matches(String key, String operator, String value, String value2) {
    if (value.isEmpty()) return true;
    switch (operator) {
      case "~": return key.contains(value);
      case "><": return compare(key, value) >= 0 && (value2.isEmpty() || compare(key, value2) <= 0);
      case ">": return compare(key, value) > 0;
      case "<": return compare(key, value) < 0;
      case ">=": return compare(key, value) >= 0;
      case "<=": return compare(key, value) <= 0;
      case "!=": return compare(key, value) != 0;
      default: return compare(key, value) == 0;
    }
  }

  /** As numbers when both sides are numbers, else as text (dates as YYYY-MM-DD sort as text). */
  private static int compare(String key, String value) {
    try {
      return new BigDecimal(key.trim()).compareTo(new BigDecimal(value));
    }
    catch (NumberFormatException e) {
      return key.trim().compareTo(value);
    }
  }
}
