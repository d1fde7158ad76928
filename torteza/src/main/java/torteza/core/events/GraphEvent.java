/*
 * Event object whose source is a Graph, paired with an optional thread; the one-argument
 * constructor delegates with a null thread.
 */
package torteza.core.events;

import java.util.EventObject;

import torteza.core.Graph;

public class GraphEvent extends EventObject {

	private static final long serialVersionUID = 5918721052002061622L;
	private Thread thread;
	
	public GraphEvent(Graph source, Thread thread) {
		super(source);
		this.thread = thread;
	}
	
	public GraphEvent(Graph source) {
		this(source, null);
	}
	
	// getter methods 
	public Thread getThread() { return this.thread; }

}
