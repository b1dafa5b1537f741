/*
 * Draws a layer's window (frame, caption plate and tiled title bar) and redraws the active
 * record's highlighted cell. It also saves and restores the window's geometry, colors, border
 * style and column as string fields. Painting reads and writes metrics shared on the owning Layer
 * (captionLength, captionHeight, contentLineHeight, contentOffset). drawCellText depends on an
 * earlier paint or record-painting call having set fontRenderContext and contentOffset. The record
 * painters look at the stack order in layer.root to decide whether to redraw the active record at
 * all, and serialize writes fourteen values in the order loadAndAdvance reads them.
 */
package dorsano.layers;

import dorsano.gui.StatusBar;
import dorsano.layers.menu.MenuLayer;
import dorsano.layers.sprav.SpravFieldWindow;
import dorsano.layers.sprav.SpravLayer;
import dorsano.layers.sprav.SpravRecord;
import dorsano.main.AppState;
import dorsano.main.Utils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;
import java.util.Vector;

/** Class for drawing the layer window. */
public class LayerWindow {
	/**
	 * x and y are the window origin inside the layer, and dx and dy its width and height. Most
	 * drawing adds fixed offsets to these, and the record painters shift x for a moment while
	 * drawing next to the lock icon.
	 */
	public int x, y, dx, dy, captionLength; // coordinates
	public int captionHeight = 0;

	// layer properties
	public Color textColor = Color.black, backColor = Color.white, selectedTextColor = Color.white,
			selectionColor = Color.red, captionTextColor = Color.black, captionBackColor = Color.lightGray,
			frameColor = Color.black; // layer colors
	public String name = ""; // layer name

	// algorithm-essential properties
	public Layer layer = null; // pointer to parent layer

	// appearance
	public int borderStyle = 1; // 1 single, 2 double, 3 raised, 4 lowered

	/**
	 * Index into each SpravRecord's content array for the cell that the record painters show. It
	 * is -1 until loaded and is the last of the fourteen serialized values.
	 */
	public int columnIndex = -1;
	/**
	 * Chooses the cell layout in drawCellText: 1 is left-aligned; 2, 3, 5 and 6 are right-aligned;
	 * 4 is right-aligned with a percent sign; 7 is parsed and shown as currency; 0 and other
	 * values draw nothing.
	 */
	public int dataType = 0;

	/**
	 * Set by the paint methods and reused by drawCellText to measure right-aligned text, so a cell
	 * can only be measured after one of them has run.
	 */
	public FontRenderContext fontRenderContext = null;
	public Rectangle2D stringBounds = null;

	/**
	 * Horizontal room left for the control bar after the caption and the sort icon, recomputed on
	 * every title bar paint.
	 */
	private int captionOffset = 0;

	/**
	 * Currency format for the default locale, shared by every window and used only for data type
	 * 7.
	 */
	private static NumberFormat numberFormat = NumberFormat.getCurrencyInstance();

	public LayerWindow(int x, int y, int dx, int dy, String name, Layer layer) {
		this.x = x;
		this.y = y;
		this.dx = dx;
		this.dy = dy;
		this.name = name;
		this.layer = layer;

		// Applies only the initial white background; later changes to backColor, for example
		// through loading, are not pushed to the layer here.
		if (layer != null) {
			layer.setBackground(backColor);
		}
	}

	/**
	 * Delegates to the owning layer and does nothing when there is none.
	 */
	public final void repaint() {
		if (layer != null) {
			layer.repaint();
		}
	}

