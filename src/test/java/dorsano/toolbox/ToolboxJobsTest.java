/*
 * Drives the construction toolbox through each of its jobs on one session that is signed in once
 * for the whole class. The jobs are opening and cancelling, creating each layer kind, and saving,
 * reopening, cancelling and deleting menus, custom pages, text and HTML pages, plus the service
 * menu, styles, and export and import of designs. Most tests enter their own line of the start
 * menu "Shop Menu", which is built in start; the line has no link yet, so it gives the placeholder
 * that create builds on. The Toolboxes helpers run each user action on the event thread.
 * Assertions check both the layer on screen and what StandIn requests read back as stored. The
 * tests close the toolbox before they return, so the next test finds AppState.toolBox null.
 */
package dorsano.toolbox;

import static dorsano.layers.sprav.Tables.edt;
import static dorsano.toolbox.Toolboxes.create;
import static dorsano.toolbox.Toolboxes.layersRows;
import static dorsano.toolbox.Toolboxes.line;
import static dorsano.toolbox.Toolboxes.open;
import static dorsano.toolbox.Toolboxes.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorsano.layers.DummyLayer;
import dorsano.layers.Layer;
import dorsano.layers.LayerElement;
import dorsano.layers.LayerWindow;
import dorsano.layers.custom.CustomLayer;
import dorsano.layers.menu.MenuLayer;
import dorsano.layers.menu.MenuRecord;
import dorsano.layers.text.HtmlLayer;
import dorsano.layers.text.TextLayer;
import dorsano.main.AppState;
import dorsano.main.MainFrame;
import dorsano.main.MainPanel;
import dorsano.main.StandIn;
import dorsano.main.Utils;
import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The jobs of the construction toolbox (issue 11), one test each, against the stand-in. */
class ToolboxJobsTest {

  @BeforeAll
  static void start() throws Exception {
    Toolboxes.start();
    // The eight captions exist only to give the tests separate lines, such as "Goods" for the menu
    // test and "Front" for the custom page, so a layer saved by one test is reached again through
    // line with the same index.
    Toolboxes.startMenu("Goods", "Kinds", "Front", "Pages", "Service", "Styles", "Files", "Loose");
  }

  /**
   * The colours and border that the options panels edit sit on the layer's first LayerWindow, so
   * the assertions read them there.
   */
  static LayerWindow window(Layer l) {
    return (LayerWindow) l.layerWindows.firstElement();
  }

  /**
   * The first content column of each MenuRecord is the caption that addLine types into the Menu
   * Lines table, so this gives the menu's lines in order.
   */
  static List<String> captions(Layer l) {
    List<String> v = new ArrayList<>();
    for (Object o : l.records) v.add(((MenuRecord) o).content[0]);
    return v;
  }

  /**
   * The caption of the toolbox's topmost layer window names the options panel that is showing, for
   * example "Menu Options Panel".
   */
  static String caption() {
    return window(Toolboxes.top()).name;
  }

  @Test
  void openTakesTheLockAndCloseGivesItAndTheMainWindowBack() throws Exception {
    // A second session for the same owner plays the other user who tries to take the construction
    // lock.
    String other = StandIn.signInOther(Toolboxes.APP, Toolboxes.OWNER, Toolboxes.PASSWORD)[0];
    open(Toolboxes.home());
    assertEquals("Menu Options Panel", caption());
    // While the toolbox is open, its panel takes the main panel's place; Cancel must swap
    // MainFrame.mainPanel back in.
    assertSame(ToolBox.toolboxPanel, MainPanel.getMainPanel());
    // The start menu is locked while its toolbox is open, so the other session is refused with a
    // message that starts with "*" and names the owner.
    String refused = StandIn.request("Lock Layer For Construction", other, "Shop Menu")[0];
    assertTrue(refused.startsWith("*") && refused.contains(Toolboxes.OWNER), refused);
    press("Cancel");
    assertNull(AppState.toolBox);
    assertSame(MainFrame.mainPanel, MainPanel.getMainPanel());
    assertFalse(StandIn.request("Lock Layer For Construction", other, "Shop Menu")[0].startsWith("*"));
    // The other session gives back the lock it just took, so later tests can open the start menu's
    // toolbox again.
    StandIn.request("Release Layer Lock", other, "Shop Menu", "false");
    // The message must reach what StandIn.message reads, which shows that messages go to the main
    // window again.
    edt(() -> Utils.showMessage("back in the main window"));
    assertTrue(StandIn.message().contains("back in the main window"));
  }

