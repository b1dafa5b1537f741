package dorsano.toolbox;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Change listener bound to one DocsOptions; each change event is passed to access$400.
 */
class DocsOptions$4 implements ChangeListener {
    private final DocsOptions options;

    DocsOptions$4(DocsOptions options) {
        this.options = options;
    }

    @Override
    public void stateChanged(ChangeEvent changeEvent) {
        DocsOptions.access$400(this.options, changeEvent);
    }
}
