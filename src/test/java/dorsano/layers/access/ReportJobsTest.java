/*
 * Checks that a report chosen on a table opens over that table's current rows, is reused when
 * chosen again, and prints pages whose count and footers follow the rows per page. Each test first
 * goes through report() or builds its own table: it escapes back to the start menu, enters the
 * table and picks the report in its selector, and the report then sits last in MainPanel.layers
 * and is painted once off-screen. print() presses the print button, answers its dialog and
 * collects page images until the report answers NO_SUCH_PAGE. footer() compares a page's footer
 * band with a reference drawing. append() closes the report, adds a row, waits until the open
 * table holds it and chooses the same report again.
 */
package dorsano.layers.access;

import static dorsano.layers.sprav.Tables.edt;
import static dorsano.layers.sprav.Tables.later;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorsano.layers.LayerElement;
import dorsano.layers.Layers;
import dorsano.layers.sprav.SpravFieldWindow;
import dorsano.layers.sprav.SpravLayer;
import dorsano.layers.sprav.SpravRecord;
import dorsano.layers.sprav.Tables;
import dorsano.main.MainFrame;
import dorsano.main.MainPanel;
import dorsano.main.StandIn;
import dorsano.main.Utils;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javax.swing.JLabel;
import javax.swing.table.DefaultTableModel;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The report job (issue 10) on the table "Stock", and its paging. */
class ReportJobsTest {

  /**
   * One default page format serves both the printed pages and the reference footer, so their
   * geometry always matches.
   */
  static final PageFormat PAGE = new PageFormat();

  @BeforeAll
  static void start() throws Exception {
    Layers.start();
  }

  /** Opens "Stock" over the start menu and chooses its report; answers the report. */
  static ReportLayer report() throws Exception {
    SpravLayer[] t = new SpravLayer[1];
    // Escaping until "Shop Menu" is active lets each test start from the same menu, whatever an
    // earlier test left open; the one-element array carries the table out of the lambda.
    edt(() -> {
      while (!Utils.getActiveLayer().layerName.equals("Shop Menu")) Utils.escape(Utils.getActiveLayer());
      t[0] = Utils.enterVisibleSprav(Utils.getActiveLayer(), "Stock");
      t[0].reportSelector.setSelectedItem("Stock Report");
    });
    // Choosing the report in the selector opens it as the newest layer, so the last element of the
    // layer list is the report.
    ReportLayer r = (ReportLayer) MainPanel.layers.lastElement();
    paint(r);
    return r;
  }

  static void paint(ReportLayer r) throws Exception {
    // The image is sized to the layer's own dx and dy and drawn on the event thread, as a shown
    // layer would be.
    edt(() -> r.paint(new BufferedImage(r.dx, r.dy, BufferedImage.TYPE_INT_RGB).getGraphics()));
  }

  static BufferedImage blank() {
    // Both printed pages and reference pages start from this white image, so any pixel that
    // differs was drawn by one side only.
    BufferedImage page = new BufferedImage((int) PAGE.getWidth(), (int) PAGE.getHeight(), BufferedImage.TYPE_INT_RGB);
    Graphics2D g = page.createGraphics();
    g.setColor(Color.white);
    g.fillRect(0, 0, page.getWidth(), page.getHeight());
    return page;
  }

  /** The printer button, its dialog answered, then the pages a printer job would print. */
  static List<BufferedImage> print(ReportLayer r) throws Exception {
    PrintButton printButton = StandIn.find(r, PrintButton.class).get(0);
    // The click opens a modal dialog and would block, so it runs through later() while
    // Tables.answer presses OK; the wait is capped at 20 seconds.
    CompletableFuture<Void> dialog = later(printButton::doClick);
    Tables.answer("OK");
    dialog.get(20, TimeUnit.SECONDS);
    List<BufferedImage> pages = new ArrayList<>();
    // At most 10 indexes are tried, and the loop ends at the first index the report rejects.
    for (int pi = 0; pi < 10; pi++) {
      BufferedImage page = blank();
      if (r.print(page.createGraphics(), PAGE, pi) == Printable.NO_SUCH_PAGE) break;
      // The same index is printed a second time, as print systems may do, and must still be
      // accepted; both drawings land on the same image.
      assertEquals(Printable.PAGE_EXISTS, r.print(page.createGraphics(), PAGE, pi));
      pages.add(page);
    }
    return pages;
  }

