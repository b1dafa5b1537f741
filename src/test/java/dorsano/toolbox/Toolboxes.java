package dorsano.toolbox;

import static dorsano.layers.sprav.Tables.edt;

import dorsano.layers.DummyLayer;
import dorsano.layers.InputField;
import dorsano.layers.Layer;
import dorsano.layers.LayerElement;
import dorsano.layers.menu.MenuLayer;
import dorsano.layers.menu.MenuRecord;
import dorsano.layers.sprav.Tables;
import dorsano.main.AppState;
import dorsano.main.StandIn;
import dorsano.main.Utils;
import dorsano.user.Consoles;
import java.awt.Color;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JTable;

/**
 * Test fixture of the toolbox jobs: an owner in a new application "Shop" on the stand-in (StandIn),
 * and what an owner does in the toolbox, through the toolbox's own classes.
 */
public final class Toolboxes {

  public static final String APP = "Shop", OWNER = "ann", PASSWORD = "pw";

  /** Signs the owner in to the new application: the placeholder shows. */
  public static void start() throws Exception {
    StandIn.start();
    String admin = Consoles.admin();
    String owner = Consoles.append(admin, Consoles.OWNERS, "Main Admin Menu", "-1", OWNER, PASSWORD, "Active");
    Consoles.append(admin, "Applications", Consoles.OWNERS, owner, APP, "Active");
    StandIn.request("Create Application", admin, APP);
    if (!StandIn.signIn(APP, OWNER, PASSWORD)) throw new IllegalStateException(StandIn.message());
    StandIn.waitFor(() -> Utils.getActiveLayer() instanceof DummyLayer);
  }

  /** A right click on the layer's caption: the toolbox on it. */
  public static void open(Layer layer) throws Exception {
    edt(layer::startToolbox);
  }

  /** On the placeholder: the toolbox, the type from its Type list, the name and Enter. */
  public static Layer create(String type, String name) throws Exception {
    open(Utils.getActiveLayer());
    choose(type);
    enterName(name);
    return ToolBox.currentLayer;
  }

  /** Enter on the line of the Type list that the Type field opens. */
  public static void choose(String type) throws Exception {
    StandIn.waitFor(() -> top().layerName.equals("Layers Support Menu"));
    edt(() -> {
      Layer menu = top();
      for (int i = 0; i < menu.records.size(); i++) {
        if (((MenuRecord) menu.records.elementAt(i)).content[0].equals(type)) menu.activeRecord = i;
      }
      menu.enter(0);
    });
  }

  /** The name typed into the Name field and Enter in it. */
  public static void enterName(String name) throws Exception {
    edt(() -> {
      InputField f = Tables.field(ToolBox.layersSpravLayer, "Name");
      f.textField.setText(name);
      ToolBox.layersSpravLayer.addRecord(f, 0);
    });
  }

  /** The topmost layer of the toolbox. */
  public static Layer top() {
    return (Layer) ToolboxPanel.layerStack.lastElement();
  }

  /** A key in the toolbox, which hands it to its topmost layer. */
  public static void key(int code) throws Exception {
    edt(() -> AppState.toolBox.keyPressed(new KeyEvent(AppState.toolBox, KeyEvent.KEY_PRESSED, 0, 0, code,
        KeyEvent.CHAR_UNDEFINED)));
  }

  /** A click on the options panel's button of that text. */
  public static void press(String text) throws Exception {
    edt(() -> StandIn.button(AppState.toolBox.getLayeredPane(), text).doClick());
  }

  /** Enter on the line of the menu on top of the main window. */
  public static Layer enter(MenuLayer menu, int line) throws Exception {
    edt(() -> {
      menu.activeRecord = line;
      menu.enter(0);
    });
    return Utils.getActiveLayer();
  }

  /** The start menu "Shop Menu" made in the toolbox on the placeholder, with the lines given. */
  public static MenuLayer startMenu(String... lines) throws Exception {
    create("Menu", "Shop Menu");
    for (String line : lines) addLine(line);
    press("Save");
    return (MenuLayer) Utils.getActiveLayer();
  }

