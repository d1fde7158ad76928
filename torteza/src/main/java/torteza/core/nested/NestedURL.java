package torteza.core.nested;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * A URL with nested URL locations.</br>
 * <p>
 * The URL has the form <code>nested:&lt;base&gt;|&lt;path&gt;</code>, where the path is looked up inside the base.
 * </p>
 * Example:
 * <blockquote>
 * <pre>
 * URL base = new URL("http://example.com/doc/index.html");
 * URL url = new NestedURL(base, "foo.txt").toURL();
 * </pre>
 * </blockquote>
 */
public class NestedURL {

	private URL url;
	
	public NestedURL(URL base, String path) throws MalformedURLException {
		// Encoding turns any '|' in the path into %7C, so the last '|' marks the separator. This
		// fails unless a nested handler is registered.
		url = new URL("nested:" + base.toString() + "|" + encode(path));
	}
	
	public NestedURL(URL url) throws MalformedURLException {
		
		final String protocol = url.getProtocol();
		if (protocol.equals("nested")) {
			if (url.toString().indexOf("|") == -1) {
				throw new MalformedURLException();
			}
			this.url = url;
		}
		else if (protocol.equals("jar")) {
			String urlString = url.toString();
			// For example, jar:file:/a.jar!/b/c.class becomes nested:file:/a.jar|b/c.class; only
			// the first '!/' is converted.
			urlString = urlString.replaceFirst("jar:", "nested:").replaceFirst("!/", "|");
			this.url = new URL(urlString);
		}
		else {
			throw new MalformedURLException();
		}
	}

	public URL toURL() {
		return url;
	}
	
	public URL getBase() {
		// Drops the 7-character 'nested:' prefix before splitting at the last '|'.
		String resource = url.toString().substring("nested".length() + 1);
		try {
			return new URL(resource.substring(0, resource.lastIndexOf("|")));
		}
		catch (MalformedURLException e) {
			return null;
		}
	}
	
	public String getPath() {
		// The file part leaves out a #ref, which the JDK's jar handler appends when it opens a
		// nested jar.
		String resource = url.getFile();
		return decode(resource.substring(resource.lastIndexOf("|") + "|".length()));
	}
	
    public String toString() {
    	return url.toString();
    }
	
    private static String encode(String s) {
        try {
	    // Spaces become %20 rather than '+', so 'a b.txt' gives 'a%20b.txt'; UTF-8 is always
	    // supported.
	    return URLEncoder.encode(s, "UTF-8").replaceAll("\\+","\\%20");
        } catch (UnsupportedEncodingException e) {
	    return null;
	}
    }
    
    private static String decode(String s) {
        try{
		return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
		return null;
	}
    }
    
}
