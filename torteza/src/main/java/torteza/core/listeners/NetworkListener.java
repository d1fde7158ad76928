/*
 * Callback interface for nodes and connections being added to or removed from a network, each
 * handed a NetworkEvent.
 */
package torteza.core.listeners;

import java.util.EventListener;

import torteza.core.events.NetworkEvent;

public interface NetworkListener extends EventListener {

	public void networkAddedNode(NetworkEvent e);
	public void networkRemovedNode(NetworkEvent e);
	public void networkAddedConnection(NetworkEvent e);
	public void networkRemovedConnection(NetworkEvent e);

}
