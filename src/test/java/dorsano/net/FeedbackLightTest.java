/*
 * Signs the admin in, then stops and restarts the StandIn server on the same ports and waits until
 * the client has a new FeedbackChannel whose pings show the light as connected. A click on the
 * light must stop it and keep the ping time fixed for six seconds; a second click must resume
 * pinging on the same channel rather than open another.
 */
package dorsano.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorsano.gui.StatusButton;
import dorsano.main.MainPanel;
import dorsano.main.StandIn;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

/** The feedback light after the stand-in restarts under a signed-in client. */
class FeedbackLightTest {

  @Test
  void afterAReconnectOneClickPausesPingingAndASecondResumesIt() throws Exception {
    StandIn.start();
    assertTrue(StandIn.signIn("", StandIn.settings.getProperty("admin.id"), StandIn.settings.getProperty("admin.password")));
    FeedbackChannel first = FeedbackChannel.instance;
    // The reported ports are written back into the settings so that the restarted server listens
    // where the client already points.
    StandIn.settings.setProperty("port", "" + StandIn.server.getPort());
    StandIn.settings.setProperty("feedbackPort", "" + StandIn.server.getFeedbackPort());
    StandIn.server.stop();
    StandIn.startServer();
    StatusButton light = MainPanel.getMainPanel().statusBar.feedbackLight;
    StandIn.waitFor(() -> FeedbackChannel.instance != first && FeedbackChannel.instance.pingSentTime != 0
        && light.getStatus() == StatusButton.STATUS_CONNECTED);
    FeedbackChannel reconnected = FeedbackChannel.instance;
    assertNotSame(first, reconnected);

    SwingUtilities.invokeAndWait(light::doClick);
    assertEquals(StatusButton.STATUS_STOPPED, light.getStatus());
    long paused = reconnected.pingSentTime;
    Thread.sleep(6000);
    assertEquals(paused, reconnected.pingSentTime);

    SwingUtilities.invokeAndWait(light::doClick);
    StandIn.waitFor(() -> reconnected.pingSentTime != paused);
    // Resumed pings are later than the paused one, and they go over the reconnected channel with
    // no new one made.
    assertTrue(reconnected.pingSentTime > paused);
    assertSame(reconnected, FeedbackChannel.instance);
  }
}
