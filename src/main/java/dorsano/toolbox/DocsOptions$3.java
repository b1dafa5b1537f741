package dorsano.toolbox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener bound to one DocsOptions; each event is passed unchanged to access$300.
 */
class DocsOptions$3 implements ActionListener {
    private final DocsOptions options;

    DocsOptions$3(DocsOptions options) {
        this.options = options;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        DocsOptions.access$300(this.options, actionEvent);
    }
}
