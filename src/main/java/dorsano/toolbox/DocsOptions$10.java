package dorsano.toolbox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener bound to one DocsOptions; each event is passed unchanged to access$900.
 */
class DocsOptions$10 implements ActionListener {
    private final DocsOptions options;

    DocsOptions$10(DocsOptions options) {
        this.options = options;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        DocsOptions.access$900(this.options, actionEvent);
    }
}
