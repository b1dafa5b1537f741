/*
 * Builds and sends positional string-array requests for record layers. These cover design reads
 * and saves, content reads, record add, append, replace, delete and reorder, record locks and
 * lock-owner queries. Most instance methods block in talkToServerWithProgress and treat a reply
 * starting with "*" as failure, while readContent hands its request to RequestThread instead. The
 * static methods go through the inherited instance field rather than a receiver. Designs are kept
 * in ArrayCache keyed by layer name: loadLayer reads the cache before asking the server, and
 * successful saves overwrite it with the request minus its three header entries.
 */
package dorsano.net;

import dorsano.cache.ArrayCache;
import dorsano.layers.InputField;
import dorsano.layers.Layer;
import dorsano.layers.sprav.SpravLayer;
import dorsano.layers.sprav.SpravRecord;
import dorsano.main.AppState;
import dorsano.main.MainPanel;
import dorsano.main.Utils;
import dorsano.net.tasks.RequestThread;

import java.util.Vector;

public class SpravRequests extends ServerClient {
	
	private static SpravRequests spravInstance = null;
	/**
	 * Lazily creates the shared instance on first call; MenuRequests keeps its own separate
	 * instance.
	 */
	public static SpravRequests getSpravInstance() {
		if (spravInstance == null) spravInstance = new SpravRequests();
		return spravInstance;
	}
	
	public final void changeRecordOrder(SpravLayer b){
		// Both swap ids must be set on the layer before the call; only failures are reported, and
		// no result is returned.
		String[] s = new String[5]; s[0]="Change Sprav Record Order"; s[1]=AppState.sessionName; s[2]=b.layerName; s[3]=""+b.swapFirstId; s[4]=""+b.swapSecondId; 
		s = talkToServerWithProgress(s); if (s[0].startsWith("*")) { Utils.showMessage("SD : changeSpravRecordOrder : " + s[0]); }
	}
	
	public final void reloadDesign(SpravLayer b){
		// Refreshes only the cache; the layer itself is not reloaded from the new design.
		String[] s = new String[3]; s[0] = "Read Sprav Design"; s[1] = AppState.sessionName; s[2] = b.layerName; s = talkToServerWithProgress(s);
		if (s[0].startsWith("*")) { Utils.showMessage("SD : reloadSpravDesign : " + s[0]); return; } else {
			ArrayCache.put(b.layerName, s);	
		}
	}
	
	/**
	 * Runs asynchronously through RequestThread.submit with the vector and the layer. With a
	 * parent, the parent's active record id and name are copied onto the layer first, so the
	 * request carries the current selection. Without a parent, the values left on the layer are
	 * sent.
	 */
	public static void readContent(SpravLayer b){
		Vector v = new Vector(); v.add("Read Sprav Content"); v.add(AppState.sessionName); v.add(b.layerName); 
		if (b.parentLayer != null) { b.parentRecordId = b.parentLayer.getActiveRecordId(); b.parentLayerName = b.parentLayer.layerName; } v.add(""+b.parentRecordId); 
		v.add(b.parentLayerName); v.add(""+b.fields.size()); RequestThread.submit(v, b);
	}

	public final String[] fetchContent(SpravLayer b){
		Vector v = new Vector(); v.add("Read Sprav Content"); v.add(AppState.sessionName); v.add(b.layerName); 
		// Unlike readContent, a layer without a parent sends two empty strings in place of the
		// parent id and name.
		if (b.parentLayer != null) { 
			b.parentRecordId = b.parentLayer.getActiveRecordId(); b.parentLayerName = b.parentLayer.layerName; v.add(""+b.parentRecordId); v.add(b.parentLayerName);
		} else { v.add(""); v.add(""); }
		v.add(""+b.fields.size());
		String[] s = new String[v.size()]; for (int i = 0; i < v.size(); i++) s[i] = (String)v.elementAt(i); s = talkToServerWithProgress(s); return s;
	}
	
