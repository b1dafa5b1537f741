/*
 * Waits about 100 ms, then asks the field's text field for keyboard focus; an interrupted sleep
 * just focuses early.
 */
package dorsano.layers.sprav;

import dorsano.layers.InputField;

final class FieldFocusTask implements Runnable {
	private InputField field = null;

	FieldFocusTask (InputField field) {
		this.field = field;
	}

	@Override
	public final void run () {
		try {
			Thread.sleep (100);
		} catch (Exception error) { 
		}
		
		 field.textField.requestFocusInWindow ();
	}
}
