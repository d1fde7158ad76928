package torteza.core;

import java.io.Serializable;
import java.net.URL;

import torteza.core.exceptions.NodeInstantiationException;

/**
 * Holds a node class for instantiation when needed.
 */
public class NodeClass implements NodeTemplate, Serializable {

	// *****************************
	// *** INSTANCE VARIABLES
	// *****************************
	private static final long serialVersionUID = -4622022579416973905L;
	Library library;
	private String name;
	private String description;
	private URL iconUrl;
	private String helpId;
	private Class<? extends Node> clazz;

	/**
	 * Creates a new node class.
	 */
	public NodeClass(String name, String description, URL iconUrl, Class<? extends Node> clazz) {
		library = null;
		this.name = name;
		this.description = description;
		this.iconUrl = iconUrl;
		// clazz must not be null. The help ID is the canonical class name, which is null for
		// anonymous and local classes.
		this.helpId = clazz.getCanonicalName();
		this.clazz = clazz;
	}

	/**
	 * Returns the node's class.
	 */
	public Class<? extends Node> getClazz() {
		return clazz;
	}

	/**
	 * Returns the node name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the node description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the icon used by this node.
	 */
	public URL getIconUrl() {
		return iconUrl;
	}

	/**
	 * Returns the help ID of the help page about this node.
	 */
	public String getHelpId() {
		return helpId;
	}

	/**
	 * Returns a node's library.
	 */
	public Library getLibrary() {
		return library;
	}
	
	public String getTemplateName() {
		return getName();
	}
		
	public String getTemplateDescription() {
		return getDescription();
	}

	public URL getTemplateIconUrl() {
		return getIconUrl();
	}

	public String getTemplateHelpId() {
		return getHelpId();
	}

	/**
	 * Instantiates a new node using the defined node class.
	 */
	public Node instantiateNode() throws NodeInstantiationException {
		Node node;
		try {
			// Requires an accessible no-argument constructor, and the Node constructor needs this
			// class registered in NodeClassManager. Every Throwable, Errors included, becomes
			// NodeInstantiationException with only its message.
			node = clazz.newInstance();
		} catch (Throwable ex) {
			throw new NodeInstantiationException(ex.getMessage());
		}	
		return node;
	}

}
