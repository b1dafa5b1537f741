package dorsano.toolbox;

import dorsano.layers.docs.DocsLayer;
import dorsano.main.MainFrame;

/**
 * Same switch as DocsOptions$46, keyed by mode number; a mode outside 0 to 2 does nothing.
 */
class DocsOptions$47 implements Runnable {
    // 0 = main window, 1 = input form, 2 = filter form
    private int mode;
    private final DocsOptions options;

    DocsOptions$47(DocsOptions options, int n) {
        this.options = options;
        this.mode = n;
    }

    @Override
    public void run() {
        // The cast throws unless the current layer is a DocsLayer.
        DocsLayer docsLayer = (DocsLayer) ToolBox.currentLayer;
        if (this.mode == 0) {
            if (docsLayer.inputLayer != null && docsLayer.inputLayer.isShowing()) {
                MainFrame.mainPanel.closeLayer(docsLayer.inputLayer);
            }
            if (docsLayer.filterLayer != null && docsLayer.filterLayer.isShowing()) {
                MainFrame.mainPanel.closeLayer(docsLayer.filterLayer);
            }
            // Restore runs only when a layer handler exists; otherwise the forms close and
            // mainState is not applied.
            if (this.options.layerHandler != null) {
                this.options.layerHandler.restore(this.options.mainState);
            }
        }
        if (this.mode == 1) {
            if (docsLayer.filterLayer != null && docsLayer.filterLayer.isShowing()) {
                MainFrame.mainPanel.closeLayer(docsLayer.filterLayer);
            }
            docsLayer.openInput();
        }
        if (this.mode == 2) {
            if (docsLayer.inputLayer != null && docsLayer.inputLayer.isShowing()) {
                MainFrame.mainPanel.closeLayer(docsLayer.inputLayer);
            }
            docsLayer.openFilter();
        }
    }
}
