/*
 * Supplies one fixed value on its Constant output pin for as long as downstream accepts it. The
 * Datatype choice sets the pin's object class when edited, and init turns the Value text into an
 * object of that type, or null when Null is set. execute then writes that same object again and
 * again until a write is refused.
 */
package torteza.pure;

import java.io.ObjectStreamException;

import torteza.core.DataObject;
import torteza.core.Node;
import torteza.core.OutputPin;
import torteza.core.events.NodeConfigurationEvent;
import torteza.core.exceptions.NodeInitException;
import torteza.core.exceptions.NodeRuntimeException;
import torteza.core.exceptions.NodeShutdownException;
import torteza.core.exceptions.PinWriteException;
import torteza.core.listeners.NodeConfigurationListener;

public class Constant extends Node implements NodeConfigurationListener {

	private static final long serialVersionUID = 2700042581718856132L;

	/**
	 * Labels for the Datatype choice. Their order must match both switches below, so index 3 means
	 * the "Integer" label, an Integer.class pin and Integer.parseInt.
	 */
	private static final String[] DATATYPES = new String[] {
		"String",
		"Byte",
		"Short",
		"Integer",
		"Long",
		"Float",
		"Double",
		"Boolean",
		"Char" };

	// Transient:
	private transient Object value;

	// Pins
	private OutputPin outputConstant;

	public Constant() {

		// The listener is registered before the defaults are put, so any event those puts raise
		// reaches nodeConfigurationChanged.
		configuration.addListener(this);

		configuration.put("Null", false);
		// Index 0 selects "String", which matches the String.class type given to the pin below.
		configuration.put("Datatype", 0, DATATYPES);
		configuration.put("Value", "");

		// Create and add the output pin.
		outputConstant = new OutputPin("Constant", String.class);
		addPin(outputConstant);

	}

	@Override
	protected Object readResolve() throws ObjectStreamException {
		super.readResolve();

		// Set back references where needed:
		configuration.addListener(this);

		return this;

	}

	/**
	 * The null check matters because the constructor puts Datatype before the output pin exists,
	 * so an event raised then would find no pin to retype.
	 */
	public void nodeConfigurationChanged(NodeConfigurationEvent e) {

		// Cope with change of datatype:
		if(e.getKey().equals("Datatype") && outputConstant != null) {
			int index = configuration.getNumber("Datatype").intValue();
			Class clazz;
			switch(index) {
			case 0:
				clazz = String.class;
				break;
			case 1:
				clazz = Byte.class;
				break;
			case 2:
				clazz = Short.class;
				break;
			case 3:
				clazz = Integer.class;
				break;
			case 4:
				clazz = Long.class;
				break;
			case 5:
				clazz = Float.class;
				break;
			case 6:
				clazz = Double.class;
				break;
			case 7:
				clazz = Boolean.class;
				break;
			case 8:
				clazz = Character.class;
				break;
			// An index outside 0..8 types the pin as plain Object.
			default:
				clazz = Object.class;
				break;
			}
			outputConstant.setObjectClass(clazz);
		}

	}

	/**
	 * Builds the value once per run from the configuration, with the same index order as
	 * DATATYPES.
	 */
	public void init() throws NodeInitException {

		boolean nul = configuration.getBoolean("Null");
		int index = configuration.getNumber("Datatype").intValue();
		String value = configuration.getString("Value");

		// Null overrides both Datatype and Value, so the node emits null whatever type is chosen.
		if(nul) {
			this.value = null;
			return;
		}

		switch(index) {
			case 0:
				this.value = value;
				break;
			case 1:
				this.value = Byte.parseByte(value);
				break;
			case 2:
				this.value = Short.parseShort(value);
				break;
			case 3:
				this.value = Integer.parseInt(value);
				break;
			case 4:
				this.value = Long.parseLong(value);
				break;
			case 5:
				this.value = Float.parseFloat(value);
				break;
			case 6:
				this.value = Double.parseDouble(value);
				break;
			case 7:
				// Only "true", in any letter case, gives true; "yes" or "1" gives false.
				this.value = Boolean.parseBoolean(value);
				break;
			case 8:
				// Only the first character is kept, so a Value of "xy" gives 'x'.
				this.value = new Character(value.charAt(0));
				break;
			default:
				this.value = new Object();
				break;
		}
	}

	/**
	 * The same value object is wrapped anew on each pass, and a refused write is the only way out
	 * of the loop.
	 */
	public void execute() throws NodeRuntimeException {
		try {
			while(true) {
				outputConstant.writeObject(new DataObject(value));
			}
		} catch (PinWriteException ex) {
			// No more data.
		}

	}

	public void shutdown() throws NodeShutdownException {
	}

}
