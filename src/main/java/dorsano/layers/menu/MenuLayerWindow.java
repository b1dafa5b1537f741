/*
 * Draws a menu layer's records as rows below the caption, once in the title-bar pass and once in
 * the window paint. Both passes work out how many rows fit, ask the layer for the first visible
 * row through scrollStart and highlight the active record. The text offset is measured once from
 * the font and cached on the layer.
 */
package dorsano.layers.menu;

import dorsano.layers.Layer;
import dorsano.layers.LayerWindow;
import dorsano.layers.sprav.SpravRecord;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

public final class MenuLayerWindow extends LayerWindow {

public MenuLayerWindow(int x, int y, int dx, int dy, String name, Layer layer) {
  super(0, 0, dx, dy, name, layer);
}

@Override
public final void drawTitleBar(Graphics g) {
  super.drawTitleBar(g);
  // The caption height is set here on every draw, and click mapping in MenuLayer relies on it.
  layer.captionHeight = 25;
  if(layer.records != null && !layer.records.isEmpty()) {
    // If the plain record painter handles the rows, this loop is skipped.
    boolean b = paintRecordsPlain(g); if(b) return;      
    Graphics2D g2d = (Graphics2D)g;
    int n = (dy - layer.captionHeight - 10) / layer.verticalSpread;  //number of rows between the caption and the bottom margin
    // With 13 rows, End on 30 records shows rows from j0 = 29 - 13 + 1 = 17, and max = 30 - 17 = 13.
    int j0 = ((MenuLayer)layer).scrollStart(n);
    int max = layer.records.size() - j0;
    if(max > n) max = n;
    for(int i = 0; i < max; i++) {
      // The active row gets a light gray band with blue text; the title-bar pass draws everything
      // 10 pixels lower than the window pass.
      if(i + j0 == layer.activeRecord) {
        g.setColor(Color.lightGray);
        g.fillRect(10, layer.captionHeight + layer.verticalSpread * i + 10, dx - 20, layer.verticalSpread);
        g.setColor(Color.blue);
      } else g.setColor(Color.black);
      SpravRecord r = (SpravRecord)layer.records.elementAt(i + j0);
    	  // A height of zero means not yet measured; the first row drawn fixes the value for the
    	  // layer.
    	  if(layer.contentLineHeight == 0) {
			  fontRenderContext = g2d.getFontRenderContext();
			  stringBounds = layer.font.getStringBounds(r.content[0], fontRenderContext);
			  // The bounds' y lies above the baseline and is negative. With spread 20 and y = -12,
			  // the offset is (20 - 12) / 2 + 2 = 6.
			  layer.contentLineHeight = (int)stringBounds.getY();
			  layer.contentOffset = (layer.verticalSpread + layer.contentLineHeight) / 2 + 2;			  
		}
      // The baseline sits offset pixels above the row's bottom edge: with caption 25, spread 20
      // and offset 6, row 0 is drawn at 25 + 20 - 6 + 10 = 49.
      g.drawString(r.content[0], 15, layer.captionHeight + layer.verticalSpread * (i + 1) - layer.contentOffset + 10);      
    }   
  }
}

@Override
public final void paint(Graphics g) {
  super.paint(g);  
  if(layer.records != null && !layer.records.isEmpty()) {
    if(layer.font != null) g.setFont(layer.font);
	  // If paintRecords handles the rows, this loop is skipped.
	  boolean b = paintRecords(g); if(b) return;
    int n = (dy - layer.captionHeight - 10) / layer.verticalSpread;  //number of rows between the caption and the bottom margin
    int j0 = ((MenuLayer)layer).scrollStart(n);
    int max = layer.records.size() - j0;
    if(max > n) max = n;
    for(int i = 0; i < max; i++) {
      // Every visible row is filled, with the selection colors for the active record and the
      // background color for the others, so old text does not show through.
      if(i + j0 == layer.activeRecord) {
        g.setColor(selectionColor);
        g.fillRect(10, layer.captionHeight + layer.verticalSpread * i, dx - 20, layer.verticalSpread);
        g.setColor(selectedTextColor);
      } else {
			g.setColor(backColor);
			g.fillRect(10, layer.captionHeight + layer.verticalSpread * i, dx - 20, layer.verticalSpread);
			g.setColor(textColor);
		}
      SpravRecord r = (SpravRecord)layer.records.elementAt(i + j0);      
      if(layer.contentLineHeight == 0) {
			fontRenderContext = ((Graphics2D)g).getFontRenderContext();
			stringBounds = layer.font.getStringBounds(r.content[0], fontRenderContext);
			layer.contentLineHeight = (int)stringBounds.getY();
			layer.contentOffset = (layer.verticalSpread + layer.contentLineHeight) / 2 + 2;			  
		}
      // Same baseline as the title-bar pass, without the 10-pixel shift.
      g.drawString(r.content[0], 15, layer.captionHeight + layer.verticalSpread * (i + 1) - layer.contentOffset);
    }
  }
}

}
