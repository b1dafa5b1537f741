package dorsano.toolbox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener bound to one DocsOptions; each event is passed unchanged to access$1900.
 */
class DocsOptions$20 implements ActionListener {
    private final DocsOptions options;

    DocsOptions$20(DocsOptions options) {
        this.options = options;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        DocsOptions.access$1900(this.options, actionEvent);
    }
}
