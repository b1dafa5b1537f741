/*
 * Paints one column of a report layer as a framed cell. It fills and borders the cell, draws a
 * small diagonal mark in the bottom-right corner and a raised caption tab with the name, then
 * clips to the area below the caption. With a column set, it works out a data type code from the
 * column's field descriptor, sends image columns to paintImage, and otherwise draws the rows that
 * fit. Before drawing, it scrolls them so the active record is visible, highlights it and shows
 * lock icons.
 */
package dorsano.layers.access;

import dorsano.layers.Layer;
import dorsano.layers.sprav.SpravFieldWindow;
import dorsano.layers.sprav.SpravRecord;
import dorsano.main.AppState;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Vector;

public final class FieldCell extends SpravFieldWindow {

    public FieldCell(int nx, int ny, int ndx, int ndy, String nname, Layer nLayer, int ncolumn) {

        super(0, 0, 0, 0, nname, nLayer, -1);
    }

    /**
     * Returning false makes paint always fall through to its own row drawing.
     */
    @Override
    public final boolean paintRecords(final Graphics g) {
        return false;
    }

    public final void paint(Graphics g) {

        g.setClip(x, y, dx, dy);
        g.setColor(backColor);
        g.fillRect(x, y, dx, dy);

        g.setColor(frameColor);
        paintBorder(g);

        g.drawLine(x + dx - 8, y + dy - 3, x + dx - 3, y + dy - 8);

        fontRenderContext = ((Graphics2D) g).getFontRenderContext();

        // The tab is the text's maximum x plus 10 wide and its maximum y plus 15 high. Bounds
        // reaching 60 and 4 give a tab 70 by 19.
        stringBounds 	= layer.captionFont.getStringBounds(name, fontRenderContext);
        captionLength 	= (int) stringBounds.getMaxX();
        captionLength 	+= 10;

        captionHeight 	= (int) stringBounds.getMaxY();
        captionHeight	+= 15;
        g.setColor(captionBackColor);
        g.fill3DRect(x + 10, y + 1, captionLength, captionHeight, true);

        if (layer.captionFont != null)
            g.setFont(layer.captionFont);

        g.setColor(captionTextColor);
        g.drawString(name, x + 15, y + 15);

        // Row drawing is clipped to the area below the caption, with 5-pixel side and bottom
        // margins.
        g.setClip(x + 5, y + captionHeight, dx - 10, dy - captionHeight - 5);

        if (layer.font != null)
            g.setFont(layer.font);

        // Column -1 means the cell shows no data, so only the frame and caption are painted.
        if (columnIndex == -1)
            return;

        ReportLayer repLayer = (ReportLayer) layer;

        if (repLayer.reportFields != null && repLayer.reportFields.size() > 0 && columnIndex >= 0) {
            FieldDescriptor fd = (FieldDescriptor) repLayer.reportFields.elementAt(columnIndex);
            String type = fd.type;

            // A code of 0 means not yet known. Codes 1 to 7 come from the type name, and any type
            // starting with "Decimal" gives 3. An unknown type stays 0 and is checked again on the
            // next paint.
            if (dataType == 0) {
                if (type.equals("String"))
                    dataType = 1;
                if (type.equals("Integer"))
                    dataType = 2;
                if (type.startsWith("Decimal"))
                    dataType = 3;
                if (type.equals("Percent"))
                    dataType = 4;
                if (type.equals("Date"))
                    dataType = 5;
                if (type.equals("Time"))
                    dataType = 6;
                if (type.equals("Currency"))
                    dataType = 7;
            }

            // Image columns are set to 9 on each paint and drawn by paintImage instead of as text
            // rows.
            if (type.equals("Image")) {
                dataType = 9;
                paintImage(g, repLayer);
                return;
            }
        }

        boolean processed = paintRecords(g);

        if (processed)
            return;

        // Cells on tool box layers are always treated as plain strings.
        if (repLayer.layerName.startsWith("ToolBox : ")) {
            dataType = 1;
        }

        if (repLayer.records == null || repLayer.records.size() <= 0)
            return;
        Vector rs;

        // When the layer is sorted, rows are read from the sorted list.
        if (repLayer.sorted) {
            rs = repLayer.sortedRecords;
        } else {
            rs =  repLayer.records;
        }

        // прокручиваем видимое окно строк так, чтобы активная запись была видна
        int maxLines = dy / repLayer.verticalSpread - 1;
        while (layer.activeRecord < topRecord) {
            topRecord--;
        }
        while (layer.activeRecord >= topRecord + maxLines) {
            topRecord++;
        }

        int lineCount = 0;

        for (int i = topRecord; i < topRecord + maxLines; i++) {
            if (i >= repLayer.records.size())
                break;

            //получить строки
            SpravRecord record = (SpravRecord) rs.elementAt(i);
            // A missing value is drawn as empty text.
            String text = record.content[columnIndex];
            if (text == null)
                text = "";

            if (i == layer.activeRecord) {

                //закрашиваем цвет выделения строки
                g.setColor(selectionColor);
                // The highlight spans the content width at caption height plus one spread per row
                // already drawn.
                g.fillRect(x + 5, y + layer.captionHeight + layer.verticalSpread * lineCount, dx - 10, layer.verticalSpread);

                g.setColor(selectedTextColor);
            } else {

                g.setColor(textColor);
            }

            drawCellText(text, g, lineCount);

            // An empty lock string means the record is not locked. The icon is a square the height
            // of a row, placed 16 pixels left of the cell's middle.
            if (!record.editLock.isEmpty()) {
                //запись заблокирована: чужой сессией - один значок, текущей - другой
                if (!record.editLock.equals(AppState.sessionName))
                    g.drawImage(lockImage, x + dx / 2 - 16, y + layer.captionHeight + layer.verticalSpread * lineCount, layer.verticalSpread, layer.verticalSpread, null);
                else
                    g.drawImage(unlockedImage, x + dx / 2 - 16, y + layer.captionHeight + layer.verticalSpread * lineCount, layer.verticalSpread, layer.verticalSpread, null);
            }

            lineCount++;
        }
    }

    }