  @Test
  void createEachKindFromTheTypeListAndRefuseADuplicateName() throws Exception {
    // Each row pairs a Type list entry with the caption of the options panel it opens, and classes
    // holds the layer class expected at the same index.
    String[][] kinds = {{"Empty Layer", "Custom Layer Options Panel"}, {"Text", "Text Layer Options Panel"},
        {"HTML Page", "HTML Page Options Panel"}};
    Class<?>[] classes = {CustomLayer.class, TextLayer.class, HtmlLayer.class};
    line(1);
    // Each kind is created on the "Kinds" placeholder as "Kind 0" to "Kind 2". Creation adds a
    // Layers row at once, and Cancel must remove that row and leave the placeholder active.
    for (int i = 0; i < kinds.length; i++) {
      Layer l = create(kinds[i][0], "Kind " + i);
      assertSame(classes[i], l.getClass());
      assertEquals(kinds[i][1], caption());
      assertTrue(layersRows().contains(kinds[i][0] + ":Kind " + i));
      press("Cancel");
      assertFalse(layersRows().contains(kinds[i][0] + ":Kind " + i));
      assertTrue(Utils.getActiveLayer() instanceof DummyLayer);
    }
    open(Utils.getActiveLayer());
    Toolboxes.choose("Menu");
    Toolboxes.enterName("Shop Menu");
    // "Shop Menu" already has a Layers row, so no layer is made and the Name field is overwritten
    // with "Name Exist".
    assertEquals("Name Exist", dorsano.layers.sprav.Tables.field(ToolBox.layersSpravLayer, "Name").textField.getText());
    Toolboxes.choose("Menu");
    // An empty name is entered, and then the text "Component name ?", which is refused as well: it
    // stays in the field, no Menu row appears and the toolbox stays open.
    Toolboxes.enterName("");
    Toolboxes.choose("Menu");
    Toolboxes.enterName("Component name ?");
    assertEquals("Component name ?", dorsano.layers.sprav.Tables.field(ToolBox.layersSpravLayer, "Name").textField.getText());
    assertFalse(layersRows().contains("Menu:Component name ?"));
    assertNotNull(AppState.toolBox);
    // Escape closes the toolbox even though no layer was created.
    Toolboxes.key(KeyEvent.VK_ESCAPE);
    assertNull(AppState.toolBox);
  }

