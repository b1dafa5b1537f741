package dorsano.toolbox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener bound to one DocsOptions; each event is passed unchanged to access$800.
 */
class DocsOptions$9 implements ActionListener {
    private final DocsOptions options;

    DocsOptions$9(DocsOptions options) {
        this.options = options;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        DocsOptions.access$800(this.options, actionEvent);
    }
}
