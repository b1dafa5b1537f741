package dorsano.layers.access;

import dorsano.layers.InputField;
import dorsano.layers.Layer;
import dorsano.layers.LayerElement;
import dorsano.layers.LayerWindow;
import dorsano.layers.sprav.SpravFieldWindow;
import dorsano.layers.sprav.SpravLayer;
import dorsano.layers.sprav.SpravRecord;
import dorsano.main.AppState;
import dorsano.main.MainFrame;
import dorsano.main.MainPanel;
import dorsano.main.Utils;
import dorsano.user.User;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;

/**
 * The report layer type.
 */

public final class ReportLayer extends SpravLayer implements Printable {
	public Layer ownerLayer = null;
	public Vector reportFields = null; // list of FieldDescriptor instances
	private boolean printArmed = false;
	
	// print button for reports.
	private PrintButton printButton = null;

	/**
	 * Constructor
	 * @param x int layer window x
	 * @param y int layer window y
	 * @param dx int layer window width
	 * @param dy int layer window height
	 * @param s String layer name
	 * @param r Vector of records
	 * @param mp MainPanel
	 * @param l Layer
	 */
	public ReportLayer(int x, int y, int dx, int dy, String s, Vector r, MainPanel mp, Layer l) {
		super(x,y,dx,dy,s,"Report Layer",r,mp);

		// set associated Layer instance:
		ownerLayer = l;

		// set report list:
		if (ownerLayer.reports == null)
			ownerLayer.reports = new Vector();

		// initialization:
		reportFields = new Vector();
		// reportFields must exist before syncFields runs.
		syncFields();
		// share records with ownerLayer:
		records = ownerLayer.records;
	}// constructor

	/**
	 * Creates a field descriptor for every owner layer field that has none yet.
	 */
	public final void syncFields() {
		// Descriptors are matched by name; existing ones keep their flags, and none are ever
		// removed here.
		for (int i=0; i < ownerLayer.fields.size(); i++) {
			InputField f = (InputField)ownerLayer.fields.elementAt(i);
			boolean found = false; // is corresponding FieldDescriptor yet created?
			for (int j=0; j < reportFields.size(); j++) {
				FieldDescriptor fd;
				if ((fd = (FieldDescriptor)reportFields.elementAt(j)).name.equals(f.name)) {
					found = true;
					break;
				}
			}// loop by existing report fields
			if (found == false) {
				FieldDescriptor fd = new FieldDescriptor(f.name, f.type);
				reportFields.add(fd);
			}
		} // loop by ownerLayer fields
	}// syncFields

	/**
	 * Removes all average and total label components from window and rebuilds the report windows.
	 * @param m AbstractTableModel
	 */
	public final void clearTotals(AbstractTableModel m) {
		m.getRowCount();
		m.getColumnCount();

		if (elements != null)
			for (int i=0; i < elements.size(); i++) {
				LayerElement e = (LayerElement)elements.elementAt(i);
				if (e.type.equals("Total Label") || e.type.equals("Average Label"))
					remove(e.component); // remove from JPanel
			}

		rebuildWindows();
		MainFrame.currentFrame.repaint();
	}// clearTotals

