package dorsano.toolbox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener bound to one DocsOptions; each event is passed unchanged to access$600.
 */
class DocsOptions$7 implements ActionListener {
    private final DocsOptions options;

    DocsOptions$7(DocsOptions options) {
        this.options = options;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        DocsOptions.access$600(this.options, actionEvent);
    }
}
