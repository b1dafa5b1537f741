package dorsano.toolbox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener bound to one DocsOptions; each event is passed unchanged to access$3000.
 */
class DocsOptions$31 implements ActionListener {
    private final DocsOptions options;

    DocsOptions$31(DocsOptions options) {
        this.options = options;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        DocsOptions.access$3000(this.options, actionEvent);
    }
}
