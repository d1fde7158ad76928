/*
 * Reads one public field by reflection, from each object that arrives or, for a static field, with
 * no object at all. Editing Classpath or Class loads the class, types both Object pins to it and
 * offers its public fields as the Field choice. Choosing a field renames the node and types the
 * Field Value pin. init resolves the class and field from the stored settings, and execute reads
 * the field on each pass. It then forwards the object together with the value it read.
 */
package torteza.pure;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import torteza.core.DataObject;
import torteza.core.InputPin;
import torteza.core.Node;
import torteza.core.OutputPin;
import torteza.core.PluginManager;
import torteza.core.events.NodeConfigurationEvent;
import torteza.core.exceptions.NodeInitException;
import torteza.core.exceptions.NodeRuntimeException;
import torteza.core.exceptions.NodeShutdownException;
import torteza.core.exceptions.PinReadException;
import torteza.core.exceptions.PinWriteException;
import torteza.core.listeners.NodeConfigurationListener;

public class GetField extends Node implements NodeConfigurationListener {

	private static final long serialVersionUID = -3765595681365444338L;

	// Transient:
	private transient Class clazz;
	/**
	 * Transient, so these are rebuilt by init or by configuration events after deserialization.
	 */
	private transient Field field;

	private InputPin inputObject;
	private OutputPin outputObject;
	private OutputPin outputValue;

	public GetField() {

		configuration.addListener(this);

		configuration.put("Classpath", "");
		configuration.put("Class", "");

		// The Object output passes on the object that was read, so other nodes can keep working on
		// it.
		inputObject = new InputPin("Object", Object.class);
		outputObject = new OutputPin("Object", Object.class);
		outputValue = new OutputPin("Field Value", Object.class);

		addPin(inputObject);
		addPin(outputObject);
		addPin(outputValue);

	}

	@Override
	protected Object readResolve() throws ObjectStreamException {
		super.readResolve();

		// Set back pointers where needed:
		configuration.addListener(this);

		return this;

	}

	/**
	 * A class change fills the Field choice, which in turn sets the field and the type of the
	 * value pin.
	 */
	public void nodeConfigurationChanged(NodeConfigurationEvent e) {
		if(e.getKey().equals("Classpath") || e.getKey().equals("Class")) {
			ClassLoader classLoader;
			if(configuration.getString("Classpath").equals(""))
				classLoader = PluginManager.getGlobalClassLoader();
			else
				try {
					// The URL is the only entry of a new loader; a malformed URL leaves the
					// previous class and pins untouched.
					classLoader = new URLClassLoader(
							new URL[] {
									new URL(configuration.getString("Classpath"))
							});
				} catch (MalformedURLException ex) {
					return;
				}
			try {
				clazz = Class.forName(configuration.getString("Class"), true, classLoader);
			} catch (Exception ex) {
				// A loader that found no class holds nothing in use, so its jar is released.
				if(classLoader instanceof URLClassLoader)
					try {
						((URLClassLoader) classLoader).close();
					} catch (IOException ioe) {
					}
				clazz = null;
				return;
			}

			// Both Object pins take the loaded class, so only objects of that type are offered for
			// connection.
			inputObject.setObjectClass(clazz);
			outputObject.setObjectClass(clazz);

			// getFields lists public fields only, inherited and static ones included.
			Field[] fields = clazz.getFields();
			String[] fieldNames = new String[fields.length];
			for(int i = 0; i < fields.length; i++)
				fieldNames[i] = fields[i].toString();
			configuration.put("Field", 0, fieldNames);
		}
		if(e.getKey().equals("Field")) {
			try {
				// With clazz null after a failed load, or with an index out of range, the
				// exception is swallowed and nothing changes.
				field = clazz.getFields()[configuration.getNumber("Field").intValue()];
			} catch (Exception ex) {
				return;
			}
			setName(field.getName());
			setDescription(field.toGenericString());

			// A primitive field yields a primitive type, for example int.class for an int field.
			outputValue.setObjectClass(field.getType());
		}
	}

	/**
	 * Resolves the class and field anew, failing the start with NodeInitException.
	 */
	public void init() throws NodeInitException {

		ClassLoader classLoader;
		if(configuration.getString("Classpath").equals(""))
			classLoader = PluginManager.getGlobalClassLoader();
		else
			try {
				classLoader = new URLClassLoader(
						new URL[] {
								new URL(configuration.getString("Classpath"))
						});
			} catch (MalformedURLException ex) {
				throw new NodeInitException("Invalid classpath (" + ex.getMessage() + ").");
			}
		try {
			clazz = Class.forName(configuration.getString("Class"), true, classLoader);
		} catch (Exception ex) {
			// A loader that found no class holds nothing in use, so its jar is released.
			if(classLoader instanceof URLClassLoader)
				try {
					((URLClassLoader) classLoader).close();
				} catch (IOException ioe) {
				}
			throw new NodeInitException("Invalid class.");
		}
		try {
			field = clazz.getFields()[configuration.getNumber("Field").intValue()];
		} catch (Exception ex) {
			throw new NodeInitException("Invalid field.");
		}

	}

	/**
	 * Each pass reads at most one object and writes at most one value to each output.
	 */
	public void execute() throws NodeRuntimeException {
		while(true) {

			Object object = null;
			try {
				// With the Object pin unconnected, null is passed to field.get, which works only
				// for static fields.
				object = inputObject.readObject().get();
			} catch (PinReadException ex) {
				// Object is optional; a connected Object pin that closes ends the node.
				if(inputObject.isConnected())
					return;
			}

			Object fieldValue;
			try {
				fieldValue = field.get(object);
			} catch (Exception ex) {
				// With no object, every later pass would fail the same way, so the error stops the
				// node rather than skipping one object.
				if(object == null)
					throw new NodeRuntimeException("Cannot read field value (" + ex.getMessage() + ").");
				else {
					temporaryException("Cannot read field value (" + ex.getMessage() + ").");
					continue;
				}
			}

			// Write outputs:
			boolean success = false;
			// A null object is not forwarded; only the field value is written.
			if(object != null)
				try {
					outputObject.writeObject(new DataObject(object));
					success = true;
				} catch (PinWriteException ex) {
				}
			try {
				outputValue.writeObject(new DataObject(fieldValue));
				success = true;
			} catch (PinWriteException ex) {
			}
			// The node stops only when every write of this pass was refused.
			if(!success)
				return;

		}
	}

	public void shutdown() throws NodeShutdownException {
	}

}