	/**
	 * Rebuilds the field windows and the total and average labels of the report.
	 */
	final void rebuildWindows() {
		// The main window always stays at index 0; all field windows come after it.
		LayerWindow maw = (LayerWindow)layerWindows.firstElement();
		// clear windows
		layerWindows = new Vector();
		layerWindows.add(maw); // re-insert main window

		// create windows and JLabels:
		int syc = 0;
		boolean s = false, v = false;
		for (int i=0; i < reportFields.size(); i++) {
			FieldDescriptor fd = (FieldDescriptor)reportFields.elementAt(i);
			if (fd.numeric)
				syc++;
			s = (s || fd.searchable);
			v = (v || fd.visible);
		}// loop by report fields

		// Only numeric fields get windows, and the check avoids a division by zero when there are
		// none; with dx 600, scrollbarWidth 16 and 3 numeric fields, each window is 191 wide.
		if (syc > 0) {
			int fieldWidth = (dx-10-scrollbarWidth) / syc;
			int fieldHeight = (dy-30);
			int h = InputField.getTextHeight("Test",this);
			// Each label row shown under the windows takes h off the window height.
			if (s) fieldHeight -= h;
			if (v) fieldHeight -= h;
			int c = 0;

			for (int i=0; i < reportFields.size(); i++) {
				FieldDescriptor fd = (FieldDescriptor)reportFields.elementAt(i);
				SpravFieldWindow aw = null;

				// assign table margins
				if (fd.numeric) {
					aw = new SpravFieldWindow(c++ * fieldWidth + 5, 20,
																		fieldWidth,fieldHeight,fd.name, this,i);
					layerWindows.add(aw);

					// add total label here
					String tocName = fd.name + ":Total=";
					// Labels with this name are removed before being placed again, so repeated
					// rebuilds do not stack duplicates.
					LayerElement.removeElementsNamed(this,tocName);

					// The total label is shown when the field is searchable, and the average label
					// when it is visible.
					if (fd.searchable) {
						JLabel l = new JLabel("Total=");
						placeComponent(l, tocName, "Total Label",this, aw);
						l.setLocation(aw.x+10, aw.y+aw.dy);
					}

					// add average label here
					String avrName = fd.name + ":Average=";
					LayerElement.removeElementsNamed(this,avrName);

					if (fd.visible) {
						JLabel l = new JLabel("Average=");
						placeComponent(l, avrName, "Average Label",this, aw);
						// The average label drops one row lower when any field has a total label,
						// so the two never overlap.
						if (s) l.setLocation(aw.x+10, aw.y+aw.dy+h);
						else l.setLocation(aw.x+10, aw.y+aw.dy);
						// The label's element, placed last, keeps that place, for it is what is saved.
						((LayerElement)elements.lastElement()).y = l.getY();
					}
	
				}// if numeric
			}// loop by report fields

			matchFieldsToWindows(this);
			layoutWindows(fieldWidth, fieldHeight, 20);
		}
	}// rebuildWindows

	private static int placeComponent(JComponent c, String nm, String type, Layer l, SpravFieldWindow taw) {
		int 
			dx = InputField.getTextWidth(nm,l),
			dy = InputField.getTextHeight(nm,l); // gets component default width
		LayerWindow maw = (LayerWindow)l.layerWindows.firstElement();

		// calculate default dx on dy:

		if (type.equals("Button") || type.equals("Text Field")) {
			dx += 25; // add mark's space
			// Integer compound assignment truncates, so 20 becomes 28.
			dy *= 1.4; // add mark's space
		}
		if (type.equals("Checkbox") || type.equals("Combobox")) {
			dx += 25; // add mark's space
		}
		if (type.equals("Panel")) dx = dy = 40;
		if (type.equals("Titled Panel")) dx = dy = 60;

		// init components:
		if (type.equals("Panel")) {
			c.setLayout(null);
			c.setOpaque(false);
			c.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
		}
		if (type.equals("Titled Panel")) {
			c.setLayout(null);
			c.setOpaque(false);
			c.setBorder(BorderFactory.createTitledBorder(BorderFactory.
				createBevelBorder(BevelBorder.RAISED),
				nm,
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION,
				l.font));
		}

		c.setName(nm);
		c.setBounds(taw.x+10, taw.y+taw.dy, dx, dy);
		c.setForeground(maw.textColor);
		c.setBackground(maw.backColor);
		c.setFont(l.font);
		l.add(c);

		LayerElement r = new LayerElement(type,nm,c,l.layerType,l);
		c.removeMouseListener(r);
		c.removeMouseMotionListener(r);
		c.addMouseListener(r);
		c.addMouseMotionListener(r);

		if (l.elements == null)
			l.elements = new Vector();
		l.elements.add(r);
		l.repaint();

		return dy;
	}// placeComponent

