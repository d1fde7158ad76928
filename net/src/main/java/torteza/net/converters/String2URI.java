package torteza.net.converters;

import java.io.File;
import java.net.URI;

import torteza.core.Converter;
import torteza.core.exceptions.ConverterException;

/** This class provides an automatic conversion from a String into an URI */
public class String2URI extends Converter {
	public URI convert(Object object) throws ConverterException {
		URI ret = null;
		
		try {
			// First try to resolve the string directly into an URI
			ret = new URI((String)object);
		} catch (Exception ex) {
			try {
				// If it fails, check if the string is a pathname
				File file = new File((String)object);
				// Only absolute paths are accepted, keeping the result independent of the working
				// directory.
				if (file.isAbsolute()) 	ret = file.toURI();
				else						throw (new IllegalArgumentException());
			} catch (Exception ex2) {
				throw new ConverterException("Invalid URI.");
			}
		}
		
		return ret;
	}

	public Class<?> getFrom() {
		return (String.class);
	}

	public Class<?> getTo() {
		return (URI.class);
	}
}