	/**
	 * Sends the last record of b.records, so the new record must already be at the end of the
	 * vector; an empty vector makes lastElement throw NoSuchElementException. On success s[1] is
	 * parsed as the new id, and -1 signals failure.
	 */
	public final long appendRecord(SpravLayer b){
		Vector v = new Vector(); v.add("Append Sprav Record"); v.add(AppState.sessionName); v.add(b.layerName); v.add(b.parentLayerName); v.add(""+b.parentRecordId); 
		SpravRecord p = (SpravRecord) b.records.lastElement(); v.add(""+p.recordId); v.add(""+b.fields.size());
		for (int i = 0; i < b.fields.size(); i++) { v.add(p.content[i]); }
		String[] s = new String[v.size()]; for (int i = 0; i < v.size(); i++) s[i] = (String)v.elementAt(i); s = talkToServerWithProgress(s); 
		Utils.showMessage("SD: appendAndWait : " + s[0]); if (s[0].startsWith("*")) { return -1; } else { 
			return Long.parseLong(s[1]); }
	}
	
	public final long addRecord(SpravLayer b){
		Vector v = new Vector(); v.add("Add Sprav Record"); v.add(AppState.sessionName); v.add(b.layerName); v.add(b.parentLayerName); v.add(""+b.parentRecordId); 
		SpravRecord p = (SpravRecord) b.records.elementAt(b.activeRecord); v.add(""+p.recordId); 
		// The neighbours of the active record are sent by id, with -1 at either end. For example,
		// with three records and activeRecord 0, the previous id is -1 and the next is
		// records[1].recordId.
		if (b.activeRecord == 0) { v.add("-1"); } else { SpravRecord i = (SpravRecord) b.records.elementAt(b.activeRecord-1); v.add(""+i.recordId); }
		if (b.activeRecord == b.records.size()-1) { v.add("-1"); } else { SpravRecord i = (SpravRecord) b.records.elementAt(b.activeRecord+1); v.add(""+i.recordId); }
		v.add(""+b.fields.size()); for (int i = 0; i < b.fields.size(); i++) { v.add(p.content[i]); } Utils.showMessage("Saving Record...");
		// The wait cursor is set before the blocking call and reset right after it.
		String[] s = new String[v.size()]; for (int i = 0; i < v.size(); i++) s[i] = (String)v.elementAt(i); Utils.setWaitCursor(); 
		s = talkToServerWithProgress(s); Utils.setDefaultCursor(); Utils.showMessage("SD : "+s[0]);
		if (s[0].startsWith("*")) { return -1; } else { return Long.parseLong(s[1]); }
	}
	
	public final boolean saveLayerDesign(SpravLayer b){
		String[] s = b.buildDesignStrings(); String[] r = talkToServerWithProgress(s); Utils.showMessage("SD : " + r[0]);
		// the cached design is the request without its three header entries
		if (r[0].startsWith("*")) { return false; } else { String[] t = new String[s.length-3]; for(int i = 0; i < t.length; i++) t[i] = s[i+3]; 
			ArrayCache.put(b.layerName, t); return true; }
	}
	
	/**
	 * Overwrites the first three entries of the caller's array, so those slots must be free. The
	 * layer name is expected at s[3] because it becomes the cache key. The cache is written
	 * whatever the server replies.
	 */
	public static void saveDesign(String[] s, boolean reload){
		s[0] = "Save Sprav Design"; s[1] = AppState.sessionName; s[2] = ""+true; instance.talkToServerWithProgress(s);
		String[] t = new String[s.length-3]; for(int i = 0; i < t.length; i++) t[i] = s[i+3]; ArrayCache.put(s[3], t);
	}
	
	public static void deleteAllContent(SpravLayer b){
		String[] s = new String[3]; s[0] = "Delete All Sprav Content"; s[1] = AppState.sessionName; s[2] = b.layerName; instance.talkToServerWithProgress(s);
	}
	
