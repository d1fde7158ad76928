package torteza.core;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import torteza.core.events.NodeConfigurationEvent;
import torteza.core.events.NodeEvent;
import torteza.core.exceptions.NodeInitException;
import torteza.core.exceptions.NodeInstantiationException;
import torteza.core.exceptions.NodeRuntimeException;
import torteza.core.exceptions.NodeShutdownException;
import torteza.core.exceptions.PinWriteException;
import torteza.core.listeners.NodeConfigurationListener;
import torteza.core.listeners.NodeListener;

/**
 * A node is a simple unit in a network.
 */
public abstract class Node implements NodeTemplate, Runnable, Serializable, Modifyable, Saveable {

	// *****************************
	// *** CLASS IMPLEMENTATION
	// *****************************
	private static final long serialVersionUID = 8903595944277699917L;
	private String name;
	private String description;
	protected NodeConfiguration configuration;
	private Vector<Pin> pins;
	private ExceptionPin exceptionPin;
	transient private boolean modified;
	transient private boolean running;
	transient private Exception lastException;
	transient Network network;
	transient Library library;
	transient NodeClass nodeClass;
	/**
	 * Transient, and field initializers do not run when a node is deserialized, so readResolve
	 * assigns the logger again.
	 */
	protected transient Logger logger = Logger.getLogger("torteza.core.node");
	protected transient Vector<NodeListener> listeners;

	/**
	 * Create new empty node.
	 */
	public Node() {
		logger.setLevel(Level.ALL);
		listeners = new Vector<NodeListener>();
		modified = false;
		running = false;
		lastException = null;
		network = null;
		library = null;
		// The concrete class must already be registered with NodeClassManager; otherwise this
		// returns null and the next line throws a NullPointerException.
		nodeClass = NodeClassManager.findNodeClass(getClass());
		name = nodeClass.getName();
		description = nodeClass.getDescription();
		configuration = new NodeConfiguration();
		// The pin list must exist before the put below, because the listener it triggers calls
		// removeExceptionPin, which walks the pins.
		pins = new Vector<Pin>();
		exceptionPin = null;
		// The listener is attached before the first put so that this default, and every later
		// change of the key, passes through it and keeps the exception pin in line with the
		// setting. With false no exception pin is created.
		configuration.addListener(new MyNodeConfigurationListener());
		configuration.put("Enable error handling", false);
	}

	/**
	 * Must be called in descendants when overriding.
	 * 
	 * @throws ObjectStreamException
	 */
	protected Object readResolve() throws ObjectStreamException {
		// Transient fields come back as defaults after deserialization and are rebuilt here;
		// network and library stay null until set again.
		logger = Logger.getLogger("torteza.core.node");
		logger.setLevel(Level.ALL);
		listeners = new Vector<NodeListener>();
		modified = false;
		running = false;
		lastException = null;
		network = null;
		library = null;
		nodeClass = NodeClassManager.findNodeClass(getClass());
		// Ownership is re-established only for non-components, matching addPin: a component never
		// takes over the node field of the pins it lists.
		for (Pin pin : pins)
			if (!isComponent())
				pin.node = this;
		// The configuration's own readResolve leaves it with an empty listener list, so without
		// this the exception pin would no longer follow the error-handling setting.
		configuration.addListener(new MyNodeConfigurationListener());
		return this;
	}

	/**
	 * Adds a node listener.
	 */
	final public void addNodeListener(NodeListener nodeListener) {
		listeners.add(nodeListener);
	}

	/**
	 * Removes a node listener.
	 */
	final public void removeNodeListener(NodeListener nodeListener) {
		listeners.remove(nodeListener);
	}

	/**
	 * Returns true if node was modified since last reset.
	 */
	public boolean isModified() {
		return (modified | configuration.isModified());
	}
	
	/**
	 * Resets modified flag so that isModified returns false until next modification.
	 */
	public void resetModified() {
		modified = false;
		configuration.resetModified();
	}

	/**
	 * Returns true if node is running.
	 */
	final public boolean isRunning() {
		return running;
	}

