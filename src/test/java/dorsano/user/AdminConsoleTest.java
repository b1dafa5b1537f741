/*
 * Signs in once as the administrator named in the settings and works the admin console's owners
 * and applications tables. The tests share that session and the owners they add, so @Order fixes
 * their order. Rows are written directly with Consoles.append and read back with Consoles.stored,
 * while the screens are driven on the event thread through SpravLayer enter, escape and the
 * service menus. The second test leaves its tables open, so the later tests reach the owners table
 * through ownersFromTheMainMenu, which first escapes back to the main menu.
 */
package dorsano.user;

import static dorsano.user.Consoles.OWNERS;
import static dorsano.user.Consoles.add;
import static dorsano.user.Consoles.append;
import static dorsano.user.Consoles.edt;
import static dorsano.user.Consoles.service;
import static dorsano.user.Consoles.stored;
import static dorsano.user.Consoles.top;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorsano.layers.sprav.SpravLayer;
import dorsano.layers.sprav.SpravRecord;
import dorsano.main.StandIn;
import dorsano.main.Utils;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The administrator's console on the shipped AdminConsole layers: owners, applications, counts. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AdminConsoleTest {

  /**
   * The administrator's session, returned by Consoles.admin, is the caller passed to append,
   * stored and the requests below.
   */
  static String admin;

  @BeforeAll
  static void start() throws Exception {
    StandIn.start();
    assertTrue(StandIn.signIn("", StandIn.settings.getProperty("admin.id"),
        StandIn.settings.getProperty("admin.password")), StandIn.message());
    StandIn.waitFor(() -> top().layerName.equals("Main Admin Menu"));
    // The user signed in must be a ServerAdminUser.
    assertEquals(ServerAdminUser.class, User.getUserCode().getClass());
    admin = Consoles.admin();
  }

  @Test
  @Order(1)
  void ownersApplicationsShowTheLoginsAndHitsCounted() throws Exception {
    String carl = append(admin, OWNERS, "Main Admin Menu", "1", "carl", "pw", "Active");
    String deli = append(admin, "Applications", OWNERS, carl, "Deli", "Active");
    StandIn.request("Create Application", admin, "Deli");
    String group = append(admin, "Users Groups", "Applications", deli, "Clerks", "Read", "");
    String dan = append(admin, "Users", "Users Groups", group, "dan", "pw", "R    ", "", "Clerks", "Deli", "Active");
    // dan signs in to Deli twice with one request each time, and carl signs in once as owner.
    // dan's Users row must then hold 4 and 2 in fields 7 and 8, and carl's owner row must hold 1
    // and 1 in fields 3 and 4.
    for (int i = 0; i < 2; i++) {
      String session = StandIn.signInOther("Deli", "dan", "pw")[0];
      StandIn.request("Get People Online", session);
      StandIn.request("Sign out", session);
    }
    StandIn.request("Sign out", StandIn.signInOther("", "carl", "pw")[0]);
    assertEquals(List.of("4", "2"), stored(admin, "Users", "Users Groups", group, dan, 9).subList(7, 9));
    assertEquals(List.of("1", "1"), stored(admin, OWNERS, "", "", carl, 5).subList(3, 5));

    edt(() -> Utils.enterMenuLine(OWNERS));
    SpravLayer owners = (SpravLayer) top();
    edt(() -> {
      Utils.setActiveRecord(owners, Long.parseLong(carl));
      owners.enter(0);
    });
    SpravLayer apps = (SpravLayer) top();
    SpravRecord row = (SpravRecord) apps.getActiveRecord();
    // Entering carl's row opens his applications, whose Deli row shows 2 logins and 4 hits, the
    // same numbers as dan's row.
    assertEquals(List.of("Deli", "2", "4"), List.of(User.getField(apps, row, "Application name"),
        User.getField(apps, row, "Logins"), User.getField(apps, row, "Hits")));
    // The DB size must start with a digit from 1 to 9 after any spaces, so the database has been
    // created.
    assertTrue(User.getField(apps, row, "DB size").matches(" *[1-9].*"), User.getField(apps, row, "DB size"));
    edt(() -> {
      apps.escape();
      owners.escape();
    });
  }

  @Test
  @Order(2)
  void adminAddsAnOwnerAndAnApplicationAndRunsTheServiceMenus() throws Exception {
    edt(() -> Utils.enterMenuLine(OWNERS));
    SpravLayer owners = (SpravLayer) top();
    assertEquals(OWNERS, owners.layerName);
    edt(() -> owners.end());
    add(owners, "ann", "secret");
    service(owners, "Set Active");
    // The owner just added is the active record, so its id locates ann's stored row.
    String ann = "" + owners.getActiveRecordId();
    assertEquals(List.of("ann", "secret", "Active"), stored(admin, OWNERS, "", "", ann, 5).subList(0, 3));

    edt(() -> owners.enter(0));
    SpravLayer apps = (SpravLayer) top();
    assertEquals("Applications", apps.layerName);
    add(apps, "Shop");
    service(apps, "Create DB");
    SpravRecord shop = (SpravRecord) apps.getActiveRecord();
    assertEquals("Created", User.getField(apps, shop, "Status"));
    assertEquals("Created", stored(admin, "Applications", OWNERS, ann, "" + shop.recordId, 5).get(1));
    assertTrue(User.getField(apps, shop, "DB size").matches(" *[1-9].*"), User.getField(apps, shop, "DB size"));
    String id = "" + shop.recordId;

    service(apps, "Set Inactive");
    assertEquals("Inactive", stored(admin, "Applications", OWNERS, ann, id, 5).get(1));
    // A sign-in to an Inactive application is refused with its status in the message; after Set
    // Active, the third field of the reply reads "owner".
    assertEquals("* application Shop is Inactive", StandIn.signInOther("Shop", "ann", "secret")[0]);
    service(apps, "Set Active");
    assertEquals("Active", stored(admin, "Applications", OWNERS, ann, id, 5).get(1));
    assertEquals("owner", StandIn.signInOther("Shop", "ann", "secret")[2]);
    service(apps, "Remove DB");
    assertEquals("Removed", stored(admin, "Applications", OWNERS, ann, id, 5).get(1));
    assertTrue(StandIn.signInOther("Shop", "ann", "secret")[0].startsWith("* application Shop is Removed"));
  }

  @Test
  @Order(3)
  void removeDbThatTheServerRefusesShowsTheRefusalAndSavesNothing() throws Exception {
    String eve = append(admin, OWNERS, "Main Admin Menu", "1", "eve", "pw", "Active");
    // Ghost gets an Applications row but no Create Application request, so the server has no such
    // application to remove.
    String ghost = append(admin, "Applications", OWNERS, eve, "Ghost", "Active", "3", "9", "");
    ownersFromTheMainMenu();
    SpravLayer owners = (SpravLayer) top();
    edt(() -> {
      Utils.setActiveRecord(owners, Long.parseLong(eve));
      owners.enter(0);
    });
    SpravLayer apps = (SpravLayer) top();
    service(apps, "Remove DB");
    // The refusal is shown, and neither the stored row nor the Status cell changes.
    assertEquals("* unknown application Ghost", StandIn.message());
    assertEquals(List.of("Ghost", "Active", "3", "9"), stored(admin, "Applications", OWNERS, eve, ghost, 5).subList(0, 4));
    assertEquals("Active", User.getField(apps, (SpravRecord) apps.getActiveRecord(), "Status"));
    edt(() -> {
      apps.escape();
      owners.escape();
    });
  }

  @Test
  @Order(4)
  void setInactiveKeepsTheCountsThatGrewWhileTheTableWasOpen() throws Exception {
    String fay = append(admin, OWNERS, "Main Admin Menu", "1", "fay", "pw", "Active");
    ownersFromTheMainMenu();
    SpravLayer owners = (SpravLayer) top();
    // fay signs in after the owners table was loaded, so her stored login count grows to 1 behind
    // the open table.
    StandIn.request("Sign out", StandIn.signInOther("", "fay", "pw")[0]);
    List<String> counts = stored(admin, OWNERS, "", "", fay, 5).subList(3, 5);
    assertEquals("1", counts.get(0));
    edt(() -> Utils.setActiveRecord(owners, Long.parseLong(fay)));
    service(owners, "Set Inactive");
    assertEquals("Inactive", stored(admin, OWNERS, "", "", fay, 5).get(2));
    // Set Inactive must write the new status and keep the stored counts, not the older ones shown
    // in the table.
    assertEquals(counts, stored(admin, OWNERS, "", "", fay, 5).subList(3, 5));
    edt(owners::escape);
  }

  /**
   * Escapes layer by layer until the main admin menu is on top, then enters the OWNERS line,
   * whatever table an earlier test left open.
   */
  static void ownersFromTheMainMenu() throws Exception {
    edt(() -> {
      while (!top().layerName.equals("Main Admin Menu")) Utils.escape(top());
      Utils.enterMenuLine(OWNERS);
    });
  }
}