	@Override
	public final void setStyle(SpravLayer sl, SpravRecord sr) {
		LayerWindow maw = AppState.toolBox.reportOptions.selectedWindow(); // returns main active window

		// Each style value must parse as an int, or NumberFormatException is thrown; Color(int)
		// takes the low 24 bits as RGB.
		maw.textColor = new Color(Integer.parseInt(User.getField(sl,sr,"C1")));
		maw.backColor = new Color(Integer.parseInt(User.getField(sl,sr,"C2")));
		maw.selectedTextColor = new Color(Integer.parseInt(User.getField(sl,sr,"C3")));
		maw.selectionColor = new Color(Integer.parseInt(User.getField(sl,sr,"C4")));
		maw.captionTextColor = new Color(Integer.parseInt(User.getField(sl,sr,"C5")));
		maw.captionBackColor = new Color(Integer.parseInt(User.getField(sl,sr,"C6")));
		maw.frameColor = new Color(Integer.parseInt(User.getField(sl,sr,"C7")));
		maw.borderStyle = Integer.parseInt(User.getField(sl,sr,"Border style"));

		String fontName,fontSize,fontStyle;
		fontName = User.getField(sl,sr,"Caption Font");
		fontSize = User.getField(sl,sr,"Caption Font Size");
		fontStyle = User.getField(sl,sr,"Caption Font Style");
		captionFont = new Font(fontName,Integer.parseInt(fontStyle),Integer.parseInt(fontSize));

		fontName = User.getField(sl,sr,"Content Font");
		fontSize = User.getField(sl,sr,"Content Font Size");
		fontStyle = User.getField(sl,sr,"Content Font Style");
		font = new Font(fontName,Integer.parseInt(fontStyle),Integer.parseInt(fontSize));

		AppState.toolBox.reportOptions.syncFontSelectors();

		repaint(); // refresh buffer
	}// setStyle

	/**
	 * Serializes report fields vector to the input vector.
	 * @param list Vector destination
	 */
	public final void saveFields(Vector list) {
		// Format: the count, then five tokens per field; loadFields reads them back in the same
		// order.
		list.add(reportFields.size()+"");
		for (int i=0; i < reportFields.size(); i++) {
			FieldDescriptor fd = (FieldDescriptor)reportFields.elementAt(i);
			list.add(fd.name);
			list.add(fd.type);
			list.add(fd.numeric+"");
			list.add(fd.searchable+"");
			list.add(fd.visible+"");
		}
	}// saveFields

	/**
	 * Restores report fields from input tokens vector beginning from the index pos.
	 * @param s String[] vector of tokens
	 * @param pos int where start index to start parsing from
	 * @return int new pos where the loading finished
	 */
	public final int loadFields(String[] s, int pos) {
		// Any flag token other than "true" loads as false; with 2 fields, reading starts at pos
		// and ends 11 tokens later.
		int count = Integer.parseInt(s[pos++]); // skip count
		reportFields = new Vector(count);
		for (int i=0; i < count; i++) {
			FieldDescriptor fd = new FieldDescriptor("","");
			fd.name = s[pos++];
			fd.type = s[pos++];
			if (s[pos++].equals("true")) fd.numeric = true;
			else fd.numeric = false;
			if (s[pos++].equals("true")) fd.searchable = true;
			else fd.searchable = false;
			if (s[pos++].equals("true")) fd.visible = true;
			else fd.visible = false;
			reportFields.add(fd);
		}// loop creating fields
		return pos;
	}// loadFields

	public final void printReport() {
		PrinterJob pj = PrinterJob.getPrinterJob();
		pj.setPrintable(this);
		boolean s = pj.printDialog();
		// The print run starts from the first record and armed, so the first call for a page only
		// answers.
		activeRecord = 0;
		printArmed = true; // prefetch
		if (s)
			try {pj.print();} catch (Exception e) {Utils.showMessage("ReportLayer : printReport : e = " + e);}
	}// printReport

	@Override
	public final void openInput() {}

	@Override
	public final void enter(int c) {}

	@Override
	public final void deleteRecord() {}

	@Override
	public final void paintComponent(Graphics g) {
		// Records and scroll bar are set up on the first paint and again whenever the owner has
		// loaded a new records vector; the scroll bar range covers all shared records.
		if (records != ownerLayer.records) {
			records = ownerLayer.records; // share records vector
			activeRecord = 0;
			ensureScrollBar();
			scrollBar.setValues(activeRecord,1,0,records.size());
		}
		if (printButton == null) {
			printButton = new PrintButton(this);
			add(printButton);
		}
		fillTotals();
		super.paintComponent(g); // paint buffer and scrollbars if any
	}// paintComponent

