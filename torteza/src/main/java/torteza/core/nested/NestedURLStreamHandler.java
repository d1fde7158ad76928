package torteza.core.nested;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * A utility class similar to the default jar URL handling to support nested jar URLs.
 */
public class NestedURLStreamHandler extends URLStreamHandler {

	/**
	 * Each connection reparses its URL when its input stream is opened.
	 */
	protected URLConnection openConnection(URL u) throws IOException {
		return new NestedURLConnection(u);
	}

}
