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
import dorsano.main.Utils;
import dorsano.layers.Layer;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/**
 * Test fixture of the table jobs: the stand-in and the client (StandIn), an owner with the
 * application "Shop", its designs saved through the client's own classes as the toolbox builds
 * them, and the client signed in to it. The start menu "Shop Menu" opens the table "Goods" (text,
 * number, date and image columns; Enter opens "Parts" under the row, F2 the menu "Goods Service").
 * A "Parts" row fills "Supplier" from the table "Suppliers", "Kind" from that menu and "When" from the
 * time chooser; "Notes" is a docs layer.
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
      append("Goods", "Shop Menu", "1", row[0], row[1], "2025-02-01", "");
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
    table("Parts", "", "", new String[][] {{"Part", "String"}, {"Supplier", "String", "Table Layer:l:Suppliers:f:Name"},
        {"Kind", "String", "Menu Layer:l:Goods Service"}, {"When", "Time", "(Clock)"}});
    menu("Goods Service", new String[] {"Back to work", "", ""});
    table("Goods", "Parts", "Table Layer", new String[][] {{"Name", "String"}, {"Qty", "Integer"},
        {"Arrived", "Date", "(Calendar)"}, {"Picture", "Image"}});
    docs("Notes");
    menu("Shop Menu", new String[] {"Goods", "Goods", "Table Layer"}, new String[] {"Notes", "Notes", "Docs Layer"});
  }

  /** A table with the given columns {name, type[, supportedField]}, saved as a new layer. */
  public static SpravLayer table(String name, String link, String linkType, String[][] columns) {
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

  public static <F extends InputField> F field(F f, String[] column, int i) {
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
  public static void menu(String name, String[]... lines) {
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
    key.operatorCombo = new OperatorCombo(key);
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

  /** Runs on the event thread without waiting, for steps that open a modal dialog. */
  public static CompletableFuture<Void> later(Runnable body) {
    CompletableFuture<Void> done = new CompletableFuture<>();
    SwingUtilities.invokeLater(() -> {
      try {
        body.run();
        done.complete(null);
      } catch (Throwable t) {
        done.completeExceptionally(t);
      }
    });
    return done;
  }

  /** A key pressed in the main window, which hands it to the active layer. */
  public static void key(int code, int modifiers) throws Exception {
    edt(() -> Utils.handleKeyPress(new KeyEvent(MainFrame.currentFrame, KeyEvent.KEY_PRESSED, 0, modifiers, code,
        KeyEvent.CHAR_UNDEFINED)));
  }

  public static void click(Layer layer, int x, int y, int button, int count) throws Exception {
    edt(() -> layer.mouseClicked(new MouseEvent(layer, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, count, false, button)));
  }

  /** A click on a row of a column window; x is counted from the window's left edge. */
  public static void clickRow(SpravLayer layer, int column, int row, int x) throws Exception {
    SpravFieldWindow w = (SpravFieldWindow) layer.layerWindows.elementAt(column + 1);
    click(layer, w.x + x, w.y + layer.captionHeight + (row - w.topRecord) * layer.verticalSpread
        + layer.verticalSpread / 2, MouseEvent.BUTTON1, 1);
  }

  /** Presses the button of the open dialog whose text matches, once the dialog shows. */
  public static void answer(String buttonText) throws Exception {
    StandIn.waitFor(() -> dialogButton(buttonText) != null);
    AbstractButton b = dialogButton(buttonText);
    later(b::doClick);
  }

  static AbstractButton dialogButton(String text) {
    for (Window w : Window.getWindows()) {
      if (w instanceof Dialog && w.isShowing()) {
        for (AbstractButton b : StandIn.find(w, AbstractButton.class)) {
          if (b.getText() != null && b.getText().matches(text)) return b;
        }
      }
    }
    return null;
  }

  /** Chooses the file in the open file dialog. */
  public static void choose(File file) throws Exception {
    StandIn.waitFor(() -> chooser() != null);
    JFileChooser c = chooser();
    later(() -> {
      c.setSelectedFile(file);
      c.approveSelection();
    });
  }

  static JFileChooser chooser() {
    for (Window w : Window.getWindows()) {
      if (w instanceof Dialog && w.isShowing() && !StandIn.find(w, JFileChooser.class).isEmpty()) {
        return StandIn.find(w, JFileChooser.class).get(0);
      }
    }
    return null;
  }

  /** Leaves whatever is open down to the start menu, then opens the menu line. */
  public static SpravLayer enterMenuLine(int line) throws Exception {
    edt(() -> {
      while (!Utils.getActiveLayer().layerName.equals("Shop Menu")) Utils.escape(Utils.getActiveLayer());
      Utils.getActiveLayer().activeRecord = line;
    });
    key(KeyEvent.VK_ENTER, 0);
    return top();
  }

  /** The rows as shown (the sorted view while sorted): "id=first cell". */
  public static List<String> shown(SpravLayer t) {
    List<String> v = new ArrayList<>();
    for (Object o : t.sorted ? t.sortedRecords : t.records) {
      SpravRecord r = (SpravRecord) o;
      v.add(r.recordId + "=" + r.content[0]);
    }
    return v;
  }

  /** The rows of a layer under a parent as the stand-in keeps them: "id=first cell". */
  public static List<String> stored(String layer, String parentId, String parentLayer) {
    String[] r = StandIn.request("Read Sprav Content", AppState.sessionName, layer, parentId, parentLayer, "1");
    List<String> v = new ArrayList<>();
    for (int i = 0; i < Integer.parseInt(r[0]); i++) v.add(r[1 + 5 * i] + "=" + r[5 + 5 * i]);
    return v;
  }

  public static InputField field(SpravLayer t, String name) {
    for (Object o : t.fields) if (((InputField) o).name.equals(name)) return (InputField) o;
    return null;
  }

  /**
   * A docs layer with the given content columns and keys {name, type[, supportedField]}, saved as a
   * new layer as the toolbox builds it; Enter on a row opens "Parts" under it, F2 "Goods Service".
   */
  public static void docs(String name, String[][] columns, String[][] keys) {
    DocsLayer d = new DocsLayer(30, 30, 600, 300, name, "Docs Layer", new Vector(), MainFrame.mainPanel);
    d.inputLayer = new InputLayer(d);
    d.inputLayer.dy = 60 + 32 * columns.length;
    for (int i = 0; i < columns.length; i++) d.fields.add(field(new InputField(), columns[i], i));
    for (int i = 0; i < keys.length; i++) {
      FilterField key = field(new FilterField(), keys[i], i);
      key.operatorCombo = new OperatorCombo(key);
      d.filterFields.add(key);
    }
    ((SpravLayer) d).rebuildWindows();
    d.linkLayerName = "Parts";
    d.linkLayerType = "Table Layer";
    d.f2LinkLayerName = "Goods Service";
    d.f2LinkLayerType = "Menu Layer";
    d.save(true);
    MainPanel.getMainPanel().removeLayer(d);
  }
}
