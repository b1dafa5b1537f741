package dorsano.user;

import dorsano.layers.InputField;
import dorsano.layers.Layer;
import dorsano.layers.sprav.SpravLayer;
import dorsano.main.MainPanel;
import dorsano.main.StandIn;
import dorsano.main.Utils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.SwingUtilities;

/**
 * Test helpers of the console jobs (on the StandIn fixture): accounts written through the client's
 * request code, and what the keys of a console user run on its layers.
 */
public final class Consoles {

  public static final String OWNERS = "Application Owners";

  /** A session of the administrator beside the client's own. */
  public static String admin() {
    return StandIn.signInOther("", StandIn.settings.getProperty("admin.id"),
        StandIn.settings.getProperty("admin.password"))[0];
  }

  /** Appends a row under a parent row as the given session; answers its id. */
  public static String append(String session, String layer, String parentLayer, String parentId, String... cells) {
    List<String> r = new ArrayList<>(List.of("Append Sprav Record", session, layer, parentLayer, parentId, "0",
        "" + cells.length));
    r.addAll(Arrays.asList(cells));
    return StandIn.request(r.toArray(new String[0]))[1];
  }

  /** The cells of a stored row, read under its parent row as the server keeps it. */
  public static List<String> stored(String session, String layer, String parentLayer, String parentId, String id,
      int cells) {
    String[] r = StandIn.request("Read Sprav Content", session, layer, parentId, parentLayer, "" + cells);
    for (int i = 1; i < r.length; i += cells + 4) {
      if (r[i].equals(id)) {
        return List.of(r).subList(i + 4, i + 4 + cells);
      }
    }
    return List.of();
  }

  public static Layer top() {
    return (Layer) MainPanel.layers.lastElement();
  }

  public static void edt(Runnable body) throws Exception {
    SwingUtilities.invokeAndWait(body);
  }

  /** F5 on the table, the values typed into the input form, its submit button, Esc. */
  public static void add(SpravLayer table, String... values) throws Exception {
    edt(() -> {
      table.openInput();
      for (int i = 0; i < table.fields.size(); i++) {
        ((InputField) table.fields.elementAt(i)).textField.setText(i < values.length ? values[i] : "");
      }
      table.inputLayer.buttonEnter(0);
      table.inputLayer.escape();
    });
  }

  /** F2 on the table, then Enter on a line of its service menu. */
  public static void service(SpravLayer table, String line) throws Exception {
    edt(() -> {
      table.openServiceMenu();
      Utils.enterMenuLine(line);
    });
  }
}
