package dorsano.toolbox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener bound to one DocsOptions; each event is passed unchanged to access$4400.
 */
class DocsOptions$45 implements ActionListener {
    private final DocsOptions options;

    DocsOptions$45(DocsOptions options) {
        this.options = options;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        DocsOptions.access$4400(this.options, actionEvent);
    }
}
