/*
 * Subclass of PinException, so a handler for PinException also catches it; only the implicit
 * constructor exists.
 */
package torteza.core.exceptions;

public class PinWriteException extends PinException {

	private static final long serialVersionUID = 6856428415300589619L;

}
