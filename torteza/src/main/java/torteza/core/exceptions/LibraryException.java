/*
 * Checked exception that can be created either with a message or with none.
 */
package torteza.core.exceptions;

public class LibraryException extends Exception {


	private static final long serialVersionUID = -282692986006278610L;

	public LibraryException(String message) {
		super(message);
	}
	
	public LibraryException() {
		super();
	}
	
}