	/**
	 * Paints the title bar for the window at the origin, with x and y added only to the title text
	 * and sort icon. Also publishes caption metrics and lays out layer.controlBar.
	 */
	public void drawTitleBar(Graphics g) {
		// status for active window, title bar clipping
		Graphics2D g2 = (Graphics2D) g;
		// Clears the body below the 25 px title strip and frames it 1 px inside the edges; with dx
		// 300 and dy 200 the frame starts at (1, 27) and is 297 by 171.
		g2.setColor(Color.white);
		g2.fillRect(0, 25, dx, dy - 25);
		g2.setColor(Color.black);
		g2.drawRect(1, 27, dx - 3, dy - 29);
		// draw the title bar background in 100 px tiles
		var n = dx / 100 + 1;

		// Tiles are 100 px wide and start at multiples of 100; dx 250 gives 3 tiles covering 0 to
		// 300, so the strip is never shorter than the window.
		for (var i = 0; i < n; i++) {
			// The active layer is blue unless it is a filter whose docs layer is visible; an
			// inactive layer is blue only when it is a docs layer whose layerFloor is the last
			// index in Utils.getLayers(), and gray otherwise.
			if (layer == Utils.getActiveLayer()) {
				// status gray while the filter is shown, else blue
				if (layer.layerType.equals("Filter Layer")
						&& ((FilterLayer) layer).docsLayer.isVisible()) {
					g.drawImage(StatusBar.windowsStatusGray, i * 100, 0, 100, 26, null);
				} else {
					g.drawImage(StatusBar.windowsStatusBlue, i * 100, 0, 100, 26, null);
				}
			} else {
				// docs status blue
				if (layer.layerType.equals("Docs Layer")
						&& layer.layerFloor == Utils.getLayers().size() - 1) {
					g.drawImage(StatusBar.windowsStatusBlue, i * 100, 0, 100, 26, null);
				} else {
					// status gray
					g.drawImage(StatusBar.windowsStatusGray, i * 100, 0, 100, 26, null);
				}
			}
		}

		var title = name;
		if (layer.layerType.equals("Table Layer") || layer.layerType.equals("Docs Layer")
				|| layer.layerType.equals("Report Layer")) {
			if (layer.records != null && layer.records.size() > 0) {
				// The record counter is 1-based: name "Clients" with activeRecord 4 and 12 records
				// gives "Clients = 5 : 12"; with no records the plain name stays.
				title = name + " = " + (layer.activeRecord + 1) + " : " + layer.records.size();
			}
		}

		// get title size
		fontRenderContext = g2.getFontRenderContext();
		// Measured with the layer's own font. The stored length (max x + 10) places the sort icon
		// and feeds captionOffset below, while the measured height is replaced by a fixed 25 at
		// the end.
		stringBounds = layer.getFont().getStringBounds(title, fontRenderContext);

		// store title size
		layer.captionLength = (int) stringBounds.getMaxX() + 10;
		layer.captionHeight = (int) stringBounds.getMaxY() + 15;

		g2.setColor(Color.white);
		g2.drawString(title, x + 15, y + 18);

		if ((layer.layerType.equals("Table Layer") || layer.layerType.equals("Docs Layer"))
				&& ((SpravLayer) layer).sorted) {
			// Sorted table and docs layers show the icon just past the caption.
			g.drawImage(SpravFieldWindow.saveImage, x + 10 + layer.captionLength, y + 3, null);
		}

		// With dx 400, a caption length of 100 and a 16 px icon the room is 400 - 100 - 16 - 20 =
		// 264.
		captionOffset = dx - layer.captionLength - SpravFieldWindow.saveImage.getWidth(null) - 20;

		int shift;
		// Zero or negative room takes the else branch, where shift is at most 0. With shift = -30
		// the bar is 30 px narrower, its right edge stays at getWidth() - 2, and buttonPanel
		// moves 30 px left. That hides the left part of the tools.
		if ((shift = captionOffset - layer.controlBar.width) > 0) {
			// With room 264 and a bar width of 200, shift is 64: the bar keeps its full width, its
			// content starts at 0, and it sits 2 px from the layer's right edge.
			layer.controlBar.buttonPanel.setLocation(0, 0);
			layer.controlBar.setBounds(layer.getWidth() - layer.controlBar.width - 2, 4,
					layer.controlBar.width, 18);
		} else {
			// not enough room: shift the bar content
			layer.controlBar.buttonPanel.setLocation(shift, 0);
			layer.controlBar.setBounds(layer.getWidth() - layer.controlBar.width - 2 - shift, 4,
					layer.controlBar.width + shift, 18);
		}

		// check if resizing is enabled
		if (!layer.flagResizeAllowed)
			; else if (AppState.toolBox != null) { // draw resize corner if designing
			// Reached only when resizing is allowed and AppState.toolBox is set. Then every layer type
			// gets the corner.
			g2.setColor(Color.blue);
			g2.fillRect(dx - 6, dy - 6, 4, 4);
		} else
			// check if layer is output
			if (!layer.layerType.equals("Input Layer") && !layer.layerType.equals("Filter Layer")) {
			// draw resize corner
			g2.setColor(Color.blue);
			// Without the tool box, input and filter layers get no corner; every other type does.
			g2.fillRect(dx - 6, dy - 6, 4, 4);
		}

		// Overrides the measured height so that later record painting uses the fixed 25 px title
		// strip.
		layer.captionHeight = 25;
	}

