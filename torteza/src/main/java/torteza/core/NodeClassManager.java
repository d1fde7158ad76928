package torteza.core;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Element;

import torteza.core.exceptions.PluginException;

/**
 * The NodeClassManager manages node definitions. A node definition is
 * loaded from a plugin declaration while a node is instantiated from
 * a node definition when a component is added to a network.
 */
public class NodeClassManager {
	
	// *****************************
	// *** STATIC VARIABLES
	// *****************************	
	private static Hashtable<Class<?>, NodeClass> nodeClasses = new Hashtable<Class<?>, NodeClass>();
	
	// *****************************
	// *** STATIC METHODS
	// *****************************
	
	/*
	 * Reads name, description, and class definition from XML Element.
	 */
	static NodeClass loadNodeClass(ClassLoader classLoader, Element element) throws PluginException {
		if (classLoader == null || element == null)
			throw new IllegalArgumentException();
		
		String clazzName;
		Class<? extends Node> clazz;
		try {
			clazzName = element.getAttribute("class");
		} catch (Exception ex) {
			throw new PluginException("Missing class attribute.");
		}
		
		try {
			// Loaded through the global plugin class loader, not classLoader, which serves only
			// the icon. asSubclass rejects classes that do not extend Node; that failure is
			// reported as a PluginException too.
			clazz = PluginManager.getGlobalClassLoader().loadClass(clazzName).asSubclass(Node.class);
		} catch (Throwable ex) {						
			throw new PluginException("Cannot find node class: " + clazzName + " (" + ex.getMessage() + ").");
		}
		
		String name;
		try {
			// A missing element makes item(0) null; the resulting exception leaves name null.
			name = element.getElementsByTagName("name").item(0).getTextContent();
		} catch (Exception ex) {
			name = null;
		}
		
		String description;
		try {
			description = element.getElementsByTagName("description").item(0).getTextContent();
		} catch (Exception ex) {
			description = null;
		}
		
		URL iconUrl;
		try {
			String iconSrc = 
				element.getElementsByTagName("icon").item(0).getAttributes().getNamedItem("src").getNodeValue();
			// The icon path is resolved through the plugin's own class loader; only a missing
			// element or attribute is caught.
			iconUrl = classLoader.getResource(iconSrc);
		} catch (NullPointerException ex) {
			iconUrl = null;
		}
		
		NodeClass nodeClass = new NodeClass(name, description, iconUrl, clazz);
		addNodeClass(nodeClass);
		return nodeClass;		
	}
	
	/* 
	 * Adds a NodeClass to the NodeClassManager.
	 */
	public static void addNodeClass(NodeClass nodeClass) {
		// Keyed by the Java class, so registering the same class again replaces the earlier entry.
		nodeClasses.put(nodeClass.getClazz(), nodeClass);
	}
	
	/*
	 * Returns the number of registered node classes.
	 */
	public static int getNodeClassCount() {
		return nodeClasses.size();
	}
	
	/*
	 * Returns the NodeClass object that correspondes to a given Node class.
	 */
	public static NodeClass findNodeClass(Class<?> clazz) {
		// Null for classes that were never registered.
		return nodeClasses.get(clazz);
	}
	
	/*
	 * Returns an enumeration of all registered node classes.
	 */
	public static Enumeration<NodeClass> enumerateNodeClasses() {
		return nodeClasses.elements();
	}
			
}
