/*
 * Wraps one NodeTemplate for clipboard or drag-and-drop transfer, either as a JVM-local object
 * reference whose flavor names NodeTemplate's class, or as its template name in the string flavor.
 * Each of the three methods builds that object flavor anew from the same MIME string. If the class
 * cannot be resolved, the flavor list and support check fall back to strings alone, while
 * getTransferData returns null for any requested flavor.
 */
package torteza.ide.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import torteza.core.NodeTemplate;

//
// Transferable for NodeTemplates.
//

public class NodeTemplateTransferable implements Transferable
{
    private NodeTemplate nodeTemplate;

    public NodeTemplateTransferable(NodeTemplate nodeTemplate)
    {
        this.nodeTemplate = nodeTemplate;
    }

    public Object getTransferData(DataFlavor flavor)
        throws UnsupportedFlavorException
    {
        // Built per call from a fixed MIME string, so it equals any flavor a drop target builds
        // from the same string.
        DataFlavor nodeTemplateFlavor =
            null;
        try {
            nodeTemplateFlavor =
                new DataFlavor(
                    "application/x-java-jvm-local-objectref;class=" +
                    NodeTemplate.class.getCanonicalName());
        }
        catch (ClassNotFoundException ex)
        {
            // This null covers every requested flavor, the string flavor included, instead of
            // throwing UnsupportedFlavorException.
            return null;
        }

        if (flavor.equals(nodeTemplateFlavor))
            return nodeTemplate;
        else if (flavor.equals(DataFlavor.stringFlavor))
            return nodeTemplate.getTemplateName();
        else
            throw new UnsupportedFlavorException(flavor);
    }

    public DataFlavor[] getTransferDataFlavors()
    {
        DataFlavor nodeTemplateFlavor;
        try {
            nodeTemplateFlavor =
                new DataFlavor(
                    "application/x-java-jvm-local-objectref;class=" +
                    NodeTemplate.class.getCanonicalName());
        }
        catch (ClassNotFoundException ex)
        {
            // With the class unresolved, only the string flavor is advertised, matching
            // isDataFlavorSupported below.
            return new DataFlavor[] {
                DataFlavor.stringFlavor,
            };
        }

        return new DataFlavor[] {
            nodeTemplateFlavor,
            DataFlavor.stringFlavor,
        };
    }

    public boolean isDataFlavorSupported(DataFlavor flavor)
    {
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
        if (flavor.equals(nodeTemplateFlavor) ||
            flavor.equals(DataFlavor.stringFlavor)) {
            return true;
        }

        // Not.
        return false;
    }
}

// End of file.
