/*
 * Toolbox main panel; its static layerStack is the one stack toolbox layers read their parent
 * record from and are added to.
 */
package dorsano.toolbox;

import dorsano.main.MainPanel;

import java.awt.Container;
import java.util.Vector;

import javax.swing.JLayeredPane;

public class ToolboxPanel extends MainPanel {
	
	public static Vector layerStack = new Vector();

	public ToolboxPanel(Container parent, JLayeredPane layeredPane) {
		super(parent, layeredPane, "ToolBox");
	}
}
