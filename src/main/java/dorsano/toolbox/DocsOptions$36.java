package dorsano.toolbox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener bound to one DocsOptions; each event is passed unchanged to access$3500.
 */
class DocsOptions$36 implements ActionListener {
    private final DocsOptions options;

    DocsOptions$36(DocsOptions options) {
        this.options = options;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        DocsOptions.access$3500(this.options, actionEvent);
    }
}
