/*
 * Saves, loads and deletes custom layer designs through the server request call it inherits.
 * ArrayCache is keyed by layer name, so a design that was saved or read once is reused by load
 * without another round trip. A server answer whose first element starts with '*' is treated as a
 * failure.
 */
package dorsano.net;

import dorsano.cache.ArrayCache;
import dorsano.layers.custom.CustomLayer;
import dorsano.main.AppState;
import dorsano.main.MainPanel;
import dorsano.main.Utils;

public class CustomDesignService extends SpravRequests {

  private static CustomDesignService customInstance = null;
  /**
   * Created on the first call and reused afterwards.
   */
  public static CustomDesignService getCustomInstance() {
    if (customInstance == null) {
      customInstance = new CustomDesignService();
    }
    return customInstance;
  }

  public final boolean save(CustomLayer custLayer) {

    String[] requests = custLayer.collectCustomDesign();
    Utils.showMessage("Saving Custom Layer Design...");
    String[] answers = talkToServerWithProgress(requests);
    Utils.showMessage("CD : " + answers[0]);

    if (answers[0].startsWith("*"))
      return false;

    // Only the requests from index 3 on are cached as the design, e.g. 10 requests leave 7;
    // collectCustomDesign must return at least three entries.
    String[] design = new String[requests.length - 3];
    for (int i = 0; i < design.length; i++)
      design[i] = requests[i + 3];
    ArrayCache.put(custLayer.layerName, design);
    return true;
  }

  public final void load(CustomLayer custLayer) {
    String[] design = null;
    // A cache hit loads without contacting the server; a failed read caches nothing, so the next
    // load asks the server again.
    if ((design = ArrayCache.get(custLayer.layerName)) == null) {
      String[] requests = { "Read Custom Design", AppState.sessionName,
        custLayer.layerName };
      String[] answers = talkToServerWithProgress(requests);
      if (answers[0].startsWith("*")) {
        Utils.showMessage("CD : " + answers[0]);
      }
      else {
        custLayer.loadDesign(answers, false, MainPanel.layers);
        ArrayCache.put(custLayer.layerName, answers);
      }
    }
    else {
      custLayer.loadDesign(design, false, MainPanel.layers);
    }
    Utils.restoreKeyboardFocus();
  }

  @Override
  public final boolean deleteLayer(String layerName) {
    String[] requests = { "Delete Layer", AppState.sessionName,
      layerName };
    String[] answers = talkToServerWithProgress(requests);
    Utils.showMessage("CD : " + answers[0]);
    if (answers[0].startsWith("*"))
      return false;
    return true;
  }
}
