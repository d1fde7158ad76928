/*
 * Checked exception whose one constructor takes a message string.
 */
package torteza.core.exceptions;

public class NodeInstantiationException extends Exception {

	private static final long serialVersionUID = 5168328755338348919L;
	
	public NodeInstantiationException(String message) {
		super(message);
	}
	
}
