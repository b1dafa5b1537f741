/*
 * Drives the saved form "Form" through the client's own key and mouse handling. form() escapes
 * back to the start menu, sets the "Desk" menu on its fourth line and presses Enter, so the form
 * becomes the top layer, and top() and element() then read that layer. The tests cover panel
 * nesting and tab order, the F2 service menu with and without a link, uploading a picture through
 * the image element, and a failed design import that leaves the form as it was.
 */
package dorsano.layers.custom;

import static dorsano.layers.sprav.Tables.edt;
import static dorsano.layers.sprav.Tables.key;
import static dorsano.layers.sprav.Tables.later;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorsano.layers.DummyLayer;
import dorsano.layers.Layer;
import dorsano.layers.LayerElement;
import dorsano.layers.Layers;
import dorsano.layers.menu.MenuLayer;
import dorsano.layers.sprav.Tables;
import dorsano.main.MainPanel;
import dorsano.main.StandIn;
import dorsano.main.Utils;
import dorsano.net.Base64Codec;
import dorsano.user.User;
import java.awt.Color;
import java.awt.Component;
import java.awt.FocusTraversalPolicy;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import javax.swing.JComponent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The custom layer jobs (issue 10): a form with a panel, its F2 service menu, and its image element. */
class CustomJobsTest {

  @BeforeAll
  static void start() throws Exception {
    Layers.start();
  }

  /** Opens the form "Form" from the menu "Desk". */
  static CustomLayer form() throws Exception {
    edt(() -> {
      while (!Utils.getActiveLayer().layerName.equals("Shop Menu")) Utils.escape(Utils.getActiveLayer());
      // Line index 3 of "Desk" is the one that opens the form.
      User.enterVisibleMenu(Utils.getActiveLayer(), "Desk").activeRecord = 3;
    });
    key(KeyEvent.VK_ENTER, 0);
    return (CustomLayer) top();
  }

  static Layer top() {
    // The last layer in the list is the one on top, the one keys go to.
    return (Layer) MainPanel.layers.lastElement();
  }

  static LayerElement element(Layer l, String name) {
    // The first element with the name wins, and null means no such element.
    for (Object o : l.elements) if (((LayerElement) o).name.equals(name)) return (LayerElement) o;
    return null;
  }

  @Test
  void aFormShowsItsElementsTabsThroughItsFieldsAndF2OpensItsServiceMenu() throws Exception {
    CustomLayer f = form();
    assertEquals("Form", f.layerName);
    JComponent box = element(f, "Box").component;
    // "Inner" was placed inside "Box", so its component is a child of the panel's component and
    // its x of 20 is measured from the panel.
    assertEquals(box, element(f, "Inner").component.getParent());
    assertEquals(box, element(f, "Inner").parentContainer);
    assertEquals(20, element(f, "Inner").component.getX());
    FocusTraversalPolicy p = MainPanel.getTopContainer().getFocusTraversalPolicy();
    List<String> tab = new ArrayList<>();
    Component c = element(f, "Name").component;
    // Starting at "Name", each step asks the focus policy for the next component; the label, the
    // panel and the image are expected to be skipped.
    for (int i = 0; i < 4; i++, c = p.getComponentAfter(MainPanel.getTopContainer(), c)) tab.add(c.getName());
    assertEquals(List.of("Name", "City", "Inner", "OK"), tab);
    // F2 follows the form's link to "Goods Service", which must open as a service menu, and Escape
    // then returns to the form.
    key(KeyEvent.VK_F2, 0);
    assertEquals("Goods Service", top().layerName);
    assertTrue(((MenuLayer) top()).flagIsServiceMenu);
    key(KeyEvent.VK_ESCAPE, 0);
    assertEquals(f, top());
  }

  @Test
  void f2WithoutALinkGivesABuilderThePlaceholderAndAUserNothing() throws Exception {
    form();
    edt(() -> new CustomLayer("Bare"));
    Layer bare = top();
    String ben = Layers.user();
    // The key press is handed straight to the handler inside ben's session, so it is treated as
    // that user's press and must leave "Bare" on top.
    StandIn.as(ben, () -> Utils.handleKeyPress(new KeyEvent(MainPanel.getTopContainer(), KeyEvent.KEY_PRESSED, 0, 0,
        KeyEvent.VK_F2, KeyEvent.CHAR_UNDEFINED)));
    assertEquals(bare, top());
    // The same F2 in the test's own session opens the placeholder layer instead.
    key(KeyEvent.VK_F2, 0);
    assertTrue(top() instanceof DummyLayer);
  }

  @Test
  void aClickOnTheImageUploadsAPictureThatShowsAfterReopeningAndForAnotherSession() throws Exception {
    CustomLayer f = form();
    File png = File.createTempFile("photo", ".png");
    // An 8 by 6 all-red picture is written to a temporary file, so its centre pixel alone shows
    // whether it was drawn.
    BufferedImage red = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
    java.awt.Graphics g = red.getGraphics();
    g.setColor(Color.red);
    g.fillRect(0, 0, 8, 6);
    ImageIO.write(red, "png", png);
    LayerElement photo = element(f, "Photo");
    // The click opens a file chooser and would block, so it runs through later() while
    // Tables.choose picks the file.
    CompletableFuture<Void> upload = later(() -> photo.mouseClicked(new MouseEvent(photo.component,
        MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
    Tables.choose(png);
    upload.get(20, TimeUnit.SECONDS);
    // The base64 text of the stored picture must equal that of the file's exact bytes, read by the
    // other session.
    assertEquals(Base64Codec.encode(Files.readAllBytes(png.toPath())),
        StandIn.request("Download Image", Tables.other, "Form.Form.Photo", "", "")[5]);
    // Opening the form again builds fresh components, and the picture comes from storage rather
    // than from the first form.
    JComponent again = element(form(), "Photo").component;
    BufferedImage shown = new BufferedImage(again.getWidth(), again.getHeight(), BufferedImage.TYPE_INT_RGB);
    // The picture may arrive after the form opens, so the component is painted repeatedly until
    // its centre is red; the checked exception from edt is wrapped because the wait's lambda
    // cannot throw it.
    StandIn.waitFor(() -> {
      try {
        edt(() -> again.paint(shown.getGraphics()));
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
      return shown.getRGB(again.getWidth() / 2, again.getHeight() / 2) == Color.red.getRGB();
    });
    assertEquals(Color.red.getRGB(), shown.getRGB(again.getWidth() / 2, again.getHeight() / 2));
  }

  @Test
  void importingAMenusDesignIntoAFormFailsAndLeavesTheFormAsItWas() throws Exception {
    CustomLayer f = form();
    File file = File.createTempFile("desk", ".design");
    // The layer just below the form is the "Desk" menu it was opened from, and its design is
    // exported to the temporary file.
    CompletableFuture<Void> export = later(((MenuLayer) MainPanel.layers.get(MainPanel.layers.size() - 2))::exportMenuDesign);
    Tables.choose(file);
    export.get(20, TimeUnit.SECONDS);
    CompletableFuture<Void> load = later(f::importCustomDesign);
    Tables.choose(file);
    load.get(20, TimeUnit.SECONDS);
    // The import is rejected with the form's own error message.
    assertTrue(StandIn.message().startsWith("CustomLayer : importDesign : e = "));
    assertEquals(f, top());
    assertEquals("Form", f.layerName);
    // Seven elements were saved with the form, and none are added or lost by the failed import.
    assertEquals(7, f.elements.size());
  }
}
