package torteza.core.events;

import java.util.EventObject;

import torteza.core.Library;
import torteza.core.NodeTemplate;

/**
 * Library event; getNodeTemplate returns null when built with the one-argument constructor.
 */
public class LibraryEvent extends EventObject {

	private static final long serialVersionUID = 8963901366046050911L;
	private NodeTemplate t;
	
	public LibraryEvent(Library source, NodeTemplate t) {
		super(source);
		this.t = t;
	}
	
	public LibraryEvent(Library source) {
		super(source);
		t = null;
	}
	
	// getter methods 
	public NodeTemplate getNodeTemplate() {  return this.t; }

}
