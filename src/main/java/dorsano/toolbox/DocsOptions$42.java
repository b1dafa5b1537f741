package dorsano.toolbox;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class DocsOptions$42 implements ListSelectionListener {
    private final DocsOptions options;

    DocsOptions$42(DocsOptions options) {
        this.options = options;
    }

    @Override
    public void valueChanged(ListSelectionEvent listSelectionEvent) {
        // Forwards every selection change, adjusting ones included, with its DocsOptions to
        // access$4100.
        DocsOptions.access$4100(this.options, listSelectionEvent);
    }
}
