package dorsano.toolbox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener bound to one DocsOptions; each event is passed unchanged to access$3300.
 */
class DocsOptions$34 implements ActionListener {
    private final DocsOptions options;

    DocsOptions$34(DocsOptions options) {
        this.options = options;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        DocsOptions.access$3300(this.options, actionEvent);
    }
}