	/**
	 * Sets the name of the node.
	 */
	public void setName(String name) {
		// Null, empty and unchanged names are ignored: no modified flag, no log entry and no
		// event.
		if (name == null || name.equals("") || name.equals(this.name))
			return;
		this.name = name;
		modified = true;
		logger.fine("Node renamed to " + name + ".");
		Enumeration<NodeListener> e = listeners.elements();
		while (e.hasMoreElements())
			e.nextElement().nodeRenamed(new NodeEvent(this));
	}

	/**
	 * Returns the name of the node.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the description of the node.
	 */
	public void setDescription(String description) {
		if (description == null || description.equals("") || description.equals(this.description))
			return;
		this.description = description;
		modified = true;
		logger.fine("Node description changed.");
		Enumeration<NodeListener> e = listeners.elements();
		while (e.hasMoreElements())
			e.nextElement().nodeDescriptionChanged(new NodeEvent(this));
	}

	/**
	 * Returns the description of the node.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the icon used by this node. This is usually the icon from the node
	 * class.
	 * 
	 * @return null if no such class has been found or set.
	 */
	public URL getIconUrl() {
		if (nodeClass == null)
			return null;
		return nodeClass.getIconUrl();
	}

	/**
	 * Returns the help ID of the help page about this node.
	 * 
	 * @return null if no such class has been found or set.
	 */
	public String getHelpId() {
		if (nodeClass == null)
			return null;
		return nodeClass.getHelpId();
	}

	/**
	 * Returns the network this node is part of or null if not within a network.
	 */
	public Network getNetwork() {
		return network;
	}

	/**
	 * Returns the class definition of this node.
	 * 
	 * @return null if no such class has been found or set.
	 */
	public NodeClass getNodeClass() {
		return nodeClass;
	}

	/**
	 * Sets the configuration of the node.
	 * 
	 * After the new configuration has been set, the init() method should be called
	 * if no network involved, the network otherwise, to inform the node of the new
	 * configuration.
	 */
	final public void setConfiguration(NodeConfiguration configuration) {
		this.configuration = configuration;
		modified = true;
	}

	/**
	 * Returns true if node has configuration properties that can usefully be
	 * changed.
	 */
	final public boolean isConfigurable() {
		// A freshly constructed node always has the error-handling key, so this is true unless the
		// configuration was replaced.
		if (configuration.size() > 0)
			return true;
		return false;
	}

	/**
	 * Returns the configuration of the node.
	 */
	final public NodeConfiguration getConfiguration() {
		return configuration;
	}

	/**
	 * Clears a possible runtime exception. After calling, hasException() will
	 * return false and getException() will return null.
	 */
	final public void clearException() {
		lastException = null;
		logger.finer("Exception cleared in node " + name + ".");
		Enumeration<NodeListener> e = listeners.elements();
		while (e.hasMoreElements())
			e.nextElement().nodeExceptionCleared(new NodeEvent(this));
	}

	/**
	 * Returns the last exception occurred during execution of the node or null, if
	 * no exception occurred.
	 */
	final public Exception getException() {
		return lastException;
	}

	/**
	 * Returns true if the node currently holds an exception. The execution of a
	 * node should be aborted if this is true.
	 */
	final public boolean hasException() {
		if (lastException != null)
			return true;
		return false;
	}

	/**
	 * Returns true if this node is a network component.
	 */
	final public boolean isComponent() {
		return (this instanceof Component);
	}

	/**
	 * Adds a pin to the node and sets this node as the container of the pin.
	 */
	final public void addPin(Pin pin) {
		// Null and pins already in the list are ignored without notifying listeners.
		if (pin == null)
			return;
		if (pins.contains(pin))
			return;
		/*
		 * if the pin is already connected to a node, we can't add it to another node
		 */
		if (!isComponent() && pin.getNode() != null)
			return;
		pins.add(pin);
		// A component may list a pin owned by another node, so it never becomes the pin's owner.
		if (!isComponent())
			pin.node = this;
		logger.finer("Pin " + pin.getName() + " added to node " + name + ".");
		Enumeration<NodeListener> e = listeners.elements();
		while (e.hasMoreElements())
			e.nextElement().nodeAddedPin(new NodeEvent(this, pin));
	}

