package dorsano.layers;

import dorsano.layers.access.FieldDescriptor;
import dorsano.layers.access.ReportLayer;
import dorsano.layers.custom.CustomLayer;
import dorsano.layers.sprav.SpravLayer;
import dorsano.layers.sprav.Tables;
import dorsano.layers.text.HtmlLayer;
import dorsano.layers.text.TextLayer;
import dorsano.main.MainFrame;
import dorsano.main.MainPanel;
import dorsano.main.StandIn;
import dorsano.user.Consoles;
import java.awt.Color;
import java.util.Vector;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

/**
 * Test fixture of the menu, text, html, custom and report layers: the application of Tables, and beside
 * its designs, saved through the client's own classes by the other session: the menu "Desk" of 30 lines
 * (the first open "Goods", the text "Memo", the html "Page", the custom form "Form", the menu "Goods
 * Service"), the form "Form" (labels, text fields, a button, the titled panel "Box" holding the text
 * field "Inner", the image "Photo"; F2 opens "Goods Service"), the form "Bare" with no F2 link, and the
 * table "Stock" (Name, Qty; 18 rows) with the report "Stock Report" of 9 rows a page.
 */
public final class Layers {

  public static void start() throws Exception {
    Tables.start();
    Tables.edt(() -> StandIn.as(Tables.other, Layers::designs));
    for (int i = 0; i < 18; i++) Tables.append("Stock", "", "", "item " + i, "" + i);
  }

  static void designs() {
    String[][] lines = new String[30][];
    for (int i = 0; i < lines.length; i++) lines[i] = new String[] {"Line " + i, "", ""};
    lines[0] = new String[] {"Goods", "Goods", "Table Layer"};
    lines[1] = new String[] {"Memo", "Memo", "Text Layer"};
    lines[2] = new String[] {"Page", "Page", "Html Layer"};
    lines[3] = new String[] {"Form", "Form", "Custom Layer"};
    lines[4] = new String[] {"Service", "Goods Service", "Menu Layer"};
    Tables.menu("Desk", lines);
    text(new TextLayer(60, 60, 400, 300, "Memo", new Vector(), MainFrame.mainPanel));
    text(new HtmlLayer(60, 60, 400, 300, "Page", new Vector(), MainFrame.mainPanel));
    CustomLayer form = new CustomLayer(80, 80, 500, 400, "Form", "Custom Layer", new Vector(), MainFrame.mainPanel);
    element(form, "Name:", "Label", 20, 40, "");
    element(form, "Name", "Text Field", 120, 40, "");
    element(form, "City", "Text Field", 120, 80, "");
    element(form, "Box", "Titled Panel", 20, 130, "");
    element(form, "Inner", "Text Field", 20, 30, "Box");
    element(form, "OK", "Button", 120, 320, "");
    element(form, "Photo", "Image", 350, 40, "");
    form.f2LinkLayerName = "Goods Service";
    form.f2LinkLayerType = "Menu Layer";
    form.initNewLayer(true);
    MainPanel.getMainPanel().removeLayer(form);
    CustomLayer bare = new CustomLayer(80, 80, 300, 200, "Bare", "Custom Layer", new Vector(), MainFrame.mainPanel);
    bare.initNewLayer(true);
    MainPanel.getMainPanel().removeLayer(bare);
    SpravLayer stock = Tables.table("Stock", "", "", new String[][] {{"Name", "String"}, {"Qty", "Integer"}});
    ReportLayer report = new ReportLayer(100, 60, 500, 330, "Stock Report", new Vector(), MainFrame.mainPanel, stock);
    for (Object f : report.reportFields) ((FieldDescriptor) f).numeric = true;
    report.clearTotals(new DefaultTableModel());
    stock.reports.add(report);
    stock.saveNewLayer(true);
  }

  /** Saves a text or html design through the client's own writer. */
  static void text(TextLayer t) {
    StandIn.request(t.getTextDesignData());
    MainPanel.getMainPanel().removeLayer(t);
  }

  /** An element as the toolbox places it; one with a parent panel goes inside that panel. */
  static void element(Layer layer, String name, String type, int x, int y, String panel) {
    if (layer.elements == null) layer.elements = new Vector();
    LayerElement e = new LayerElement();
    e.name = name;
    e.type = type;
    e.x = x;
    e.y = y;
    e.dx = type.endsWith("Panel") ? 200 : 100;
    e.dy = type.endsWith("Panel") ? 150 : 28;
    e.parentPanelName = panel;
    e.createComponent(layer);
    if (type.equals("Titled Panel")) ((TitledBorder) e.component.getBorder()).setTitleColor(Color.black);
    for (Object o : layer.elements) {
      if (((LayerElement) o).name.equals(panel)) ((LayerElement) o).component.add(e.component);
    }
    layer.elements.add(e);
  }

  /** A session of "ben", a user of the application with the rights "CRU  " (no B). */
  public static String user() {
    return user("ben", "CRU  ");
  }

  /** A session of a user of the application with the given rights. */
  public static String user(String name, String rights) {
    String admin = Consoles.admin();
    String shop = StandIn.request("Read Sprav Content", admin, "Applications", "", "", "1")[1];
    String group = Consoles.append(admin, "Users Groups", "Applications", shop, "Sellers", "Read, Create, Update", "");
    Consoles.append(admin, "Users", "Users Groups", group, name, "pw", rights, "", "Sellers", Tables.APP, "Active");
    return StandIn.signInOther(Tables.APP, name, "pw")[0];
  }
}
