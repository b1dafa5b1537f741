package dorsano.toolbox;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class DocsOptions$6 implements ListSelectionListener {
    private final DocsOptions options;

    DocsOptions$6(DocsOptions options) {
        this.options = options;
    }

    @Override
    public void valueChanged(ListSelectionEvent listSelectionEvent) {
        // Forwards every selection change, adjusting ones included, with its DocsOptions to
        // access$500.
        DocsOptions.access$500(this.options, listSelectionEvent);
    }
}