	/**
	 * Removes a pin from the node and clears the container field of the pin. If the
	 * pin is currently connected, it will be disconnected.
	 */
	final public void removePin(Pin pin) {
		if (pin == null)
			return;
		if (!pins.contains(pin))
			return;
		pins.remove(pin);
		// Only an owned pin is disconnected and released; a component leaves the pin's connection
		// and owner untouched.
		if (!isComponent()) {
			if (pin.isConnected())
				Network.removeConnection(pin.getConnection());
			pin.node = null;
		}
		logger.finer("Pin " + pin.getName() + " removed from node " + name + ".");
		Enumeration<NodeListener> e = listeners.elements();
		while (e.hasMoreElements())
			e.nextElement().nodeRemovedPin(new NodeEvent(this, pin));
	}

	/**
	 * Removes pins of the selected kinds from the node. If the pins are currently
	 * connected, they will be disconnected.
	 */
	final private void removePins(boolean input, boolean output, boolean exception) {
		// Pins are collected first and removed afterwards, because removePin shrinks the vector
		// and removing while enumerating it would skip elements.
		Vector<Pin> removeList = new Vector<Pin>();
		Enumeration<Pin> e = pins.elements();
		while (e.hasMoreElements()) {
			Pin pin = e.nextElement();
			// Classes are compared exactly. A pin whose class is none of the three matches no skip
			// condition and is removed whatever the flags.
			if ((pin.getClass().equals(ExceptionPin.class) && !exception)
					|| (pin.getClass().equals(InputPin.class) && !input)
					|| (pin.getClass().equals(OutputPin.class) && !output))
				continue;
			removeList.add(pin);
		}
		Enumeration<Pin> e1 = removeList.elements();
		while (e1.hasMoreElements())
			removePin(e1.nextElement());
	}

	/**
	 * Removes all input and output pins from the node. If the pins are currently
	 * connected, they will be disconnected.
	 */
	final public void removePins() {
		// The exception pin is kept; it follows the error-handling setting instead.
		removePins(true, true, false);
	}

	/**
	 * Removes all input pins from the node.
	 */
	final public void removeInputPins() {
		removePins(true, false, false);
	}

	/**
	 * Removes all output pins from the node.
	 */
	final public void removeOutputPins() {
		removePins(false, true, false);
	}
	
	/**
	 * Removes the exception pin from the node.
	 */
	final public void removeExceptionPin() {
		removePins(false, false, true);
		exceptionPin = null;
	}

	/**
	 * Returns an enumeration of the pins in the node.
	 */
	final public Enumeration<Pin> enumeratePins() {
		return (pins.elements());
	}

	/**
	 * Returns the number of pins in the node.
	 */
	final public int getPinCount() {
		return pins.size();
	}

	/**
	 * Returns the number of input pins in the node.
	 */
	final public int getPinInputCount() {
		int count = 0;
		// Exact class match: pins of subclasses of InputPin are not counted.
		for (Pin pin : pins)
			if (pin.getClass().equals(InputPin.class))
				count++;
		return count;
	}

	/**
	 * Returns the number of output pins in the node.
	 */
	final public int getPinOutputCount() {
		int count = 0;
		for (Pin pin : pins)
			if (pin.getClass().equals(OutputPin.class))
				count++;
		return count;
	}

	/**
	 * Resets status of all pins in node to open.
	 */
	final public void openPins() {
		Enumeration<Pin> e = pins.elements();
		while (e.hasMoreElements()) {
			Pin pin = e.nextElement();
			pin.open();			
		}
	}

	/**
	 * Sets status of all pins in node to closed.
	 */
	final public void closePins() {
		Enumeration<Pin> e = pins.elements();
		while (e.hasMoreElements()) {
			Pin pin = e.nextElement();
			pin.close();
		}
	}

