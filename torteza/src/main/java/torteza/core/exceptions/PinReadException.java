/*
 * Subclass of PinException, so a handler for PinException also catches it; only the implicit
 * constructor exists.
 */
package torteza.core.exceptions;

public class PinReadException extends PinException {

	private static final long serialVersionUID = -3692794410514220275L;

}
