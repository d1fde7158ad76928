package torteza.net.converters;

import javax.mail.Address;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import torteza.core.Converter;
import torteza.core.exceptions.ConverterException;

/** This class provides an automatic conversion from a String into an Address (i.e. creates an InternetAddress from
    a string containing the address itself */
public class String2Address extends Converter {
	public Address convert(Object object) throws ConverterException {
		try {
			return (new InternetAddress((String)object));
		} catch (AddressException e) {
			throw new ConverterException("Invalid address.");
		}
	}

	public Class<?> getFrom() {
		return (String.class);
	}

	public Class<?> getTo() {
		return (Address.class);
	}
}
