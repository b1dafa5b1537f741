package dorsano.toolbox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener bound to one DocsOptions; each event is passed unchanged to access$3600.
 */
class DocsOptions$37 implements ActionListener {
    private final DocsOptions options;

    DocsOptions$37(DocsOptions options) {
        this.options = options;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        DocsOptions.access$3600(this.options, actionEvent);
    }
}