	public void paint(Graphics g) {
		// Hides the control bar, which only drawTitleBar positions and sizes.
		layer.controlBar.setVisible(false);

		g.setColor(backColor); // draw background and frame
		g.fillRect(x, y, dx, dy);
		g.setColor(frameColor);
		// Styles 1 and 2 are drawn in the color set just before, frameColor.
		paintBorder(g);

		// resize corner
		if (layer.flagResizeAllowed) {
			// A short diagonal mark 3 to 8 px inside the bottom-right corner.
			g.drawLine(dx - 8, dy - 3, dx - 3, dy - 8);
		}

		// get text size
		fontRenderContext = ((Graphics2D) g).getFontRenderContext();

		if (layer.contentOffset == 0) {
			// Cached per layer, with zero meaning not yet computed; with verticalSpread 20 and
			// contentLineHeight 0 this gives 12.
			layer.contentOffset = (layer.verticalSpread + layer.contentLineHeight) / 2 + 2;
		}

		var title = name;
		if (layer.layerType.equals("Table Layer") || layer.layerType.equals("Docs Layer")
				|| layer.layerType.equals("Report Layer")) {
			if (layer.records != null && layer.records.size() > 0) {
				title = name + " = " + (layer.activeRecord + 1) + " : " + layer.records.size();
			}
		}

		// store header size
		stringBounds = layer.captionFont.getStringBounds(title, fontRenderContext);
		// Unlike drawTitleBar, this measures with captionFont; captionLength sizes the caption
		// plate below, and captionHeight is also the row offset that drawCellText adds.
		layer.captionLength = (int) stringBounds.getMaxX() + 10;
		layer.captionHeight = (int) stringBounds.getMaxY() + 15;

		// write title
		if (layer.captionFont != null) {
			g.setFont(layer.captionFont);
		}

		g.setColor(captionBackColor);

		// draw title background embossed
		if (!(layer.layerType.equals("Table Layer") || layer.layerType.equals("Docs Layer"))
				|| !((SpravLayer) layer).sorted) {
			// The raised plate starts 10 px right of the origin and overlaps the border, which
			// begins 10 px lower; the text baseline sits 3 px above the plate's bottom.
			g.fill3DRect(x + 10, y + 1, layer.captionLength, layer.captionHeight, true);
			g.setColor(captionTextColor);
			g.drawString(title, x + 15, y + layer.captionHeight - 3);
		} else {
			// Sorted table and docs layers get a plate 20 px wider so that the sort icon, scaled
			// to a square of captionHeight - 2, fits after the caption text.
			g.fill3DRect(x + 10, y + 1, layer.captionLength + 20, layer.captionHeight, true);
			g.setColor(captionTextColor);
			g.drawString(title, x + 15, y + layer.captionHeight - 3);
			g.drawImage(SpravFieldWindow.saveImage, x + 10 + layer.captionLength, y + 2,
					layer.captionHeight - 2, layer.captionHeight - 2, null);
		}
	}

