package dorsano.layers;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Event Listener for Time Chooser Panel buttons 
 */
final class TimeChooserListener implements ActionListener {

	private TimeChooser chooser;
	
	TimeChooserListener(TimeChooser chooser) {
		this.chooser = chooser;
	}

	// Just forward the event to the chooser
	public final void actionPerformed(ActionEvent e) {
		// The event is passed on unchanged; all handling happens in the chooser.
		chooser.actionPerformed(e);
	}
}
