/*
 * Checked exception that can only be built from a message string.
 */
package torteza.core.exceptions;

public class NodeInitException extends Exception {

	private static final long serialVersionUID = -1896445147468240177L;

	public NodeInitException(String message) {
		super(message);
	}
	
}