	/**
	 * Removes all connections of the pins in the network.
	 */
	final public void disconnectPins() {
		Enumeration<Pin> e = pins.elements();
		while (e.hasMoreElements()) {
			Pin pin = e.nextElement();
			if (pin.isConnected())
				Network.removeConnection(pin.getConnection());
		}
	}

	/**
	 * Informs sucessor nodes that a temporary problem occurred on the input side.
	 * This would be the case when the node does not have all inputs available for
	 * running. This event must be handled appropriately by the successor nodes,
	 * i.e. terminate when undefined data is coming.
	 */
	final protected void temporaryException(String message) {
		NodeRuntimeException ex = new NodeRuntimeException(message);
		// Only records the exception; execute is not interrupted and has to return by itself.
		// Unlike prerun and run, lastException is set before listeners hear of it.
		lastException = ex;
		if (exceptionPin != null)
			try {
				// A failed write to the exception pin is dropped so that logging and listener
				// notification still happen.
				exceptionPin.writeObject(new DataObject(message));
			} catch (PinWriteException e) {
			}
		logger.warning("Temporary exception in node " + name + ": " + message);
		Enumeration<NodeListener> e = listeners.elements();
		while (e.hasMoreElements())
			e.nextElement().nodeException(new NodeEvent(this, ex));

	}

	/**
	 * This method must be implemented in derived classes. It is regarded as the
	 * initialization to be done in the node.
	 * 
	 * @throws NodeInitException
	 *             An exception may be thrown in case of a problem in the node. The
	 *             exception must then contain a short and meaningful description of
	 *             the problem.
	 */
	abstract protected void init() throws NodeInitException;

	/**
	 * This method must be implemented in derived classes. It is regarded as the
	 * processing to be done in the node.
	 * 
	 * @throws NodeRuntimeException
	 *             An exception may be thrown in case of a problem in the node. The
	 *             exception must then contain a short and meaningful description of
	 *             the problem.
	 */
	abstract protected void execute() throws NodeRuntimeException;

	/**
	 * This method must be implemented in derived classes. It is regarded as the
	 * shutdown to be done in the node.
	 * 
	 * @throws NodeShutdownException
	 *             An exception may be thrown in case of a problem in the node. The
	 *             exception must then contain a short and meaningful description of
	 *             the problem.
	 */
	abstract protected void shutdown() throws NodeShutdownException;

	/**
	 * Prepares a node for starting. IMPORTANT: Normally, this method is not to be
	 * called by the user directly. Rather, it should be called by a network's
	 * preparation step.
	 * 
	 * @return true if all went well, false otherwise.
	 */
	final public boolean prerun() {
		// Clears the result of a previous run, notifying listeners, so hasException reflects only
		// this initialization from here on.
		clearException();
		try {
			init();
		} catch (NodeInitException ex) {
			logger.warning("Initialization problem in node " + name + ": " + ex.getMessage());
			Enumeration<NodeListener> e = listeners.elements();
			while (e.hasMoreElements())
				e.nextElement().nodeException(new NodeEvent(this, ex));
			// Listeners are notified before lastException is set, so getException inside their
			// callback still returns null.
			lastException = ex;
			return false;
		} catch (Exception ex) {
			logger.warning("Internal initialization error in node " + name + ": " + ex.getMessage());
			Enumeration<NodeListener> e = listeners.elements();
			while (e.hasMoreElements())
				e.nextElement().nodeException(new NodeEvent(this, ex));
			lastException = ex;
			return false;
		}
		return true;
	}