	/**
	 * Writes the total and the average of the shown rows after the name of each Total Label and
	 * Average Label; empty and non-numeric cells are left out, and an average needs one number.
	 */
	private void fillTotals() {
		if (elements == null || records == null) return;
		for (int i=0; i < reportFields.size(); i++) {
			FieldDescriptor fd = (FieldDescriptor)reportFields.elementAt(i);
			if (!fd.numeric || !(fd.searchable || fd.visible)) continue;
			BigDecimal sum = BigDecimal.ZERO;
			int count = 0;
			for (int j=0; j < records.size(); j++) {
				try {
					sum = sum.add(new BigDecimal(((SpravRecord)records.elementAt(j)).content[i].trim()));
					count++;
				} catch (NumberFormatException notNumber) {}
			}
			for (int j=0; j < elements.size(); j++) {
				LayerElement e = (LayerElement)elements.elementAt(j);
				String figure = null;
				if (e.type.equals("Total Label") && e.name.equals(fd.name + ":Total="))
					figure = sum.toPlainString();
				if (e.type.equals("Average Label") && e.name.equals(fd.name + ":Average="))
					figure = count == 0 ? "" : sum.divide(BigDecimal.valueOf(count), 2, RoundingMode.HALF_UP).toPlainString();
				if (figure == null) continue;
				JLabel l = (JLabel)e.component;
				l.setText(e.name + figure);
				l.setSize(Math.max(l.getWidth(), l.getPreferredSize().width), l.getHeight());
			}
		}
	}// fillTotals

	@Override
	final public int readLayerWindows(String[] s, int pos) {
		// The count includes the main window, which is loaded first; every later window is read as
		// a FieldCell.
		int count = Integer.parseInt(s[pos]);
		int nt = ((LayerWindow)layerWindows.firstElement()).loadAndAdvance(s,pos+1);
		for (int i=1; i < count; i++) {
			LayerWindow taw = new FieldCell(0,0,0,0,"",this,-1);
			nt = taw.loadAndAdvance(s,nt);
			layerWindows.add(taw);
		}
		return nt;
	}

