package torteza.net.mail;

import java.util.Date;
import java.util.List;

import javax.mail.Message;
import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;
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

/** This node provides a template for forwarding an incoming message */
public class Forward extends Node {
	private static final long serialVersionUID = -1229142630621344455L;
	
	/**
	 * Not serialized; set from the "Subject prefix" configuration by init, which must run before
	 * execute.
	 */
	private transient String subjectPrefix;			// Subject prefix
	private InputPin inputMessage;						// Input message
	private InputPin inputFrom;						// Sender
	private InputPin inputTo;							// Recipients (TO)
	private InputPin inputCc;							// Recipients (CC)
	private InputPin inputBcc;							// Recipients (BCC)
	private OutputPin outputMessage;					// Output message
	
	/** Creates a new Forward object */
	public Forward() {
		// Initialize configuration parameters
		configuration.put("Subject prefix","Fwd: ");

		// Intiailize pins
		inputMessage = new InputPin("Message",Message.class);
		inputFrom = new InputPin("From",javax.mail.Address.class);
		inputTo = new InputPin("To",List.class);
		inputCc = new InputPin("Cc",List.class);
		inputBcc = new InputPin("Bcc",List.class);
		outputMessage = new OutputPin("Message",Message.class);
		
		// Add pins to node
		addPin(inputMessage);
		addPin(inputFrom);
		addPin(inputTo);
		addPin(inputCc);
		addPin(inputBcc);
		addPin(outputMessage);
	}

	/** Initializes the Forward object */
	public void init() throws NodeInitException {
		// Initialize subject prefix
		subjectPrefix = configuration.getString("Subject prefix");
	}

	/** Forwards messages */
	public void execute() throws NodeRuntimeException {
		boolean dataToDo = true;
		// Each pass forwards one message. Message, From and To are required; a read failure on any
		// of them, or a failed output write, ends the node.
		while (dataToDo) {
			List<?> to = null, cc = null, bcc = null;
			Message message = null;
			javax.mail.Address from = null;
			
			try {
				message = inputMessage.readObject().as(Message.class);
			} catch (PinReadException ex) {
				dataToDo = false;
				break;
			} catch (ConverterException ex) {
				// A conversion error skips this set; values already read are dropped and the
				// remaining pins are not read in this pass.
				temporaryException("Invalid data ("+ex.getMessage()+").");
				continue;
			}
			try {
				from = inputFrom.readObject().as(javax.mail.Address.class);
			} catch (PinReadException ex) {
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
			// Cc and Bcc are optional; a read failure leaves them null.
			try {
				cc = inputCc.readObject().as(List.class);
			} catch (PinReadException e) {}
			catch (ConverterException ex) {
				temporaryException("Invalid data ("+ex.getMessage()+").");
				continue;
			}
			try {
				bcc = inputBcc.readObject().as(List.class);
			} catch (PinReadException e) {}
			catch (ConverterException ex) {
				temporaryException("Invalid data ("+ex.getMessage()+").");
				continue;
			}

			// Try to generate the new message (could be optimized except for recipients)
			Message forwardMessage;
			javax.mail.Address[] arrayTo = null;
			javax.mail.Address[] arrayCc = null;
			javax.mail.Address[] arrayBcc = null;
			
			try {
				// Generate recipient lists as arrays
				try {
					// Every element must be a javax.mail.Address; any other element discards the
					// whole set.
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
				forwardMessage = new MimeMessage((MimeMessage)message);
				
				// Configure general elements of the message
				forwardMessage.setSentDate(new Date());
				// The copy keeps the original headers and content, so only these fields change.
				// The prefix is added on every pass: "Hello" forwarded twice with "Fwd: " becomes
				// "Fwd: Fwd: Hello".
				// A message without a subject gives the prefix alone.
				forwardMessage.setSubject(subjectPrefix+(message.getSubject() != null ? message.getSubject() : ""));
				forwardMessage.setFrom(from);
				forwardMessage.setRecipients(RecipientType.TO,arrayTo);
				// Without a Cc or Bcc input, the copy has no Cc or Bcc header.
				forwardMessage.setRecipients(RecipientType.CC,arrayCc);
				forwardMessage.setRecipients(RecipientType.BCC,arrayBcc);
				// A new Message-ID and headers that match the changes.
				forwardMessage.saveChanges();
			} catch (MessagingException ex) {
				temporaryException("Invalid message ("+ex.getMessage()+").");
				continue;
			}
				
			// Send output
			try {
				outputMessage.writeObject(new DataObject(forwardMessage));
			} catch (PinWriteException ex) {
				dataToDo = false;
				break;
			}
		}
	}

	/** Finalizes node */
	public void shutdown() throws NodeShutdownException {/*Nothing to do here*/}
}
