package torteza.net.converters;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.mail.Message;

import torteza.core.Converter;
import torteza.core.exceptions.ConverterException;

/** This class provides an automatic conversion from a Message into a String */
public class Message2String extends Converter {
	public String convert(Object object) throws ConverterException {
		try {
			// Get the input stream associated to the message
			Message message = (Message)object; 
			InputStream stream = message.getInputStream();
			
			// Read the entire message
			ByteArrayOutputStream content = new ByteArrayOutputStream(65536);
			byte[] buffer = new byte[65536];
			int len;
			// Reads 64 KB at a time; the output grows past 65536 bytes as needed, and toString
			// decodes with the platform default charset.
			try (stream) {
				while ((len = stream.read(buffer)) > 0)
					content.write(buffer,0,len);
			}

			// Generate the string from the stream
			return content.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			// Every failure, including an input that is not a Message, ends here as a
			// ConverterException.
			throw new ConverterException("Invalid message ("+ex.getMessage()+").");
		}
	}

	public Class<?> getFrom() {
		return (Message.class);
	}

	public Class<?> getTo() {
		return (String.class);
	}
}
