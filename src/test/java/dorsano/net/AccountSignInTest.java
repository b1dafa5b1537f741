/*
 * Builds, through console requests as admin, an owner, an application "Shop", a group with rights
 * and an inactive user bob, then signs in through the dialog. Each refused sign-in must leave its
 * reason in the status bar; once bob's status is set to Active, the session must carry the user
 * key, his rights code and group, and the plain User code.
 */
package dorsano.net;

import static dorsano.user.Consoles.OWNERS;
import static dorsano.user.Consoles.append;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorsano.layers.access.FieldDescriptor;
import dorsano.main.AppState;
import dorsano.main.StandIn;
import dorsano.user.Consoles;
import dorsano.user.User;
import org.junit.jupiter.api.Test;

/**
 * A user's sign-in to an application made in the consoles: refused with the reason, or the key,
 * rights and group of his row. (Its owner's placeholder there: OwnerPlaceholderTest.)
 */
class AccountSignInTest {

  @Test
  void userGetsTheRightsOfHisRowOrTheReason() throws Exception {
    StandIn.start();
    String admin = Consoles.admin();
    String ann = append(admin, OWNERS, "Main Admin Menu", "1", "ann", "secret", "Active");
    String shop = append(admin, "Applications", OWNERS, ann, "Shop", "Active");
    StandIn.request("Create Application", admin, "Shop");
    String group = append(admin, "Users Groups", "Applications", shop, "Sellers", "Read, Create, Update", "");
    // bob starts Inactive, so with the right password the second refusal can only come from his
    // status.
    String bob = append(admin, "Users", "Users Groups", group, "bob", "pw", "CRU  ", "", "Sellers", "Shop", "Inactive");

    assertFalse(StandIn.signIn("Shop", "bob", "wrong"));
    assertEquals("D : * wrong password", StandIn.message());
    assertFalse(StandIn.signIn("Shop", "bob", "pw"));
    assertEquals("D : * user bob is not active", StandIn.message());
    // Sets the Status field of bob's row to Active, the only change between the refused and the
    // accepted sign-in.
    StandIn.request("Replace Sprav Record", admin, "Users", bob, "1", "Status", "Active");

    assertTrue(StandIn.signIn("Shop", "bob", "pw"), StandIn.message());
    assertEquals("user", AppState.connectionKey);
    // The session name ends with the rights code "CRU  " from bob's row, trailing spaces included.
    assertTrue(AppState.sessionName.endsWith("CRU  "), AppState.sessionName);
    assertEquals("Sellers", AppState.userGroup);
    assertFalse(FieldDescriptor.isModeB());
    assertEquals(User.class, User.getUserCode().getClass());
  }
}
