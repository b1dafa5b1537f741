/*
 * Sends menu-layer requests to the server and keeps ArrayCache in step with the server's menu
 * designs. Each request is a string array whose first two entries are a command name and
 * AppState.sessionName. A reply whose first entry starts with "*" is treated as failure. Designs
 * are read from the cache before the server is asked, and a successful save replaces the cached
 * entry.
 */
package dorsano.net;

import dorsano.cache.ArrayCache;
import dorsano.layers.Layer;
import dorsano.layers.menu.MenuLayer;
import dorsano.main.AppState;
import dorsano.main.MainPanel;
import dorsano.main.Utils;

import java.util.Vector;

public final class MenuRequests extends SpravRequests {
	
	private static MenuRequests menuInstance = null;

	public static MenuRequests getMenuInstance() {
		if (menuInstance == null) menuInstance = new MenuRequests();
		return menuInstance;
	}

	public final boolean saveMenuDesign(MenuLayer m){
		// The order of the three save calls on the layer fixes the order of the entries that
		// follow the command and session name.
		Vector v = new Vector(); v.add("Save Menu Design"); v.add(AppState.sessionName); m.saveLayerParams(v); m.saveLayerWindows(v); m.saveContent(v);
		String[] s = new String[v.size()]; for (int i = 0; i < v.size(); i++) s[i] = (String)v.elementAt(i); String[] r = talkToServerWithProgress(s);
		if (r[0].startsWith("*")) { return false; } else {
			// the cached design is the request without its three header entries
			String[] t = new String[s.length-3]; for(int i = 0; i < t.length; i++) t[i] = s[i+3]; 
			ArrayCache.put(m.layerName, t); Utils.showMessage("MD : " + r[0]); return true;
		}
	}
	
	@Override
	public final void createContent(String[] s, Layer l){
		String[] v = new String[14]; v[0] = "Create Sprav Content"; v[1] = AppState.sessionName; v[2] = l.layerName; v[3] = l.layerType; v[4] = l.parentLayerName; v[5] = l.parentLayerType; 
		v[6] = ""+l.parentRecordId; v[7] = l.layerAttribute; v[8] = l.layerAccess; v[9] = ""; v[10] = ""+l.newLayerFlag; v[11] = ""+1; 
		// The loop runs once, so a menu layer always gets one column pair and v[11] states a count
		// of 1.
		for (int i = 0; i < 1; i++) { v[12] = ("Menu Line"); v[13] = ("String"); }
		instance.talkToServerWithProgress(v);
	}
	
	public final boolean loadMenuDesign(MenuLayer m, boolean reload){
		String[] s = ArrayCache.get(m.layerName);
		if (s == null) {
		    // On a cache miss the server reply itself is cached, so the next load skips the
		    // request.
		    s = new String[3]; s[0] = "Read Menu Design"; s[1] = AppState.sessionName; s[2] = m.layerName; s = talkToServerWithProgress(s);
		    if (s[0].startsWith("*")) { Utils.showMessage("MD : " + s[0]); return false; } else { 
	            m.loadDesign(s, reload, MainPanel.layers); ArrayCache.put(m.layerName, s); 
	        }
		} else { m.loadDesign(s, reload, MainPanel.layers); }
        // Focus is restored only on a first load, not a reload, and is skipped when the read fails
        // because the method has already returned.
        if (!reload) { Utils.restoreKeyboardFocus(); Utils.runAfterDelay(100L); }
        return true;
	}

	@Override
	public final boolean deleteLayer(String layerName){
		String[] s = new String[3]; s[0] = "Delete Layer"; s[1] = AppState.sessionName; s[2] = layerName; s = talkToServerWithProgress(s); Utils.showMessage("MD : " + s[0]);
		if (s[0].startsWith("*")) { return false; } else { return true; }
	}

}
