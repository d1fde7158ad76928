/*
 * Checked base type for the pin read and write exceptions, with only the implicit no-argument
 * constructor.
 */
package torteza.core.exceptions;

public class PinException extends Exception {

	private static final long serialVersionUID = -3346681915139971259L;
	
}
