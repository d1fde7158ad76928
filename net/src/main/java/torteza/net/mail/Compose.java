/*
 * Builds a new MIME message from the values on seven input pins and writes it to the Message
 * output pin, once for each pass of the loop in execute. init must run first, because execute
 * creates each message in the mail session that init stores. From and To are required, and the
 * node stops if either pin cannot be read; Cc, Bcc, Subject, Content and Content Type may be
 * missing. Bad data on any pin only skips the current pass through temporaryException, and a
 * failed write on the output ends the loop.
 */
package torteza.net.mail;

import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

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

/** This node provides a template for composing a new message */
public class Compose extends Node {
	private static final long serialVersionUID = -1229142630626560478L;
	
	/**
	 * Created in init and null until then; it is transient, so it is not serialized with the node.
	 */
	private transient Session session;			// Mail session
	
	private InputPin inputFrom;					// Sender
	private InputPin inputTo;					// Recipients (TO)
	private InputPin inputCc;					// Recipients (CC)
	private InputPin inputBcc;					// Recipients (BCC)
	private InputPin inputSubject;				// Subject
	private InputPin inputContent;				// Content
	private InputPin inputContentType;			// Content type
	private OutputPin outputMessage;			// Output message
	
	/** Creates a new Compose node */
	public Compose() {
		// Generate input pins
		inputFrom = new InputPin("From",javax.mail.Address.class);
		// The recipient pins take lists whose elements must each be a javax.mail.Address, and
		// those elements are checked only when execute copies them into arrays.
		inputTo = new InputPin("To",List.class);
		inputCc = new InputPin("Cc",List.class);
		inputBcc = new InputPin("Bcc",List.class);
		inputSubject = new InputPin("Subject",String.class);
		inputContent = new InputPin("Content",Object.class);
		inputContentType = new InputPin("Content Type",String.class);
		
		// Generate output pins
		outputMessage = new OutputPin("Message",Message.class);

		// Add pins to node
		addPin(inputFrom);
		addPin(inputTo);
		addPin(inputCc);
		addPin(inputBcc);
		addPin(inputSubject);
		addPin(inputContent);
		addPin(inputContentType);
		addPin(outputMessage);
	}
	
	/** Initializes compose */
	public void init() throws NodeInitException {
		// Initialize session
		Properties properties = new Properties();
		// No properties are set, which is enough to build messages, since this node only builds
		// them and does not send them.
		session = Session.getInstance(properties);
	}

	/** Starts the node */
	public void execute() throws NodeRuntimeException {
		boolean dataToDo = true;
		
		// Each pass reads one value from every pin in order. A skipped pass drops the values it
		// has already read, so the next pass starts with fresh reads on all pins.
		while (dataToDo) {
			// Access pin values
			javax.mail.Address from = null;
			List<?> to = null;
			List<?> cc = null;
			List<?> bcc = null;
			String subject = null;
			Object content = null;
			String contentType = null;
			
			try {
				from = inputFrom.readObject().as(javax.mail.Address.class);
			} catch (PinReadException ex) {
				// A read failure on a required pin is taken as the end of input and stops the
				// node.
				dataToDo = false;
				break;
			} catch (ConverterException ex) {
				temporaryException("Invalid data ("+ex.getMessage()+").");
				continue;
			}
			try {
				to = inputTo.readObject().as(List.class);
			} catch (PinReadException ex) {
				dataToDo = false;
				break;
			} catch (ConverterException ex) {
				temporaryException("Invalid data ("+ex.getMessage()+").");
				continue;
			}
			try {
				// If an optional pin cannot be read, the field stays null and the message is built
				// without it.
				cc = inputCc.readObject().as(List.class);
			} catch (PinReadException e) {//No CC addresses
			} catch (ConverterException ex) {
				temporaryException("Invalid data ("+ex.getMessage()+").");
				continue;
			}
			try {
				bcc = inputBcc.readObject().as(List.class);
			} catch (PinReadException e) {//No BCC addresses
			} catch (ConverterException ex) {
				temporaryException("Invalid data ("+ex.getMessage()+").");
				continue;
			}
			try {
				subject = inputSubject.readObject().as(String.class);
			} catch (PinReadException e) {//No subject
			} catch (ConverterException ex) {
				temporaryException("Invalid data ("+ex.getMessage()+").");
				continue;
			}
			try {
				content = inputContent.readObject().as(Object.class);
			} catch (PinReadException e) {//No content
			} catch (ConverterException ex) {
				temporaryException("Invalid data ("+ex.getMessage()+").");
				continue;
			}
			try {
				contentType = inputContentType.readObject().as(String.class);
			} catch (PinReadException e) {//Nocontent type
			} catch (ConverterException ex) {
				temporaryException("Invalid data ("+ex.getMessage()+").");
				continue;
			}

			// Reimplement messages (can be optimized)
			javax.mail.Address[] arrayTo = null;
			javax.mail.Address[] arrayCc = null;
			javax.mail.Address[] arrayBcc = null;
			
			// Generate the new recipient lists
			try {
				// The cast on each element throws ClassCastException at the first entry that is
				// not an Address, for example a String at index 1 of a three-item list, and the
				// whole pass is skipped.
				arrayTo = new javax.mail.Address[to.size()];
				for (int i=0;i<arrayTo.length;i++)
					arrayTo[i] = (javax.mail.Address)to.get(i);
			} catch (ClassCastException ex) {
				temporaryException("Wrong data in To list.");
				continue;
			}
			if (cc != null) {
				try {
					arrayCc = new javax.mail.Address[cc.size()];
					for (int i=0;i<arrayCc.length;i++)
						arrayCc[i] = (javax.mail.Address)cc.get(i);
				} catch (ClassCastException ex) {
					temporaryException("Wrong data in Cc list.");
					continue;
				}
			}
			if (bcc != null) {
				try {
					arrayBcc = new javax.mail.Address[bcc.size()];
					for (int i=0;i<arrayBcc.length;i++)
						arrayBcc[i] = (javax.mail.Address)bcc.get(i);
				} catch (ClassCastException ex) {
					temporaryException("Wrong data in Bcc list.");
					continue;
				}
			}

			// Copy content based on the required variables
			Message message = new MimeMessage(session);
			
			// Compose message
			try {
				// Configure general elements of the message
				message.setSentDate(new Date());
				message.setFrom(from);
				message.setRecipients(RecipientType.TO,arrayTo);
				// Cc, Bcc and Subject are set only when their pins supplied a value, so a missing
				// one leaves that header unset.
				if (cc != null) message.setRecipients(RecipientType.CC,arrayCc);
				if (bcc != null) message.setRecipients(RecipientType.BCC,arrayBcc);
				if (subject != null) message.setSubject(subject);

				// Copy original content
				if (content != null) {
					// Content with no type given is set as text/plain. A Multipart carries its own
					// part types, so the Content Type pin is ignored for it.
					if (contentType == null) contentType = "text/plain";
					if (content instanceof Multipart)	message.setContent((Multipart)content);
					else									message.setContent(content,contentType); 
				}
				// saveChanges updates the headers to match the content and recipients set above
				// before the message leaves the node.
				message.saveChanges();
			} catch (MessagingException ex) {
				temporaryException("Invalid message ("+ex.getMessage()+").");
				continue;
			}
				
			// Send output
			try {
				// A failed write ends the loop, and the message built in this pass is dropped.
				outputMessage.writeObject(new DataObject(message));
			} catch (PinWriteException ex) {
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
