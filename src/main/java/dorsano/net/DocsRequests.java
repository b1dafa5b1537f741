/*
 * Builds string-array requests for document and reference layers and sends them through the
 * inherited talkToServerWithProgress, or through ServerClient.instance in the static methods. Each
 * request starts with a command name, the session name and the layer name, followed by counts and
 * their entries. A reply whose first entry starts with "*" is treated as a failure. Layer designs
 * are cached in ArrayCache by layer name, so loadDesign only asks the server on a cache miss, and
 * saveLayerDesign refreshes the cache after a successful save.
 */
package dorsano.net;

import dorsano.cache.ArrayCache;
import dorsano.layers.FilterField;
import dorsano.layers.Layer;
import dorsano.layers.OperatorCombo;
import dorsano.layers.RecordValue;
import dorsano.layers.docs.DocsLayer;
import dorsano.layers.sprav.SpravLayer;
import dorsano.layers.sprav.SpravRecord;
import dorsano.main.AppState;
import dorsano.main.MainPanel;
import dorsano.main.Utils;
import dorsano.net.tasks.RequestThread;

import java.util.Vector;

public final class DocsRequests extends ServerClient {
  /**
   * Created on the first getDocsInstance call and reused afterwards.
   */
  private static DocsRequests docsInstance = null;

  public static DocsRequests getDocsInstance() {
    if (docsInstance == null) {
      docsInstance = new DocsRequests();
    }
    return docsInstance;
  }

  public final boolean saveLayerDesign(DocsLayer dl) {
    String[] arrDD = dl.buildDocsDesignStrings();
    String[] result = this.talkToServerWithProgress(arrDD);
    // On an error reply the cache keeps its previous design.
    if (result[0].startsWith("*")) {
      return false;
    }
    // The cached copy drops the first three request entries, and loadDesign reads the same cache
    // key; with 40 design strings, 37 are cached.
    String[] arrStrCDD = new String[arrDD.length - 3];
    for (int i = 0; i < arrStrCDD.length; ++i) {
      arrStrCDD[i] = arrDD[i + 3];
    }
    ArrayCache.put(dl.layerName, arrStrCDD);
    Utils.showMessage("DD : " + result[0]);
    return true;
  }

  public static void deleteAllSpravContent(SpravLayer layer) {
    String[] arrDD = new String[3];
    arrDD[0] = "Delete All Sprav Content";
    arrDD[1] = AppState.sessionName;
    arrDD[2] = layer.layerName;

    ServerClient.instance.talkToServerWithProgress(arrDD);
  }

  public static void createDocsContent(String[] designStrings, Layer l) {
    // designStrings holds the filter count at index 18 and 12 entries per filter field from index
    // 19, then the detail count and 14 entries per detail field. With 2 filter fields the detail
    // count sits at 18 + 1 + 24 = 43.
    int filterFieldsNum = Integer.parseInt(designStrings[18]);
    int detailFieldsNamIdx = 18 + 1 + filterFieldsNum * 12;
    int detailFieldsNum = Integer.parseInt(designStrings[detailFieldsNamIdx]);
    // With no filter fields and no detail fields nothing is sent.
    if (filterFieldsNum + detailFieldsNum == 0) {
      return;
    }
    Vector constructorVec = new Vector();
    constructorVec.add("Create Docs Content");
    constructorVec.add(AppState.sessionName);
    constructorVec.add(l.layerName);
    constructorVec.add(l.layerType);
    constructorVec.add(l.parentLayerName);
    constructorVec.add(l.parentLayerType);
    constructorVec.add("" + l.parentRecordId);
    constructorVec.add(l.layerAttribute);
    constructorVec.add(l.layerAccess);
    constructorVec.add("");
    constructorVec.add("" + l.newLayerFlag);
    constructorVec.add("" + filterFieldsNum);
    for (int i = 0; i < filterFieldsNum; ++i) {
      // Only each filter's type (block offset 1) and name (offset 10) are sent; for the second
      // filter these are indices 31 and 40.
      final String strType = designStrings[18 + i * 12 + 1];
      final String strName = designStrings[18 + i * 12 + 10];
      constructorVec.add(strType);
      constructorVec.add(strName);
    }
    constructorVec.add("" + detailFieldsNum);
    for (int i = 0; i < detailFieldsNum; ++i) {
      // The detail name sits at the end of its 14-entry block: with the count at 43, detail 0 is
      // at 57 and detail 1 at 71.
      final String strName = designStrings[detailFieldsNamIdx + i * 14 + 14];
      String strLabel = "";
      String strFormat = "";
      String strFieldName;
      if (!strName.isEmpty()) {
        // Clock and calendar fields pass through unchanged with an empty format; other names are
        // split at ":l:" and ":f:".
        if (strName.equals("(Clock)") || strName.equals("(Calendar)")) {
          strFieldName = strName;
        } else {
          int labelIdx = strName.indexOf(":l:");
          int formatIdx = strName.indexOf(":f:");
          // For "N:l:Price:f:0.00" the label is "Price" and the format "0.00"; without ":f:",
          // everything after ":l:" is the label.
          if (formatIdx > 0) {
            strFormat = strName.substring(formatIdx + 3);
            strLabel = strName.substring(labelIdx + 3, formatIdx);
          } else {
            strLabel = strName.substring(labelIdx + 3);
          }
          strFieldName = strLabel;
        }
      } else {
        // An empty name is sent as an empty field name with an empty format.
        strFieldName = strName;
      }
      constructorVec.add(strFieldName);
      constructorVec.add(strFormat);
    }

    String[] arrDD = new String[constructorVec.size()];

    for (int i = 0; i < arrDD.length; ++i) {
      arrDD[i] = (String)constructorVec.elementAt(i);
    }
    ServerClient.instance.talkToServerWithProgress(arrDD);
  }

