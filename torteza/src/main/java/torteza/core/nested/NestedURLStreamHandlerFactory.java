package torteza.core.nested;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Utility class to allow nested jar URLs like <code>nested:http://w/a.jar|x.class</code>
 */
public class NestedURLStreamHandlerFactory implements URLStreamHandlerFactory {
	
	public URLStreamHandler createURLStreamHandler(String protocol) {
		if (protocol.equals("nested")) {
			return new NestedURLStreamHandler();
		}
		else {
			// Returning null lets the JVM use its default handler for every other protocol.
			return null;
		}
	}
}
