package torteza.semweb.converters;

import com.hp.hpl.jena.graph.Node;

import java.net.URI;

import torteza.core.Converter;
import torteza.core.exceptions.ConverterException;

/** 
 * <p>Converts a Jena Node to a URI (if possible).</p>
 * 
 */
public class Node2URI extends Converter
{

    /* (non-Javadoc)
     * @see torteza.core.Converter#convert(java.lang.Object)
     */
    public URI convert(Object object) throws ConverterException
    {
	// A non-Node input, a node without a URI, or a string that java.net.URI rejects all end up as
	// the same ConverterException.
	try
	{
	    return new URI(((Node) object).getURI());
	}
	catch (Exception ex)
	{
	    throw new ConverterException("Node has no URI.");
	}
    }

    /* (non-Javadoc)
     * @see torteza.core.Converter#getFrom()
     */
    public Class<?> getFrom()
    {
	return Node.class;
    }
    
    /* (non-Javadoc)
     * @see torteza.core.Converter#getTo()
     */
    public Class<?> getTo()
    {
	return URI.class;
    }

}