  public final void loadDesign(DocsLayer dl, boolean isUpper) {
    String[] arrDD;
    // A cached design skips the server round trip.
    arrDD = ArrayCache.get(dl.layerName);
    if (arrDD == null) {
      arrDD = new String[3];
      arrDD[0] = "Read Sprav Design";
      arrDD[1] = AppState.sessionName;
      arrDD[2] = dl.layerName;
      String[] result = this.talkToServerWithProgress(arrDD);
      // On an error reply the layer keeps its current design and nothing is cached.
      if (result[0].startsWith("*")) {
        Utils.showMessage("DD : " + result[0]);
        return;
      }
      dl.loadDesign(result, isUpper, MainPanel.layers);
      ArrayCache.put(dl.layerName, result);
    } else {
      dl.loadDesign(arrDD, isUpper, MainPanel.layers);
    }
  }

  public final long saveDocsRecord(DocsLayer dl) {
    Vector constructorVec = new Vector();
    constructorVec.add("Add Docs Record");
    constructorVec.add(AppState.sessionName);
    constructorVec.add(dl.layerName);
    // The request names the neighbours of the active record: the previous record's id, or -1 when
    // the first record is active, then the next record's id, or -1 when the last is active. With
    // three records and record 1 active, both neighbours are sent.
    if (dl.activeRecord == 0) {
      constructorVec.add("-1");
    } else {
      SpravRecord sr = (SpravRecord)dl.records.elementAt(dl.activeRecord - 1);
      constructorVec.add("" + sr.recordId);
    }
    if (dl.activeRecord == dl.records.size() - 1) {
      constructorVec.add("-1");
    } else {
      SpravRecord sr = (SpravRecord)dl.records.elementAt(dl.activeRecord + 1);
      constructorVec.add("" + sr.recordId);
    }
    constructorVec.add("" + dl.fields.size());
    // Field values come from the active record's content, one per layer field, and the filter
    // values come from each filter field's text box.
    SpravRecord sr = (SpravRecord)dl.records.elementAt(dl.activeRecord);
    for (int i = 0; i < dl.fields.size(); ++i) {
      constructorVec.add(sr.content[i]);
    }
    constructorVec.add("" + dl.filterFields.size());
    for (int i = 0; i < dl.filterFields.size(); ++i) {
      FilterField ff = (FilterField)dl.filterFields.elementAt(i);
      constructorVec.add(ff.textField.getText());
    }
    Utils.showMessage("Saving Record...");
    String[] arrDD = new String[constructorVec.size()];
    for (int i = 0; i < arrDD.length; ++i) {
      arrDD[i] = (String)constructorVec.elementAt(i);
    }
    String[] result = this.talkToServerWithProgress(arrDD);
    Utils.showMessage("DD : " + result[0]);
    // Returns the id the server assigns in the second reply entry, or -1 on an error reply.
    if (result[0].startsWith("*")) {
      return -1;
    }
    long recordId = Long.parseLong(result[1]);
    return recordId;
  }

