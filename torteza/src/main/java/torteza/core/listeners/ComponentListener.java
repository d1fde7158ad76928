/*
 * Callback interface for component lifecycle events (starting, started and stopped) and for a
 * component's thread starting or stopping, each receiving a ComponentEvent.
 */
package torteza.core.listeners;

import java.util.EventListener;

import torteza.core.events.ComponentEvent;

public interface ComponentListener extends EventListener {

	public void componentStarting(ComponentEvent e);
	public void componentStarted(ComponentEvent e);
	public void componentStopped(ComponentEvent e);
	public void componentThreadStarted(ComponentEvent e);
	public void componentThreadStopped(ComponentEvent e);

}
