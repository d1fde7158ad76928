package torteza.core;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;

import torteza.core.exceptions.PluginException;

/**
 * The node manager provides all nodes in libraries that were loaded. When a
 * network is instantiated, this class or rather instances of this class
 * should be asked for instantiated nodes that will then be added to the network.
 */
public class NodeManager {
	
	// *****************************
	// *** STATIC VARIABLES
	// *****************************
	private static Vector<Node> nodes = new Vector<Node>();
	
	// *****************************
	// *** STATIC METHODS
	// *****************************
	public static Node loadNode(URL nodeUrl) throws PluginException {
		if (nodeUrl == null)
			throw new IllegalArgumentException();
		
		Node node;
		try {
			InputStream stream = nodeUrl.openConnection().getInputStream();
			// Parsed through the global plugin class loader; any failure, including a document
			// that is not a Node, becomes a PluginException.
			node = (Node) CoreUtil.loadXML(stream, PluginManager.getGlobalClassLoader());
		} catch (Throwable ex) {
			throw new PluginException("Cannot read node: " + ex.getMessage() + ".");
		}
		// Only nodes that loaded successfully are registered.
		addNode(node);
		
		return node;		
	}
	
	/*
	 * Reads a path to a node file and loads this node file.
	 */
	static Node loadNode(ClassLoader classLoader, Element element) throws PluginException {
		if (classLoader == null || element == null)
			throw new IllegalArgumentException();
				
		String nodeSrc = element.getAttribute("src");
		if (nodeSrc.isEmpty())
			throw new PluginException("No location for node found.");
		// The path is resolved through the plugin's own class loader, while the node is read
		// through the global one.
		URL nodeUrl = classLoader.getResource(nodeSrc);
		if (nodeUrl == null)
			throw new PluginException("Cannot locate " + nodeSrc + ".");
				
		return loadNode(nodeUrl);
	}
	
	/* 
	 * Adds a Node to the NodeManager.
	 */
	public static void addNode(Node node) {
		// No duplicate check: adding the same node twice lists it twice.
		nodes.add(node);
	}
	
	/*
	 * Returns the number of loaded nodes.
	 */
	public static int getNodeCount() {
		return nodes.size();
	}
	
	/*
	 * Returns an enumeration of all loaded nodes.
	 */
	public static Enumeration<Node> enumerateNodes() {
		return nodes.elements();
	}
	
	
}
