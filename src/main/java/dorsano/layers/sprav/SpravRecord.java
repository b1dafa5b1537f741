/*
 * One layer row: content holds the column values indexed like the layer's fields, with a parent id
 * and two lock strings; the sized constructors fill every cell with "", the no-argument one leaves
 * content null.
 */
package dorsano.layers.sprav;

import dorsano.layers.RecordValue;

public class SpravRecord extends RecordValue  {
	public String[] content = null;								// all field values for one record in one array
	public long parentRecordId = 0;

	public String editLock = "";
	public String enterLock = "";

	public SpravRecord(){
	}

	public SpravRecord(int nColumns, long id){
		content = new String[nColumns];
		for (int n = 0; n < nColumns; n++) {
			
			content[n] = "";
		}

		recordId = id;
	}

	
	public SpravRecord(int nColumns){
		content = new String[nColumns];
		for (int n = 0; n < nColumns; n++) {
			
			content[n] = "";
		}

	}
}
