package torteza.ide.views;

import javax.swing.JComponent;

import torteza.core.Pin;

/**
 * SKELETON - to be completed.
 */
public class PinView extends JComponent {

	private static final long serialVersionUID = 1L;

	private Pin pin;

	public PinView() {
		setSize(10, 10);
	}

	public PinView(Pin pin) {
		this();
		setPin(pin);
	}

	public void setPin(Pin pin) {
		this.pin = pin;
	}

	public Pin getPin() {
		return pin;
	}
}
