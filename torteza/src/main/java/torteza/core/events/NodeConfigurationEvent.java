/*
 * Event object whose source is a NodeConfiguration, carrying the key string that was passed in,
 * stored as given.
 */
package torteza.core.events;

import java.util.EventObject;

import torteza.core.NodeConfiguration;

public class NodeConfigurationEvent extends EventObject {

	private static final long serialVersionUID = -6509138838504101048L;
	private String key;
	
	public NodeConfigurationEvent(NodeConfiguration source, String key) {
		super(source);
		this.key = key;
	}
	
	// getter methods 
	public String getKey() { return this.key; }

}
