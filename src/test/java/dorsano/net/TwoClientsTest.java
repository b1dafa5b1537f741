/*
 * Signs the client in as admin and opens "Application Owners", then acts as a second admin
 * session. A design saved under a new name, a row appended and a lock taken by that session must
 * all reach the client, the row and lock in its open table. Last, it swaps in a User whose
 * contentUpdatedAsynchronously only counts calls, queues two layer reports and a content read on
 * the event thread, and expects one reload once the request queue drains.
 */
package dorsano.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorsano.cache.ArrayCache;
import dorsano.layers.Layer;
import dorsano.layers.sprav.SpravLayer;
import dorsano.layers.sprav.SpravRecord;
import dorsano.main.AppState;
import dorsano.main.MainPanel;
import dorsano.main.StandIn;
import dorsano.main.Utils;
import dorsano.net.tasks.RequestThread;
import dorsano.user.User;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

/** What one client saves, a second client signed in to the same application reads and is told of. */
class TwoClientsTest {

  /**
   * Searches the table's loaded records by id; null until the row arrives, which the waits below
   * rely on.
   */
  static SpravRecord row(SpravLayer table, long id) {
    for (Object r : table.records) {
      if (((SpravRecord) r).recordId == id) {
        return (SpravRecord) r;
      }
    }
    return null;
  }

  @Test
  void designsRowsAndLocksOfOneClientReachTheOther() throws Exception {
    StandIn.start();
    String admin = StandIn.settings.getProperty("admin.id");
    String password = StandIn.settings.getProperty("admin.password");
    assertTrue(StandIn.signIn("", admin, password), StandIn.message());
    StandIn.waitFor(() -> ((Layer) MainPanel.layers.lastElement()).layerName.equals("Main Admin Menu"));
    SwingUtilities.invokeAndWait(() -> Utils.enterMenuLine("Application Owners"));
    SpravLayer owners = (SpravLayer) MainPanel.layers.lastElement();
    assertEquals("Application Owners", owners.layerName);

    String other = StandIn.signInOther("", admin, password)[0];
    // The cached design is cloned before its name, item 0, is changed, so the cache keeps the
    // original.
    String[] design = ArrayCache.get("Application Owners").clone();
    design[0] = "Shops";
    // The design is copied in from index 3 on, leaving the first three items empty in the request
    // passed to saveDesign.
    String[] request = new String[design.length + 3];
    System.arraycopy(design, 0, request, 3, design.length);
    // Saved under the second session's name, so the client learns of it as it would from another
    // user.
    StandIn.as(other, () -> SpravRequests.saveDesign(request, false));
    assertArrayEquals(design, StandIn.request("Read Sprav Design", AppState.sessionName, "Shops"));

    long id = Long.parseLong(StandIn.request("Append Sprav Record", other, "Application Owners", "Main Admin Menu",
        "-1", "0", "3", "ann", "pw", "Active")[1]);
    // The row shows up in the client's open table without the test reloading it, so only a wait is
    // needed.
    StandIn.waitFor(() -> row(owners, id) != null);
    assertEquals("ann", row(owners, id).content[0]);

    assertEquals(other, StandIn.request("Lock Record To Edit", other, "Application Owners", "" + id)[1]);
    StandIn.waitFor(() -> row(owners, id).editLock.equals(other));
    assertEquals(other, row(owners, id).editLock);

    // A reload queued behind two layer reports gets its answer, once.
    int[] reloads = {0};
    // The replacement User counts reload calls instead of performing them.
    User.user = new User() {
      @Override
      public void contentUpdatedAsynchronously(SpravLayer layer) {
        reloads[0]++;
      }
    };
    Layer menu = Utils.getLayerByName("Main Admin Menu");
    SwingUtilities.invokeAndWait(() -> {
      ServerClient.reportLayerChange(owners, menu, true);
      ServerClient.reportLayerChange(menu, owners, false);
      SpravRequests.readContent(owners);
    });
    // An empty pending queue means the reports and the read have all been answered before the
    // count is checked.
    StandIn.waitFor(() -> RequestThread.pending.isEmpty());
    assertEquals(1, reloads[0]);
  }
}
