package torteza.net.mail;

import java.util.Date;

import javax.mail.Address;
import javax.mail.Message;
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

/**
 * The reply node creates a reply from a message and a from address.
 */
public class Reply extends Node {
  private static final long serialVersionUID = -1229142630621344455L;

  transient private String subjectPrefix;
  transient private boolean toAll;

  private InputPin inputMessage;
  private InputPin inputFrom;

  private OutputPin outputMessage;

  /**
   * Creates a reply node 
   */
  public Reply() {
    // Subject prefix
    configuration.put("Subject prefix", "Re: ");

    // Reply selector
    configuration.put("Reply to all", Boolean.valueOf(false));

    // Pins
    inputMessage = new InputPin("Message", Message.class);
    inputFrom = new InputPin("From", Address.class);
    outputMessage = new OutputPin("Message", Message.class);

    addPin(inputMessage);
    addPin(inputFrom);
    addPin(outputMessage);
  }

  /**
   * Reads the configuration
   */
  @Override
  public void init() throws NodeInitException {
    subjectPrefix = configuration.getString("Subject prefix");
    toAll = configuration.getBoolean("Reply to all");
  }

  /**
   * Executes the node
   */
  @Override
  public void execute() throws NodeRuntimeException {
    while (true) {
      // Reads message to which to reply
      Message message;

      try {
        // Message and From are read as a pair; a message that fails conversion is skipped with its
        // From, so the next From pairs with the next message.
        message = inputMessage.readObject().as(Message.class);
      } catch (PinReadException ex) {
        // A failed read on either pin ends the node.
        return;
      } catch (ConverterException ex) {
        temporaryException("Invalid data (" + ex.getMessage() + ").");
        try {
          inputFrom.readObject();
        } catch (PinReadException e) {
          return;
        }
        continue;
      }

      // Reads from address
      Address from;

      try {
        from = inputFrom.readObject().as(Address.class);
      } catch (PinReadException ex) {
        return;
      } catch (ConverterException ex) {
        // A From that fails conversion drops the message already read in this pass.
        temporaryException("Invalid data (" + ex.getMessage() + ").");
        continue;
      }

      // Creates reply
      Message replyMessage;

      try {
        // The copy keeps the original headers and content; the steps below overwrite date,
        // subject, sender and recipients.
        replyMessage = new MimeMessage((MimeMessage) message);
        replyMessage.setSentDate(new Date());
        // The prefix is always added, e.g. "Re: " and "Re: Hello" give "Re: Re: Hello".
        // A message without a subject gives the prefix alone.
        replyMessage.setSubject(subjectPrefix + (message.getSubject() != null ? message.getSubject() : ""));
        // The first From address of the original becomes the only TO recipient.
        replyMessage.setRecipient(Message.RecipientType.TO, message.getFrom()[0]);
        replyMessage.setFrom(from);
        replyMessage.setRecipients(Message.RecipientType.CC, (Address[]) null);
        replyMessage.setRecipients(Message.RecipientType.BCC, (Address[]) null);

        // If to all add the original recipients
        if (toAll) {
          // Original TO recipients are appended after the original sender.
          replyMessage.addRecipients(Message.RecipientType.TO, message
              .getRecipients(Message.RecipientType.TO));
          replyMessage.setRecipients(Message.RecipientType.CC, message
              .getRecipients(Message.RecipientType.CC));
          replyMessage.setRecipients(Message.RecipientType.BCC, message
              .getRecipients(Message.RecipientType.BCC));
        }
        // A new Message-ID and headers that match the changes.
        replyMessage.saveChanges();
      } catch (MessagingException ex) {
        temporaryException("Invalid message (" + ex.getMessage() + ").");
        continue;
      }

      try {
        outputMessage.writeObject(new DataObject(replyMessage));
      } catch (PinWriteException ex) {
        return;
      }
    }
  }

  /**
   * Shuts down the node
   */
  @Override
  public void shutdown() throws NodeShutdownException {
  }
}
