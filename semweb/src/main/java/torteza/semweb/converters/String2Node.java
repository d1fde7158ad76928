package torteza.semweb.converters;

import com.hp.hpl.jena.graph.Node;

import torteza.core.Converter;
import torteza.core.exceptions.ConverterException;

/** 
 * <p>Converts a String to a Jena Node (if possible).</p>
 * 
 */
public class String2Node extends Converter
{

    /* (non-Javadoc)
     * @see torteza.core.Converter#convert(java.lang.Object)
     */
    public Node convert(Object object) throws ConverterException
    {
	try
	{
	    // A non-String input fails the cast here, and Node.create parses the string in Jena's node
	    // syntax.
	    Node ret = Node.create((String) object);
	    // A null result is turned into an exception, so every failure is reported as one
	    // ConverterException.
	    if (ret != null) return ret;
	    else throw new Exception();
	}
	catch (Exception ex)
	{
	    throw new ConverterException("Invalid node format.");
	}
    }

    /* (non-Javadoc)
     * @see torteza.core.Converter#getFrom()
     */
    public Class<?> getFrom()
    {
	return String.class;
    }
    
    /* (non-Javadoc)
     * @see torteza.core.Converter#getTo()
     */
    public Class<?> getTo()
    {
	return Node.class;
    }

}
