package dorsano.toolbox;

import javax.swing.AbstractListModel;

// List model with the windows the docs layer can switch between.
class DocsOptions$5 extends AbstractListModel {
    /**
     * DocsOptions$46 compares names against these exact strings, so keep both spellings identical.
     */
    private String[] itemNames = {"Main Window", "Input Form", "Filter Form"};

    DocsOptions$5(DocsOptions options) {
    }

    @Override
    public int getSize() {
        return this.itemNames.length;
    }

    @Override
    public Object getElementAt(int n) {
        return this.itemNames[n];
    }
}
