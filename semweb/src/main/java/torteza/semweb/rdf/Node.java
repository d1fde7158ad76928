/*
 * Keeps a node string in the configuration that can be edited through a dialog, parses it into a
 * Jena graph node in init, and writes that node once per execute. A string that does not parse
 * fails init, so execute only runs with a parsed node.
 */
package torteza.semweb.rdf;

import java.awt.Component;

import javax.swing.JOptionPane;

import torteza.core.DataObject;
import torteza.core.OutputPin;
import torteza.core.exceptions.NodeConfigurationException;
import torteza.core.exceptions.NodeInitException;
import torteza.core.exceptions.NodeRuntimeException;
import torteza.core.exceptions.NodeShutdownException;
import torteza.core.exceptions.PinWriteException;

/** 
 * <p>Outputs a Jena graph node according to the node string
 * specified by the user.</p> 
 *
 */
public class Node extends torteza.core.Node
{

    private static final long serialVersionUID = -7941877438633479164L;

    private transient com.hp.hpl.jena.graph.Node node;

    private OutputPin outputNode;

    /**
     * <p>Creates the node.</p>
     */
    public Node()
    {
	configuration.put("Node", "");
	outputNode = new OutputPin("Node", com.hp.hpl.jena.graph.Node.class);
	addPin(outputNode);
    }

    /* (nicht-Javadoc)
    * @see torteza.core.Node#configure()
    */
    public void configure(Component parent) throws NodeConfigurationException
    {
        // The dialog is pre-filled with the stored string; cancelling returns null and leaves the
        // configuration unchanged.
        String string = JOptionPane.showInputDialog(parent, "String: ",
	    configuration.getString("Node"));
	if (string != null)
	    configuration.put("Node", string);
	else return;
    }

    /* (nicht-Javadoc)
     * @see torteza.core.Node#init()
     */
    public void init() throws NodeInitException
    {
	try
	{
	    // Both a thrown exception and a null result become the same NodeInitException, so a bad
	    // string stops the node before execute.
	    node = com.hp.hpl.jena.graph.Node.create(configuration.getString("Node"));
	    if (node == null) throw new Exception();
	}
	catch (Exception ex)
	{
	    throw new NodeInitException("Invalid node format.");
	}
    }

    /* (nicht-Javadoc)
     * @see torteza.core.Node#execute()
     */
    public void execute() throws NodeRuntimeException
    {
	try
	{
	    // There is no loop: each execute writes the same node instance once, and a failed write
	    // just returns.
	    outputNode.writeObject(new DataObject(node));
	}
	catch (PinWriteException ex)
	{
	    return;
	}
    }

    /* (nicht-Javadoc)
     * @see torteza.core.Node#shutdown()
     */
    public void shutdown() throws NodeShutdownException
    {
    }
}
