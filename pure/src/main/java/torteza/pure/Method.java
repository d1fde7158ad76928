/*
 * Calls one public method by reflection, on each arriving object or, for a static method, with no
 * object. Editing Classpath or Class loads the class, types both Object pins to it and offers its
 * public methods as the Method choice. Choosing a method renames the node, types the Return value
 * pin and rebuilds the parameter pins. init resolves the class and method from the stored
 * settings. execute then reads an object and one value per parameter, invokes the method and
 * writes the object and the return value.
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

public class Method extends Node implements NodeConfigurationListener {
	
	private static final long serialVersionUID = 7127320334524317268L;
	
	// Transient:
	private transient Class clazz;
	/**
	 * Transient, so rebuilt by init or by configuration events after deserialization.
	 */
	private transient java.lang.reflect.Method method;
	
	// Pins:
	private InputPin inputObject;
	private InputPin[] inputParam;
	/**
	 * The Object output passes on the object the method ran on, so calls can be chained.
	 */
	private OutputPin outputObject;
	private OutputPin outputReturn;
	
	public Method() {
		
		configuration.addListener(this);
		
		configuration.put("Classpath", "");
		configuration.put("Class", "");
		
		inputObject = new InputPin("Object", Object.class);
		outputObject = new OutputPin("Object", Object.class);
		outputReturn = new OutputPin("Return value", Object.class);
		
		addPin(inputObject);
		addPin(outputObject);
		addPin(outputReturn);
		
	}
	
	@Override
	protected Object readResolve() throws ObjectStreamException {
		super.readResolve();
		
		// Set back pointers where needed:
		configuration.addListener(this);
		
		return this;
		
	}
	
	/**
	 * A class change fills the Method choice; a Method change sets the method and rebuilds the
	 * pins.
	 */
	public void nodeConfigurationChanged(NodeConfigurationEvent e) {
		if(e.getKey().equals("Classpath") || e.getKey().equals("Class")) {
			ClassLoader classLoader;
			if(configuration.getString("Classpath").equals(""))
				classLoader = PluginManager.getGlobalClassLoader();
			else
				try {
					// A malformed URL leaves the previous class and pins in place.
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
			
			inputObject.setObjectClass(clazz);
			outputObject.setObjectClass(clazz);
			
			// getMethods includes inherited public methods such as those of Object, and static
			// ones.
			java.lang.reflect.Method[] methods = clazz.getMethods();
			String[] methodNames = new String[methods.length];
			for(int i = 0; i < methods.length; i++)
				methodNames[i] = methods[i].toString();
			configuration.put("Method", 0, methodNames);
		}
		if(e.getKey().equals("Method")) {
			try {
				// A null clazz after a failed load, or an index out of range, throws here and
				// leaves everything unchanged.
				method = clazz.getMethods()[configuration.getNumber("Method").intValue()];
			} catch (Exception ex) {
				return;
			}
			setName(method.getName());
			setDescription(method.toGenericString());
			
			// A void method gives void.class, and invoke then returns null.
			outputReturn.setObjectClass(method.getReturnType());
			
			Class[] paramClass = method.getParameterTypes();
			// Removing the input pins also drops the Object pin, so it is added back first and
			// stays ahead of the parameters.
			removeInputPins();
			addPin(inputObject);
			inputParam = new InputPin[paramClass.length];
			for(int i = 0; i < paramClass.length; i++) {
				inputParam[i] = new InputPin("Parameter " + (i + 1), paramClass[i]);
				addPin(inputParam[i]);
			}
			
		}
	}
	
	/**
	 * Resolves the class and method anew, failing the start with NodeInitException.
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
			method = clazz.getMethods()[configuration.getNumber("Method").intValue()];
		} catch (Exception ex) {
			throw new NodeInitException("Invalid method.");
		}
		
	}
	
	/**
	 * Each pass reads at most one object and exactly one value per parameter pin.
	 */
	public void execute() throws NodeRuntimeException {
		while(true) {
			
			Object object = null;
			try {
				// With the Object pin unconnected, null is passed to invoke, which works only for
				// static methods.
				object = inputObject.readObject().get();
			} catch (PinReadException ex) {
				// Object is optional; a connected Object pin that closes ends the node.
				if(inputObject.isConnected())
					return;
			}
			
			// Parameters are read after the object; any parameter pin that closes ends the node.
			Object[] param = new Object[inputParam.length];
			try {
				for(int i = 0; i < inputParam.length; i++)
					param[i] = inputParam[i].readObject().get();
			} catch (PinReadException ex) {
				return;
			}
			
			Object returnValue;
			try {
				returnValue = method.invoke(object, param);
			} catch (Exception ex) {
				// With no object, each later call would fail the same way, so this is fatal; with
				// an object, only this call is skipped.
				if(object == null)
					throw new NodeRuntimeException("Cannot invoke method (" + ex.getMessage() + ").");
				else {
					temporaryException("Cannot invoke method (" + ex.getMessage() + ").");
					continue;
				}
			}
			
			// Write outputs:
			boolean success = false;
			try {
				// The object is forwarded even when it is null, unlike in the field reader.
				outputObject.writeObject(new DataObject(object));
				success = true;
			} catch (PinWriteException ex) {
			}
			try {
				outputReturn.writeObject(new DataObject(returnValue));
				success = true;
			} catch (PinWriteException ex) {
			}
			// A method without parameter pins has no read that could end it, so it stops when both
			// writes of this pass were refused.
			if(!success && inputParam.length == 0)
				return;
			
		}
	}
	
	public void shutdown() throws NodeShutdownException {
	}
	
}
