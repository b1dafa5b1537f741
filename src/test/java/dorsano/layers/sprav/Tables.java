package dorsano.layers.sprav;

import dorsano.layers.FilterField;
import dorsano.layers.InputField;
import dorsano.layers.InputLayer;
import dorsano.layers.OperatorCombo;
import dorsano.layers.docs.DocsLayer;
import dorsano.layers.menu.MenuLayer;
import dorsano.layers.menu.MenuRecord;
import dorsano.main.AppState;
import dorsano.main.MainFrame;
import dorsano.main.MainPanel;
import dorsano.main.StandIn;
import java.util.Vector;
import javax.swing.SwingUtilities;

/**
 * Test fixture of the table jobs: the stand-in and the client (StandIn), an owner with the
 * application "Shop", its designs saved through the client's own classes as the toolbox builds
 * them, and the client signed in to it. The start menu "Shop Menu" opens the table "Goods" (text,
 * number, date and image columns; Enter opens "Parts" under the row, F2 the menu "Goods Service").
 * A "Parts" row has a "Supplier" filled from the table "Suppliers"; "Notes" is a docs layer.
 */
public final class Tables {

  public static final String APP = "Shop", OWNER = "olga", PASSWORD = "pw";
  /** A second session of the owner in Shop, for the other client. */
  public static String other;

  public static void start() throws Exception {
    StandIn.start();
    String admin = StandIn.signInOther("", StandIn.settings.getProperty("admin.id"),
        StandIn.settings.getProperty("admin.password"))[0];
    String ownerRow = StandIn.request("Append Sprav Record", admin, "Application Owners", "Main Admin Menu", "-1",
        "0", "3", OWNER, PASSWORD, "Active")[1];
    StandIn.request("Append Sprav Record", admin, "Applications", "Application Owners", ownerRow, "0", "2", APP, "Active");
    StandIn.request("Create Application", admin, APP);
    other = StandIn.signInOther(APP, OWNER, PASSWORD)[0];
    SwingUtilities.invokeAndWait(() -> StandIn.as(other, Tables::designs));
    for (String[] row : new String[][] {{"pear", "3"}, {"apple", "10"}, {"Яблоко", "7"}, {"banana", "2"}}) {
      append("Goods", "Shop Menu", "1", row[0], row[1], "01.02.2025", "");
    }
    append("Suppliers", "", "", "Acme");
    append("Suppliers", "", "", "Globex");
    if (!StandIn.signIn(APP, OWNER, PASSWORD)) {
      throw new IllegalStateException(StandIn.message());
    }
  }

  /** Appends a row as the other session; answers its id. */
  public static String append(String layer, String parentLayer, String parentId, String... cells) {
    String[] r = new String[7 + cells.length];
    String[] head = {"Append Sprav Record", other, layer, parentLayer, parentId, "0", "" + cells.length};
    System.arraycopy(head, 0, r, 0, 7);
    System.arraycopy(cells, 0, r, 7, cells.length);
    return StandIn.request(r)[1];
  }

  static void designs() {
    table("Suppliers", "", "", new String[][] {{"Name", "String"}});
    table("Parts", "", "", new String[][] {{"Part", "String"}, {"Supplier", "String", "Table Layer:l:Suppliers:f:Name"}});
    menu("Goods Service", new String[] {"Back to work", "", ""});
    table("Goods", "Parts", "Table Layer", new String[][] {{"Name", "String"}, {"Qty", "Integer"},
        {"Arrived", "Date", "(Calendar)"}, {"Picture", "Image"}});
    docs("Notes");
    menu("Shop Menu", new String[] {"Goods", "Goods", "Table Layer"}, new String[] {"Notes", "Notes", "Docs Layer"});
  }

  /** A table with the given columns {name, type[, supportedField]}, saved as a new layer. */
  static SpravLayer table(String name, String link, String linkType, String[][] columns) {
    SpravLayer t = new SpravLayer(20, 20, 700, 400, name, "Table Layer", new Vector(), MainFrame.mainPanel);
    t.inputLayer = new InputLayer(t);
    t.inputLayer.dy = 60 + 32 * columns.length;
    for (int i = 0; i < columns.length; i++) {
      t.fields.add(field(new InputField(), columns[i], i));
    }
    for (int i = 0; i < columns.length; i++) {
      InputField f = (InputField) t.fields.elementAt(i);
      if (i == columns.length - 1) t.placeButton(f.name, f); else t.placeLabel(f.name, f);
    }
    t.rebuildWindows();
    t.linkLayerName = link;
    t.linkLayerType = linkType;
    if (name.equals("Goods")) {
      t.f2LinkLayerName = "Goods Service";
      t.f2LinkLayerType = "Menu Layer";
    }
    t.saveNewLayer(true);
    MainPanel.getMainPanel().removeLayer(t);
    return t;
  }

  static <F extends InputField> F field(F f, String[] column, int i) {
    f.name = column[0];
    f.type = column[1];
    f.visible = true;
    f.supportedField = column.length > 2 ? column[2] : "";
    f.label.setBounds(20, 30 + 32 * i, 140, 24);
    f.button.setBounds(20, 30 + 32 * i, 140, 24);
    f.textField.setBounds(170, 30 + 32 * i, 250, 24);
    return f;
  }

  /** A menu of lines {caption, link, link type}; one built with no layer below starts the application. */
  static void menu(String name, String[]... lines) {
    MenuLayer m = new MenuLayer(40, 40, 300, 200, name, "Menu Layer", new Vector(), MainFrame.mainPanel);
    m.records = new Vector();
    for (int i = 0; i < lines.length; i++) {
      m.records.add(new MenuRecord(lines[i][0], lines[i][1], lines[i][2], "" + (i + 1)));
    }
    m.registerNewLayer(true);
    MainPanel.getMainPanel().removeLayer(m);
  }

  /** A docs layer with one content column "Text" and one key "Day". */
  static void docs(String name) {
    DocsLayer d = new DocsLayer(30, 30, 600, 300, name, "Docs Layer", new Vector(), MainFrame.mainPanel);
    d.inputLayer = new InputLayer(d);
    d.fields.add(field(new InputField(), new String[] {"Text", "String"}, 0));
    FilterField key = field(new FilterField(), new String[] {"Day", "String"}, 0);
    key.filterPanel = new OperatorCombo(key);
    d.filterFields.add(key);
    ((SpravLayer) d).rebuildWindows();
    d.save(true);
    MainPanel.getMainPanel().removeLayer(d);
  }

  /** The table open on top of the client's stack. */
  public static SpravLayer top() {
    return (SpravLayer) MainPanel.layers.lastElement();
  }

  /** Runs on the event thread, as the client's keys and clicks do, and waits for it. */
  public static void edt(Runnable body) throws Exception {
    SwingUtilities.invokeAndWait(body);
  }

  /** Reads the rows of a layer under a parent, as the server keeps them: the first cell of each. */
  public static Vector<String> stored(String layer, String parentId, String parentLayer) {
    String[] r = StandIn.request("Read Sprav Content", AppState.sessionName, layer, parentId, parentLayer, "1");
    Vector<String> v = new Vector<>();
    for (int i = 0; i < Integer.parseInt(r[0]); i++) v.add(r[5 + 5 * i]);
    return v;
  }

  /** Starts the fixture by hand, for checking by use; prints the stand-in's ports and stays. */
  public static void main(String[] args) throws Exception {
    start();
    System.out.println("stand-in on " + StandIn.server.getPort() + " / " + StandIn.server.getFeedbackPort()
        + "; second session " + other);
  }
}
