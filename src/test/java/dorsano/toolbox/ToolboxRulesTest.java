/*
 * Checks the rules behind the toolbox jobs on a separate session and a start menu of three lines,
 * one per test, using the same Toolboxes helpers. The Layers rows and designs are read back
 * through StandIn requests after Save and Delete. Colours and border are read from the layer's
 * first window.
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
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorsano.layers.Layer;
import dorsano.layers.LayerWindow;
import dorsano.layers.menu.MenuRecord;
import dorsano.main.AppState;
import dorsano.main.StandIn;
import java.awt.Color;
import java.awt.event.KeyEvent;
import java.util.Collections;
import javax.swing.JTabbedPane;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the toolbox jobs rest on: the Layers rows, the cancelled colour, styles with an element chosen. */
class ToolboxRulesTest {

  @BeforeAll
  static void start() throws Exception {
    Toolboxes.start();
    Toolboxes.startMenu("Saved", "Colour", "Style");
  }

  static LayerWindow window(Layer l) {
    return (LayerWindow) l.layerWindows.firstElement();
  }

  @Test
  void aSavedLayerKeepsOneLayersRowAndDeleteTakesRowLinkAndDesign() throws Exception {
    line(0);
    create("Menu", "Rule Menu");
    press("Save");
    // Saving once gives exactly one row, and opening the saved menu again must not add a second
    // one.
    assertEquals(1, Collections.frequency(layersRows(), "Menu:Rule Menu"));
    assertTrue(Toolboxes.design("Shop Menu").contains("Rule Menu"));
    open(line(0));
    assertEquals(1, Collections.frequency(layersRows(), "Menu:Rule Menu"));
    press("Delete");
    assertNull(AppState.toolBox);
    assertFalse(layersRows().contains("Menu:Rule Menu"));
    assertFalse(Toolboxes.design("Shop Menu").contains("Rule Menu"));
    assertEquals("", ((MenuRecord) Toolboxes.home().records.elementAt(0)).link);
    // Once the menu is deleted, reading its design returns an error that starts with "*".
    assertTrue(Toolboxes.design("Rule Menu").get(0).startsWith("*"));
  }

  @Test
  void aCancelledColourDialogKeepsTheColourAndSaveWorks() throws Exception {
    line(1);
    Layer m = create("Menu", "Colour Menu");
    Color before = window(m).backColor;
    Toolboxes.color("Content Background", null);
    assertEquals(before, window(m).backColor);
    press("Save");
    assertNull(AppState.toolBox);
    assertEquals(before, window(line(1)).backColor);
  }

  @Test
  void aStyleAppliedWithAUiElementChosenGoesToTheLayerWindow() throws Exception {
    line(2);
    Layer c = create("Empty Layer", "Style Page");
    CustomOptions o = AppState.toolBox.customOptions;
    Toolboxes.color("Content Background", Color.orange);
    edt(() -> o.styleNameField.setText("Orange"));
    press("Save Style");
    Toolboxes.key(KeyEvent.VK_ESCAPE);
    // The background is set back to white, so any orange later can only come from the style.
    Toolboxes.color("Content Background", Color.white);
    edt(() -> o.elementNameField.setText("Hello"));
    press("Label");
    // Switching to the second tab and back, then choosing the element Hello in windowList, makes a
    // UI element the chosen target.
    edt(() -> {
      JTabbedPane tabs = StandIn.find(o, JTabbedPane.class).get(0);
      tabs.setSelectedIndex(1);
      tabs.setSelectedIndex(0);
      o.windowList.setSelectedValue("Hello", false);
    });
    assertEquals("Hello", o.windowList.getSelectedValue());
    int border = window(c).borderStyle;
    // With the element chosen, the border combo must leave the window's border unchanged, yet the
    // style applied afterwards must still turn the window orange.
    Toolboxes.select("Two lines");
    assertEquals(border, window(c).borderStyle);
    press("Available Styles");
    Layer styles = Toolboxes.top();
    edt(() -> styles.activeRecord = styles.records.size() - 1);
    Toolboxes.key(KeyEvent.VK_ENTER);
    assertEquals(Color.orange, window(c).backColor);
    Toolboxes.key(KeyEvent.VK_ESCAPE);
    press("Cancel");
    assertNull(AppState.toolBox);
  }
}
