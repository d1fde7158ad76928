/*
 * Creates objects by reflection, one for each set of values arriving on its parameter pins.
 * Editing Classpath or Class loads the class and offers its public constructors as the Constructor
 * choice. Picking one renames the node and rebuilds one input pin per parameter. init resolves the
 * class and constructor again from the stored settings. execute then reads one value from each
 * parameter pin, calls the constructor and writes the new object to the Object pin.
 */
package torteza.pure;

import java.io.IOException;
import java.io.ObjectStreamException;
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

public class Constructor extends Node implements NodeConfigurationListener {
	
	private static final long serialVersionUID = -5969063255852876764L;
	
	// Transient:
	private transient Class clazz;
	/**
	 * Both reflective handles are transient, so after deserialization they stay null until init or
	 * a configuration event resolves them again.
	 */
	private transient java.lang.reflect.Constructor constructor;
	
	// Pins:
	private InputPin[] inputParam;
	/**
	 * The output pin is typed to the loaded class once a class loads.
	 */
	private OutputPin outputObject;
	
	public Constructor() {
		
		// Registered before the defaults are put, so events from these puts reach
		// nodeConfigurationChanged.
		configuration.addListener(this);
		
		configuration.put("Classpath", "");
		configuration.put("Class", "");
		
		outputObject = new OutputPin("Object", Object.class);
		addPin(outputObject);
		
	}
	
	@Override
	protected Object readResolve() throws ObjectStreamException {
		super.readResolve();
		
		// Set back pointers where needed:
		configuration.addListener(this);
		
		return this;
		
	}
	
	/**
	 * A class change fills the Constructor choice, and a Constructor change rebuilds the parameter
	 * pins, so both steps run in that order when the class is edited.
	 */
	public void nodeConfigurationChanged(NodeConfigurationEvent e) {
		if(e.getKey().equals("Classpath") || e.getKey().equals("Class")) {
			ClassLoader classLoader;
			// An empty Classpath uses the shared plugin loader; otherwise the single URL becomes
			// its own loader.
			if(configuration.getString("Classpath").equals(""))
				classLoader = PluginManager.getGlobalClassLoader();
			else
				try {
					classLoader = new URLClassLoader(
							new URL[] {
									new URL(configuration.getString("Classpath"))
							});
				} catch (MalformedURLException ex) {
					return;
				}
			try {
				// Passing true runs the class's static initializers as soon as it is selected.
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
			
			outputObject.setObjectClass(clazz);
			
			java.lang.reflect.Constructor[] constructors = clazz.getConstructors();
			String[] constructorNames = new String[constructors.length];
			for(int i = 0; i < constructors.length; i++)
				constructorNames[i] = constructors[i].toString();
			// Index 0 preselects the first public constructor in the order getConstructors
			// returns.
			configuration.put("Constructor", 0, constructorNames);
		}
		if(e.getKey().equals("Constructor")) {
			try {
				// A failed class load leaves clazz null, and the resulting exception, like an
				// index out of range, is caught, so the pins stay as they were.
				constructor = clazz.getConstructors()[configuration.getNumber("Constructor").intValue()];
			} catch (Exception ex) {
				return;
			}
			setName(constructor.getName());
			setDescription(constructor.toGenericString());
			
			Class[] paramClass = constructor.getParameterTypes();
			// Old parameter pins are dropped first; a constructor such as String(char[], int, int)
			// then gets "Parameter 1" to "Parameter 3".
			removeInputPins();
			inputParam = new InputPin[paramClass.length];
			for(int i = 0; i < paramClass.length; i++) {
				inputParam[i] = new InputPin("Parameter " + (i + 1), paramClass[i]);
				addPin(inputParam[i]);
			}
			
		}
	}
	
	/**
	 * Repeats the loading done while editing but reports each failure as NodeInitException, since
	 * the transient handles may be unset at this point.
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
			constructor = clazz.getConstructors()[configuration.getNumber("Constructor").intValue()];
		} catch (Exception ex) {
			throw new NodeInitException("Invalid constructor.");
		}
		
	}
	
	/**
	 * Each pass consumes exactly one value from every parameter pin, in pin order.
	 */
	public void execute() throws NodeRuntimeException {
		while(true) {
			
			Object[] param = new Object[inputParam.length];
			try {
				for(int i = 0; i < inputParam.length; i++)
					param[i] = inputParam[i].readObject().get();
			} catch (PinReadException ex) {
				return;
			}
			
			Object object;
			try {
				object = constructor.newInstance(param);
			} catch (Exception ex) {
				// Only this set is skipped; the node keeps reading the next one.
				temporaryException("Cannot instantiate object (" + ex.getMessage() + ").");
				continue;
			}
			
			try {
				outputObject.writeObject(new DataObject(object));
			} catch (PinWriteException ex) {
				return;
			}
		}
	}
	
	public void shutdown() throws NodeShutdownException {
	}
	
}
