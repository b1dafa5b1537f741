package dorsano.toolbox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener bound to one DocsOptions; each event is passed unchanged to access$4000.
 */
class DocsOptions$41 implements ActionListener {
    private final DocsOptions options;

    DocsOptions$41(DocsOptions options) {
        this.options = options;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        DocsOptions.access$4000(this.options, actionEvent);
    }
}
