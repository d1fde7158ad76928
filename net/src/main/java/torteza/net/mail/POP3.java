/*
 * Reads every message in the INBOX of a POP3 server and writes each one as a javax.mail.Message on
 * the Message output pin. init builds the session from the configuration, connects the store and
 * opens INBOX, the only folder POP3 provides. execute and shutdown use that state, so init must
 * run first. The delete setting is read once in init. It opens the folder read-write, makes
 * execute flag each emitted message as deleted and is passed to close. It also decides whether the
 * server is reset before quitting.
 */
package torteza.net.mail;

import com.sun.net.ssl.internal.ssl.Provider;

import java.security.Security;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

import torteza.core.DataObject;
import torteza.core.Node;
import torteza.core.OutputPin;
import torteza.core.exceptions.NodeInitException;
import torteza.core.exceptions.NodeRuntimeException;
import torteza.core.exceptions.NodeShutdownException;
import torteza.core.exceptions.PinWriteException;

/**
 * This node connects to an POP3 server to read e-mails.
 */
public class POP3 extends Node {
  private static final long serialVersionUID = 1835611453566544868L;

  /**
   * Session, store and folder are transient and only init creates them, so a deserialized node
   * holds none of them until init has run.
   */
  transient private Session session;
  transient private Store store;
  transient private Folder folder;
  transient private boolean delete;

  private OutputPin outputMessage;

  /**
   * Creates a POP3 node 
   */
  public POP3() {
    // Connection properties
    configuration.put("Host", "");
    // The port stays 110 when SSL is turned on, so a server that takes SSL on another port needs
    // this value changed.
    configuration.put("Port", Integer.valueOf(110));
    // Used in milliseconds both for connecting and for each read, so 60000 waits up to one minute.
    configuration.put("Timeout", Integer.valueOf(60000));
    configuration.put("Delete messages from server", Boolean.valueOf(false));
    configuration.put("SSL", Boolean.valueOf(false));
    configuration.put("Username", "");
    configuration.put("Password", "");

    // Pins
    outputMessage = new OutputPin("Message", Message.class);

    addPin(outputMessage);
  }

  /**
   * Inits the connection
   */
  @Override
  public void init() throws NodeInitException {
    delete = configuration.getBoolean("Delete messages from server");

    Properties props = new Properties();

    if (configuration.getBoolean("SSL")) {
      // Registers a new provider
      Security.addProvider(new Provider());
      props.put("mail.pop3.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
      // With fallback off, a failed SSL socket is not retried as a plain connection.
      props.put("mail.pop3.socketFactory.fallback", "false");
    }

    props.put("mail.store.protocol", "pop3");
    // The same port goes to the SSL socket factory and to the plain connection, so both paths
    // reach the one configured port.
    props.put("mail.pop3.socketFactory.port", configuration.getNumber("Port").intValue());
    props.put("mail.pop3.host", configuration.getString("Host"));
    props.put("mail.pop3.port", configuration.getNumber("Port").intValue());
    props.put("mail.pop3.connectiontimeout", configuration.getNumber("Timeout").intValue());
    props.put("mail.pop3.timeout", configuration.getNumber("Timeout").intValue());
    // An RSET before QUIT makes the server discard any deletion marks, so it is on only when
    // delete is off and every message stays on the server.
    props.put("mail.pop3.rsetbeforequit", !delete);

    // Connects store
    session = Session.getInstance(props);

    try {
      store = session.getStore();
      store.connect(configuration.getString("Host"), configuration.getNumber("Port").intValue(),
          configuration.getString("Username"), configuration.getString("Password"));
    } catch (MessagingException ex) {
      throw new NodeInitException("Cannot connect to server (" + ex.getMessage() + ").");
    }

    // Opens INBOX folder
    try {
      folder = store.getFolder("INBOX");
      // Setting the DELETED flag in execute needs write access, so read-only mode is used only
      // when messages are kept.
      folder.open(delete ? Folder.READ_WRITE : Folder.READ_ONLY);
    } catch (MessagingException ex) {
      try {
        // Closes the connection that was already opened, so a failed folder leaves none behind; an
        // error from this close is dropped so that the folder error is the one reported.
        store.close();
      } catch (MessagingException e) {
      }
      throw new NodeInitException("Cannot open folder (" + ex.getMessage() + ").");
    }
  }

  /**
   * Executes the node
   */
  @Override
  public void execute() throws NodeRuntimeException {
    Message[] messages;

    try {
      messages = folder.getMessages();
    } catch (MessagingException ex) {
      throw new NodeRuntimeException("Cannot read messages (" + ex.getMessage() + ").");
    }

    for (int i = 0; i < messages.length; i++) {
      Message message = messages[i];

      try {
        outputMessage.writeObject(new DataObject(message));
      } catch (PinWriteException ex) {
        // A failed write ends this run; this and later messages are neither flagged nor emitted.
        return;
      }

      // Only a message that was emitted is flagged; one whose deletion flag cannot be set is
      // reported and stays on the server.
      if (delete) {
        try {
          message.setFlag(Flags.Flag.DELETED, true);
        } catch (javax.mail.MessagingException ex) {
          temporaryException("Cannot delete message (" + ex.getMessage() + ").");
          continue;
        }
      }
    }
  }

  /**
   * Shutdowns the connection
   */
  @Override
  public void shutdown() throws NodeShutdownException {
    try {
      try {
        // Passing delete removes the flagged messages when the folder closes; the finally closes
        // the store even when closing the folder throws.
        folder.close(delete);
      } finally {
        store.close();
      }
    } catch (MessagingException ex) {
      throw new NodeShutdownException("Cannot close folder (" + ex.getMessage() + ").");
    }
  }
}
