package dorsano.toolbox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener bound to one DocsOptions; each event is passed unchanged to access$200.
 */
class DocsOptions$2 implements ActionListener {
    private final DocsOptions options;

    DocsOptions$2(DocsOptions options) {
        this.options = options;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        DocsOptions.access$200(this.options, actionEvent);
    }
}
