/*
 * Callback interface for a pin being renamed, changing object class, opening, closing, becoming
 * empty or receiving data, each handed a PinEvent.
 */
package torteza.core.listeners;

import java.util.EventListener;

import torteza.core.events.PinEvent;

public interface PinListener extends EventListener {

	public void pinRenamed(PinEvent e);
	public void pinObjectClassChanged(PinEvent e);
	public void pinOpened(PinEvent e);
	public void pinClosed(PinEvent e);
	public void pinEmpty(PinEvent e);
	public void pinData(PinEvent e);

}
