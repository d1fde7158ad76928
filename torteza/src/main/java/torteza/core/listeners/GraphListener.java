/*
 * Callback interface for a graph being renamed, its start and stop stages, and its thread starting
 * or stopping, each handed a GraphEvent.
 */
package torteza.core.listeners;

import java.util.EventListener;

import torteza.core.events.GraphEvent;

public interface GraphListener extends EventListener {

	public void graphRenamed(GraphEvent e);
	public void graphStarting(GraphEvent e);
	public void graphStarted(GraphEvent e);
	public void graphStopped(GraphEvent e);
	public void graphThreadStarted(GraphEvent e);
	public void graphThreadStopped(GraphEvent e);

}
