/*
 * Callback interface for node templates being added to or removed from a library, each handed a
 * LibraryEvent.
 */
package torteza.core.listeners;

import java.util.EventListener;

import torteza.core.events.LibraryEvent;

public interface LibraryListener extends EventListener {

	public void libraryAddedNodeTemplate(LibraryEvent e);
	public void libraryRemovedNodeTemplate(LibraryEvent e);

}
