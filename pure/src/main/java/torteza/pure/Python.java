/*
 * Runs a Jython script once per set of input values, with the number of input and output pins
 * taken from the configuration. nodeConfigurationChanged rebuilds the pin arrays whenever a pin
 * count changes, and init builds a fresh interpreter and loads the script text. execute then
 * loops: it binds each input value to a script variable named input1, input2, and so on, runs the
 * script, and writes back the variables output1, output2, and so on. The loop ends when an input
 * read fails, when an output variable comes back null, or when no output write succeeds.
 */
package torteza.pure;

import java.io.ObjectStreamException;

import org.python.util.PythonInterpreter;

import torteza.core.DataObject;
import torteza.core.InputPin;
import torteza.core.Node;
import torteza.core.OutputPin;
import torteza.core.events.NodeConfigurationEvent;
import torteza.core.exceptions.NodeInitException;
import torteza.core.exceptions.NodeRuntimeException;
import torteza.core.exceptions.NodeShutdownException;
import torteza.core.exceptions.PinReadException;
import torteza.core.exceptions.PinWriteException;
import torteza.core.listeners.NodeConfigurationListener;

public class Python extends Node implements NodeConfigurationListener {

	private static final long serialVersionUID = -7464441613185280489L;

	/**
	 * Rebuilt as a whole on each pin-count change, so its length always matches the configured
	 * count.
	 */
	private InputPin[] inputObject;
	private OutputPin[] outputObject;

	/**
	 * Transient, so init must run before execute after deserialization.
	 */
	private transient PythonInterpreter interpreter;
	private transient String script;

	public Python() {
		// Pins are built only in nodeConfigurationChanged, so the listener is registered before
		// the defaults are put.
		configuration.addListener(this);
		configuration.put("Input Pins",1);
		configuration.put("Output Pins",1);
		configuration.put("Script","",true);
	}
	
	protected Object readResolve() throws ObjectStreamException {
		super.readResolve();
		// Registers this node as a listener again on the deserialized instance, so later pin-count
		// changes still rebuild the pins.
		configuration.addListener(this);
		return this;
	}

	public void nodeConfigurationChanged(NodeConfigurationEvent e) {

		// create input pins
		if (e.getKey().equals("Input Pins")) {

			int number = configuration.getNumber("Input Pins").intValue();
			
			removeInputPins();
			
			inputObject = new InputPin[number];

			for(int i=0;i<number;i++) {
				// Pin names match the script variable names, so a count of 3 gives input1, input2
				// and input3.
				inputObject[i] = new InputPin("input"+(i+1),Object.class);
				addPin(inputObject[i]);
			}

		}

		// create output pins
		if (e.getKey().equals("Output Pins")) {

			int number = configuration.getNumber("Output Pins").intValue();
			
			removeOutputPins();
			
			outputObject = new OutputPin[number];

			for(int i=0;i<number;i++) {
				outputObject[i] = new OutputPin("output"+(i+1),Object.class);
				addPin(outputObject[i]);
			}

		}

	}

	public void init() throws NodeInitException {
		script = configuration.getString("Script");
		interpreter = new PythonInterpreter();
	}

	public void execute() throws NodeRuntimeException {

		while(true) {

			// Reads one value from every input, in pin order; a failed read on any pin ends the
			// node.
			Object[] objects = new Object[inputObject.length];

			try {
				for(int i=0;i<inputObject.length;i++) {
					objects[i] = inputObject[i].readObject().get();
				}
			}
			catch(PinReadException ex) {
				break;
			}

			for(int i=0;i<objects.length;i++) {
				String objectName = "input" + (i+1);
				interpreter.set(objectName, objects[i]);
			}

			try {
				interpreter.exec(script);
			} catch (Exception ex) {
				// A script error only skips this set of inputs, and the loop goes on to read the
				// next set.
				temporaryException("Error in script: "+ex.getMessage());
				continue;
			}

			objects = new Object[outputObject.length];

			// i is kept after the loop to find the first unset output: with 3 outputs and no
			// output2, i stops at 1, and since 1 is not 3 the node stops.
			int i = 0;
			for(;i<objects.length;i++) {
				String objectName = "output" + (i+1);
				objects[i] = interpreter.get(objectName, Object.class);
				if(objects[i]==null) break;
			}

			if(i!=objects.length) break;

			// The loop ends only when every write fails; one open output pin is enough to keep
			// running.
			boolean success = false;

			for(i=0;i<objects.length;i++) {
				try {
					outputObject[i].writeObject(new DataObject(objects[i]));
					success = true;
				} catch (PinWriteException ex) {
				}
			}

			if(!success) break;

		}

		// Reached on every break out of the loop.
		interpreter.cleanup();

	}

	public void shutdown() throws NodeShutdownException {
		// nothing to do
	}

}
