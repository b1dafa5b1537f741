/*
 * Has a separate admin session create owner ann and her application Shop, then signs ann in
 * through the dialog. As owner of an empty application she must get a DummyLayer placeholder, and
 * four toolbox layers must have designs her session can read.
 */
package dorsano.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorsano.layers.DummyLayer;
import dorsano.layers.Layer;
import dorsano.main.AppState;
import dorsano.main.StandIn;
import dorsano.main.Utils;
import org.junit.jupiter.api.Test;

/** An owner opens a new, empty application: the toolbox's layers are registered and the placeholder shows. */
class OwnerPlaceholderTest {

  @Test
  void ownerGetsThePlaceholderInANewApplication() throws Exception {
    StandIn.start();
    String admin = StandIn.signInOther("", StandIn.settings.getProperty("admin.id"),
        StandIn.settings.getProperty("admin.password"))[0];
    // as swaps AppState.sessionName to the admin session for the body and restores the client's
    // own name and starting layer afterwards, so createApplication runs under that session.
    StandIn.as(admin, () -> {
      String owner = StandIn.request("Append Sprav Record", admin, "Application Owners", "Main Admin Menu", "-1",
          "0", "3", "ann", "pw", "Active")[1];
      StandIn.request("Append Sprav Record", admin, "Applications", "Application Owners", owner, "0", "1", "Shop");
      Utils.createApplication("Shop");
    });
    assertTrue(StandIn.signIn("Shop", "ann", "pw"), StandIn.message());
    assertEquals("owner", AppState.connectionKey);
    StandIn.waitFor(() -> Utils.getActiveLayer() instanceof DummyLayer);
    Layer placeholder = Utils.getActiveLayer();
    assertEquals("Right-Click here to start customizing", placeholder.layerName);
    for (String layer : new String[] {"Main Menu Toolbox", "Layers", "Available Styles", "Layers Support Menu"}) {
      // A reply whose first item starts with "*" is a refusal, so each toolbox layer's design must
      // exist in the new application.
      assertFalse(StandIn.request("Read Sprav Design", AppState.sessionName, layer)[0].startsWith("*"), layer);
    }
  }
}
