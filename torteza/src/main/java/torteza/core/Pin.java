package torteza.core;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import torteza.core.events.PinEvent;
import torteza.core.listeners.PinListener;

/**
 * One end of a connection between two nodes. A pin is open only while it is connected and its
 * node runs; closing one end of a connection closes the other, so neither side waits forever.
 */
public abstract class Pin implements Serializable {

	private static final long serialVersionUID = -1863493385473493862L;

	private String name;
	private Class<?> objectClass;

	/** The owning node; restored by the node after loading. */
	transient Node node;
	/** The connection; restored by the network after loading. */
	transient Connection connection;

	private transient volatile boolean open;
	private transient long count;

	protected transient Logger logger = Logger.getLogger("torteza.core.pin");
	protected transient Vector<PinListener> listeners = new Vector<PinListener>();

	public Pin(String name, Class<?> objectClass) {
		this.logger.setLevel(Level.ALL);
		this.name = name;
		this.objectClass = objectClass;
	}

	/**
	 * Must be called in descendants when overriding.
	 */
	protected Object readResolve() throws ObjectStreamException {
		this.logger = Logger.getLogger("torteza.core.pin");
		this.logger.setLevel(Level.ALL);
		this.listeners = new Vector<PinListener>();
		this.open = false;
		this.count = 0;
		return this;
	}

	public void addPinListener(PinListener listener) {
		this.listeners.add(listener);
	}

	public void removePinListener(PinListener listener) {
		this.listeners.remove(listener);
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
		for (Enumeration<PinListener> e = this.listeners.elements(); e.hasMoreElements();)
			e.nextElement().pinRenamed(new PinEvent(this));
	}

	public Class<?> getObjectClass() {
		return this.objectClass;
	}

	public void setObjectClass(Class<?> objectClass) {
		this.objectClass = objectClass;
		for (Enumeration<PinListener> e = this.listeners.elements(); e.hasMoreElements();)
			e.nextElement().pinObjectClassChanged(new PinEvent(this));
	}

	public Node getNode() {
		return this.node;
	}

	public Connection getConnection() {
		return this.connection;
	}

	public boolean isConnected() {
		return this.connection != null;
	}

	/**
	 * Returns the pin at the other end of the connection.
	 */
	public abstract Pin getPeer();

	/**
	 * Clears what a previous run left in the pin.
	 */
	public abstract void reset();

	/**
	 * Opens the pin for a run; a pin that is not connected stays closed.
	 */
	public void open() {
		reset();
		synchronized (this) {
			this.open = isConnected();
			this.count = 0;
		}
		for (Enumeration<PinListener> e = this.listeners.elements(); e.hasMoreElements();)
			e.nextElement().pinOpened(new PinEvent(this));
	}

	/**
	 * Closes the pin, wakes whoever waits on it and closes the peer.
	 */
	public void close() {
		synchronized (this) {
			this.open = false;
			notifyAll();
		}
		for (Enumeration<PinListener> e = this.listeners.elements(); e.hasMoreElements();)
			e.nextElement().pinClosed(new PinEvent(this));
		Connection connection = this.connection;
		if (connection != null) {
			Pin peer = connection.getOutputPin() == this ? connection.getInputPin() : connection.getOutputPin();
			if (peer.isOpen())
				peer.close();
		}
	}

	public boolean isOpen() {
		return this.open;
	}

	/**
	 * Counts one object passed through the pin.
	 */
	protected void incCount() {
		this.count++;
	}

	@Override
	public String toString() {
		return this.name;
	}
}
