/*
 * A task that moves keyboard focus to the button of the docs layer's last filter field.
 */
package dorsano.layers.docs;

import dorsano.layers.FilterField;

final class FocusRequester implements Runnable {

  private DocsLayer docsLayer;

  FocusRequester(DocsLayer l) {  docsLayer = l; }

  @Override
  public final void run() {
    ((FilterField)docsLayer.filterFields.lastElement()).button.requestFocusInWindow();
  }

}
