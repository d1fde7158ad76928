/*
 * Event object whose source is a Node, optionally carrying a Pin and an Exception; the shorter
 * constructors all delegate to the three-argument one and pass null for whatever they omit.
 */
package torteza.core.events;

import java.util.EventObject;

import torteza.core.Node;
import torteza.core.Pin;

public class NodeEvent extends EventObject {

	private static final long serialVersionUID = 4904898643161529619L;
	private Pin pin; private Exception ex;
	
	public NodeEvent(Node source, Pin pin, Exception ex) {
		super(source);
		this.pin = pin;
		this.ex = ex;
	}
	
	public NodeEvent(Node source, Pin pin) {
		this(source, pin, null);
	}
	
	public NodeEvent(Node source, Exception ex) {
		this(source, null, ex);
	}
	
	/**
	 * Both getPin and getException return null for an event built here.
	 */
	public NodeEvent(Node source) {
		this(source, null, null);
	}
	
	// getter methods 
	public Pin getPin() { return this.pin; }
	public Exception getException() { return this.ex; }

}
