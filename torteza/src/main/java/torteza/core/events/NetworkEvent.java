package torteza.core.events;

import java.util.EventObject;

import torteza.core.Connection;
import torteza.core.Network;
import torteza.core.Node;

/**
 * Network event; at most one of node and connection is set, and the other stays null.
 */
public class NetworkEvent extends EventObject {

	private static final long serialVersionUID = -7364040917667283547L;
	private Node n; private Connection c;
	
	public NetworkEvent(Network source, Node n) {
		super(source);
		this.n = n;
		c = null;
	}
	
	public NetworkEvent(Network source, Connection c) {
		super(source);
		n = null;
		this.c = c;
	}
	
	public NetworkEvent(Network source) {
		super(source);
		n = null;
		c = null;
	}
	
	// getter methods 
	public Node getNode() {  return this.n; }
	public Connection getConnection() {  return this.c; }

}
