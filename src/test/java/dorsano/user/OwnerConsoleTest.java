/*
 * Checks that an owner who signs in to the console lands straight on a table of only her own
 * applications, and can add a group and an active user under one of them. The administrator's side
 * session seeds two owners with one application each and creates the Shop store. The client then
 * signs in as ann and is driven through its layers on the event thread. The new user row is read
 * back through the administrator's session.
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
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorsano.layers.sprav.SpravLayer;
import dorsano.layers.sprav.SpravRecord;
import dorsano.main.StandIn;
import java.util.List;
import org.junit.jupiter.api.Test;

/** An owner's console: straight on her own applications, then their groups and users. */
class OwnerConsoleTest {

  @Test
  void ownerOpensHerApplicationsAndAddsAGroupAndAnActiveUser() throws Exception {
    StandIn.start();
    String admin = Consoles.admin();
    String zed = append(admin, OWNERS, "Main Admin Menu", "1", "zed", "pw", "Active");
    append(admin, "Applications", OWNERS, zed, "Other", "Active");
    String ann = append(admin, OWNERS, "Main Admin Menu", "1", "ann", "secret", "Active");
    append(admin, "Applications", OWNERS, ann, "Shop", "Active");
    StandIn.request("Create Application", admin, "Shop");

    assertTrue(StandIn.signIn("", "ann", "secret"), StandIn.message());
    assertEquals(OwnerUser.class, User.getUserCode().getClass());
    StandIn.waitFor(() -> top().layerName.equals("Applications") && top().isVisible());
    SpravLayer apps = (SpravLayer) top();
    // There is one record, not two: zed's application Other is left out of ann's table.
    assertEquals(1, apps.records.size());
    assertEquals("Shop", ((SpravRecord) apps.records.get(0)).content[0]);
    edt(() -> {
      apps.escape();
      apps.openServiceMenu();
    });
    // Neither Esc nor opening the service menu takes the Applications table off the top of the
    // layer stack.
    assertSame(apps, top());

    edt(() -> apps.enter(0));
    SpravLayer groups = (SpravLayer) top();
    assertEquals("Users Groups", groups.layerName);
    add(groups, "Sellers", "Read, Create, Update", "Shop Menu");
    edt(() -> groups.enter(0));
    SpravLayer users = (SpravLayer) top();
    assertEquals("Users", users.layerName);
    add(users, "bob", "pw2");
    service(users, "Set Active");
    // The rights text typed into the group comes back as the five-letter code "CRU  " (C, R, U and
    // two spaces of padding). The group's starting layer, the group's name and the application's
    // name are stored in the user's own row. Only the first seven of the nine cells are compared.
    assertEquals(List.of("bob", "pw2", "CRU  ", "Shop Menu", "Sellers", "Shop", "Active"),
        stored(admin, "Users", "Users Groups", "" + groups.getActiveRecordId(), "" + users.getActiveRecordId(), 9)
            .subList(0, 7));
  }
}
