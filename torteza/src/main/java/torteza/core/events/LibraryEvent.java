/*
 * Event object whose source is a Library, carrying the NodeTemplate involved, or null when it is
 * built from the source alone.
 */
package torteza.core.events;

import java.util.EventObject;

import torteza.core.Library;
import torteza.core.NodeTemplate;

public class LibraryEvent extends EventObject {

	private static final long serialVersionUID = 8963901366046050911L;
	private NodeTemplate nodeTemplate;
	
	public LibraryEvent(Library source, NodeTemplate nodeTemplate) {
		super(source);
		this.nodeTemplate = nodeTemplate;
	}
	
	/**
	 * Leaves the template null, so getNodeTemplate returns null for events built this way.
	 */
	public LibraryEvent(Library source) {
		super(source);
		nodeTemplate = null;
	}
	
	// getter methods 
	public NodeTemplate getNodeTemplate() {  return this.nodeTemplate; }

}