  /** "Add Line" and the caption typed into its row of the Menu Lines table. */
  public static void addLine(String caption) throws Exception {
    press("Add Line");
    edt(() -> {
      JTable t = AppState.toolBox.menuOptions.recordsPanel.table;
      t.getModel().setValueAt(caption, ToolBox.currentLayer.records.size() - 1, 0);
    });
  }

  /** Back on the start menu, Enter on a line; with no link yet it gives the placeholder. */
  public static Layer line(int line) throws Exception {
    return enter(home(), line);
  }

  /** Esc down to the start menu. */
  public static MenuLayer home() throws Exception {
    edt(() -> {
      for (int i = 0; i < 9 && !Utils.getActiveLayer().layerName.equals("Shop Menu"); i++) Utils.escape(Utils.getActiveLayer());
    });
    return (MenuLayer) Utils.getActiveLayer();
  }

  /** The rows of the Layers table as the stand-in keeps them: "Type:Name". */
  public static List<String> layersRows() {
    String[] r = StandIn.request("Read Sprav Content", AppState.sessionName, "Layers", "0", "Main Menu Toolbox", "2");
    List<String> v = new ArrayList<>();
    for (int i = 0; i < Integer.parseInt(r[0]); i++) v.add(r[5 + 6 * i] + ":" + r[6 + 6 * i]);
    return v;
  }

  /** The design of a layer as the stand-in keeps it. */
  public static List<String> design(String layer) {
    return List.of(StandIn.request("Read Custom Design", AppState.sessionName, layer));
  }

  /** The colour button pressed, then in its dialog the colour chosen and OK, or Cancel for null. */
  public static void color(String button, Color color) throws Exception {
    CompletableFuture<Void> done = Tables.later(() -> StandIn.button(AppState.toolBox.getLayeredPane(), button).doClick());
    StandIn.waitFor(() -> colorDialog() != null);
    Window w = colorDialog();
    edt(() -> {
      if (color != null) StandIn.find(w, JColorChooser.class).get(0).setColor(color);
      StandIn.button(w, color == null ? "Cancel" : "OK").doClick();
    });
    done.get(20, TimeUnit.SECONDS);
  }

  static Window colorDialog() {
    for (Window w : Window.getWindows()) {
      if (w.isShowing() && !StandIn.find(w, JColorChooser.class).isEmpty()) return w;
    }
    return null;
  }

  /** The combo box of the options panel that offers the item, set to it. */
  public static void select(String item) throws Exception {
    edt(() -> {
      for (JComboBox c : StandIn.find(AppState.toolBox.getLayeredPane(), JComboBox.class)) {
        if (((DefaultComboBoxModel) c.getModel()).getIndexOf(item) >= 0) {
          c.setSelectedItem(item);
          return;
        }
      }
    });
  }

  /** A button of the options panel that opens a file dialog, and the file chosen in it. */
  public static void file(String button, File file) throws Exception {
    CompletableFuture<Void> done = Tables.later(() -> StandIn.button(AppState.toolBox.getLayeredPane(), button).doClick());
    Tables.choose(file);
    done.get(20, TimeUnit.SECONDS);
  }

  /** A drag of the element with the mouse button: moves it (left) or sizes it (other). */
  public static void drag(LayerElement e, int dx, int dy, int button) throws Exception {
    edt(() -> {
      e.mousePressed(new MouseEvent(e.component, MouseEvent.MOUSE_PRESSED, 0, 0, 2, 2, 1, false, button));
      e.mouseDragged(new MouseEvent(e.component, MouseEvent.MOUSE_DRAGGED, 0, 0, 2 + dx, 2 + dy, 1, false, button));
      e.mouseReleased(new MouseEvent(e.component, MouseEvent.MOUSE_RELEASED, 0, 0, 2 + dx, 2 + dy, 1, false, button));
    });
  }
}
