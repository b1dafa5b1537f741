/*
 * Paints one column of a record layer as a framed window, either as a scrolling list of cell texts
 * with selection, presence and lock marks, or, for an Image column, as the active record's
 * picture. paint and drawTitleBar are two styles of the same pass: map the column type to
 * dataType, hand Image columns to paintImage, let paintRecords take over if it wants, then scroll
 * topRecord so the active record is visible and draw the rows. onClick either uploads a chosen
 * file as the active record's image or saves the shown image as PNG, between two user callbacks.
 * The image and loadedRecordId fields link uploading, download requests and painting.
 */
package dorsano.layers.sprav;

import dorsano.layers.ImageDialog;
import dorsano.layers.InputField;
import dorsano.layers.Layer;
import dorsano.layers.LayerWindow;
import dorsano.main.AppState;
import dorsano.main.MainPanel;
import dorsano.main.Utils;
import dorsano.net.Base64Codec;
import dorsano.net.ServerClient;
import dorsano.user.User;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public class SpravFieldWindow extends LayerWindow {
	public int topRecord = 0;									// number of uppermost record to show in records area

	Image image = null;											// currently shown (if any) image
	private long loadedRecordId = -1;							// check to know if a image was already loaded for the selected record
	/**
	 * Drawn when the image field is empty or its value does not belong to the active record.
	 */
	public static Image addImage 	  = new ImageIcon(MainPanel.class.getResource("pics/add_image.png")).getImage();
	/**
	 * Drawn first by paintImage as a loading mark, then covered by whatever the record state calls
	 * for.
	 */
	private static Image hourglassImage = new ImageIcon(MainPanel.class.getResource("pics/hourglass.png")).getImage();
	/**
	 * Drawn when the layer has no active record.
	 */
	private static Image brokenImage = new ImageIcon(MainPanel.class.getResource("pics/file_broken.png")).getImage();
	static {
		new ImageIcon(MainPanel.class.getResource("pics/arrow_up.png")).getImage();		// loaded but not kept
	}
	/**
	 * Marks the caption of a sorted column whose name starts with "!".
	 */
	private static Image arrowDownImage = new ImageIcon(MainPanel.class.getResource("pics/arrow_down.png")).getImage();

	/**
	 * Shown on rows whose edit lock is held by another session; unlockedImage marks rows locked by
	 * this session.
	 */
	public static Image lockImage = new ImageIcon(MainPanel.class.getResource("pics/lock.png")).getImage();
	public static Image unlockedImage = new ImageIcon(MainPanel.class.getResource("pics/unlocked.png")).getImage();
	/**
	 * Drawn 26 px in from the bottom-right corner; onClick treats that spot as the full-screen
	 * button.
	 */
	private static Image fullScreenImage = new ImageIcon(MainPanel.class.getResource("pics/full screen_16.png")).getImage();
	public static Image saveImage = new ImageIcon(MainPanel.class.getResource("pics/icon_save.gif")).getImage();

	/**
	 * Tiled across the title bar in drawTitleBar.
	 */
	private static Image headerImage = new ImageIcon(MainPanel.class.getResource("pics/fieldwindowheader.png")).getImage();

	public static Image printerImage = new ImageIcon(MainPanel.class.getResource("pics/printer.png")).getImage();

	/**
	 * Marks rows whose enterLock is set to something other than "0".
	 */
	public static Image peopleImage = new ImageIcon(MainPanel.class.getResource("pics/peopleWork.png")).getImage();
	
	
	
	/**
	 * columnIndex picks both the entry in layer.fields and the cell of record.content; -1 makes
	 * paint stop after the caption.
	 */
	public SpravFieldWindow (int x, int y, int dx, int dy, String fieldName, Layer parent, int columnIndex) {
		super (x, y, dx, dy, fieldName, parent);

		this.columnIndex = columnIndex;	
		
	}


	@Override
	public void paint (Graphics g) {	
		// Everything up to the caption is clipped to the window rectangle.
		g.setClip (x, y, dx, dy);	
		
		g.setColor (backColor);
		g.fillRect (x, y, dx, dy);

		// paint border
		g.setColor (frameColor);		
		paintBorder (g); 

		// draw resize triangle  
		g.drawLine(x + dx - 8, y + dy - 3, x + dx - 3, y + dy - 8);

		// draw caption
		fontRenderContext = ((Graphics2D)g).getFontRenderContext(); 
		// Caption box size comes from the text bounds: text ending at x 60 and y 4 gives a 70 by
		// 19 box.
		stringBounds = layer.captionFont.getStringBounds (name, fontRenderContext);
		captionLength = (int)stringBounds.getMaxX() + 10;
		captionHeight = (int)stringBounds.getMaxY() + 15;

		g.setColor (captionBackColor);
		g.fill3DRect (x + 10, y + 1, captionLength, captionHeight, true);

		// print fieldWindow's header

		if (layer.captionFont != null)
			g.setFont (layer.captionFont);

		SpravLayer layer = (SpravLayer)this.layer;
		// In a sorted layer a leading "!" is dropped from the shown name and the down arrow takes
		// its place, so the box grows by 5 px and the text moves 10 px right.
		if (layer.sorted && name.startsWith ("!")) {
			g.fill3DRect(x + 10, y + 1, captionLength + 5, captionHeight, true);	
			g.setColor (captionTextColor);
			g.drawString (name.substring (1), x + 15 + 10, y + 15);
			g.drawImage(arrowDownImage, x+11, y + 2, null);
		}
		else {
			g.setColor (captionTextColor);	
			g.drawString (name, x + 15, y + 15); 
		}

		// Narrows the clip to the area under the caption with a 5 px margin, so rows cannot paint
		// over the caption or border.
		g.setClip (x + 5, y + captionHeight, dx - 10, dy - captionHeight - 5);
	
		// for field content 
		if (layer.font != null)
			g.setFont (layer.font);
		
		// A window with no column shows only its caption.
		if (columnIndex == -1) return;
		
		// what data type have the column ?
		if (layer.fields != null && layer.fields.size() > 0 && this.columnIndex >= 0) {
			String colType    = ((InputField)layer.fields.elementAt (this.columnIndex)).type;		
			// dataType is worked out once and then kept; a type matching none of these leaves it
			// 0, so the mapping runs again on the next paint.
			if (dataType == 0) {

				if (colType.equals ("String"))
					dataType = 1;
				else if (colType.equals ("Integer"))
					dataType = 2;
				else if (colType.startsWith ("Decimal"))
					dataType = 3;
				else if (colType.equals ("Percent"))
					dataType = 4;
				else if (colType.equals ("Date"))
					dataType = 5;
				else if (colType.equals ("Time"))
					dataType = 6;
				else if (colType.equals("Currency")) dataType = 7;
			}

			// Image columns always become type 9 and are drawn by paintImage instead of as rows.
			if (colType.equals ("Image") ) {
				dataType=9;
				
				paintImage (g, layer);
				return;
			} 
		}		

		// When paintRecords returns true it has drawn the content, so the default rows are
		// skipped.
		if (paintRecords (g)) return;

		// ToolBox layers are forced to the string type, which makes text left-justified and moves
		// it clear of the people icon.
		if (layer.layerName.startsWith("ToolBox : ") ) dataType = 1;

		if (layer.records != null && layer.records.size() > 0)  {
			Vector records;
			// Sorted layers draw rows in sortedRecords order, while activeRecord is compared with
			// the same row index n.
			if (layer.sorted) {
				records = layer.sortedRecords;
			} 
			else {
				records = layer.records;	
			}

			// One row is reserved for the caption: a height of 200 with a spread of 20 gives 9
			// visible rows.
			int visibleRecords = dy / layer.verticalSpread - 1;
			// These two loops scroll one step at a time until activeRecord lies in [topRecord,
			// topRecord + visibleRecords); with active 15, top 0 and 9 rows, top ends at 7.
			while (this.layer.activeRecord < topRecord) {			
				this.topRecord--;					
			}
			while (this.layer.activeRecord >= topRecord + visibleRecords) {
				this.topRecord++;
			}
						
			// current visible records; y2 counts only the rows actually painted
			int y2 = 0;
			for (int n = topRecord; n < topRecord + visibleRecords && n < layer.records.size(); n++) {
				try {
					SpravRecord record = (SpravRecord)records.elementAt(n);
					// A record with fewer cells than columnIndex ends the painting of this window.
					if (columnIndex >= record.content.length) return;
					String content;
					if ((content = record.content [columnIndex]) == null) content = "";
					
					// The active row gets a full-width band in the selection colours, placed at
					// captionHeight plus y2 rows down.
					if (n == this.layer.activeRecord) {
						g.setColor (this.selectionColor);
						g.fillRect (x + 5, y + this.layer.captionHeight + this.layer.verticalSpread * y2, dx - 10, this.layer.verticalSpread);
						g.setColor (this.selectedTextColor);
					} else 
						g.setColor (this.textColor);	
						
					// Presence marks appear only while repainting is enabled; an enterLock of "0"
					// means nobody is in the record.
					if (AppState.repaintEnabled && ! record.enterLock.isEmpty ()) {

						if (! record.enterLock.equals("0")) {
							g.drawImage(peopleImage, x + 5 , y + this.layer.captionHeight + this.layer.verticalSpread * y2 + (this.layer.verticalSpread - 16) / 2 , 16, 16, null);

							if ( dataType == 1 ) x += 16;		// moves left justified text to the right of the people image
							drawCellText (content, g, y2);
							if ( dataType == 1 ) x -= 16;		// back to normal
						}
						else {
							drawCellText (content, g, y2);
						}
					}								
					else {
						drawCellText (content, g, y2);							// paste text
					}

					// add a lock icon on here
					if (! record.editLock.isEmpty ()) {
						// The lock icon is a square of one row height, drawn left of centre.
						if ( ! record.editLock.equals (AppState.sessionName)) g.drawImage(lockImage, x + dx / 2 - 16, y + this.layer.captionHeight + this.layer.verticalSpread * y2, this.layer.verticalSpread, this.layer.verticalSpread, null);
						else g.drawImage(unlockedImage, x + dx / 2 - 16, y + this.layer.captionHeight + this.layer.verticalSpread * y2, this.layer.verticalSpread, this.layer.verticalSpread, null);
					}
					// y2 advances only after a row is fully painted, so a row that throws leaves
					// no gap.
					y2++;
				} catch (Exception e) { 
				}
			}
		}
	}
		
	
	/** draw squeezed border, and cut off name and dataType here */
	@Override
	public final void drawTitleBar (Graphics g) {

		// The title-bar style starts 10 px below the window top.
		g.setClip (x, y + 10, dx, dy - 10);

		// Title-bar style overrides these layer metrics while painting; every exit after this
		// point has to restore them.
		int oldCaptionHeight = layer.captionHeight;
		layer.captionHeight = 35;

		int oldVerticalSpread = layer.verticalSpread;
		layer.verticalSpread = 25; 

		int oldContentOffset = layer.contentOffset;
		layer.contentOffset = 10; 

		// Tiles are placed every 100 px and stretched to 100 by 23; with a width of 250 and a 100
		// px image, 3 tiles are drawn.
		for ( int i = 0; i < (dx / headerImage.getWidth(null)+1) ; i++)					
			g.drawImage(headerImage, x + i*100, y + 10, 100, 23, null);

		g.setColor (Color.lightGray);					
		g.drawRect (x, y + 10, dx - 1, dy - 10 - 1);
		
		SpravLayer layer = (SpravLayer)this.layer;
		g.setColor (Color.black);
		if (layer.sorted && name.startsWith ("!")) {
			g.drawString (name.substring (1), x + 15 + 10, y + 25);
			g.drawImage(arrowDownImage, x+5, y + 15, null);
		}
		else {		 
			g.drawString (name, x + 15, y + 25); 
		}

		// select the data type from the field's type string
		if (layer.fields != null && layer.fields.size() > 0 && this.columnIndex >= 0) {
			String colType    = ((InputField)layer.fields.elementAt (this.columnIndex)).type;		
			if (dataType == 0) {
				if (colType.equals ("String")) dataType = 1;						// STRING
				else if (colType.equals ("Integer")) dataType = 2;				// INTEGER
				else if (colType.startsWith ("Decimal")) dataType = 3;				// DECIMAL
				else if (colType.equals ("Percent")) dataType = 4;				// PERCENT
				else if (colType.equals ("Date")) dataType = 5;						// DATE
				else if (colType.equals ("Time")) dataType = 6;						// TIME
				else if (colType.equals ("Currency")) dataType = 7;				// CURRENCY
			}

			if (colType.equals ("Image") ) {	// IMAGE
				dataType=9;
				
				paintImage (g, layer);
				// Restores the borrowed layer metrics before the early return.
				layer.captionHeight = oldCaptionHeight;
				layer.verticalSpread = oldVerticalSpread;
				layer.contentOffset = oldContentOffset;
				return;
			} 
		}		

		fontRenderContext = ((Graphics2D)g).getFontRenderContext(); 


		// Also restores the metrics before leaving when paintRecords did the drawing.
		if (paintRecords (g)) {
			layer.captionHeight = oldCaptionHeight;
			layer.verticalSpread = oldVerticalSpread;
			layer.contentOffset = oldContentOffset;
			
			return;
		}

		if (layer.layerName.startsWith("ToolBox : ") ) dataType = 1;

		if (layer.records != null && layer.records.size() > 0)  {
			Vector records;
			if (layer.sorted) records = layer.sortedRecords; 
			else  records = layer.records;	

			// With the 25 px spread a height of 210 gives 7 visible rows.
			int visibleRecords = dy / layer.verticalSpread - 1;			
			while (this.layer.activeRecord < topRecord) {			
				this.topRecord--;					
			}
			while (this.layer.activeRecord >= topRecord + visibleRecords) {
				this.topRecord++;
			}
			
			// current visible records; y2 counts only the rows actually painted
			int y2 = 0;
			for (int n = topRecord; n < topRecord + visibleRecords && n < layer.records.size(); n++) {
				try {
					SpravRecord record = (SpravRecord)records.elementAt(n);
					// Unlike paint this breaks rather than returns, so the metrics are still
					// restored and the resize square still drawn.
					if (columnIndex >= record.content.length) break;

					String content;
					if ((content = record.content [columnIndex]) == null) content = "";
					
					if (n == this.layer.activeRecord) {
						g.setColor (Color.lightGray);
						// Rows here sit 5 px lower than in paint, matching the lowered title bar.
						g.fillRect (x + 5, y + this.layer.captionHeight + this.layer.verticalSpread * y2 + 5, dx - 10, this.layer.verticalSpread);
						g.setColor (Color.blue);
					} else 
						g.setColor (Color.black);	
						
					if (AppState.repaintEnabled && ! record.enterLock.isEmpty ()) {
						if (! record.enterLock.equals("0")) {

							g.drawImage(peopleImage, x + 5 , y + this.layer.captionHeight + this.layer.verticalSpread * y2 + (this.layer.verticalSpread - 16) / 2 + 5, 16, 16, null);

							// Only string text is left-justified, so only that type moves clear of
							// the icon; date and time text is right-aligned.
							if ( dataType == 1 ) x += 16;		// moves left justified text to the right of the people image
							drawCellText (content, g, y2);
							if ( dataType == 1 ) x -= 16;		// back to normal
						}
						else 
							drawCellText (content, g, y2);
					}
					else 
						drawCellText (content, g, y2);							// paste text

					// add a lock icon on here
					if (! record.editLock.isEmpty ()) {
						// Same lock rule as paint: another session's lock shows the closed lock,
						// this session's lock the open one.
						if ( ! record.editLock.equals (AppState.sessionName)) g.drawImage(lockImage, x + dx / 2 - 16, y + this.layer.captionHeight + this.layer.verticalSpread * y2 + 5, this.layer.verticalSpread, this.layer.verticalSpread, null);
						else g.drawImage(unlockedImage, x + dx / 2 - 16, y + this.layer.captionHeight + this.layer.verticalSpread * y2 + 5, this.layer.verticalSpread, this.layer.verticalSpread, null);
					}
					y2++;
				} catch (Exception e) { 
				}
			}
		}
		
		// keep value after repaint for next check
		layer.captionHeight = oldCaptionHeight;
		layer.verticalSpread = oldVerticalSpread;
		layer.contentOffset = oldContentOffset;

		// draw resize square
		if (layer.flagResizeAllowed) {
			// The resize square is drawn only when the layer allows resizing.
			g.setColor (new Color (100, 100, 250));
			g.fillRect (x + dx - 6, y + dy - 6, 4, 4);
		}
	}

	/**
	 * Draws the image cell of the active record; the hourglass goes down first and each later
	 * branch paints over it.
	 */
	public final void paintImage (Graphics g, SpravLayer layer) {
			g.drawImage (hourglassImage, x + dx / 2 - 40, y + dy / 2 - 40, 80, 80, null);	// loading ...
		
		SpravRecord record;
		if ((record = (SpravRecord)layer.getActiveRecord ()) != null) {

			String fieldValue = Utils.getFieldValue(this.layer, record, this.name);

			// An empty field has no picture yet, so the add-image mark invites an upload.
			if (fieldValue.isEmpty ()) {
				g.drawImage (addImage, x + dx / 2 - 40, y + dy / 2 - 40, 80, 80, null);
			}
			else {
				// The download is requested at most once per active record id, and only while
				// SpravRepaintThread.repaintReady is true, which it sets after navigation has been
				// quiet for one 200 ms quantum.
				if (loadedRecordId != layer.getActiveRecordId () && SpravRepaintThread.repaintReady) {

					// Request order is operation, session, stored field value, column name and
					// record id.
					Vector v = new Vector(3);
					v.add("Download Image");																	// operation to perform
					v.add(AppState.sessionName);
					v.add(fieldValue);
					v.add(this.name);
					v.add("" + layer.getActiveRecordId ());

					ServerClient.sendInBackground (v, layer, this); 
					// Set at request time so further paints do not send the request again while
					// the reply is pending.
					loadedRecordId = layer.getActiveRecordId ();
				}

				
				// A stored value has the form layer name, record id and column name joined by
				// dots, as onClick builds it; a value not prefixed with this layer and the active
				// id shows the add-image mark instead of the cached image.
				if (! fieldValue.startsWith (this.layer.layerName + "." + layer.getActiveRecordId () + ".")) {
					g.drawImage (addImage, x + dx / 2 - 40, y + dy / 2 - 40, 80, 80, null);
					return;
				}
				// The image is stretched to fill the whole window, with the full-screen button on
				// top.
				g.drawImage (image, x, y, dx, dy, null);
				g.drawImage (fullScreenImage, x + dx - 26, y + dy - 26, null);
			}
		}
		else {
			g.drawImage (brokenImage, x + dx / 2 - 40, y + dy / 2 - 40, 80, 80, null);
		}
	}

	/**
	 * Left button uploads a file as the active record's image; any other button saves the shown
	 * image as PNG.
	 */
	public final void onClick (final SpravLayer layer, int button, int x, int y) {

		// Uploading needs a record id, so an empty layer only gets a message.
		if(layer.records.isEmpty()){
			Utils.showMessage("You have to create a record first and only after upload the picture");
			return;
		}

		SpravRecord record = (SpravRecord)layer.getActiveRecord ();
		// Stays "" when there is no active record, and that is what the callbacks receive.
		String fieldValue = "";																								// passed to the user callbacks
		if (record != null) {

			fieldValue = Utils.getFieldValue(this.layer, record, this.name);

			// click on the full screen icon
			if (x >  this.x + dx - 26 && x < this.x + dx - 10 && y > this.y + dy - 26 && y< this.y + dy  - 10) {
				// Opens only for an image that belongs to the active record; otherwise the click
				// falls through to upload or save.
				if (fieldValue.startsWith (this.layer.layerName + "." + layer.getActiveRecordId () + ".")) {
					new ImageDialog (this.image); 
					return;
				}
			}
		}

		// The user code can cancel the click; then the post callback is not called either.
		if ( ! User.getUserCode ().preImageWindowClicked (fieldValue))	return;			// user callback

		if (button == MouseEvent.BUTTON1){
			
			Utils.showMessage ("Uploading the Left-clicked Image...");
			Utils.setWaitCursor ();

			final JFileChooser fc = new JFileChooser();
			fc.setFileFilter (new FileNameExtensionFilter ("Images", "jpg", "jpeg", "gif", "png" ));	// image selector
			fc.setDialogTitle ("Chose an Image to upload");

			// The wait cursor is cleared before the modal dialog so the user gets a normal pointer
			// while choosing.
			Utils.setDefaultCursor ();
			int returnVal = fc.showOpenDialog (MainPanel.getTopContainer ());
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				Utils.setWaitCursor ();

				final File file = fc.getSelectedFile();	
				try {
					byte imageData [];
					try (FileInputStream fis = new FileInputStream (file)) {
						imageData = new byte[fis.available ()];
						fis.read (imageData, 0, imageData.length);
					}
					// The file bytes travel as Base64 text inside the string request.
					String encodedImage = Base64Codec.encode (imageData);


					// Request order is operation, session, layer name, record id, column name and
					// encoded image.
					String [] request = new String [6];
					request [0] = "Upload Image"; 
					request  [1] = AppState.sessionName; 
					request  [2] = layer.layerName;
					request  [3] = "" + layer.getActiveRecordId();
					request  [4] = this.name; 
					request  [5] = encodedImage; 
					String [] response = ServerClient.getInstance ().talkToServerWithProgress (request);
					
					Utils.showMessage ("FW : " + response [0]);	
					// A reply starting with "*" is treated as a refusal; the message is shown and
					// the record left unchanged.
					if (!response [0].startsWith ("*")) {
						record = (SpravRecord)layer.getActiveRecord ();
						String storedValue = Utils.getFieldValue (layer, record, this.name);
						// The new value ties the image to this layer, record and column;
						// paintImage checks this same prefix.
						fieldValue = request [2] + "." + request [3] + "." + request [4];												// insert info about table, record and key in one string
						Utils.setFieldValue (layer, record, this.name, fieldValue);
						// A record update the server refuses, its reply already shown, puts the
						// stored value back.
						if (layer.replaceActiveRecord ()[0].startsWith ("*")) {
							fieldValue = storedValue;
							Utils.setFieldValue (layer, record, this.name, fieldValue);
						}
						else {
							// The local bytes become the shown image and loadedRecordId is set, so
							// paintImage does not request a download for this record.
							image = new ImageIcon(imageData).getImage();
							loadedRecordId = layer.getActiveRecordId ();

							Utils.showMessage ("The image uploaded");
						}
					} 
				} catch (Exception e) { 
					Utils.showMessage ("SpravLayer : importPicture : e = " + e); 
				}
				Utils.setDefaultCursor ();
				// Repaints after both success and failure so the cell shows its new state.
				repaint();

			}

		} else {	// saving the Right-clicked image
			Utils.showMessage ("Saving the Right-clicked Image..."); 
			Utils.setWaitCursor ();

			JFileChooser fc = new JFileChooser();
			fc.setFileFilter (new FileNameExtensionFilter ("Images", "png"));	// image selector
			fc.setDialogTitle ("Saving the Right-clicked Image(.png only)...");
			fc.setSelectedFile (new File ("SavedImage.png"));

			Utils.setDefaultCursor ();
			int returnVal = fc.showSaveDialog (MainPanel.getTopContainer ());
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				Utils.setWaitCursor ();
				File file = fc.getSelectedFile();

				Utils.showMessage ("Exporting Picture " + file.getAbsolutePath ());
				try {
					// The current image is converted and written as PNG whatever name the user
					// chose.
					BufferedImage bi = Utils.toBufferedImage (image);	
					try (FileOutputStream fos = new FileOutputStream (file)) {
						ImageIO.write (bi, "png", fos);
						fos.flush ();
					}
					Utils.showMessage ("Image saved to " + file.getAbsolutePath ());
				} 
				catch (Exception e) { 
					Utils.showMessage ("SpravLayer : exportPicture : e = " + e); 
				}
				Utils.setDefaultCursor ();
			}	
		}
		
		// Runs after both branches, also when a dialog was cancelled, but not after an early
		// return above.
		User.getUserCode ().postImageWindowClicked (fieldValue);		// user callback		
	}
}
