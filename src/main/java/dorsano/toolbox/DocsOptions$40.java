package dorsano.toolbox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener bound to one DocsOptions; each event is passed unchanged to access$3900.
 */
class DocsOptions$40 implements ActionListener {
    private final DocsOptions options;

    DocsOptions$40(DocsOptions options) {
        this.options = options;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        DocsOptions.access$3900(this.options, actionEvent);
    }
}
