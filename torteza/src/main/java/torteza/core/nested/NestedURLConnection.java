package torteza.core.nested;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;

public class NestedURLConnection extends URLConnection {

	public NestedURLConnection(URL url) {
		super(url);
	}

	public void connect() {/*NOP*/}

	public InputStream getInputStream() throws IOException {
		final NestedURL nestedUrl = new NestedURL(url);
		// A null parent keeps the application classpath out of the lookup; a new loader is built
		// on every call and closed once the stream is open.
		try (final URLClassLoader cl = new URLClassLoader(new URL[]{nestedUrl.getBase()}, null)) {
			final URL resource = cl.getResource(nestedUrl.getPath());
			if (resource == null) {
				throw new IOException();
			}
			return resource.openStream();
		}
	}
	
}
