/*
 * Reads and writes Saveable objects as XML through XStream with a DOM driver, and deep-copies an
 * object by writing it to an XML string and reading that back.
 */
package torteza.core;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.AnyTypePermission;

import java.io.InputStream;
import java.io.OutputStream;

public class CoreUtil {
    
    public static Saveable loadXML(InputStream stream, ClassLoader classLoader) {
		XStream xStream = new XStream(new DomDriver());
		xStream.setClassLoader(classLoader);
		// Graphs hold node classes of any plug-in, so every type may be read back.
		xStream.addPermission(AnyTypePermission.ANY);
		return (Saveable) xStream.fromXML(stream);
	}
	
	public static void saveXML(OutputStream stream, Saveable saveable) {
	    XStream xStream = new XStream(new DomDriver());
		xStream.toXML(saveable, stream);
		// Runs only after toXML returns, so a failed write leaves the object marked modified.
		saveable.resetModified();
	}
    
    public static <T> T copy(T object, ClassLoader classLoader) {
        XStream xStream = new XStream(new DomDriver());
		// The given loader lets classes from plug-ins be found when reading back.
		xStream.setClassLoader(classLoader);
		xStream.addPermission(AnyTypePermission.ANY);
		return (T) xStream.fromXML(xStream.toXML(object));
    }
}
