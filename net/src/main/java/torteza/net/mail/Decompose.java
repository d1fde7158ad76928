/*
 * Splits each message read from the Message pin into sender, recipient lists, subject, body text
 * and content type, and writes each one to its own output pin. The loop in execute runs until the
 * input pin cannot be read or until none of the seven outputs accepts a value. A problem reading
 * one message is reported through temporaryException, and that message is skipped. Missing parts
 * get defaults so that every output receives a value on each pass: empty lists for recipients,
 * empty strings for subject and content type, and null for a missing sender.
 */
package torteza.net.mail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Message;
import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;

import torteza.core.DataObject;
import torteza.core.InputPin;
import torteza.core.Node;
import torteza.core.OutputPin;
import torteza.core.exceptions.ConverterException;
import torteza.core.exceptions.NodeInitException;
import torteza.core.exceptions.NodeRuntimeException;
import torteza.core.exceptions.NodeShutdownException;
import torteza.core.exceptions.PinReadException;
import torteza.core.exceptions.PinWriteException;

/** This node provides a template for decomposing a message */
public class Decompose extends Node {
	private static final long serialVersionUID = -8846951509456234851L;
	
	private InputPin inputMessage;					// Input message
	
	private OutputPin outputFrom;					// Sender
	private OutputPin outputTo;					// Recipients (TO)
	private OutputPin outputCc;					// Recipients (CC)
	private OutputPin outputBcc;					// Recipients (BCC)
	private OutputPin outputSubject;				// Subject
	private OutputPin outputContent;				// Content
	private OutputPin outputContentType;			// Content type
	
	/** Creates a new Decompose node */
	public Decompose() {
		// Generate input pins
		inputMessage = new InputPin("Message",Message.class);
		
		// Generate output pins
		outputFrom = new OutputPin("From",javax.mail.Address.class);
		// Recipient outputs carry Lists of javax.mail.Address, the same form the recipient pins of
		// Compose expect.
		outputTo = new OutputPin("To",List.class);
		outputCc = new OutputPin("Cc",List.class);
		outputBcc = new OutputPin("Bcc",List.class);
		outputSubject = new OutputPin("Subject",String.class);
		outputContent = new OutputPin("Content",Object.class);
		outputContentType = new OutputPin("Content Type",String.class);
		
		// Add pins to node
		addPin(inputMessage);
		addPin(outputFrom);
		addPin(outputTo);
		addPin(outputCc);
		addPin(outputBcc);
		addPin(outputSubject);
		addPin(outputContent);
		addPin(outputContentType);
	}
	
	/** Initializes decompose */
	public void init() throws NodeInitException {// Nothing to do here
	}

	/** Starts the node */
	public void execute() throws NodeRuntimeException {
		boolean dataToDo = true;
		
		while (dataToDo) {
			// Access pin values
			Message message = null;
			
			try {
				message = inputMessage.readObject().as(Message.class);
			} catch (PinReadException ex) {
				dataToDo = false;
				break;
			} catch (ConverterException ex) {
				temporaryException("Invalid data ("+ex.getMessage()+").");
				continue;
			}

			// Get the different message properties (could be optimized)
			InputStream streamContent;
			javax.mail.Address[] arrayFrom;
			javax.mail.Address[] arrayTo;
			javax.mail.Address[] arrayCc;
			javax.mail.Address[] arrayBcc;
			String subject;
			String contentType;
			
			// All header and stream access is grouped here, so any failure, including an unchecked
			// exception, skips the whole message before anything is written.
			try {
				// Get sender, recipients and subject
				arrayFrom = message.getFrom();
				arrayTo = message.getRecipients(RecipientType.TO);
				arrayCc = message.getRecipients(RecipientType.CC);
				arrayBcc = message.getRecipients(RecipientType.BCC);
				subject = message.getSubject();
				contentType = message.getContentType();
				
				// Get input stream
				streamContent = message.getInputStream();
			} catch (MessagingException ex) {
				temporaryException("Cannot read message data ("+ex.getMessage()+").");
				continue;
			} catch (IOException ex) {
				temporaryException("Cannot access message content ("+ex.getMessage()+").");
				continue;
			} catch (Exception ex) {
				ex.printStackTrace();
				temporaryException("Cannot decompose message ("+ex.getMessage()+").");
				continue;
			}
			
			// Copy the different objects to data objects (could be optimized)
			javax.mail.Address from = null;
			List<Object> to = new ArrayList<Object>();
			List<Object> cc = new ArrayList<Object>();
			List<Object> bcc = new ArrayList<Object>();
			
			// Only the first From address is kept, so a message that lists two senders passes on
			// just the first.
			if ((arrayFrom != null)&&(arrayFrom.length > 0)) from = arrayFrom[0];
			// getRecipients gives null when a message has no addresses of that type, and the null
			// becomes an empty list here.
			if (arrayTo != null)
				for (int i=0;i<arrayTo.length;i++)
					to.add(arrayTo[i]);
			if (arrayCc != null)
				for (int i=0;i<arrayCc.length;i++)
					cc.add(arrayCc[i]);
			if (arrayBcc != null)
				for (int i=0;i<arrayBcc.length;i++)
					bcc.add(arrayBcc[i]);
			if (subject == null) subject = "";
			if (contentType == null) contentType = "";

			// Read content as a string
			String content;
			try {
				// The body is copied in 64 KiB chunks. A read that returns 0 or -1 ends the loop,
				// and try-with-resources closes the stream even when a read fails.
				ByteArrayOutputStream array = new ByteArrayOutputStream(65536);
				byte[] buffer = new byte[65536];
				int len;
				try (streamContent) {
					while ((len = streamContent.read(buffer)) > 0)
						array.write(buffer,0,len);
				}
				// toString decodes the bytes with the platform default charset, so the text can
				// differ from what the message's declared charset would give.
				content = array.toString();
			} catch (IOException ex) {
				temporaryException("Cannot read message content ("+ex.getMessage()+").");
				continue;
			}

			// Send output
			boolean success = false;
			// Each write is tried on its own, so one failing pin does not stop the others; success
			// records whether at least one write went through.
			try {
				outputFrom.writeObject(new DataObject(from));
				success = true;
			} catch (PinWriteException ex) {}
			try {
				outputTo.writeObject(new DataObject(to));
				success = true;
			} catch (PinWriteException ex) {}
			try {
				outputCc.writeObject(new DataObject(cc));
				success = true;
			} catch (PinWriteException ex) {}
			try {
				outputBcc.writeObject(new DataObject(bcc));
				success = true;
			} catch (PinWriteException ex) {}
			try {
				outputSubject.writeObject(new DataObject(subject));
				success = true;
			} catch (PinWriteException ex) {}
			try {
				outputContent.writeObject(new DataObject(content));
				success = true;
			} catch (PinWriteException ex) {}
			try {
				outputContentType.writeObject(new DataObject(contentType));
				success = true;
			} catch (PinWriteException ex) {}
			
			// Die if nothing has been written to outputs
			if (!success) { 
				dataToDo = false;
				break;
			}
		}
	}

	/** Finalizes the node */
	public void shutdown() throws NodeShutdownException {
		// Nothing to do here
	}
}
