package torteza.semweb.converters;

import com.hp.hpl.jena.graph.Node;

import java.net.URI;

import torteza.core.Converter;
import torteza.core.exceptions.ConverterException;

/** 
 * <p>Converts a URI to a Jena Node (if possible).</p>
 * 
 */
public class URI2Node extends Converter
{
   
    /* (non-Javadoc)
     * @see torteza.core.Converter#convert(java.lang.Object)
     */
    public Node convert(Object object) throws ConverterException
    {
	try
	{
	    // The URI is parsed through its string form. A non-URI input or a null result ends in the
	    // same ConverterException.
	    Node ret = Node.create(((URI) object).toString());
	    if (ret != null) return ret;
	    else throw new Exception();		    
	}
	catch (Exception ex)
	{
	    throw new ConverterException("Invalid URI.");
	}
    }

    /* (non-Javadoc)
     * @see torteza.core.Converter#getFrom()
     */
    public Class<?> getFrom()
    {
	return URI.class;
    }
    
    /* (non-Javadoc)
     * @see torteza.core.Converter#getTo()
     */
    public Class<?> getTo()
    {
	return Node.class;
    }

}
