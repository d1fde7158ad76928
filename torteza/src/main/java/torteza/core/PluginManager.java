package torteza.core;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import torteza.core.exceptions.PluginException;
import torteza.core.nested.NestedURL;

/**
 * Loads the plug-in jars a plug-in list names, each with a class loader of its own, and offers
 * one class loader through which the classes of all plug-ins resolve.
 */
public class PluginManager {

	/** The descriptor each plug-in jar carries at its root. */
	public static final String DESCRIPTOR = "plugin.xml";

	private static Vector<Plugin> plugins = new Vector<Plugin>();
	private static GlobalClassLoader globalClassLoader = null;
	private static Logger logger = Logger.getLogger("torteza.core.plugin");

	/**
	 * Loads every plug-in that the resource lists; the resource and the plug-in jars are found
	 * through the given class loader. A plug-in that cannot be loaded is logged and skipped.
	 */
	public static void loadPlugins(ClassLoader classLoader, String resource) throws PluginException {
		if (classLoader == null || resource == null)
			throw new IllegalArgumentException();
		logger.setLevel(Level.ALL);
		URL listUrl = classLoader.getResource(resource);
		if (listUrl == null)
			throw new PluginException("Cannot locate " + resource + ".");
		if (globalClassLoader == null)
			globalClassLoader = new GlobalClassLoader(classLoader);
		NodeList list = parse(listUrl).getElementsByTagName("plugin");
		for (int i = 0; i < list.getLength(); i++) {
			String src = ((Element) list.item(i)).getAttribute("src");
			try {
				loadPlugin(classLoader, src);
			} catch (Exception ex) {
				logger.warning("Cannot load plug-in " + src + " (" + ex.getMessage() + ").");
			}
		}
	}

	private static void loadPlugin(ClassLoader classLoader, String src) throws Exception {
		URL jarUrl = classLoader.getResource(src);
		if (jarUrl == null)
			throw new PluginException("Cannot locate " + src + ".");
		// A jar inside another jar is read through the nested: handler.
		if (jarUrl.getProtocol().equals("jar"))
			jarUrl = new NestedURL(jarUrl).toURL();
		URLClassLoader pluginClassLoader = new URLClassLoader(new URL[] { jarUrl }, classLoader);
		URL descriptorUrl = pluginClassLoader.findResource(DESCRIPTOR);
		if (descriptorUrl == null)
			throw new PluginException("No " + DESCRIPTOR + " in " + src + ".");
		Element descriptor = parse(descriptorUrl);
		Plugin plugin = new Plugin(descriptor.getAttribute("name"), Double.valueOf(descriptor.getAttribute("version")));
		plugin.classLoader = pluginClassLoader;
		// Registered first, so the global class loader finds the plug-in's node classes.
		addPlugin(plugin);
		NodeList libraries = descriptor.getElementsByTagName("library");
		for (int i = 0; i < libraries.getLength(); i++)
			plugin.addLibrary(LibraryManager.loadLibrary(pluginClassLoader, (Element) libraries.item(i)));
		NodeList converters = descriptor.getElementsByTagName("converter");
		for (int i = 0; i < converters.getLength(); i++)
			ConverterManager.loadConverter((Element) converters.item(i)).plugin = plugin;
		logger.info("Plug-in " + plugin.getName() + " " + plugin.getVersion() + " loaded.");
	}

	private static Element parse(URL url) throws PluginException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url.toString()).getDocumentElement();
		} catch (Exception ex) {
			throw new PluginException("Cannot parse " + url + ": " + ex.getMessage() + ".");
		}
	}

	public static void addPlugin(Plugin plugin) {
		plugins.add(plugin);
	}

	public static Enumeration<Plugin> enumeratePlugins() {
		return plugins.elements();
	}

	public static int getPluginCount() {
		return plugins.size();
	}

	/**
	 * Returns the class loader through which the classes of every plug-in resolve; before any
	 * plug-in list is loaded, the program's own.
	 */
	public static ClassLoader getGlobalClassLoader() {
		if (globalClassLoader == null)
			return PluginManager.class.getClassLoader();
		return globalClassLoader;
	}

	/**
	 * Asks its parent first, then each plug-in's class loader in turn.
	 */
	private static class GlobalClassLoader extends ClassLoader {

		GlobalClassLoader(ClassLoader parent) {
			super(parent);
		}

		@Override
		protected Class<?> findClass(String name) throws ClassNotFoundException {
			for (Plugin plugin : plugins)
				if (plugin.getClassLoader() != null)
					try {
						return plugin.getClassLoader().loadClass(name);
					} catch (ClassNotFoundException ex) {
					}
			throw new ClassNotFoundException(name);
		}
	}
}
