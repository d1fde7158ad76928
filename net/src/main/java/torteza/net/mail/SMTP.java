package torteza.net.mail;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;

import torteza.core.InputPin;
import torteza.core.Node;
import torteza.core.exceptions.ConverterException;
import torteza.core.exceptions.NodeInitException;
import torteza.core.exceptions.NodeRuntimeException;
import torteza.core.exceptions.NodeShutdownException;
import torteza.core.exceptions.PinReadException;

/**
 * This node sends e-mails.
 */
public class SMTP extends Node {
  private static final long serialVersionUID = 7974440756282835115L;

  // Internally used mail session
  transient private Session session;
  /**
   * One transport is connected in init and reused for every message, connected again when the
   * server has dropped it.
   */
  transient private Transport transport;

  private InputPin inputMessage;

  /**
   * Creates a new SMTP node 
   */
  public SMTP() {
    // Connection properties
    configuration.put("Host", "");
    configuration.put("Port", Integer.valueOf(25));
    configuration.put("Timeout", Integer.valueOf(60000));
    configuration.put("Send only if all addresses are valid", Boolean.valueOf(false));
    configuration.put("Allow 8 Bit MIME", Boolean.valueOf(true));

    // Pins
    inputMessage = new InputPin("Message", Message.class);

    addPin(inputMessage);
  }

  /**
   * Inits the connection
   */
  @Override
  public void init() throws NodeInitException {
    Properties props = new Properties();

    props.put("mail.transport.protocol", "smtp");
    props.put("mail.smtp.host", configuration.getString("Host"));
    // Port and timeout go in as the configured Number objects, unlike the int values passed by the
    // receiving nodes.
    props.put("mail.smtp.port", configuration.getNumber("Port"));
    props.put("mail.smtp.connectiontimeout", configuration.getNumber("Timeout"));
    props.put("mail.smtp.timeout", configuration.getNumber("Timeout"));
    props.put("mail.smtp.allow8bitmime", configuration.getBoolean("Allow 8 Bit MIME"));
    // The option is inverted: sendpartial true lets delivery go ahead to the valid addresses when
    // some are rejected.
    props.put("mail.smtp.sendpartial", !configuration.getBoolean("Send only if all addresses are valid"));

    // Creates a new mail session
    session = Session.getInstance(props);

    // Opens the transport
    try {
      transport = session.getTransport();
      // Without arguments, connect takes host and port from the session properties set above.
      transport.connect();
    } catch (Exception ex) {
      throw new NodeInitException("Cannot connect to mail server (" + ex.getMessage() + ").");
    }
  }

  /**
   * Executes the node
   */
  @Override
  public void execute() throws NodeRuntimeException {
    // Runs until reading the input pin fails.
    while (true) {
      // Reads an incoming message
      Message message;

      try {
        message = inputMessage.readObject().as(Message.class);
      } catch (PinReadException ex) {
        return;
      } catch (ConverterException ex) {
        temporaryException("Invalid data (" + ex.getMessage() + ").");
        continue;
      }

      // Tries to send the message
      try {
        // All recipients, BCC included, come from the message; a failure is reported and the loop
        // moves on to the next message.
        if (!transport.isConnected())
          transport.connect();
        transport.sendMessage(message, message.getAllRecipients());
      } catch (Exception ex) {
        temporaryException("Cannot send message (" + ex.getMessage() + ").");
      }
    }
  }

  /**
   * Shuts down the node
   */
  @Override
  public void shutdown() throws NodeShutdownException {
    try {
      transport.close();
    } catch (MessagingException ex) {
      throw new NodeShutdownException("Cannot close connection (" + ex.getMessage() + ").");
    }
  }
}
