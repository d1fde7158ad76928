package torteza.ide.views;

import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;

import se.datadosen.component.RiverLayout;

import torteza.core.Pin;

/**
 * Viewer for a Pin with its name and node
 *
 */
public class PinNameView extends JPanel {

	private static final long serialVersionUID = 271818417275634868L;

	/**
	 * the displayed Pin
	 */
	private Pin pin;
	
	/**
	 * see Pin View
	 */
	private PinView pinView;
	
	/**
	 * shows name and node
	 */
	private JLabel label;
	
	/**
	 * Initializes UI and links it with the Pin
	 * 
	 * @param pin
	 */
	public PinNameView(Pin pin) {
		super();
		// for alignment
		setLayout(new RiverLayout());
		// reduce text size
		pinView = new PinView();
		label = new JLabel();
		label.setFont(new Font("SansSerif", Font.PLAIN, 10));
		// add components
		add(pinView);
		add(label);
		
		// With no pin the view stays blank until setPin is called.
		if (pin != null)
			setPin(pin);
	}
	
	/**
	 * changes the Pin
	 * 
	 * @param pin new Pin
	 */
	public void setPin(Pin pin) {
		this.pin = pin;
		// change pin view
		pinView.setPin(pin);
		// update label
		label.setText(pin.getName() + " (" + pin.getNode().getName() + ")");
		// repaint
		repaint();
	}
	
	/**
	 * 
	 * @return the linked Pin
	 */
	public Pin getPin() {
		return pin;
	}
	
	/**
	 * 
	 * @return the linked Pin View (see Pin View)
	 */
	public PinView getPinView() {
		return pinView;
	}
	
}