	@Override
	public final int print(Graphics g, PageFormat pf, int pi) {
		LayerWindow maw = (LayerWindow)layerWindows.firstElement();
		// Horizontal offset that centres the main window; an imageable width of 468 and a window
		// width of 400 give 34.
		final int dx = (int)(pf.getImageableWidth() - maw.dx) / 2;

		Graphics2D g2 = (Graphics2D)g;

		// Table print 
		g2.translate(pf.getImageableX() + dx, pf.getImageableY()+30.0);
		// With no rows, no records or only the main window, calls alternate: an armed call only
		// answers PAGE_EXISTS, and the next call paints the layer and its elements once with a
		// fixed "of 1" footer, then returns NO_SUCH_PAGE.
		if (records == null || records.size() == 0 || layerWindows.size() < 2)
			if (printArmed) {
				printArmed = false;
				return PAGE_EXISTS;
			} else {
				super.paintComponent(g2);
				// paint caption elements:
				if (elements != null) {
					for (int i=0; i < elements.size(); i++) {
						LayerElement e = (LayerElement)elements.elementAt(i);
						e.paintElement(g2);
					}
				}
				g2.translate(- dx, -50);
				// footer
				g2.setClip(0,0,(int)pf.getImageableWidth(),(int)pf.getImageableHeight());
				g2.setColor(Color.black);
				g2.setFont(new Font("Dialog", Font.PLAIN, 8));
				String mess = "page " + (pi+1) + " of " + 1;
				g2.drawString(mess, (int)pf.getImageableWidth()/2 - 30, // center position
													(int)pf.getImageableHeight() - 5); // bottom position

				return NO_SUCH_PAGE;
			}// if no such page

		int rowsPerPage = 0; // count of rows on page
		// take the row capacity of the first non-image field's window:
		if (reportFields != null && reportFields.size() != 0) {
			for (int i=0; i < reportFields.size(); i++) {
				FieldDescriptor fd = (FieldDescriptor)reportFields.elementAt(i);
				if (!fd.type.equals("Image")) // skip image fields!
				// search the corresponding window:
					for (int j=1; j < layerWindows.size(); j++) {
						LayerWindow aw = (LayerWindow)layerWindows.elementAt(j);
						if (aw.name.equals(fd.name)) {
							// With a window height of 200 and verticalSpread of 20, this gives 9
							// rows per page.
							rowsPerPage = aw.dy / verticalSpread - 1; // max rows in the window
							break;
						}
					}

				if (rowsPerPage != 0) break; // capacity found
			}// loop by report fields
		} else {
			rowsPerPage = 0;
		}// else

		// lastPage stays -1 when no capacity was found, so every page index is refused; this also
		// keeps rowsPerPage above zero for the page count division further down.
		int lastPage = -1;
		if (rowsPerPage > 0)
			lastPage = activeRecord / rowsPerPage;
		if (pi > lastPage) return NO_SUCH_PAGE; // no such page
		// Calls alternate per page: an armed call only answers PAGE_EXISTS without drawing, and
		// the next, unarmed call paints and advances activeRecord, so rows move on once per
		// painted page.
		if (printArmed) {
			printArmed = false;
			return PAGE_EXISTS; // allow printing
		}
		// draw page's components without selection highlighting:
		Vector cps = null;
		// Selection colours are swapped for plain ones so the printed page shows no highlight; cps
		// holds the two colours of each window from index 1 in this order, and the restore loop
		// must read them back in the same order.
		if (layerWindows != null && layerWindows.size()>0) {
			cps = new Vector(layerWindows.size());
			for (int i=1; i < layerWindows.size(); i++) {
				LayerWindow aw = (LayerWindow)layerWindows.elementAt(i);
				cps.add(aw.selectionColor);
				cps.add(aw.selectedTextColor);
				aw.selectionColor = aw.backColor;
				aw.selectedTextColor = aw.textColor;
			}
		}
		super.paintComponent(g2);
		if (layerWindows != null && layerWindows.size()>0) {
			int ctr = 0; // counter
			for (int i=1; i < layerWindows.size(); i++) {
				LayerWindow aw = (LayerWindow)layerWindows.elementAt(i);
				aw.selectionColor = (Color)cps.elementAt(ctr++);
				aw.selectedTextColor = (Color)cps.elementAt(ctr++);
			}
		}

		if (elements != null) {
			for (int i=0; i < elements.size(); i++) {
				LayerElement e = (LayerElement)elements.elementAt(i);
				e.paintElement(g2);
			}
		}

		// advance records for the next page:
		activeRecord += rowsPerPage;
		for (int i=1; i < layerWindows.size(); i++) {
			SpravFieldWindow taw = (SpravFieldWindow)layerWindows.elementAt(i);
			taw.topRecord = activeRecord+1;
		}
		// Keeps activeRecord on the last record once the final page runs past the end.
		if (activeRecord > records.size() - 1)
			activeRecord = records.size() - 1;
		scrollBar.setValue(activeRecord);

		printArmed = true;

		// Footer print
		g2.translate(- dx, -50);
		// setup clip:
		g2.setClip(0,0,(int)pf.getImageableWidth(),(int)pf.getImageableHeight());
		g2.setColor(Color.black);
		g2.setFont(new Font("Dialog", Font.PLAIN, 8));
		// With 20 records and 9 rows per page this gives 3, with 18 records 2.
		int pageCount = (records.size() + rowsPerPage - 1) / rowsPerPage;
		String mess = "page " + (pi+1) + " of " + pageCount;
		g2.drawString(mess, (int)pf.getImageableWidth()/2 - 30, // center position
											(int)pf.getImageableHeight() - 5); // bottom position

		return PAGE_EXISTS;
	}// print

	@Override
	public final void mouseClicked(MouseEvent e) {
		int k = e.getButton();
		// Left clicks always pass on; other buttons pass only in mode B, and then not inside the
		// caption area.
		if (k != MouseEvent.BUTTON1)
			if (!FieldDescriptor.isModeB()) {
				return;
			} else {
				if (e.getX() < captionLength + 10 || e.getY() < captionHeight)
					return;
			}

		super.mouseClicked(e);
	}// mouseClicked

	/** Shows the report over its layer, with the mouse listeners added once. */
	public final void showOver(Vector root) {
		addLayer(root);
		setBounds(x, y, dx, dy);
		shadow.setVisible(!AppState.suppressRepaint);
		setVisible(!AppState.suppressRepaint);
		removeMouseListener(this);
		removeMouseMotionListener(this);
		addMouseMotionListener(this);
		addMouseListener(this);
	}
}
