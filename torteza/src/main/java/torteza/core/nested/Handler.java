package torteza.core.nested;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * A utility class to register the nested url handler, a handler for nested jar file urls.
 */
public class Handler extends URLStreamHandler {

	// set once register() has installed the nested handler factory
	private static boolean registered = false;

	/**
	 * Check if a nested URLStreamHandler was already registered to the system.
	 * @return A boolean value pending the state.
	 */
	public static boolean isRegistered() {
		return registered;
	}
	
	/**
	 * Registers the nested URL Stream Handler to the system.
	 * Under the hood, this calls <code>URL.setURLStreamHandlerFactory(new NestedURLStreamHandlerFactory());</code>
	 */
	public static void register() {
		// The JVM accepts a factory only once; a second call throws an Error before registered is
		// set.
		URL.setURLStreamHandlerFactory(new NestedURLStreamHandlerFactory());
		registered = true;
	}
	
	/**
	 * This lets the class also serve as the nested protocol handler itself.
	 */
	protected URLConnection openConnection(URL u) throws IOException {
		return new NestedURLConnection(u);
	}

}
