/*
 * A menu entry with one caption column, a link, the link's type and a numeric id. It is built from
 * stored strings or from an existing record, and appendTo writes the same four values in the order
 * that MenuLayer.loadDesign reads them.
 */
package dorsano.layers.menu;

import dorsano.layers.sprav.SpravRecord;
import dorsano.main.Utils;

import java.util.Vector;

/************************************************************************
         Menu entry: caption, link target and record id
*************************************************************************/

public final class MenuRecord extends SpravRecord {

public MenuRecord(SpravRecord r) {
  // Shares the source's content array rather than copying it.
  content = r.content;
  link = r.link; linkType = r.linkType;
  recordId = r.recordId;
}

public MenuRecord(String content, String link, String linkType, String recordId) {
  this.content = new String[1];
  this.content[0] = content;
  this.link = link;
  this.linkType = linkType;
  // A non-numeric id throws NumberFormatException here.
  this.recordId = Long.parseLong(recordId);  
}

public final void appendTo(Vector v) {
  v.add(content[0]);
  v.add(link);
  v.add(linkType);
  v.add("" + recordId);
}

/**
 * Any failure is shown as a message and null is returned, so callers must check the result.
 */
public static MenuRecord createRecord(String content, int id) {
  try {
	    return new MenuRecord(content, "", "", "" + id);
  } catch(Exception e) { Utils.showMessage("MenuRecord : createMenuRecord : e = " + e); }
  return null;
}

} //MenuRecord
