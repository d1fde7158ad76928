/*
 * Checked exception that can be created either with a message or with none.
 */
package torteza.core.exceptions;

public class PluginException extends Exception {


	private static final long serialVersionUID = 8763502554067372821L;

	public PluginException(String message) {
		super(message);
	}
	
	public PluginException() {
		super();
	}
	
	
}