  @Test
  void menuLinesColoursFontsBorderSaveReopenCancelAndDelete() throws Exception {
    line(0);
    MenuLayer m = (MenuLayer) create("Menu", "Goods Menu");
    Toolboxes.addLine("a");
    Toolboxes.addLine("b");
    Toolboxes.addLine("c");
    // After a, b and c are added, Move Up takes c above b, giving a, c, b. Row 0 is renamed to A,
    // and removing the line at index 2 takes out b, which leaves A, c.
    press("Move Up");
    edt(() -> AppState.toolBox.menuOptions.recordsPanel.table.getModel().setValueAt("A", 0, 0));
    edt(() -> m.activeRecord = 2);
    press("Remove Line");
    assertEquals(List.of("A", "c"), captions(m));
    Toolboxes.color("Content Background", Color.yellow);
    // select sets whichever combo box offers the item, so "14" sets the font size and "Two lines"
    // sets the border style, which reads back as 2.
    Toolboxes.select("14");
    Toolboxes.select("Two lines");
    press("Save");
    assertNull(AppState.toolBox);
    // Saving links the start menu's first line to the new menu by its name.
    assertEquals("Goods Menu", ((MenuRecord) Toolboxes.home().records.elementAt(0)).link);
    MenuLayer reopened = (MenuLayer) line(0);
    assertEquals("Goods Menu", reopened.layerName);
    assertEquals(List.of("A", "c"), captions(reopened));
    assertEquals(Color.yellow, window(reopened).backColor);
    assertEquals(14, reopened.font.getSize());
    assertEquals(2, window(reopened).borderStyle);

    open(reopened);
    Toolboxes.addLine("d");
    // Cancel drops the unsaved line d, so the saved menu with A and c is active again.
    press("Cancel");
    assertEquals(List.of("A", "c"), captions(Utils.getActiveLayer()));

    // A page is entered from the menu's first line and saved, so Goods Menu now has a child. Its
    // Delete button is disabled, so pressing it leaves the toolbox open, and the stored design
    // still reads without a "*" error.
    Toolboxes.enter((MenuLayer) Utils.getActiveLayer(), 0);
    create("Empty Layer", "Goods Page");
    press("Save");
    edt(() -> Utils.escape(Utils.getActiveLayer()));
    open(Utils.getActiveLayer());
    press("Delete");
    assertNotNull(AppState.toolBox);
    assertFalse(AppState.toolBox.menuOptions.deleteButton.isEnabled());
    press("Cancel");
    assertFalse(Toolboxes.design("Goods Menu").get(0).startsWith("*"));
  }

  @Test
  void customElementsMovedAndSizedSaveReopenDelete() throws Exception {
    line(2);
    CustomLayer c = (CustomLayer) create("Empty Layer", "Front Page");
    CustomOptions o = AppState.toolBox.customOptions;
    for (JComboBox b : StandIn.find(o, JComboBox.class)) {
      // The only combo box checked is the one offering "Bold", and it must hold exactly four
      // entries.
      if (((DefaultComboBoxModel) b.getModel()).getIndexOf("Bold") >= 0) assertEquals(4, b.getItemCount());
    }
    String[][] elements = {{"Name", "Label"}, {"Input", "Text Field"}, {"Go", "Button"}, {"Box", "Titled Panel"},
        {"Logo", "Image"}};
    // Each element is made by typing its name and pressing the button of its kind, so the five
    // elements sit at indexes 0 to 4 in this order.
    for (String[] e : elements) {
      edt(() -> o.elementNameField.setText(e[0]));
      press(e[1]);
    }
    assertEquals(5, c.elements.size());
    Color back = window(c).backColor;
    // A cancelled colour dialog must leave the background as it was.
    Toolboxes.color("Content Background", null);
    assertEquals(back, window(c).backColor);
    LayerElement label = (LayerElement) c.elements.elementAt(0);
    LayerElement box = (LayerElement) c.elements.elementAt(3);
    LayerElement logo = (LayerElement) c.elements.elementAt(4);
    // The drags go through the element's own mouse handlers: a left drag of (-100, -100) moves the
    // box, a right drag of (40, 40) resizes it, and the logo moves 60 to the right.
    Toolboxes.drag(box, -100, -100, MouseEvent.BUTTON1);
    Toolboxes.drag(box, 40, 40, MouseEvent.BUTTON3);
    Toolboxes.drag(logo, 60, 0, MouseEvent.BUTTON1);
    // The label is placed inside the box, 5 and 20 in from its corner, and a zero-length left drag
    // drops it there, which must move its component into the box's component.
    edt(() -> label.component.setLocation(box.component.getX() + 5, box.component.getY() + 20));
    Toolboxes.drag(label, 0, 0, MouseEvent.BUTTON1);
    assertSame(box.component, label.component.getParent());
    press("Save");
    assertNull(AppState.toolBox);

    CustomLayer reopened = (CustomLayer) line(2);
    assertEquals(5, reopened.elements.size());
    LayerElement box2 = (LayerElement) reopened.elements.elementAt(3);
    // The reopened elements are compared with the components as they were edited, so bounds,
    // locations and the label's nesting must all survive save and load.
    assertEquals(box.component.getBounds(), box2.component.getBounds());
    assertEquals(logo.component.getLocation(), ((LayerElement) reopened.elements.elementAt(4)).component.getLocation());
    assertEquals(((LayerElement) c.elements.elementAt(2)).component.getLocation(),
        ((LayerElement) reopened.elements.elementAt(2)).component.getLocation());
    assertSame(box2.component, ((LayerElement) reopened.elements.elementAt(0)).component.getParent());

    open(reopened);
    // Delete removes the Layers row and empties the link of the "Front" line.
    press("Delete");
    assertNull(AppState.toolBox);
    assertFalse(layersRows().contains("Empty Layer:Front Page"));
    assertEquals("", ((MenuRecord) Toolboxes.home().records.elementAt(2)).link);
  }