	public final boolean deleteRecord(SpravLayer b){
		String[] s = new String[4]; s[0] = "Delete Sprav Record"; s[1] = AppState.sessionName; s[2] = b.layerName; SpravRecord t;
		// When sorted, activeRecord indexes sortedRecords, so the record removed is the one shown
		// at that position.
		if (b.sorted) { t = (SpravRecord) b.sortedRecords.elementAt(b.activeRecord); } else { t = (SpravRecord) b.records.elementAt(b.activeRecord); } s[3] = ""+t.recordId; 
		s = talkToServerWithProgress(s); Utils.showMessage("SD : " + s[0]); if (s[0].startsWith("*")) { return false; } else { return true; }
	}
	
	public void createContent(String[] s, Layer l) {
		// Example: if s[55] is "2", i is 86 and the count is read from s[85]. Column j then takes
		// s[87+j*13] and s[96+j*13], and the request holds 12 header entries plus two per column.
		int i = 71 + (Integer.parseInt(s[55])-1)*15; int fc = Integer.parseInt(s[i-1]); String[] v = new String[12+fc*2]; v[0] = "Create Sprav Content"; 
		v[1] = AppState.sessionName; v[2] = l.layerName; v[3] = l.layerType; v[4] = l.parentLayerName; v[5] = l.parentLayerType; v[6] = ""+l.parentRecordId; 
		v[7] = l.layerAttribute; v[8] = l.layerAccess; v[9] = ""; v[10] = ""+l.newLayerFlag; v[11] = ""+fc; 
		for (int j = 0; j < fc; j++) { v[12+j*2] = (s[i+1+j*13]); v[13+j*2] = (s[i+10+j*13]); }
		instance.talkToServerWithProgress(v);
	}
	
	public static void createContentFromDefs(String[] s, Layer l) {
		// A count of zero sends nothing. Column i takes s[19+i*12] and s[28+i*12]; with a count of
		// 2 the pairs are s[19],s[28] and s[31],s[40], giving a 16-entry request.
		int fc = Integer.parseInt(s[18]); if (fc == 0) return; String[] v = new String[12+fc*2]; v[0] = "Create Sprav Content"; v[1] = AppState.sessionName; v[2] = l.layerName; 
		v[3] = l.layerType; v[4] = l.parentLayerName; v[5] = l.parentLayerType; v[6] = "" + l.parentRecordId; v[7] = l.layerAttribute; v[8] = l.layerAccess; 
		v[9] = ""; v[10] = ""+l.newLayerFlag; v[11] = ""+fc; 
		for (int i = 0; i < fc; i++) { v[12+i*2] = (s[18+i*12+1]); v[13+i*2] = (s[18+i*12+10]); }
		instance.talkToServerWithProgress(v);		
	}
	
	public final boolean loadLayer(SpravLayer b, boolean silence){
		// Returns false only when a server read fails; focus is restored even then unless silence
		// is set.
		String[] s = ArrayCache.get(b.layerName); boolean r = true;
		if (s == null) {
			s = new String[3]; s[0] = "Read Sprav Design"; s[1] = AppState.sessionName; s[2] = b.layerName; s = talkToServerWithProgress(s);
			if (s[0].startsWith("*")) { Utils.showMessage("SD : " + s[0]); r = false; } else { b.loadDesign(s, silence, MainPanel.layers); ArrayCache.put(b.layerName, s); }
		} else { b.loadDesign(s, silence, MainPanel.layers); }
		if (!silence) { Utils.restoreKeyboardFocus(); }
		return r;
	}
	
	public boolean deleteLayer(String name) {
		String[] s = new String[3]; s[0] = "Delete Layer"; s[1] = AppState.sessionName; s[2] = name; s = talkToServerWithProgress(s); 
		Utils.showMessage("SD : " + s[0]); if (s[0].startsWith("*")) { return false; } else { return true; }
	}
	