	public final void paintBorder(Graphics g) {
		// Styles outside 1 to 4 draw no border, and every style keeps its top edge at y + 10,
		// leaving the space above for the caption plate.
		if (borderStyle == 1)
			g.drawRect(x + 2, y + 10, dx - 5, dy - 13);
		if (borderStyle == 2) {
			// The double frame is two rectangles 2 px apart.
			g.drawRect(x + 1, y + 8, dx - 3, dy - 11);
			g.drawRect(x + 3, y + 10, dx - 7, dy - 15);
		}
		if (borderStyle == 3) {
			// The raised look uses light top and left edges and dark right and bottom edges; style
			// 4 swaps them.
			g.setColor(Color.white);
			g.drawLine(x + 2, y + 10, x + dx - 2, y + 10);
			g.drawLine(x + 2, y + 10, x + 2, y + dy - 3);
			g.setColor(Color.black);
			g.drawLine(x + dx - 3, y + 10, x + dx - 3, y + dy - 3);
			g.drawLine(x + 2, y + dy - 3, x + dx - 2, y + dy - 3);
			// Restores frameColor so that drawing after the border uses it.
			g.setColor(frameColor);
		}
		if (borderStyle == 4) {
			g.setColor(Color.black);
			g.drawLine(x + 2, y + 10, x + dx - 2, y + 10);
			g.drawLine(x + 2, y + 10, x + 2, y + dy - 3);
			g.setColor(Color.white);
			g.drawLine(x + dx - 3, y + 10, x + dx - 3, y + dy - 3);
			g.drawLine(x + 2, y + dy - 3, x + dx - 2, y + dy - 3);
			g.setColor(frameColor);
		}
	}

	public final void serialize(Vector vector) {
		// Writes fourteen values as strings, in the order loadAndAdvance reads them; colors are
		// stored as packed RGB ints.
		vector.add("" + x);
		vector.add("" + y);
		vector.add("" + dx);
		vector.add("" + dy);
		vector.add(name);

		vector.add("" + textColor.getRGB());
		vector.add("" + backColor.getRGB());
		vector.add("" + selectedTextColor.getRGB());
		vector.add("" + selectionColor.getRGB());
		vector.add("" + captionTextColor.getRGB());
		vector.add("" + captionBackColor.getRGB());
		vector.add("" + frameColor.getRGB());

		vector.add("" + borderStyle);

		vector.add("" + columnIndex);
	}

	public final void deserialize(String[] fields, int start) {
		// Reads the first thirteen serialized values and leaves columnIndex unchanged. A
		// non-numeric field throws NumberFormatException and a short array throws
		// ArrayIndexOutOfBoundsException, keeping the fields already read.
		x = Integer.parseInt(fields[start]);
		y = Integer.parseInt(fields[start + 1]);
		dx = Integer.parseInt(fields[start + 2]);
		dy = Integer.parseInt(fields[start + 3]);
		name = fields[start + 4];

		textColor = new Color(Integer.parseInt(fields[start + 5]));
		backColor = new Color(Integer.parseInt(fields[start + 6]));
		selectedTextColor = new Color(Integer.parseInt(fields[start + 7]));
		selectionColor = new Color(Integer.parseInt(fields[start + 8]));
		captionTextColor = new Color(Integer.parseInt(fields[start + 9]));
		captionBackColor = new Color(Integer.parseInt(fields[start + 10]));
		frameColor = new Color(Integer.parseInt(fields[start + 11]));

		borderStyle = Integer.parseInt(fields[start + 12]);
	}