  @Test
  void textAndHtmlPagesColoursFontsSaveReopenCancelDelete() throws Exception {
    // Each row holds the Type list entry, the name, and the layerType that the saved page reports,
    // which also appears in the deletion message.
    String[][] kinds = {{"Text", "About", "Text Layer"}, {"HTML Page", "Home", "Html Layer"}};
    for (String[] k : kinds) {
      // Both kinds reuse the "Pages" line; the first page is deleted before the second loop, so
      // the line has no link again.
      line(3);
      create(k[0], k[1]);
      Toolboxes.color("Content Foreground", Color.red);
      Toolboxes.select("16");
      press("Save");
      assertNull(AppState.toolBox);
      Layer page = line(3);
      assertEquals(k[2], page.layerType);
      assertEquals(Color.red, window(page).textColor);
      assertEquals(16, page.font.getSize());

      open(page);
      // After reopening, a cancelled dialog keeps red, and a blue background set before Cancel is
      // dropped: the layer active after Cancel is white.
      Toolboxes.color("Content Foreground", null);
      assertEquals(Color.red, window(page).textColor);
      Toolboxes.color("Content Background", Color.blue);
      press("Cancel");
      Layer back = Utils.getActiveLayer();
      assertEquals(page.getClass(), back.getClass());
      assertEquals(Color.white, window(back).backColor);

      open(back);
      press("Delete");
      assertNull(AppState.toolBox);
      assertTrue(StandIn.message().contains(k[2] + " Deleted"), StandIn.message());
      assertEquals("", ((MenuRecord) Toolboxes.home().records.elementAt(3)).link);
    }
  }

  @Test
  void serviceMenuOfACustomLayer() throws Exception {
    line(4);
    create("Empty Layer", "Service Page");
    press("Save");
    CustomLayer page = (CustomLayer) Utils.getActiveLayer();
    // openServiceMenu leaves the saved page for a placeholder, and the menu created and saved
    // there becomes the page's service menu.
    edt(page::openServiceMenu);
    assertTrue(Utils.getActiveLayer() instanceof DummyLayer);
    create("Menu", "Page Service");
    Toolboxes.addLine("Help");
    press("Save");
    assertNull(AppState.toolBox);
    // The link is kept in f2LinkLayerName, and the page's stored design ends with the menu's name
    // and type.
    assertEquals("Page Service", page.f2LinkLayerName);
    List<String> saved = Toolboxes.design("Service Page");
    assertEquals(List.of("Page Service", "Menu Layer"), saved.subList(saved.size() - 2, saved.size()));
    assertEquals("Page Service", Utils.getActiveLayer().layerName);
  }

