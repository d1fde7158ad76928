/*
 * Checked exception that can only be built from a message string.
 */
package torteza.core.exceptions;

public class ConverterException extends Exception {

	private static final long serialVersionUID = 3402362250523548571L;

	public ConverterException(String message) {
		super(message);
	}
	
}
