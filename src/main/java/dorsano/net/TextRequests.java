/*
 * Sends text-layer requests. Designs are saved and loaded through ArrayCache, and content is read,
 * fetched and saved tagged with the parent layer's active record. A reply whose first entry starts
 * with "*" is treated as failure. readTextContent hands its request to RequestThread and returns
 * at once, while fetchTextContent and saveTextContent block in talkToServerWithProgress and return
 * the reply.
 */
package dorsano.net;

import dorsano.cache.ArrayCache;
import dorsano.layers.FilterLayer;
import dorsano.layers.text.TextLayer;
import dorsano.main.AppState;
import dorsano.main.MainPanel;
import dorsano.main.Utils;
import dorsano.net.tasks.RequestThread;

import java.util.Vector;

public final class TextRequests extends CustomDesignService {
	
	/**
	 * Created eagerly when the class loads, unlike the lazily created request singletons.
	 */
	private static TextRequests textInstance = new TextRequests();

	public static TextRequests getTextInstance() {
		return textInstance;
	}

	public final boolean saveTextDesign(TextLayer t){
		String[] s = t.getTextDesignData(); String[] r = talkToServerWithProgress(s); Utils.showMessage("TD : " + r[0]);
		// the cached design is the request without its three header entries
		if (r[0].startsWith("*")) { return false; } else { String[] e = new String[s.length-3]; for(int i = 0; i < e.length; i++) e[i] = s[i+3]; 
			ArrayCache.put(t.layerName, e); return true; }
	}
	
	public final void loadTextDesign(TextLayer t){
		String[] s = ArrayCache.get(t.layerName);
		if (s == null) {
		    // On a cache miss the server reply is cached as received; on failure only a message is
		    // shown and the layer's design is not loaded.
		    s = new String[3]; s[0] = "Read Text Design"; s[1] = AppState.sessionName; s[2] = t.layerName; s = talkToServerWithProgress(s);
		    if (s[0].startsWith("*")) { Utils.showMessage("TD : " + s[0]); } else { t.loadDesign(s, false, MainPanel.layers); ArrayCache.put(t.layerName, s);}
		} else { t.loadDesign(s, false, MainPanel.layers); }
        // parentLayer is null when the read failed or there is no parent. A filter parent is swapped
        // for its docs layer, so later content requests use that layer's active record and name.
        Utils.restoreKeyboardFocus(); if (t.parentLayer != null && t.parentLayer.layerType.equals("Filter Layer")) { t.parentLayer = ((FilterLayer)t.parentLayer).docsLayer; }
	}

	public static void readTextContent(TextLayer b){
		Vector v = new Vector(); v.add("Read Text Content"); v.add(AppState.sessionName); v.add(b.layerName); 
		// Refreshing the parent id and name here ties the content to whatever record is selected
		// in the parent at call time; without a parent the previous values are sent.
		if (b.parentLayer != null) { b.parentRecordId = b.parentLayer.getActiveRecordId(); b.parentLayerName = b.parentLayer.layerName; } 
		v.add(""+b.parentRecordId); v.add(b.parentLayerName); RequestThread.submit(v, b);
	}
	
	public final String[] fetchTextContent(TextLayer b){
		Vector v = new Vector(); v.add("Read Text Content"); v.add(AppState.sessionName); v.add(b.layerName); 
		if (b.parentLayer != null) { b.parentRecordId = b.parentLayer.getActiveRecordId(); b.parentLayerName = b.parentLayer.layerName; } 
		v.add(""+b.parentRecordId); v.add(b.parentLayerName);
		Utils.showMessage("TD : Receiving text content and waiting...");
		// The status message set before the blocking call is cleared once it returns.
		String[] s = new String[v.size()]; for (int i = 0; i < v.size(); i++) s[i] = (String)v.elementAt(i); s = talkToServerWithProgress(s); Utils.showMessage("");
		return s;
	}
	
	public final String[] saveTextContent(TextLayer b){
		Vector v = new Vector(); v.add("Save Text Content"); v.add(AppState.sessionName); v.add(b.layerName); 
		if (b.parentLayer != null) { b.parentRecordId = b.parentLayer.getActiveRecordId(); b.parentLayerName = b.parentLayer.layerName; } 
		v.add(""+b.parentRecordId); v.add(b.parentLayerName); String t = ""; if (b.textArea != null) t = b.textArea.getText();
		// If both an editor pane and a text area exist, the editor pane's text wins; with neither,
		// an empty string is saved. The text is turned into bytes with the platform default
		// charset and Base64-encoded, so the whole text travels as a single array entry.
		if (b.editorPane != null) t = b.editorPane.getText(); v.add(Base64Codec.encode(t.getBytes()));
		Utils.showMessage("TD : Saving text content and waiting...");
		String[] s = new String[v.size()]; for (int i = 0; i < v.size(); i++) s[i] = (String)v.elementAt(i); s = talkToServerWithProgress(s);
		Utils.showMessage("TD : " + s[0]); return s;
	}

}
