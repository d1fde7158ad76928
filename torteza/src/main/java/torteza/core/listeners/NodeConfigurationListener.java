/*
 * Single callback that receives a NodeConfigurationEvent when a node configuration changes.
 */
package torteza.core.listeners;

import java.util.EventListener;

import torteza.core.events.NodeConfigurationEvent;

public interface NodeConfigurationListener extends EventListener {

	public void nodeConfigurationChanged(NodeConfigurationEvent e);

}
