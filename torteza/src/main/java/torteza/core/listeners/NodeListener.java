/*
 * Callback interface for node renames, description changes, pins added or removed, start and stop,
 * and exceptions raised or cleared; an implementer must provide all eight methods.
 */
package torteza.core.listeners;

import java.util.EventListener;

import torteza.core.events.NodeEvent;

public interface NodeListener extends EventListener {

	public void nodeRenamed(NodeEvent e);
	public void nodeDescriptionChanged(NodeEvent e);
	public void nodeAddedPin(NodeEvent e);
	public void nodeRemovedPin(NodeEvent e);
	public void nodeStarted(NodeEvent e);
	public void nodeStopped(NodeEvent e);
	public void nodeException(NodeEvent e);
	public void nodeExceptionCleared(NodeEvent e);

}
