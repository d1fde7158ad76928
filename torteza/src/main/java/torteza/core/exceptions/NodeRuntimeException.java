/*
 * Checked exception despite its name, because it extends Exception and not RuntimeException.
 */
package torteza.core.exceptions;

public class NodeRuntimeException extends Exception {

	private static final long serialVersionUID = -1896445147468240177L;

	public NodeRuntimeException(String message) {
		super(message);
	}
	
}