  /** True when the page's footer reads "page n of count". */
  static boolean footer(BufferedImage page, int n, int count) {
    BufferedImage ref = blank();
    Graphics2D g = ref.createGraphics();
    // The reference repeats the footer's translation, colour, font and position. The text's
    // baseline lands at imageable bottom minus 25, inside the compared band that runs from 40 to
    // 10 above that bottom.
    g.translate(PAGE.getImageableX(), PAGE.getImageableY() - 20);
    g.setColor(Color.black);
    g.setFont(new Font("Dialog", Font.PLAIN, 8));
    g.drawString("page " + n + " of " + count, (int) PAGE.getImageableWidth() / 2 - 30, (int) PAGE.getImageableHeight() - 5);
    int top = (int) (PAGE.getImageableY() + PAGE.getImageableHeight()) - 40;
    // Every pixel across the full width of the 30 band rows must match, so a wrong page number or
    // count makes the band differ.
    for (int y = top; y < top + 30; y++) {
      for (int x = 0; x < page.getWidth(); x++) if (page.getRGB(x, y) != ref.getRGB(x, y)) return false;
    }
    return true;
  }

  @Test
  void aChosenReportShowsTheTablesCurrentRowsOpensOnceAndPrintsItsPages() throws Exception {
    ReportLayer r = report();
    SpravLayer stock = (SpravLayer) r.ownerLayer;
    assertEquals(stock.records, r.records);
    edt(() -> stock.reportSelector.setSelectedItem("Stock Report"));
    // Choosing the report a second time must not stack a second copy of the same layer.
    assertEquals(1, MainPanel.layers.stream().filter(l -> l == r).count());
    int rows = stock.records.size();
    List<BufferedImage> pages = print(r);
    // The page count is the row count divided by rows per page, rounded up: for example 19 rows at
    // 9 a page give (19 + 8) / 9 = 3.
    assertEquals((rows + perPage(r) - 1) / perPage(r), pages.size());
    assertTrue(footer(pages.get(pages.size() - 1), pages.size(), pages.size()));
    // A row added after the report was first opened must show up once the report is chosen again.
    append(r, "late", "1");
    assertEquals(stock.records, r.records);
    assertTrue(r.records.stream().anyMatch(o -> ((SpravRecord) o).content[0].equals("late")));
  }

  @Test
  void aPageHoldsTheRowsOfTheFieldWindowAndTheFooterCountsExactMultiplesRight() throws Exception {
    ReportLayer r = report();
    // Rows are appended until the count is an exact multiple of a page, the case where a rounding
    // slip in the footer's "of count" would show.
    int per = perPage(r);
    while (r.ownerLayer.records.size() % per != 0) append(r, "more", "1");
    int count = r.records.size() / per;
    List<BufferedImage> pages = print(r);
    assertEquals(count, pages.size());
    for (int i = 0; i < count; i++) assertTrue(footer(pages.get(i), i + 1, count), "footer of page " + (i + 1));
    // One row past an exact multiple must open a page of its own, whose footer counts the new
    // total.
    append(r, "one more", "1");
    pages = print(r);
    assertEquals(count + 1, pages.size());
    assertTrue(footer(pages.get(count), count + 1, count + 1));
  }

