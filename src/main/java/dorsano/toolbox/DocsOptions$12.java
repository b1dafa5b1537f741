package dorsano.toolbox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener bound to one DocsOptions; each event is passed unchanged to access$1100.
 */
class DocsOptions$12 implements ActionListener {
    private final DocsOptions options;

    DocsOptions$12(DocsOptions options) {
        this.options = options;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        DocsOptions.access$1100(this.options, actionEvent);
    }
}