  @Test
  void saveAStyleApplyItToAnotherLayerAndDeleteIt() throws Exception {
    line(5);
    create("Menu", "Styled Menu");
    Toolboxes.color("Content Background", Color.green);
    // The style is named in the menu panel's nameField before Save Style, and Escape then closes
    // what it opened on top of the toolbox.
    edt(() -> AppState.toolBox.menuOptions.nameField.setText("Green"));
    press("Save Style");
    Toolboxes.key(KeyEvent.VK_ESCAPE);
    press("Save");
    line(6);
    create("Empty Layer", "Plain Page");
    press("Available Styles");
    Layer styles = Toolboxes.top();
    assertEquals("Available Styles", styles.layerName);
    // The last record of Available Styles is taken as the style just saved, and Enter applies its
    // green background to the plain page.
    edt(() -> styles.activeRecord = styles.records.size() - 1);
    Toolboxes.key(KeyEvent.VK_ENTER);
    assertEquals(Color.green, window(ToolBox.currentLayer).backColor);
    int before = styles.records.size();
    AppState.showingWaitCursor = true;
    // Delete on the styles list runs with showingWaitCursor set, and the stored Available Styles
    // rows must drop by one.
    Toolboxes.key(KeyEvent.VK_DELETE);
    AppState.showingWaitCursor = false;
    assertEquals(before - 1, dorsano.layers.sprav.Tables.stored("Available Styles", "0", "Main Menu Toolbox").size());
    Toolboxes.key(KeyEvent.VK_ESCAPE);
    press("Cancel");
  }

  @Test
  void exportMenuAndCustomDesignsAndImportThemIntoAnotherLayer() throws Exception {
    File file = Files.createTempFile("menu", ".design").toFile();
    open(Toolboxes.home());
    // The start menu's lines are exported; importing them into a new menu must copy its captions
    // but keep its own name, Copy Menu.
    Toolboxes.file("Export Menu", file);
    press("Cancel");
    line(7);
    MenuLayer m = (MenuLayer) create("Menu", "Copy Menu");
    Toolboxes.file("Import Menu", file);
    assertEquals(captions(Toolboxes.home()), captions(ToolBox.currentLayer));
    assertEquals("Copy Menu", ToolBox.currentLayer.layerName);
    press("Cancel");

    File page = Files.createTempFile("page", ".design").toFile();
    line(6);
    create("Empty Layer", "Page A");
    edt(() -> AppState.toolBox.customOptions.elementNameField.setText("Hi"));
    press("Label");
    // Importing its own export into the page must replace the elements, not add to them, so the
    // list still holds one.
    Toolboxes.file("Export Design", page);
    Toolboxes.file("Import Design", page);
    assertEquals(1, AppState.toolBox.customOptions.elementList.getModel().getSize());
    press("Cancel");
    line(6);
    CustomLayer b = (CustomLayer) create("Empty Layer", "Page B");
    Toolboxes.file("Import Design", page);
    assertEquals("Hi", ((LayerElement) b.elements.elementAt(0)).name);
    assertEquals("Page B", b.layerName);
    // After the import, page B must be registered as its own mouse listener once only, not a
    // second time.
    assertEquals(1, Collections.frequency(List.of(b.getMouseListeners()), b));
    press("Cancel");
  }

  @Test
  void aLayerWithoutALayersRowGetsItsOptionsPanel() throws Exception {
    MenuLayer home = Toolboxes.home();
    edt(() -> {
      // A menu made in code and registered as the active layer has no Layers row.
      MenuLayer loose = new MenuLayer(20, 20, 300, 200, "Loose Menu", "Menu Layer", MainPanel.layers, MainFrame.mainPanel);
      loose.records = new Vector();
      loose.parentLayer = home;
      loose.registerNewLayer(true);
    });
    // On that menu, the toolbox asks for a type and name; entering the menu's own name must add
    // its Layers row and open its Menu Options Panel instead of refusing the name as a duplicate.
    open(Utils.getActiveLayer());
    Toolboxes.choose("Menu");
    Toolboxes.enterName("Loose Menu");
    assertEquals("Menu Options Panel", caption());
    assertTrue(layersRows().contains("Menu:Loose Menu"));
    press("Cancel");
    assertNull(AppState.toolBox);
  }
}
