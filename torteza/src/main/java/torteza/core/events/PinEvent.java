/*
 * Event object carrying only its source Pin, with no extra fields or accessors.
 */
package torteza.core.events;

import java.util.EventObject;

import torteza.core.Pin;

public class PinEvent extends EventObject {

	private static final long serialVersionUID = -5887164649888928283L;

	public PinEvent(Pin source) {
		super(source);
	}

}
