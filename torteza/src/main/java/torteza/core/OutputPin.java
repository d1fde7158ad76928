package torteza.core;

import java.io.Serializable;
import java.util.Enumeration;

import torteza.core.events.PinEvent;
import torteza.core.exceptions.PinWriteException;
import torteza.core.listeners.PinListener;

/**
 * Output end of a connection; hands one DataObject at a time to its peer.
 */
public class OutputPin extends Pin implements Serializable {

	private static final long serialVersionUID = -2915735346744016869L;

	/** True while the peer has no unread object. */
	transient volatile boolean canWrite = false;

	public OutputPin(String name, Class<?> objectClass) {
		super(name, objectClass);
	}

	@Override
	public InputPin getPeer() {
		return this.connection.getInputPin();
	}

	@Override
	public void reset() {
		this.canWrite = true;
	}

	/**
	 * Blocks while the peer still holds an unread object, then hands the object over.
	 */
	public void writeObject(DataObject object) throws PinWriteException {
		if (!isOpen() || !isConnected())
			throw new PinWriteException();
		InputPin peer = getPeer();
		synchronized (this) {
			while (isOpen() && !this.canWrite)
				try {
					wait();
				} catch (InterruptedException ex) {
					throw new PinWriteException();
				}
			if (!isOpen())
				throw new PinWriteException();
			this.canWrite = false;
		}
		synchronized (peer) {
			if (!peer.isOpen())
				throw new PinWriteException();
			this.logger.finer("Writing " + object.get() + " at " + getName() + " (" + getNode().getName() + ").");
			incCount();
			peer.object = object;
			peer.canRead = true;
			peer.notifyAll();
		}
		for (Enumeration<PinListener> e = this.listeners.elements(); e.hasMoreElements();)
			e.nextElement().pinData(new PinEvent(this));
		peer.notifyData();
	}

	/**
	 * Wakes a writer waiting for the peer to be read.
	 */
	synchronized void notifyEmpty() {
		notifyAll();
		for (Enumeration<PinListener> e = this.listeners.elements(); e.hasMoreElements();)
			e.nextElement().pinEmpty(new PinEvent(this));
	}
}
