/*
 * A JUnit test that opens a table from the first menu line, opens its input form and starts the
 * time chooser on the "When" field in a background future. It answers the chooser with "00:00:00"
 * and then "Cancel". It checks that OK leaves an HH:MM value and unlocks input, and that Cancel
 * keeps the text.
 */
package dorsano.layers;

import static dorsano.layers.sprav.Tables.edt;
import static dorsano.layers.sprav.Tables.field;
import static dorsano.layers.sprav.Tables.key;
import static dorsano.layers.sprav.Tables.later;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorsano.layers.sprav.SpravLayer;
import dorsano.layers.sprav.Tables;
import dorsano.main.AppState;
import java.awt.event.KeyEvent;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The time chooser (issue 10) filling a field when its OK is pressed at once, and its Cancel. */
class ChooserJobsTest {

  @BeforeAll
  static void start() throws Exception {
    Tables.start();
  }

  @Test
  void okPressedAtOnceFillsTheFieldAndCancelLeavesIt() throws Exception {
    Tables.enterMenuLine(0);
    key(KeyEvent.VK_ENTER, 0);
    SpravLayer parts = Tables.top();
    edt(parts::openInput);
    InputTextField when = field(parts, "When").textField;
    // Runs in a future because the chooser waits for an answer, which Tables.answer supplies from
    // this thread.
    CompletableFuture<Void> ok = later(() -> parts.inputLayer.startSupport(when));
    Tables.answer("00:00:00");
    ok.get(20, TimeUnit.SECONDS);
    assertTrue(when.getText().matches("\\d\\d:\\d\\d"), when.getText());
    assertTrue(!AppState.inputLocked);
    String chosen = when.getText();
    CompletableFuture<Void> cancel = later(() -> parts.inputLayer.startSupport(when));
    Tables.answer("Cancel");
    cancel.get(20, TimeUnit.SECONDS);
    assertEquals(chosen, when.getText());
  }
}
