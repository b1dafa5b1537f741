package dorsano.toolbox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener bound to one DocsOptions; each event is passed unchanged to access$1500.
 */
class DocsOptions$16 implements ActionListener {
    private final DocsOptions options;

    DocsOptions$16(DocsOptions options) {
        this.options = options;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        DocsOptions.access$1500(this.options, actionEvent);
    }
}
