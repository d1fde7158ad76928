/*
 * Runs a configured script with Rhino once for each set of inputs, passing values in and out
 * through script variables. The Input Pins and Output Pins counts create pins named input1, input2
 * and so on, and output1, output2 and so on. Values read from the input pins are bound to
 * variables of the same names. After evaluation, the variables output1 and up are read back and
 * written to the matching output pins.
 */
package torteza.pure;

import java.io.ObjectStreamException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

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

public class JavaScript extends Node implements NodeConfigurationListener {
	
	private static final long serialVersionUID = -7730881070045425655L;
	
	// Transient:
	private transient Context context;
	/**
	 * Created inside execute on the thread that runs it, since a Rhino context is bound to the
	 * thread that entered it.
	 */
	private transient Scriptable scope;
	private transient String script;
	
	// Pins:
	private InputPin[] inputObject;
	private OutputPin[] outputObject;
	
	public JavaScript() {
		
		configuration.addListener(this);
		
		// One input and one output pin by default; each event for these keys rebuilds the whole
		// pin set.
		configuration.put("Input Pins", 1);
		configuration.put("Output Pins", 1);
		configuration.put("Script", "", true);
		
	}
	
	@Override
	protected Object readResolve() throws ObjectStreamException {
		super.readResolve();
		
		// Set back pointers where needed:
		configuration.addListener(this);
		
		return this;
		
	}
	
	public void nodeConfigurationChanged(NodeConfigurationEvent e) {
		
		// Pin names double as the script variable names, so input pin 2 is seen by the script as
		// input2.
		if(e.getKey().equals("Input Pins")) {
			int number = configuration.getNumber("Input Pins").intValue();
			removeInputPins();
			inputObject = new InputPin[number];
			for(int i = 0; i < number; i++) {
				inputObject[i] = new InputPin("input" + (i + 1), Object.class);
				addPin(inputObject[i]);
			}
		}
		if(e.getKey().equals("Output Pins")) {
			int number = configuration.getNumber("Output Pins").intValue();
			removeOutputPins();
			outputObject = new OutputPin[number];
			for(int i = 0; i < number; i++) {
				outputObject[i] = new OutputPin("output" + (i + 1), Object.class);
				addPin(outputObject[i]);
			}
		}
		
	}
	
	/**
	 * Only caches the script text; the scripting environment is set up later, in execute.
	 */
	public void init() throws NodeInitException {
		
		script = configuration.getString("Script");
		
	}
	
	public void execute() throws NodeRuntimeException {
		
		// Create a JavaScript context:
		try {
			// Entering binds the context to this thread and must be paired with Context.exit
			// below.
			context = Context.enter();
			scope = context.initStandardObjects();
		} catch (Exception ex) {
			throw new NodeRuntimeException("Cannot initialize scripting environment.");
		}
		
		while(true) {
			
			// Read inputs:
			Object[] objects = new Object[inputObject.length];
			try {
				for(int i = 0; i < inputObject.length; i++) {
					objects[i] = inputObject[i].readObject().get();
				}
			} catch (PinReadException ex) {
				break;
			}
			
			// Write inputs:
			int i;
			// One scope serves every pass, so variables set by the script in one pass are still
			// visible in the next.
			for(i = 0; i < objects.length; i++) {
				Object wrappedObject = Context.javaToJS(objects[i], scope);
				String wrappedObjectName = "input" + (i + 1);
				ScriptableObject.putProperty(scope, wrappedObjectName, wrappedObject);
			}
			
			// Evaluate script:
			Object result;
			try {
				// The script is evaluated in full on every pass, against the same scope.
				result = context.evaluateString(scope, script, "Script", 0, null);
			} catch (Exception ex) {
				temporaryException("Error in script: " + ex.getMessage());
				continue;
			}
			logger.fine("Script result: " + result);
			
			// Read outputs:
			objects = new Object[outputObject.length];
			for(i = 0; i < objects.length; i++) {
				String wrappedObjectName = "output" + (i + 1);
				Object wrappedObject = ScriptableObject.getProperty(scope, wrappedObjectName);
				// An output variable the script never set ends the node, not just this pass.
				if(wrappedObject == Scriptable.NOT_FOUND)
					break;
				// The value is converted to the pin's object class, which is Object here.
				objects[i] = Context.jsToJava(wrappedObject, outputObject[i].getObjectClass());
			}
			if(i != objects.length)
				break;
			
			// Write outputs:
			boolean success = false;
			for(i = 0; i < objects.length; i++)
				try {
					outputObject[i].writeObject(new DataObject(objects[i]));
					success = true;
				} catch (PinWriteException ex) {
				}
			// Ends when every write is refused; with zero output pins nothing is written, so the
			// script runs once and the node stops.
			if(!success)
				break;
			
		}
		
		// Reached after any break from the loop, releasing the context entered at the start.
		Context.exit();
		
	}
	
	public void shutdown() throws NodeShutdownException {
	}
	
}
