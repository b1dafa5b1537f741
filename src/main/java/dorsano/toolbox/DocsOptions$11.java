package dorsano.toolbox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener bound to one DocsOptions; each event is passed unchanged to access$1000.
 */
class DocsOptions$11 implements ActionListener {
    private final DocsOptions options;

    DocsOptions$11(DocsOptions options) {
        this.options = options;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        DocsOptions.access$1000(this.options, actionEvent);
    }
}
