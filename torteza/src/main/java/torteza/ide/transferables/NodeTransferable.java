/*
 * Wraps one Node for clipboard or drag-and-drop transfer in three flavors: JVM-local object
 * references for Node and for NodeTemplate, both handing back the same node, and the node's name
 * as a string. Each method rebuilds both object flavors from their MIME strings. If either class
 * cannot be resolved, getTransferData throws UnsupportedFlavorException even for the string
 * flavor, while the flavor list and support check fall back to strings alone. ComponentViewFrame's
 * transfer handler creates one for the frame's component on copy.
 */
package torteza.ide.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import torteza.core.Node;
import torteza.core.NodeTemplate;

//
// Transferable for Nodes and NodeTemplates.
//

public class NodeTransferable implements Transferable
{
    private Node node;

    public NodeTransferable(Node node)
    {
        this.node = node;
    }

    public Object getTransferData(DataFlavor flavor)
        throws UnsupportedFlavorException
    {
        // Both object flavors must build before any flavor is served; the first failure ends the
        // call.
        DataFlavor nodeFlavor = null;
        try {
            nodeFlavor =
                new DataFlavor(
                    "application/x-java-jvm-local-objectref;class=" +
                    Node.class.getCanonicalName());
        }
        catch (ClassNotFoundException ex)
        {
            throw new UnsupportedFlavorException(flavor);
        }

        DataFlavor nodeTemplateFlavor = null;
        try {
            nodeTemplateFlavor =
                new DataFlavor(
                    "application/x-java-jvm-local-objectref;class=" +
                    NodeTemplate.class.getCanonicalName());
        }
        catch (ClassNotFoundException ex)
        {
            // Either failure rejects every flavor, the string flavor included, unlike the other
            // two methods.
            throw new UnsupportedFlavorException(flavor);
        }

        // The NodeTemplate flavor returns the node itself, the same object the Node flavor gives.
        if (flavor.equals(nodeFlavor) ||
            flavor.equals(nodeTemplateFlavor))
            return node;
        else if (flavor.equals(DataFlavor.stringFlavor))
            return node.getName();
        else
            throw new UnsupportedFlavorException(flavor);
    }

    public DataFlavor[] getTransferDataFlavors()
    {
        DataFlavor nodeFlavor;
        try {
            nodeFlavor =
                new DataFlavor(
                    "application/x-java-jvm-local-objectref;class=" +
                    Node.class.getCanonicalName());
        }
        catch (ClassNotFoundException ex)
        {
            return new DataFlavor[] {
                DataFlavor.stringFlavor,
            };
        }

        DataFlavor nodeTemplateFlavor;
        try {
            nodeTemplateFlavor =
                new DataFlavor(
                    "application/x-java-jvm-local-objectref;class=" +
                    NodeTemplate.class.getCanonicalName());
        }
        catch (ClassNotFoundException ex)
        {
            // One unresolved class drops both object flavors, leaving only strings in the list.
            return new DataFlavor[] {
                DataFlavor.stringFlavor,
            };
        }

        // Three flavors in this order: Node, NodeTemplate, then string.
        return new DataFlavor[] {
            nodeFlavor,
            nodeTemplateFlavor,
            DataFlavor.stringFlavor,
        };
    }

    public boolean isDataFlavorSupported(DataFlavor flavor)
    {
        DataFlavor nodeFlavor = null;
        try {
            nodeFlavor =
                new DataFlavor(
                    "application/x-java-jvm-local-objectref;class=" +
                    Node.class.getCanonicalName());
        }
        catch (ClassNotFoundException ex)
        {
            return flavor.equals(DataFlavor.stringFlavor);
        }

        DataFlavor nodeTemplateFlavor = null;
        try {
            nodeTemplateFlavor =
                new DataFlavor(
                    "application/x-java-jvm-local-objectref;class=" +
                    NodeTemplate.class.getCanonicalName());
        }
        catch (ClassNotFoundException ex)
        {
            return flavor.equals(DataFlavor.stringFlavor);
        }

        // Supported by this transferable.
        if (flavor.equals(nodeFlavor) ||
            flavor.equals(nodeTemplateFlavor) ||
            flavor.equals(DataFlavor.stringFlavor)) {
            return true;
        }

        // Not.
        return false;
    }
}

// End of file.