	public final int loadAndAdvance(String[] fields, int start) {
		// Reads all fourteen serialized values from start and returns the index just past them, so
		// a caller can read the next object from the same array; start 3 returns 17.
		x = Integer.parseInt(fields[start]);
		y = Integer.parseInt(fields[start + 1]);
		dx = Integer.parseInt(fields[start + 2]);
		dy = Integer.parseInt(fields[start + 3]);
		name = fields[start + 4];

		textColor = new Color(Integer.parseInt(fields[start + 5]));
		backColor = new Color(Integer.parseInt(fields[start + 6]));
		selectedTextColor = new Color(Integer.parseInt(fields[start + 7]));
		selectionColor = new Color(Integer.parseInt(fields[start + 8]));
		captionTextColor = new Color(Integer.parseInt(fields[start + 9]));
		captionBackColor = new Color(Integer.parseInt(fields[start + 10]));
		frameColor = new Color(Integer.parseInt(fields[start + 11]));

		borderStyle = Integer.parseInt(fields[start + 12]);
		columnIndex = Integer.parseInt(fields[start + 13]);

		return start + 14;
	}

	// paint the active record with a light gray highlight
	public final boolean paintRecordsPlain(Graphics g) {
		// reset caption height
		layer.captionHeight = 25;
		// The flags below decide from layer.root, using this layer's index and the last element,
		// whether the active record is redrawn.
		var flagServiceMenuOnTop = false;
		var layerIndex = layer.root.indexOf(layer);

		// Only when this layer is not last is there a next element, so elementAt(layerIndex + 1)
		// stays in range.
		if (layer != layer.root.lastElement()) {
			// search service menu on top
			if (((Layer) layer.root.lastElement()).flagIsServiceMenu) {
				// Set when a service menu is the last layer, then cleared when the very next layer
				// is a service menu or a filter; for [table, filter, service menu] the table's
				// flag ends false.
				flagServiceMenuOnTop = true;
			}

			// search service menu
			if (((Layer) layer.root.elementAt(layerIndex + 1)).flagIsServiceMenu) {
				flagServiceMenuOnTop = false;
			}

			// search filter
			if (((Layer) layer.root.elementAt(layerIndex + 1)).layerType.equals("Filter Layer")) {
				flagServiceMenuOnTop = false;
			}
		}

		var lastLayer = (Layer) layer.root.lastElement();
		var rightLayerType = lastLayer.layerType;

		// search if menu is at layer right
		boolean flagMenuAtLayerRight;
		if (layer.layerType.equals("Menu Layer") && layer != lastLayer) {
			flagMenuAtLayerRight = true;
		} else
			flagMenuAtLayerRight = false;

		// search if at least two layers are at layer right
		var flagLayersAtLayerRight = layerIndex + 2 < layer.root.size();

		// search input at layer right
		var flagInputLayerAtTheRight = false;
		// Each of the next four flags holds for a table or docs layer that is not last, when the
		// last layer is not of the kind named in the flag.
		if ((layer.layerType.equals("Table Layer") || layer.layerType.equals("Docs Layer"))
				&& layer != lastLayer && !rightLayerType.equals("Input Layer")) {
			flagInputLayerAtTheRight = true;
		}

		// search service at layer right
		var flagServiceMenuAtTheRight = false;

		// The MenuLayer cast runs only when the last layer's type is "Menu Layer", because of
		// short-circuit evaluation.
		if ((layer.layerType.equals("Table Layer") || layer.layerType.equals("Docs Layer"))
				&& layer != lastLayer
				&& (!rightLayerType.equals("Menu Layer") || !((MenuLayer) lastLayer).flagIsServiceMenu)) {
			flagServiceMenuAtTheRight = true;
		}

		// search report
		var flagReportAtTheRight = false;

		if ((layer.layerType.equals("Table Layer") || layer.layerType.equals("Docs Layer"))
				&& layer != lastLayer && !rightLayerType.equals("Report Layer")) {
			flagReportAtTheRight = true;
		}

		// search if user online at layer right
		var flagOnlineUserAtTheRight = false;
		if ((layer.layerType.equals("Table Layer") || layer.layerType.equals("Docs Layer"))
				&& layer != lastLayer) {
			// A last table layer counts only if its name is neither "Users Online" nor "Record
			// Lock Owners"; a last layer of any other type always counts.
			if (rightLayerType.equals("Table Layer")) {
				if (!lastLayer.layerName.equals("Users Online")
						&& !lastLayer.layerName.equals("Record Lock Owners")) {
					flagOnlineUserAtTheRight = true;
				}
			} else
				flagOnlineUserAtTheRight = true;
		}

		// Continues only for a menu that is not last, a table or docs layer with none of the four
		// excluded kinds last, at least two layers after this one (index 1 of four: 1 + 2 < 4), or
		// the service-menu case.
		if (!(flagMenuAtLayerRight
				|| (flagInputLayerAtTheRight && flagServiceMenuAtTheRight && flagReportAtTheRight
						&& flagOnlineUserAtTheRight)
				|| flagLayersAtLayerRight || flagServiceMenuOnTop)) {
			return false;
		}

		// With no records there is no active record to show.
		if (layer.records == null || layer.records.size() == 0)
			return false;

		// highlight active record
		g.setColor(Color.lightGray);

		if (layer.layerType.equals("Menu Layer")) {
			// The menu highlight uses window-relative x 10 and ignores the origin, while the table
			// box below is offset by x and y.
			g.fillRect(10, layer.captionHeight + 5, dx - 20, layer.verticalSpread); // box
		}

		if (layer.layerType.equals("Table Layer") || layer.layerType.equals("Docs Layer")) {
			g.fillRect(x + 5, layer.captionHeight + y + 5, dx - 10, layer.verticalSpread); // box
		}

		g.setColor(Color.blue);
		// activeRecord must be a valid index into records.
		var record = (SpravRecord) layer.records.elementAt(layer.activeRecord);

		// get content line height
		if (layer.contentLineHeight == 0) {
			fontRenderContext = ((Graphics2D) g).getFontRenderContext();
			stringBounds = layer.font.getStringBounds(record.content[0], fontRenderContext);
			// getY of string bounds is minus the ascent, so the cached height is negative; with an
			// ascent of 12 and verticalSpread 20 the offset becomes (20 - 12) / 2 + 2 = 6.
			layer.contentLineHeight = (int) stringBounds.getY();
		}

		if (layer.contentOffset == 0) {
			layer.contentOffset = (layer.verticalSpread + layer.contentLineHeight) / 2 + 2;
		}

		if (layer.layerType.equals("Menu Layer")) {
			g.drawString(record.content[0], 15, layer.captionHeight + layer.verticalSpread - layer.contentOffset + 5);
		}

		// write only active column
		if (layer.layerType.equals("Table Layer") || layer.layerType.equals("Docs Layer")) {
			// display lock sign
			if (AppState.repaintEnabled && !record.enterLock.isEmpty()) {
				// A non-empty enterLock other than "0" draws the 16 px people icon, centred
				// vertically in the row.
				if (!record.enterLock.equals("0")) {
					g.drawImage(SpravFieldWindow.peopleImage, x + 5,
							y + layer.captionHeight + (layer.verticalSpread - 16) / 2 + 5, 16, 16, null);
					// x is this window's shared origin, so the 16 px shift is undone after
					// drawing; without that, every later drawing of the window would move right.
					if (dataType == 1)
						x += 16;
					drawCellText(record.content[columnIndex], g, 0);
					if (dataType == 1)
						x -= 16;
				} else {
					drawCellText(record.content[columnIndex], g, 0);
				}
			} else {
				drawCellText(record.content[columnIndex], g, 0);
			}
		}

		return true;
	}