  public final String[] readDocsContent(DocsLayer dl) {
    Vector constructorVec = new Vector();
    constructorVec.add("Read Docs Content");
    constructorVec.add(AppState.sessionName);
    constructorVec.add(dl.layerName);
    // Each filter contributes six entries: type, name, format, operator, value and second value.
    constructorVec.add("" + dl.fields.size());
    constructorVec.add("" + dl.filterFields.size());
    for (int i = 0; i < dl.filterFields.size(); ++i) {
      String strName = "";
      String fieldFormat = "";
      String fieldType = "";
      FilterField ff = (FilterField)dl.filterFields.elementAt(i);
      // supportedField is split into type, name and optional format: "D:l:Date:f:dd.MM" gives type
      // "D", name "Date" and format "dd.MM". An empty supportedField sends three empty entries.
      if (!ff.supportedField.isEmpty()) {
        if (ff.supportedField.equals("(Calendar)") || ff.supportedField.equals("(Clock)")) {
          fieldType = ff.supportedField;
          strName = ff.supportedField;
        } else {
          fieldType = ff.supportedField.substring(0, ff.supportedField.indexOf(":l:"));
          strName = ff.supportedField.substring(ff.supportedField.indexOf(":l:") + 3);
          if (strName.contains(":f:")) {
            fieldFormat = strName.substring(strName.indexOf(":f:") + 3);
            strName = strName.substring(0, strName.indexOf(":f:"));
          }
        }
      }
      constructorVec.add(fieldType);
      constructorVec.add(strName);
      constructorVec.add(fieldFormat);
      constructorVec.add(OperatorCombo.operators[ff.operatorCombo.selectedIndex]);
      constructorVec.add(ff.textField.getText().trim());
      // The second value is sent only for operator index 3 when a second text box exists;
      // otherwise an empty entry keeps the six-entry layout.
      if ((ff.filterTextField == null) || (ff.operatorCombo.selectedIndex != 3)) {
        constructorVec.add("");
      } else {
        constructorVec.add(ff.filterTextField.getText().trim());
      }
    }
    // The call waits for the reply under a wait cursor, then clears the message line and returns
    // the raw reply.
    Utils.setWaitCursor();
    String[] arrDD = new String[constructorVec.size()];
    for (int i = 0; i < arrDD.length; ++i) {
      arrDD[i] = (String)constructorVec.elementAt(i);
    }
    String[] result = this.talkToServerWithProgress(arrDD);
    Utils.showMessage("");
    Utils.setDefaultCursor();
    return result;
  }

  public static void showDocsContent(DocsLayer dl) {
    // Builds the same Read Docs Content request as readDocsContent, but hands it to
    // RequestThread.submit together with the layer instead of waiting for the reply here.
    Vector constructorVec = new Vector();
    constructorVec.add("Read Docs Content");
    constructorVec.add(AppState.sessionName);
    constructorVec.add(dl.layerName);
    constructorVec.add("" + dl.fields.size());
    constructorVec.add("" + dl.filterFields.size());
    for (int i = 0; i < dl.filterFields.size(); ++i) {
      String strName = "";
      String fieldFormat = "";
      String fieldType = "";
      FilterField ff = (FilterField)dl.filterFields.elementAt(i);
      if (!ff.supportedField.isEmpty()) {
        if (ff.supportedField.equals("(Calendar)") || ff.supportedField.equals("(Clock)")) {
          fieldType = ff.supportedField;
          strName = ff.supportedField;
        } else {
          fieldType = ff.supportedField.substring(0, ff.supportedField.indexOf(":l:"));
          strName = ff.supportedField.substring(ff.supportedField.indexOf(":l:") + 3);
          if (strName.contains(":f:")) {
            fieldFormat = strName.substring(strName.indexOf(":f:") + 3);
            strName = strName.substring(0, strName.indexOf(":f:"));
          }
        }
      }
      constructorVec.add(fieldType);
      constructorVec.add(strName);
      constructorVec.add(fieldFormat);
      constructorVec.add(OperatorCombo.operators[ff.operatorCombo.selectedIndex]);
      constructorVec.add(ff.textField.getText().trim());
      // Here the second value depends on whether the second text box is showing, not on the
      // operator index.
      if ((ff.filterTextField == null) || !ff.filterTextField.isShowing()) {
        constructorVec.add("");
      } else {
        constructorVec.add(ff.filterTextField.getText().trim());
      }
    }
    final DocsLayer currDL = dl;
    final Vector cvFinal = constructorVec;
    RequestThread.submit(cvFinal, currDL);
  }

  public final long addDocsRecord(DocsLayer dl, SpravRecord sr, String[] screenResults) {
    Vector constructorVec = new Vector();
    constructorVec.add("Add Docs Record");
    constructorVec.add(AppState.sessionName);
    constructorVec.add(dl.layerName);
    // The previous record id is -1 when the layer has no records or the first record is active;
    // the next id is always -1.
    if ((dl.records == null) || (dl.records.size() <= 0) || (dl.activeRecord <= 0)) {
      constructorVec.add("-1");
    } else {
      RecordValue rv = (RecordValue)dl.records.elementAt(dl.activeRecord - 1);
      constructorVec.add("" + rv.recordId);
    }
    constructorVec.add("-1");
    constructorVec.add("" + dl.fields.size());
    for (int i = 0; i < dl.fields.size(); ++i) {
      constructorVec.add(sr.content[i]);
    }
    constructorVec.add("" + dl.filterFields.size());
    // Filter values come from screenResults, which must hold at least one entry per filter field,
    // instead of from the text boxes.
    for (int i = 0; i < dl.filterFields.size(); ++i) {
      constructorVec.add(screenResults[i]);
    }
    Utils.showMessage("Adding Record...");
    String[] arrDD = new String[constructorVec.size()];
    for (int i = 0; i < arrDD.length; ++i) {
      arrDD[i] = (String)constructorVec.elementAt(i);
    }
    String[] result = this.talkToServerWithProgress(arrDD);
    Utils.showMessage("DD : " + result[0]);
    // As in saveDocsRecord, returns the assigned id, or -1 on an error reply.
    if (result[0].startsWith("*")) {
      return -1;
    }
    long recordId = Long.parseLong(result[1]);
    return recordId;
  }
}
