package dorsano.toolbox;

import dorsano.layers.docs.DocsLayer;
import dorsano.main.MainFrame;

/**
 * Opens the named window of the current docs layer; a null name or any other string does nothing.
 */
class DocsOptions$46 implements Runnable {
    private String layerName;

    DocsOptions$46(DocsOptions options, String string) {
        this.layerName = string;
    }

    @Override
    public void run() {
        if (this.layerName == null) {
            return;
        }
        // Throws ClassCastException unless the current layer is a DocsLayer.
        DocsLayer docsLayer = (DocsLayer) ToolBox.currentLayer;
        if (this.layerName.equals("Input Form")) {
            // The other form is closed first, so only one form shows after the switch.
            if (docsLayer.filterLayer != null && docsLayer.filterLayer.isShowing()) {
                MainFrame.mainPanel.closeLayer(docsLayer.filterLayer);
            }
            docsLayer.openInput();
        }
        if (this.layerName.equals("Filter Form")) {
            if (docsLayer.inputLayer != null && docsLayer.inputLayer.isShowing()) {
                MainFrame.mainPanel.closeLayer(docsLayer.inputLayer);
            }
            docsLayer.openFilter();
        }
        if (this.layerName.equals("Main Window")) {
            if (docsLayer.inputLayer != null && docsLayer.inputLayer.isShowing()) {
                MainFrame.mainPanel.closeLayer(docsLayer.inputLayer);
            }
            if (docsLayer.filterLayer != null && docsLayer.filterLayer.isShowing()) {
                MainFrame.mainPanel.closeLayer(docsLayer.filterLayer);
            }
        }
    }
}