	public boolean paintRecords(Graphics g) {
		// This painter never redraws docs layers, although paintRecordsPlain accepts them.
		if (layer.layerType.equals("Docs Layer")) {
			return false;
		}

		// The overlap test matches paintRecordsPlain; only the highlight colors and positions
		// differ after it.
		var flagServiceMenuOnTop = false;
		var layerIndex = layer.root.indexOf(layer);

		if (layer != layer.root.lastElement()) {
			// search service menu on top
			if (((Layer) layer.root.lastElement()).flagIsServiceMenu) {
				flagServiceMenuOnTop = true;
			}

			// search service menu
			if (((Layer) layer.root.elementAt(layerIndex + 1)).flagIsServiceMenu) {
				flagServiceMenuOnTop = false;
			}

			// search filter
			if (((Layer) layer.root.elementAt(layerIndex + 1)).layerType.equals("Filter Layer")) {
				flagServiceMenuOnTop = false;
			}
		}

		var lastLayer = (Layer) layer.root.lastElement();
		var rightLayerType = lastLayer.layerType;

		// search if menu is at layer right
		boolean flagMenuAtLayerRight;
		if (layer.layerType.equals("Menu Layer") && layer != lastLayer) {
			flagMenuAtLayerRight = true;
		} else
			flagMenuAtLayerRight = false;

		// search if at least two layers are at layer right
		var flagLayersAtLayerRight = layerIndex + 2 < layer.root.size();

		// search input at layer right
		var flagInputLayerAtTheRight = false;
		if ((layer.layerType.equals("Table Layer") || layer.layerType.equals("Docs Layer"))
				&& layer != lastLayer && !rightLayerType.equals("Input Layer")) {
			flagInputLayerAtTheRight = true;
		}

		// search service at layer right
		var flagServiceMenuAtTheRight = false;

		if ((layer.layerType.equals("Table Layer") || layer.layerType.equals("Docs Layer"))
				&& layer != lastLayer
				&& (!rightLayerType.equals("Menu Layer") || !((MenuLayer) lastLayer).flagIsServiceMenu)) {
			flagServiceMenuAtTheRight = true;
		}

		// search report
		var flagReportAtTheRight = false;

		if ((layer.layerType.equals("Table Layer") || layer.layerType.equals("Docs Layer"))
				&& layer != lastLayer && !rightLayerType.equals("Report Layer")) {
			flagReportAtTheRight = true;
		}

		// search if user online at layer right
		var flagOnlineUserAtTheRight = false;
		if ((layer.layerType.equals("Table Layer") || layer.layerType.equals("Docs Layer"))
				&& layer != lastLayer) {
			if (rightLayerType.equals("Table Layer")) {
				if (!lastLayer.layerName.equals("Users Online")
						&& !lastLayer.layerName.equals("Record Lock Owners")) {
					flagOnlineUserAtTheRight = true;
				}
			} else
				flagOnlineUserAtTheRight = true;
		}

		if (!(flagMenuAtLayerRight
				|| (flagInputLayerAtTheRight && flagServiceMenuAtTheRight && flagReportAtTheRight
						&& flagOnlineUserAtTheRight)
				|| flagLayersAtLayerRight || flagServiceMenuOnTop)) {
			return false;
		}

		if (layer.records == null || layer.records.size() == 0)
			return false;

		// highlight active record
		if (AppState.vistaStyle) {
			// In vistaStyle the box is light gray, 5 px lower, with blue text; otherwise it uses
			// selectionColor and selectedTextColor and sits right under the caption.
			g.setColor(Color.lightGray);
		} else {
			g.setColor(selectionColor);
		}

		if (layer.layerType.equals("Menu Layer")) {
			g.fillRect(10, layer.captionHeight, dx - 20, layer.verticalSpread); // box
		}

		if (layer.layerType.equals("Table Layer") || layer.layerType.equals("Docs Layer")) {
			if (AppState.vistaStyle) {
				g.fillRect(x + 5, layer.captionHeight + y + 5, dx - 10, layer.verticalSpread); // for
																						// design
			} else {
				g.fillRect(x + 5, layer.captionHeight + y, dx - 10, layer.verticalSpread); // box
			}
		}

		if (AppState.vistaStyle) {
			g.setColor(Color.blue);
		} else
			g.setColor(selectedTextColor);

		var record = (SpravRecord) layer.records.elementAt(layer.activeRecord);

		// get content line height
		if (layer.contentLineHeight == 0) {
			fontRenderContext = ((Graphics2D) g).getFontRenderContext();
			stringBounds = layer.font.getStringBounds(record.content[0], fontRenderContext);
			layer.contentLineHeight = (int) stringBounds.getY();
		}

		if (layer.contentOffset == 0) {
			layer.contentOffset = (layer.verticalSpread + layer.contentLineHeight) / 2 + 2;
		}

		if (layer.layerType.equals("Menu Layer")) {
			// Unlike paintRecordsPlain, the menu text is not moved down 5 px here.
			g.drawString(record.content[0], 15, layer.captionHeight + layer.verticalSpread - layer.contentOffset);
		}

		// write only active column
		if (layer.layerType.equals("Table Layer") || layer.layerType.equals("Docs Layer")) {
			// display lock sign
			if (AppState.repaintEnabled && !record.enterLock.isEmpty()) {
				if (!record.enterLock.equals("0")) {
					g.drawImage(SpravFieldWindow.peopleImage, x + 5,
							y + layer.captionHeight + (layer.verticalSpread - 16) / 2 + 5, 16, 16, null);
					// Only left-aligned text is moved clear of the icon; types 5 and 6 are
					// right-aligned.
					if (dataType == 1)
						x += 16;
					drawCellText(record.content[columnIndex], g, 0);
					if (dataType == 1)
						x -= 16;
				} else {
					drawCellText(record.content[columnIndex], g, 0);
				}
			} else {
				drawCellText(record.content[columnIndex], g, 0);
			}
		}

		return true;
	}

