package torteza.core;

import java.net.URL;

import torteza.core.exceptions.NodeInstantiationException;

/**
 * This interface represents a node template, such as a NodeClass. A new Node
 * can be created from a NodeTemplate with the instantiateNode() method.
 */
public interface NodeTemplate {

	/**
	 * Returns the name of the node.
	 */
	String getTemplateName();

	/**
	 * Gets a description of the node.
	 */
	String getTemplateDescription();

	/**
	 * Returns the icon used by this node.
	 */
	URL getTemplateIconUrl();

	/**
	 * Returns the help ID of the help page about this node.
	 */
	String getTemplateHelpId();

	/**
	 * Returns a node's library.
	 */
	Library getLibrary();
		
	/**
	 * Instantiates a new node using the defined node class.
	 */
	Node instantiateNode() throws NodeInstantiationException;

}
