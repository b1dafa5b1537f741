package dorsano.layers.docs;

import dorsano.layers.FilterField;
import dorsano.layers.FilterLayer;
import dorsano.layers.sprav.SpravRecord;
import dorsano.layers.sprav.Tables;
import dorsano.main.AppState;
import dorsano.main.StandIn;
import dorsano.main.Utils;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Test fixture of the docs jobs: the Shop of Tables, whose docs layer "Notes" (line 1 of the start
 * menu) is saved again, as the toolbox builds it, with the detail fields Item (text) and Qty
 * (number), the date key Day and the key Client looked up in the table "Suppliers".
 */
final class Docs {

  static final String[][] COLUMNS = {{"Item", "String"}, {"Qty", "Integer"}};
  static final String[][] KEYS = {{"Day", "Date", "(Calendar)"}, {"Client", "String", "Table Layer:l:Suppliers:f:Name"}};

  static void start() throws Exception {
    Tables.start();
    Tables.edt(() -> StandIn.as(Tables.other, () -> Tables.docs("Notes", COLUMNS, KEYS)));
  }

  /** Adds a row as the other session: Item, Qty, Day, Client; answers its id. */
  static String add(String item, String qty, String day, String client) {
    return StandIn.request("Add Docs Record", Tables.other, "Notes", "-1", "-1", "2", item, qty, "2", day, client)[1];
  }

  /** Leaves whatever is open down to the start menu and opens "Notes" from its line; its filter is on top. */
  static DocsLayer open() throws Exception {
    Tables.edt(() -> {
      while (!Utils.getActiveLayer().layerName.equals("Shop Menu")) Utils.escape(Utils.getActiveLayer());
      Utils.getActiveLayer().activeRecord = 1;
    });
    Tables.key(KeyEvent.VK_ENTER, 0);
    return ((FilterLayer) Utils.getActiveLayer()).docsLayer;
  }

  static FilterField key(DocsLayer d, int i) {
    return (FilterField) d.filterFields.get(i);
  }

  /** Picks a key's operator and types its value (and the "to" value of "><"), as the user does. */
  static void filter(DocsLayer d, int i, int operator, String value, String to) throws Exception {
    Tables.edt(() -> {
      key(d, i).operatorCombo.setSelectedIndex(operator);
      key(d, i).textField.setText(value);
      if (to != null) key(d, i).filterTextField.setText(to);
    });
  }

  /** Enter on the apply button; answers the items shown. */
  static List<String> apply(DocsLayer d) throws Exception {
    FilterField last = key(d, d.filterFields.size() - 1);
    Tables.edt(() -> d.filterLayer.keyPressed(new KeyEvent(last.button, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER,
        KeyEvent.CHAR_UNDEFINED)));
    return items(d);
  }

  /** The items as shown (the sorted view while sorted). */
  static List<String> items(DocsLayer d) {
    List<String> v = new ArrayList<>();
    for (Object o : d.sorted ? d.sortedRecords : d.records) v.add(((SpravRecord) o).content[0]);
    return v;
  }

  /** The items "Read Docs Content" gives with no condition, in the stored order. */
  static List<String> stored() {
    String[] r = StandIn.request("Read Docs Content", AppState.sessionName, "Notes", "2", "0");
    List<String> v = new ArrayList<>();
    for (int i = 0; i < Integer.parseInt(r[0]); i++) v.add(r[4 + 5 * i]);
    return v;
  }
}
