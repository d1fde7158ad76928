/*
 * Checked exception whose one constructor takes a message string.
 */
package torteza.core.exceptions;

public class NodeConfigurationException extends Exception {

	private static final long serialVersionUID = 9170012983212201287L;
	
	public NodeConfigurationException(String message) {
		super(message);
	}
	
}
