/*
 * Checks server rules through two admin sessions opened once before all tests. Rows inserted
 * between given neighbours keep that order and stay under their parent; a row locked by one
 * session refuses lock and delete to the other until the first session writes it; and a rollback
 * after nested transactions undoes everything since the outermost start. The helpers add owner
 * rows at a position and read back one column of a layer.
 */
package dorsano.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorsano.main.StandIn;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The stand-in's rules that the table jobs rest on, through the client's request code. */
class StandInRulesTest {

  static String first;
  static String second;

  @BeforeAll
  static void start() throws Exception {
    StandIn.start();
    String admin = StandIn.settings.getProperty("admin.id");
    String password = StandIn.settings.getProperty("admin.password");
    first = StandIn.signInOther("", admin, password)[0];
    second = StandIn.signInOther("", admin, password)[0];
  }

  /**
   * prev and next are the ids of the neighbours to insert between, "-1" for none: a(-1,-1),
   * c(a,-1), b(a,c), start(-1,a) gives start, a, b, c. A refusal's first item is returned,
   * otherwise index 1, the new row's id.
   */
  static String owner(String session, String name, String prev, String next) {
    String[] a = StandIn.request("Add Sprav Record", session, "Application Owners", "Main Admin Menu", "-1", "0",
        prev, next, "3", name, "pw", "Active");
    return a[0].startsWith("*") ? a[0] : a[1];
  }

  /**
   * The reply holds a row count, then fields + 4 items per row; the name sits at r*(fields+4)+5,
   * so with 3 fields rows are 7 apart and names are at 5, 12, 19.
   */
  static List<String> names(String layer, String parentId, String parentLayer, int fields) {
    String[] rows = StandIn.request("Read Sprav Content", first, layer, parentId, parentLayer, "" + fields);
    List<String> names = new ArrayList<>();
    for (int r = 0; r < Integer.parseInt(rows[0]); r++) {
      names.add(rows[r * (fields + 4) + 5]);
    }
    return names;
  }

  @Test
  void rowsGoInAtTheirPlaceAndUnderTheirParent() {
    String a = owner(first, "a", "-1", "-1");
    String c = owner(first, "c", a, "-1");
    owner(first, "b", a, c);
    owner(first, "start", "-1", a);
    // The other tests share this table, so only the four rows from "start" on are compared.
    List<String> names = names("Application Owners", "", "", 3);
    int start = names.indexOf("start");
    assertEquals(List.of("start", "a", "b", "c"), names.subList(start, start + 4));
    StandIn.request("Append Sprav Record", first, "Applications", "Application Owners", a, "0", "1", "Shop");
    StandIn.request("Append Sprav Record", first, "Applications", "Application Owners", c, "0", "1", "Bar");
    // Each application is listed only under the owner id it was appended to.
    assertEquals(List.of("Shop"), names("Applications", a, "Application Owners", 1));
    assertEquals(List.of("Bar"), names("Applications", c, "Application Owners", 1));
  }

  @Test
  void aRecordLockedByOneSessionIsRefusedToAnother() {
    String id = owner(first, "locked", "-1", "-1");
    assertEquals(first, StandIn.request("Lock Record To Edit", first, "Application Owners", id)[1]);
    assertTrue(StandIn.request("Lock Record To Edit", second, "Application Owners", id)[0].startsWith("*"));
    assertTrue(StandIn.request("Delete Sprav Record", second, "Application Owners", id)[0].startsWith("*"));
    // No unlock request is sent; the write by the locking session is what lets the second session
    // lock next.
    StandIn.request("Replace Sprav Record", first, "Application Owners", id, "1", "Status", "Inactive");
    assertEquals(second, StandIn.request("Lock Record To Edit", second, "Application Owners", id)[1]);
  }

  @Test
  void aRollbackRestoresTheOutermostStart() {
    StandIn.request("Start Long Transaction", second);
    owner(second, "kept out", "-1", "-1");
    // The second start nests inside the first; its commit closes only the inner one, so the
    // rollback still undoes both rows.
    StandIn.request("Start Long Transaction", second);
    owner(second, "inner", "-1", "-1");
    StandIn.request("Commit Long Transaction", second);
    StandIn.request("Rollback Long Transaction", second);
    List<String> names = names("Application Owners", "", "", 3);
    assertTrue(!names.contains("kept out") && !names.contains("inner"), names.toString());
  }
}
