package dorsano.toolbox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener bound to one DocsOptions; each event is passed unchanged to access$2100.
 */
class DocsOptions$22 implements ActionListener {
    private final DocsOptions options;

    DocsOptions$22(DocsOptions options) {
        this.options = options;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        DocsOptions.access$2100(this.options, actionEvent);
    }
}
