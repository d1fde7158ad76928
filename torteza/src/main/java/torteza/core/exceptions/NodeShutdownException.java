/*
 * Checked exception whose one constructor takes a message string.
 */
package torteza.core.exceptions;

public class NodeShutdownException extends Exception {

	private static final long serialVersionUID = -5310353953451466388L;

	public NodeShutdownException(String message) {
		super(message);
	}
	
}
