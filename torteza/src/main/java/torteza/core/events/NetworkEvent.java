/*
 * Event object whose source is a Network, carrying either a Node or a Connection but never both;
 * each constructor sets the field it does not take to null.
 */
package torteza.core.events;

import java.util.EventObject;

import torteza.core.Connection;
import torteza.core.Network;
import torteza.core.Node;

public class NetworkEvent extends EventObject {

	private static final long serialVersionUID = -7364040917667283547L;
	private Node node; private Connection connection;
	
	public NetworkEvent(Network source, Node node) {
		super(source);
		this.node = node;
		connection = null;
	}
	
	public NetworkEvent(Network source, Connection connection) {
		super(source);
		node = null;
		this.connection = connection;
	}
	
	/**
	 * With only the source given, both getNode and getConnection return null.
	 */
	public NetworkEvent(Network source) {
		super(source);
		node = null;
		connection = null;
	}
	
	// getter methods 
	public Node getNode() {  return this.node; }
	public Connection getConnection() {  return this.connection; }

}
