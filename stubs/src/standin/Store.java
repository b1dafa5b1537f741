/*
 * Stand-in for the BDCP server, which cannot be had. Written from what the Dorsano client sends
 * and expects (see ../shared/analysis/1-protocol.md); it is not the real server.
 *
 * Store: the data of one application (designs, layer columns, ordered rows, texts, images), its
 * locks and presence while the stand-in runs, and its file in the data folder.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Store {

  /** One table or docs record. Cells are in the order of the layer's columns. */
  static final class Row implements Serializable {
    private static final long serialVersionUID = 1L;
    long id;
    long parentId;
    String parentLayer;
    String[] cells;
    String[] keys = new String[0];
  }

  /** What "Create Sprav/Docs Content" says about a layer. */
  static final class Meta implements Serializable {
    private static final long serialVersionUID = 1L;
    String type = "";
    String parentName = "";
    String parentType = "";
    String parentId = "";
    String attribute = "";
    String access = "";
    List<String> columns = new ArrayList<>();
    List<String> columnTypes = new ArrayList<>();
    List<String[]> keys = new ArrayList<>();
  }

  /** Everything that is saved; a long transaction snapshots and restores this. */
  static final class Data implements Serializable {
    private static final long serialVersionUID = 1L;
    long nextId = 1;
    String startMenu;
    Map<String, String[]> designs = new LinkedHashMap<>();
    Map<String, Meta> layers = new LinkedHashMap<>();
    Map<String, List<Row>> rows = new LinkedHashMap<>();
    /** (text layer + "\n" + parent record id) to Base64 text. */
    Map<String, String> texts = new HashMap<>();
    /** "layer.record.field" or "owner.layer.element" to Base64 image. */
    Map<String, String> images = new HashMap<>();
  }

  final String name;
  final File file;
  Data data = new Data();

  // Kept only while the stand-in runs. Keys are layer + "\n" + record id.
  final Map<String, String> editLocks = new HashMap<>();
  final Map<String, Set<String>> enter = new HashMap<>();
  final Map<String, String> buildLocks = new HashMap<>();

  Store(String name, File folder) {
    this.name = name;
    this.file = new File(folder, URLEncoder.encode(name, StandardCharsets.UTF_8) + ".store");
  }

  static String nameOf(File f) {
    String n = f.getName();
    return URLDecoder.decode(n.substring(0, n.length() - ".store".length()), StandardCharsets.UTF_8);
  }

  static String key(String layer, long id) {
    return layer + "\n" + id;
  }

  void load() throws IOException {
    data = (Data) fromBytes(Files.readAllBytes(file.toPath()));
  }

  void save() {
    try {
      File tmp = new File(file.getPath() + ".tmp");
      Files.write(tmp.toPath(), snapshot());
      Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    catch (IOException e) {
      throw new IllegalStateException("cannot save " + name + ": " + e.getMessage());
    }
  }

  long size() {
    return file.length();
  }

  byte[] snapshot() {
    try {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      try (ObjectOutputStream o = new ObjectOutputStream(b)) {
        o.writeObject(data);
      }
      return b.toByteArray();
    }
    catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Puts back a snapshot; ids handed out since then are not handed out again. */
  void restore(byte[] snapshot) {
    long next = data.nextId;
    data = (Data) fromBytes(snapshot);
    data.nextId = Math.max(next, data.nextId);
  }

  private static Object fromBytes(byte[] b) {
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b))) {
      return in.readObject();
    }
    catch (IOException | ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  // ---- layers ----

  String typeOf(String layer) {
    Meta m = data.layers.get(layer);
    if (m != null && !m.type.isEmpty()) return m.type;
    String[] d = data.designs.get(layer);
    return d != null && d.length > 1 ? d[1] : "";
  }

  /** Stores a design (the save request from its element [3] on) under its layer name. */
  void putDesign(String[] design) {
    String layer = design[0];
    data.designs.put(layer, design);
    if (design[1].equals("Menu Layer") && design.length > 16 && design[16].equals("Starting Layer"))
      data.startMenu = layer;
    else if (layer.equals(data.startMenu)) data.startMenu = null;
  }

  /**
   * Applies a "Create Sprav Content" or "Create Docs Content" request. Rows already stored keep
   * their values, moved to the new positions of their columns by name.
   */
  void defineContent(String[] r, boolean docs) {
    Meta m = new Meta();
    m.type = r[3];
    m.parentName = r[4];
    m.parentType = r[5];
    m.parentId = r[6];
    m.attribute = r[7];
    m.access = r[8];
    int f = Integer.parseInt(r[11]);
    for (int i = 0; i < f; i++) {
      m.columns.add(r[12 + 2 * i]);
      m.columnTypes.add(r[13 + 2 * i]);
    }
    if (docs && r.length > 12 + 2 * f) {
      int k = Integer.parseInt(r[12 + 2 * f]);
      for (int j = 0; j < k; j++) m.keys.add(new String[] { r[13 + 2 * f + 2 * j], r[14 + 2 * f + 2 * j] });
    }
    Meta old = data.layers.put(r[2], m);
    if (old == null) return;
    for (Row row : list(r[2])) {
      String[] cells = new String[m.columns.size()];
      for (int i = 0; i < cells.length; i++) {
        int o = old.columns.indexOf(m.columns.get(i));
        cells[i] = o >= 0 && o < row.cells.length ? row.cells[o] : "";
      }
      row.cells = cells;
    }
  }

  /** Drops a layer's design, columns, rows, texts, images and locks. */
  void deleteLayer(String layer) {
    data.designs.remove(layer);
    data.layers.remove(layer);
    data.rows.remove(layer);
    if (layer.equals(data.startMenu)) data.startMenu = null;
    data.texts.keySet().removeIf(k -> k.startsWith(layer + "\n"));
    data.images.keySet().removeIf(k -> k.startsWith(layer + "."));
    editLocks.keySet().removeIf(k -> k.startsWith(layer + "\n"));
    enter.keySet().removeIf(k -> k.startsWith(layer + "\n"));
    buildLocks.remove(layer);
  }

  // ---- rows ----

  List<Row> rows(String layer) {
    return data.rows.computeIfAbsent(layer, k -> new ArrayList<>());
  }

  /** The rows of a layer without creating an entry for an unknown layer. */
  List<Row> list(String layer) {
    List<Row> l = data.rows.get(layer);
    return l == null ? new ArrayList<>() : l;
  }

  int indexOf(String layer, long id) {
    List<Row> list = list(layer);
    for (int i = 0; i < list.size(); i++)
      if (list.get(i).id == id) return i;
    return -1;
  }

  Row row(String layer, long id) {
    int i = indexOf(layer, id);
    return i < 0 ? null : list(layer).get(i);
  }

  /**
   * Rows of a layer under a parent record: when the parent layer is a table or docs layer, only
   * rows with that parent record id; under a menu, or with no parent given, all rows.
   */
  List<Row> rowsUnder(String layer, String parentId, String parentLayer) {
    List<Row> all = list(layer);
    String parentType = typeOf(parentLayer);
    if (parentId.isEmpty() || !(parentType.equals("Table Layer") || parentType.equals("Docs Layer"))) return all;
    long pid = Long.parseLong(parentId.trim());
    List<Row> out = new ArrayList<>();
    for (Row row : all)
      if (row.parentId == pid) out.add(row);
    return out;
  }

  Row newRow(String parentLayer, String parentId, String[] cells) {
    Row row = new Row();
    row.id = data.nextId++;
    row.parentLayer = parentLayer;
    row.parentId = parentId.trim().isEmpty() ? 0 : Long.parseLong(parentId.trim());
    row.cells = cells;
    return row;
  }

  /** Inserts after the previous id, else before the next id, else at the end. */
  void insert(String layer, Row row, long previousId, long nextId) {
    List<Row> list = rows(layer);
    int p = previousId == -1 ? -1 : indexOf(layer, previousId);
    int n = nextId == -1 ? -1 : indexOf(layer, nextId);
    if (p >= 0) list.add(p + 1, row);
    else if (n >= 0) list.add(n, row);
    else list.add(row);
  }

  /** Sets cells by column name; a layer without columns takes the names given as its columns. */
  void replace(Row row, String layer, String[] names, String[] values) {
    Meta m = data.layers.computeIfAbsent(layer, k -> new Meta());
    if (m.columns.isEmpty()) {
      for (String n : names) {
        m.columns.add(n);
        m.columnTypes.add("String");
      }
    }
    for (int i = 0; i < names.length; i++) {
      int c = m.columns.indexOf(names[i]);
      if (c < 0) continue;
      if (c >= row.cells.length) row.cells = java.util.Arrays.copyOf(row.cells, m.columns.size());
      row.cells[c] = values[i];
    }
    for (int i = 0; i < row.cells.length; i++)
      if (row.cells[i] == null) row.cells[i] = "";
  }

  /** The cell of a row by column name, or "" when there is no such column. */
  String cell(String layer, Row row, String column) {
    Meta m = data.layers.get(layer);
    int c = m == null ? -1 : m.columns.indexOf(column);
    return c >= 0 && c < row.cells.length ? row.cells[c] : "";
  }

  void setCell(String layer, Row row, String column, String value) {
    replace(row, layer, new String[] { column }, new String[] { value });
  }

  /** The first row of a layer under the given parent id (any parent when null) whose column equals the value. */
  Row find(String layer, Long parentId, String column, String value) {
    for (Row row : list(layer))
      if ((parentId == null || row.parentId == parentId) && cell(layer, row, column).equals(value)) return row;
    return null;
  }

  /** Puts the given ids in the given order, in the positions those rows hold now. */
  void reorder(String layer, List<Long> ids) {
    List<Row> list = rows(layer);
    List<Integer> places = new ArrayList<>();
    List<Row> moved = new ArrayList<>();
    for (long id : ids) {
      int i = indexOf(layer, id);
      if (i >= 0 && !places.contains(i)) {
        places.add(i);
        moved.add(list.get(i));
      }
    }
    places.sort(null);
    for (int i = 0; i < places.size(); i++) list.set(places.get(i), moved.get(i));
  }

  // ---- presence ----

  int enterCount(String layer, long id) {
    Set<String> s = enter.get(key(layer, id));
    return s == null ? 0 : s.size();
  }

  Set<String> enterSet(String key) {
    return enter.computeIfAbsent(key, k -> new LinkedHashSet<>());
  }
}
