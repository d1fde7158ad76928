package torteza.net.mail;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import torteza.core.DataObject;
import torteza.core.Node;
import torteza.core.OutputPin;
import torteza.core.exceptions.NodeInitException;
import torteza.core.exceptions.NodeRuntimeException;
import torteza.core.exceptions.NodeShutdownException;
import torteza.core.exceptions.PinWriteException;

/** This node provides an InternetAddres (an Address object with the real implementation) */
public class Address extends Node {
	private static final long serialVersionUID = -2361111123432455555L;
	
	/**
	 * Not serialized; rebuilt from the "Address" configuration value by init, which must run
	 * before execute.
	 */
	private transient javax.mail.Address address;
	private OutputPin output;
	
	/** Creates a new Address object */
	public Address() {
		// Initialize configuration parameters
		configuration.put("Address", "myaddress@mydomain.example");
		
		// Initialize pins
		output = new OutputPin("Address",javax.mail.Address.class);
		addPin(output);
	}

	/** Initializes the address */
	public void init() throws NodeInitException {
		try {
			// Parsing here makes a malformed configured address fail at init rather than during
			// execution.
			address = new InternetAddress(configuration.getString("Address"));
		} catch (AddressException e) {
			throw new NodeInitException("Invalid Address: "+configuration.getString("Address"));
		}
	}

	public void execute() throws NodeRuntimeException {
		try {
			// Emits the same address once per execute call; a failed write is ignored.
			output.writeObject(new DataObject(address));
		} catch (PinWriteException e) {}
	}

	public void shutdown() throws NodeShutdownException {/*Nothing to do here*/}
}
