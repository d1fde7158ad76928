/*
 * Delivers one DataObject at a time from the peer OutputPin to its reader through a handshake on
 * this pin's monitor. readObject waits until canRead is set or the pin closes. It then takes the
 * pending object and clears canRead, sets the peer's canWrite, wakes waiting threads and the peer,
 * and fires pinEmpty to listeners. notifyData fires pinData. The transient transfer state starts
 * empty and is cleared again by reset and after deserialization.
 */
package torteza.core;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Enumeration;

import torteza.core.events.PinEvent;
import torteza.core.exceptions.PinReadException;
import torteza.core.listeners.PinListener;

public class InputPin extends Pin implements Serializable { private static final long serialVersionUID = 7464932628092263036L;

  public InputPin(String name, Class<?> objectClass) {
    super(name, objectClass);
  }

  @Override
  protected Object readResolve() throws ObjectStreamException { super.readResolve();

    // Transfer state is transient, so a deserialized pin starts with nothing pending and must be
    // refilled by a new write.
    this.object = null;
    this.canRead = false;

    return this; }

  transient volatile DataObject object = null;

  transient volatile boolean canRead = false;

  @Override
  public OutputPin getPeer() {
    return this.connection.getOutputPin();
  }

  @Override
  public void reset() {
    this.object = null;

    this.canRead = false;
  }

  public DataObject readObject() throws PinReadException {
    // A closed pin with data still pending can still be read; only closed-and-empty fails at once.
    if (!isOpen() && !canRead()) throw new PinReadException();

    synchronized (this) {
      // wait until the peer has written data or the pin is closed
      if (isOpen() && !canRead()) try {
          // This is a single wait, not a loop, so the check below decides whether waking brought
          // data or only a close.
          wait();
        } catch (InterruptedException ex) {

          throw new PinReadException();
        }
      // Reached when the pin was closed while waiting, or was woken without data.
      if (!canRead()) throw new PinReadException();

      this.logger.finer("Reading " + this.object.toString() + " at " + getName() + " (" + getNode().getName() + ") from " + getPeer().getName() + " (" + getPeer().getNode().getName() + ").");

      incCount();

      DataObject object = this.object;

      // Clearing canRead and setting the peer's canWrite hands the slot back, so the writer may
      // put the next object.
      this.canRead = false;
      getPeer().canWrite = true;

      // Wakes any thread blocked on this pin's monitor before the peer and listeners are told the
      // pin is empty.
      notifyAll();
      getPeer().notifyEmpty();

      this.logger.finest("Empty at pin " + getName() + " (" + getNode().getName() + ").");

      for (Enumeration<PinListener> e = this.listeners.elements(); e.hasMoreElements(); ) {
        e.nextElement().pinEmpty(new PinEvent(this));
      }
      return object;
    }
  }

  void notifyData() {
    this.logger.finest("Data at pin " + getName() + " (" + getNode().getName() + ").");

    for (Enumeration<PinListener> e = this.listeners.elements(); e.hasMoreElements(); ) {
      e.nextElement().pinData(new PinEvent(this));
    }
  }

  public boolean canRead() {
    return this.canRead;
  } }