	public final String[] saveSortedContent(SpravLayer b){
		Vector v = new Vector(); v.add("Save Sorted Content"); v.add(AppState.sessionName); v.add(b.layerName); v.add(""+b.records.size()); Vector t;
		// The count comes from b.records while the ids come from sortedRecords when sorted, so
		// both vectors are read over the same length.
		if (b.sorted) { t = b.sortedRecords; } else { t = b.records; } for (int i = 0; i < b.records.size(); i++) { SpravRecord e = (SpravRecord) t.elementAt(i); v.add(""+e.recordId); }
		String[] s = new String[v.size()]; for (int i = 0; i < v.size(); i++) s[i] = (String)v.elementAt(i); s = talkToServerWithProgress(s); return s;
	}

	public final String[] replaceRecord(SpravLayer b){
		Vector v = new Vector(); v.add("Replace Sprav Record"); v.add(AppState.sessionName); v.add(b.layerName); SpravRecord i; 
		if (b.sorted) { i = (SpravRecord) b.sortedRecords.elementAt(b.activeRecord); } else { i = (SpravRecord) b.records.elementAt(b.activeRecord); } v.add(""+i.recordId); 
		// After the field count, each field adds its InputField name followed by the active
		// record's value at the same index.
		v.add(""+b.fields.size()); for (int j = 0; j < b.fields.size(); j++) { InputField z = (InputField) b.fields.elementAt(j); v.add(z.name); v.add(i.content[j]); }
		String[] s = new String[v.size()]; for (int j = 0; j < v.size(); j++) s[j] = (String)v.elementAt(j); s = talkToServerWithProgress(s); Utils.showMessage("SD : "+s[0]);
		return s;
	}
	
	public final String[] lockRecord(SpravLayer b, SpravRecord r){
		// This and the lock and lookup methods below return the raw reply without checking for a
		// "*" prefix, leaving that to the caller.
		Vector v = new Vector(); v.add("Lock Record To Edit"); v.add(AppState.sessionName); v.add(b.layerName); v.add(""+r.recordId); 
		String[] s = new String[v.size()]; for (int i = 0; i < v.size(); i++) s[i] = (String)v.elementAt(i); s = talkToServerWithProgress(s); return s;
	}
	
	public final String[] unlockRecord(SpravLayer b, SpravRecord r){
		Vector v = new Vector(); v.add("Unlock Record To Edit"); v.add(AppState.sessionName); v.add(b.layerName); v.add(""+r.recordId); 
		String[] s = new String[v.size()]; for (int i = 0; i < v.size(); i++) s[i] = (String)v.elementAt(i); s = talkToServerWithProgress(s); return s;
	}
	
	public final String[] getEnterLockOwners(String layerName, long recordId){
		Vector v = new Vector(); v.add("Get Enter Lock Owners"); v.add(AppState.sessionName); v.add(layerName); v.add(""+recordId); 
		String[] s = new String[v.size()]; for (int i = 0; i < v.size(); i++) s[i] = (String)v.elementAt(i); s = talkToServerWithProgress(s); return s;
	}
	
	public final String[] getEditLockOwners(String layerName, long recordId){
		Vector v = new Vector(); v.add("Get Edit Lock Owners"); v.add(AppState.sessionName); v.add(layerName); v.add(""+recordId); 
		String[] s = new String[v.size()]; for (int i = 0; i < v.size(); i++) s[i] = (String)v.elementAt(i); s = talkToServerWithProgress(s); return s;
	}
	
	public final String[] getPeopleOnline(){
		Vector v = new Vector(); v.add("Get People Online"); v.add(AppState.sessionName);
		String[] s = new String[v.size()]; for (int i = 0; i < v.size(); i++) s[i] = (String)v.elementAt(i); s = talkToServerWithProgress(s); return s;
	}

}