	// draws a cell value, left or right aligned depending on the data type
	public final void drawCellText(String s, Graphics g, int yOffset) {
		// An empty value draws nothing, not even a percent sign or currency text.
		if (s.length() == 0)
			return;

		if (dataType == 1) {
			// Baseline of row yOffset; with y 0, captionHeight 25, spread 20, row 0 and
			// contentOffset 6 it is 25 + 20 - 3 = 42.
			g.drawString(s, x + 10,
					y + layer.captionHeight + layer.verticalSpread * (yOffset + 1) - layer.contentOffset / 2);
		}

		if (dataType == 2 || dataType == 3) {
			// Right-aligned types measure with captionFont and leave a 10 px margin; text 50 px
			// wide in a window at x 0 with dx 200 starts at 140.
			var bounds = layer.captionFont.getStringBounds(s, fontRenderContext);
			var textWidth = (int) bounds.getMaxX() + 10;
			g.drawString(s, x + dx - textWidth,
					y + layer.captionHeight + layer.verticalSpread * (yOffset + 1) - layer.contentOffset / 2);
		}

		if (dataType == 4) {
			// The sign is added before measuring so that the alignment includes it.
			s += "%";
			var bounds = layer.captionFont.getStringBounds(s, fontRenderContext);
			var textWidth = (int) bounds.getMaxX() + 10;
			g.drawString(s, x + dx - textWidth,
					y + layer.captionHeight + layer.verticalSpread * (yOffset + 1) - layer.contentOffset / 2);
		}

		if (dataType == 7) {
			Double v;
			try {
				// Any parse failure shows "format error" in the same right-aligned position.
				v = Double.parseDouble(s);
				s = numberFormat.format(v);
			} catch (Exception ex) {
				s = "format error";
			}
			var bounds = layer.captionFont.getStringBounds(s, fontRenderContext);
			var textWidth = (int) bounds.getMaxX() + 10;
			g.drawString(s, x + dx - textWidth,
					y + layer.captionHeight + layer.verticalSpread * (yOffset + 1) - layer.contentOffset / 2);
		}

		if (dataType == 5 || dataType == 6) {
			var bounds = layer.captionFont.getStringBounds(s, fontRenderContext);
			var textWidth = (int) bounds.getMaxX() + 10;
			g.drawString(s, x + dx - textWidth,
					y + layer.captionHeight + layer.verticalSpread * (yOffset + 1) - layer.contentOffset / 2);
		}
	}
}
