/*
 * Event object whose source is a Component, paired with an optional thread that stays null when
 * the one-argument constructor is used.
 */
package torteza.core.events;

import java.util.EventObject;

import torteza.core.Component;

public class ComponentEvent extends EventObject {

	private static final long serialVersionUID = 8094057326267487222L;
	private Thread thread;
	
	public ComponentEvent(Component source, Thread thread) {
		super(source);
		this.thread = thread;
	}
	
	public ComponentEvent(Component source) {
		this(source, null);
	}
	
	// getter methods 
	public Thread getThread() { return this.thread; }

}