  @Test
  void aDecimalColumnShowsAndSortsByValueAndTheReportFiguresFollowTheRowsItShows() throws Exception {
    // A second table, with an integer and a two-place decimal column, and its report are saved as
    // the other session.
    edt(() -> StandIn.as(Tables.other, () -> {
      SpravLayer prices = Tables.table("Prices", "", "", new String[][] {{"Qty", "Integer"}, {"Price", "Decimal 2"}});
      ReportLayer report = new ReportLayer(100, 60, 500, 330, "Price Report", new Vector(), MainFrame.mainPanel, prices);
      for (Object f : report.reportFields) ((FieldDescriptor) f).numeric = true;
      ((FieldDescriptor) report.reportFields.get(0)).searchable = true;
      ((FieldDescriptor) report.reportFields.get(1)).visible = true;
      report.clearTotals(new DefaultTableModel());
      prices.reports.add(report);
      prices.saveNewLayer(true);
    }));
    // Read as text, "100.00" would sort first; by value the prices run 2.50, 9.99, 10.25, 20,
    // 100.00.
    for (String[] row : new String[][] {{"10", "10.25"}, {"4", "2.50"}, {"7", "100.00"}, {"1", "20"}, {"3", "9.99"}}) {
      Tables.append("Prices", "", "", row);
    }
    SpravLayer[] t = new SpravLayer[1];
    edt(() -> {
      while (!Utils.getActiveLayer().layerName.equals("Shop Menu")) Utils.escape(Utils.getActiveLayer());
      t[0] = Utils.enterVisibleSprav(Utils.getActiveLayer(), "Prices");
      t[0].paint(new BufferedImage(t[0].dx, t[0].dy, BufferedImage.TYPE_INT_RGB).getGraphics());
    });
    // Index 2 of the layer's windows is the Price column, and its dataType 3 is the one the
    // decimal sort relies on.
    SpravFieldWindow price = (SpravFieldWindow) t[0].layerWindows.get(2);
    assertEquals(3, price.dataType);
    Tables.click(t[0], price.x + 20, price.y + 5, MouseEvent.BUTTON1, 2);
    // Sorting by price gives the quantities of the rows in price order, 4, 3, 10, 1, 7, taken as
    // the text after each shown row's first '='.
    assertEquals(List.of("4", "3", "10", "1", "7"), Tables.shown(t[0]).stream().map(r -> r.substring(r.indexOf('=') + 1)).toList());
    edt(() -> t[0].reportSelector.setSelectedItem("Price Report"));
    ReportLayer r = (ReportLayer) MainPanel.layers.lastElement();
    paint(r);
    assertEquals(3, ((FieldCell) r.layerWindows.get(2)).dataType);
    // The quantities sum to 10 + 4 + 7 + 1 + 3 = 25, and the prices to 142.74, whose average over
    // 5 rows rounds to 28.55.
    assertEquals(List.of("Qty:Total=25", "Price:Average=28.55"), labels(r));
    append(r, "5", "");
    // The new row's quantity raises the total to 30, while its empty price leaves the average at
    // 28.55 rather than 142.74 / 6 = 23.79, so empty cells are not counted.
    assertEquals(List.of("Qty:Total=30", "Price:Average=28.55"), labels(r));
  }

  /** The texts of the report's total and average labels. */
  static List<String> labels(ReportLayer r) {
    List<String> texts = new ArrayList<>();
    for (Object o : r.elements) {
      // Labels are read in element order, which sets the order the assertions expect.
      if (((LayerElement) o).type.endsWith("Label")) texts.add(((JLabel) ((LayerElement) o).component).getText());
    }
    return texts;
  }

  /** Closes the report, adds a row to its table as the other session, and chooses the report again. */
  static void append(ReportLayer r, String... cells) throws Exception {
    SpravLayer stock = (SpravLayer) r.ownerLayer;
    // The report is closed first, so that choosing it again reloads it from its table.
    edt(() -> Utils.escape(r));
    int before = stock.records.size();
    Tables.append(stock.layerName, "", "", cells);
    // The added row reaches the open table asynchronously, so the wait lasts until the row count
    // has grown.
    StandIn.waitFor(() -> stock.records.size() > before);
    edt(() -> stock.reportSelector.setSelectedItem(r.layerName));
    // The report opened again must be the same object, not a fresh one.
    assertEquals(r, MainPanel.layers.lastElement());
    paint(r);
  }

  /** The rows a field window of the report shows. */
  static int perPage(ReportLayer r) {
    // The field window's height in rows, less one: for example a height of 200 and a spread of 20
    // give 200 / 20 - 1 = 9.
    return ((FieldCell) r.layerWindows.get(1)).dy / r.verticalSpread - 1;
  }
}