	/**
	 * Runs the code of an already initialized node. IMPORTANT: Normally, this method
	 * is not to be called by the user directly. Rather, it should be called by a
	 * node manager's run step.
	 */
	final public void run() {
		/*
		 * this method is overriden to run the execute() method and to send all
		 * appropriate messages to the running listeners
		 */
		running = true;
		logger.fine("Node " + name + " started.");
		Enumeration<NodeListener> e = listeners.elements();
		while (e.hasMoreElements())
			e.nextElement().nodeStarted(new NodeEvent(this));
		// Only Exception subclasses are caught. An Error leaves run before the pins are closed;
		// running stays true and no stop event is sent.
		try {
			execute();
		} catch (NodeRuntimeException ex) {
			logger.warning("Runtime problem in node " + name + ": " + ex.getMessage());
			Enumeration<NodeListener> e1 = listeners.elements();
			while (e1.hasMoreElements())
				e1.nextElement().nodeException(new NodeEvent(this, ex));
			lastException = ex;
			// The message also goes out through the exception pin when error handling is enabled;
			// a write failure there is ignored.
			if (exceptionPin != null)
				try {
					exceptionPin.writeObject(new DataObject(ex.getMessage()));
				} catch (PinWriteException e2) {
				}
		} catch (Exception ex) {
			logger.warning("Internal runtime error in node " + name + ": " + ex.getMessage());
			Enumeration<NodeListener> e1 = listeners.elements();
			while (e1.hasMoreElements())
				e1.nextElement().nodeException(new NodeEvent(this, ex));
			lastException = ex;
			if (exceptionPin != null)
				try {
					exceptionPin.writeObject(new DataObject(ex.getMessage()));
				} catch (PinWriteException e2) {
				}
		}

		/*
		 * close all pins some successor may wait for data
		 */
		closePins();
		running = false;
		logger.fine("Node " + name + " stopped.");
		Enumeration<NodeListener> e1 = listeners.elements();
		while (e1.hasMoreElements())
			e1.nextElement().nodeStopped(new NodeEvent(this));
	}

	/**
	 * Starts the shutdown step for the node. IMPORTANT: Normally, this method is not
	 * to be called by the user directly. Rather, it should be called by a network's
	 * shutdown step.
	 * 
	 * @return true if all went well, false otherwise.
	 */
	final public boolean postrun() {
		// The exception state is not cleared first, so a problem from shutdown replaces any
		// exception left by run.
		try {
			shutdown();
		} catch (NodeShutdownException ex) {
			logger.warning("Shutdown problem in node " + name + ": " + ex.getMessage());
			Enumeration<NodeListener> e = listeners.elements();
			while (e.hasMoreElements())
				e.nextElement().nodeException(new NodeEvent(this, ex));
			lastException = ex;
			return false;
		} catch (Exception ex) {
			logger.warning("Internal shutdown error in node " + name + ": " + ex.getMessage());
			Enumeration<NodeListener> e = listeners.elements();
			while (e.hasMoreElements())
				e.nextElement().nodeException(new NodeEvent(this, ex));
			lastException = ex;
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return ("Node " + getName() + " (" + getPinCount() + " Pins)");
	}
	
	/**
	 * Returns a node's library.
	 */
	public Library getLibrary() {
		return library;
	}
	
	public String getTemplateName() {
		return getName();
	}
		
	public String getTemplateDescription() {
		return getDescription();
	}

	public URL getTemplateIconUrl() {
		return getIconUrl();
	}

	public String getTemplateHelpId() {
		return getHelpId();
	}

	public Node instantiateNode() throws NodeInstantiationException {
		try {
			// The copy is made through the global plugin class loader. Any failure becomes a
			// NodeInstantiationException carrying only the message.
			return CoreUtil.copy(this, PluginManager.getGlobalClassLoader());
		} catch (Exception ex) {
			throw new NodeInstantiationException(ex.getMessage());
		}
	}

	public String getSaveName() {
		return name;
	}

	// *****************************
	// *** LISTENERS
	// *****************************

	private class MyNodeConfigurationListener implements NodeConfigurationListener {

		public void nodeConfigurationChanged(NodeConfigurationEvent e) {
			// The key must match the one put in the constructor exactly.
			if (e.getKey().equals("Enable error handling")) {
				boolean errorHandling = configuration.getBoolean("Enable error handling").booleanValue();
				// Removing first keeps at most one exception pin: enabling twice replaces the pin
				// instead of adding a second, since each ExceptionPin is new.
				removeExceptionPin();
				if (errorHandling) {
					exceptionPin = new ExceptionPin();
					addPin(exceptionPin);
				}
			}
		}
		
	}

}
