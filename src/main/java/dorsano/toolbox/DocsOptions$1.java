package dorsano.toolbox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener bound to one DocsOptions; each event is passed unchanged to access$100.
 */
class DocsOptions$1 implements ActionListener {
    private final DocsOptions options;

    DocsOptions$1(DocsOptions options) {
        this.options = options;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        DocsOptions.access$100(this.options, actionEvent);
    }
}
