/*
 * Sets a public field of a configured class from a value pin and passes the object on. Changing
 * "Classpath" (empty, or a single URL) or "Class" loads the class, retypes the object pins and
 * offers the class's public fields as the "Field" choice. Choosing a field stores its index, which
 * renames the node and retypes the value pin. Because the class and field are transient, init
 * loads them again from the same settings before execute runs the read-set-forward loop.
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

public class SetField extends Node implements NodeConfigurationListener {

	private static final long serialVersionUID = -4294113140451597391L;

	private InputPin inputObject;
	private InputPin inputValue;

	private OutputPin outputObject;

	/**
	 * Both are rebuilt from the configuration in init rather than serialized.
	 */
	private transient Class clazz;
	private transient Field field;

	// Constructor
	// *******************************************************************************************

	public SetField() {

		configuration.addListener(this);
		configuration.put("Classpath","");
		configuration.put("Class","");

		inputObject = new InputPin("Object",Object.class);
		inputValue = new InputPin("Field Value",Object.class);

		outputObject = new OutputPin("Object",Object.class);

		addPin(inputObject);
		addPin(inputValue);
		addPin(outputObject);
	}

	// readResolve
	// *******************************************************************************************
	
	protected Object readResolve() throws ObjectStreamException {
		super.readResolve();
		configuration.addListener(this);
		return this;
	}

	// configure
	// *******************************************************************************************

	public void nodeConfigurationChanged(NodeConfigurationEvent e) {

		// create field list
		if( e.getKey().equals("Classpath") || e.getKey().equals("Class")) {
			ClassLoader classLoader;
			// An empty classpath uses the global plugin loader; otherwise the one URL is given to
			// a new loader.
			if(configuration.getString("Classpath").equals("")) {
				classLoader = PluginManager.getGlobalClassLoader();
			}
			else {
				URL[] urls;
				try {
					urls = new URL[] { new URL(configuration.getString("Classpath")) };
				} catch (MalformedURLException ex) {
					// A malformed URL leaves the current class and field list as they were.
					return;
				}
				classLoader = new URLClassLoader(urls);
			}

			try {
				clazz = Class.forName(configuration.getString("Class"),true,classLoader);
			} catch (Exception ex) {
				// A loader that found no class holds nothing in use, so its jar is released.
				if(classLoader instanceof URLClassLoader) {
					try {
						((URLClassLoader)classLoader).close();
					} catch (IOException ioe) {
					}
				}
				clazz = null;
				return;
			} 
			
			// The object pins take the loaded class as their type.
			inputObject.setObjectClass(clazz);
			outputObject.setObjectClass(clazz);

			Field[] fields = clazz.getFields();
			String[] fieldNames = new String[fields.length];
			for(int i=0;i<fields.length;i++) {
				fieldNames[i] = fields[i].toString();
			}
			
			// The "Field" setting holds an index into this array, starting at 0.
			configuration.put("Field",0,fieldNames);
		}
		
		if(e.getKey().equals("Field")) {
			try {
				// An index out of range, or a null clazz after a failed load, throws here; the
				// exception is ignored and the current field is kept.
				field = clazz.getFields()[configuration.getNumber("Field").intValue()];
			} catch (Exception ex) {
				return;
			}
			setName(field.getName());
			setDescription(field.toGenericString());
			// The value pin takes the field's declared type.
			inputValue.setObjectClass(field.getType());
		}

	}

	// init
	// *******************************************************************************************

	public void init() throws NodeInitException {

		ClassLoader classLoader;
		if(configuration.getString("Classpath").equals("")) {
			classLoader = PluginManager.getGlobalClassLoader();
		}
		else {
			URL[] urls;
			try {
				urls = new URL[] { new URL(configuration.getString("Classpath")) };
			} catch (MalformedURLException ex) {
				// Unlike the configuration callback, which returns quietly, init reports each bad
				// setting as a NodeInitException.
				throw new NodeInitException("Invalid classpath ("+ex.getMessage()+").");
			}
			classLoader = new URLClassLoader(urls);
		}

		try {
			clazz = Class.forName(configuration.getString("Class"),true,classLoader);
		} catch (Exception ex) {
			// A loader that found no class holds nothing in use, so its jar is released.
			if(classLoader instanceof URLClassLoader) {
				try {
					((URLClassLoader)classLoader).close();
				} catch (IOException ioe) {
				}
			}
			throw new NodeInitException("Invalid class.");
		} 
		
		try {
			// The stored index is resolved against getFields again here.
			field = clazz.getFields()[configuration.getNumber("Field").intValue()];
		} catch (Exception ex) {
			throw new NodeInitException("Invalid field.");
		}
	}

	public void execute() throws NodeRuntimeException {

		// without an object the field is treated as static
		while(true) {

			// With the Object pin unconnected, object stays null and the field is set as a static
			// field; a connected Object pin that closes ends the node.
			Object object = null;
			try {
				object = inputObject.readObject().get();
			} catch (PinReadException ex) {
				if(inputObject.isConnected())
					break;
			}
			
			Object value;
			
			try {
				value = inputValue.readObject().get();
			} catch (PinReadException ex) {
				break;
			}

			try {
				// With a null object, Field.set only succeeds for a static field.
				field.set(object,value);
			} catch (Exception ex) {
				// A failure with no object is fatal, since no later input would make it succeed;
				// with an object, only that pair is skipped.
				if(object==null) {
					throw new NodeRuntimeException("Cannot write field value ("+ex.getMessage()+").");
				}
				else {
					temporaryException("Cannot write field value ("+ex.getMessage()+").");
					continue;
				}
			} 
			
			// A static set has no object to forward, so nothing is written.
			if(object==null) continue;
			
			try {
				outputObject.writeObject(new DataObject(object));
			} catch (PinWriteException ex) {
				// A closed output ends the node.
				break;
			}

		}

	}

	public void shutdown() throws NodeShutdownException {
		// nothing to do here
	}

}
