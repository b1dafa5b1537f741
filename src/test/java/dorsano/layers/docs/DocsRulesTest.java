/*
 * Adds four documents with a day and a client value, opens their docs layer once, and then checks
 * which names each filter setting lets through. Each check hides the rows with Esc, sets a key on
 * field 0 (the day) and on field 1 (the client), and applies them. The first key takes an
 * operator, a value and an upper bound for ranges.
 */
package dorsano.layers.docs;

import static dorsano.layers.docs.Docs.apply;
import static dorsano.layers.docs.Docs.filter;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dorsano.layers.sprav.Tables;
import java.awt.event.KeyEvent;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The filter rules of a docs layer and where Add Docs Record puts a row, through the client's filter form. */
class DocsRulesTest {

  /**
   * Opened once in start and shared by every check, so each check must set both keys afresh.
   */
  static DocsLayer d;

  @BeforeAll
  static void start() throws Exception {
    Docs.start();
    Docs.add("a", "1", "2025-01-02", "9");
    Docs.add("b", "2", "2025-01-05", "10");
    Docs.add("c", "3", "2025-01-03", "x10");
    Docs.add("d", "4", "2025-01-10", "Acme");
    d = Docs.open();
  }

  /** Esc hides the rows, the keys are set afresh and applied. */
  static List<String> rows(int dayOperator, String day, String to, int clientOperator, String client) throws Exception {
    // Esc is sent only when the rows of the previous check are showing; on the first call nothing
    // needs hiding.
    if (d.isVisible()) Tables.key(KeyEvent.VK_ESCAPE, 0);
    filter(d, 0, dayOperator, day, to);
    filter(d, 1, clientOperator, client, null);
    return apply(d);
  }

  @Test
  void eachOperatorOnADateKey() throws Exception {
    // The days of a, b, c and d are 2, 5, 3 and 10. The expected rows show that operator 0 with
    // day 3 keeps only c, operator 1 keeps the later days b and d, and operator 2 keeps the
    // earlier day a.
    assertEquals(List.of("c"), rows(0, "2025-01-03", null, 0, ""));
    assertEquals(List.of("b", "d"), rows(1, "2025-01-03", null, 0, ""));
    assertEquals(List.of("a"), rows(2, "2025-01-03", null, 0, ""));
    // Operator 3 is a range that includes both ends, so days 2 to 5 keep a, b and c.
    assertEquals(List.of("a", "b", "c"), rows(3, "2025-01-02", "2025-01-05", 0, ""));
    assertEquals(List.of("b", "d"), rows(4, "2025-01-05", null, 0, ""));
    assertEquals(List.of("a", "c"), rows(5, "2025-01-03", null, 0, ""));
    assertEquals(List.of("a", "b", "d"), rows(6, "2025-01-03", null, 0, ""));
    // Operator 7 matches the key inside the value: d's day 10 holds -01-1, not -01-0.
    assertEquals(List.of("a", "b", "c"), rows(7, "-01-0", null, 0, ""));
  }

  @Test
  void numbersCompareAsNumbersAndTextAsText() throws Exception {
    // The client values are 9, 10, x10 and Acme. Numbers compare by value, so 10.0 equals 10 and
    // only 9 is below 10. x10 and Acme compare as text and sort above 9.
    assertEquals(List.of("a"), rows(0, "", null, 2, "10"));
    assertEquals(List.of("b"), rows(0, "", null, 0, "10.0"));
    assertEquals(List.of("b", "c", "d"), rows(0, "", null, 1, "9"));
  }

  @Test
  void anEmptyKeySetsNoConditionAndBothKeysMustMatch() throws Exception {
    assertEquals(List.of("a", "b", "c", "d"), rows(0, "", null, 0, ""));
    // An empty upper bound leaves the range open, so from day 4 on gives b and d.
    assertEquals(List.of("b", "d"), rows(3, "2025-01-04", "", 0, ""));
    // Both keys must hold: of b and d, only b's client 10 contains 1.
    assertEquals(List.of("b"), rows(3, "2025-01-04", "", 7, "1"));
  }
}
