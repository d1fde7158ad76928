package torteza.semweb.converters;

import com.hp.hpl.jena.graph.Triple;

import torteza.core.Converter;
import torteza.core.exceptions.ConverterException;

/** 
 * <p>Converts a String to a Jena Triple (if possible).</p>
 * 
 */
public class String2Triple extends Converter
{

    /* (non-Javadoc)
     * @see torteza.core.Converter#convert(java.lang.Object)
     */
    public Triple convert(Object object) throws ConverterException
    {
	try
	{
	    // A non-String input fails the cast, and any parse error or null result is reported as the
	    // same ConverterException.
	    Triple ret = Triple.create((String) object);
	    if (ret != null) return ret;
	    else throw new Exception();
	}
	catch (Exception ex)
	{
	    throw new ConverterException("Invalid triple format.");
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
	return Triple.class;
    }

}
