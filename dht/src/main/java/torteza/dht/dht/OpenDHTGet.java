/*
 * Reads byte-array keys from the Key pin, asks an OpenDHT gateway over XML-RPC for the values
 * stored under each key, and writes each value to the Value pin. init must run before execute,
 * because init builds the client from the URL setting and caches the application name and the
 * per-request value limit. The timeout is read again for each request. Values arrive in pages:
 * each reply carries a placemark, which is sent with the next request until the server returns an
 * empty one.
 */
package torteza.dht.dht;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.TimingOutCallback;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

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

/** OpenDHT XMLRPC GET operation support.
 *  <p>For each key in the input stream, all values stored under it are written to the output.</p>
 */
public class OpenDHTGet extends Node {
	private static final long serialVersionUID=-7325487838188543922L;
	
	/* init-scoped fields */
	private transient XmlRpcClient client;
	/**
	 * A new callback is made for each request, so this field only ever holds the one for the most
	 * recent call.
	 */
	private transient TimingOutCallback callback;
	private transient String applicationName;
	/**
	 * Sent with every get as the largest number of values one reply may hold; the setting is
	 * truncated to an int, so 10.7 becomes 10.
	 */
	private transient int maxValues;

	/* pins */
	private InputPin inputKey;
	private OutputPin outputValues;

	public OpenDHTGet() {
		this.configuration.put("Application name", "TorteZa");
		this.configuration.put("URL", "http://opendht.nyuld.net:5851/");
		this.configuration.put("Timeout", 3_000);
		this.configuration.put("Max Values", 10);
		
		/* input pins */
		this.inputKey = new InputPin("Key", byte[].class);
		
		/* output pins */
		this.outputValues = new OutputPin("Value", byte[].class);

		this.addPin(this.inputKey);
		this.addPin(this.outputValues);
	}

	public void init() throws NodeInitException {
		final XmlRpcClientConfigImpl config=new XmlRpcClientConfigImpl();
		
		try {
			config.setServerURL(new URL(this.configuration.getString("URL")));
			this.client=new XmlRpcClient();
			this.client.setConfig(config);
		} catch (MalformedURLException e) {
			throw new NodeInitException("Invalid URL: "+
					this.configuration.getString("URL"));
		}
		
		this.applicationName=this.configuration.getString("Application name");
		this.maxValues=this.configuration.getNumber("Max Values").intValue();
	}

	public void execute() throws NodeRuntimeException {
		for (;;) {
			final byte[] key;
			
			/* read values from inputs */
			try {
				// A PinReadException ends execute, while a key that cannot be converted to bytes
				// is reported and skipped.
				key=this.inputKey.readObject().as(byte[].class);
			} catch (PinReadException e) {
				/* forcefully exit (interrupted) */
				return;
			} catch (ConverterException e) {
				this.temporaryException("Invalid data ("+e.getMessage()+").");
				continue;
			}

			// An empty placemark asks for the first page, and an empty placemark in a reply ends
			// the do-while.
			byte[] token=new byte[]{};
			
			/* repeat while the server returns a non-empty placemark */
			do {
				final Object[] items;
				
				try {
					this.callback=new TimingOutCallback(this.configuration.getNumber("Timeout").longValue());
					this.client.executeAsync("get", new Object[]{
							key,
							new Integer(maxValues),
							token,
							applicationName
					}, this.callback);
					
					// Blocks until the reply arrives or the timeout passes; the reply is read as a
					// two-element array holding the value list and then the next placemark.
					final Object[] response=(Object[])this.callback.waitForResponse();
					items=(Object[])response[0];
					
					token=(byte[])response[1];
				} catch (InterruptedException e) {
					return;
				} catch (ClassCastException e) {
					this.temporaryException("Cannot interpret reply from OpenDHT server ("+e.getMessage()+").");
					// Inside the do-while, continue jumps to the loop condition. Before any reply
					// the token is still empty, so the key is dropped; after a non-empty
					// placemark, the same page is requested again.
					continue;
				} catch (TimingOutCallback.TimeoutException e) {
					this.temporaryException("Timeout in OpenDHT request ("+e.getMessage()+").");
					continue;
				} catch (XmlRpcException e) {
					this.temporaryException("Cannot execute OpenDHT call ("+e.getMessage()+").");
					continue;
				} catch (Throwable e) {
					this.temporaryException("Error during OpenDHT call ("+e.getMessage()+").");
					continue;
				}
				
				try {
					// A failed write makes execute return, and any remaining values for this key
					// are not written.
					for (int i=0; i<items.length; i++)
						this.outputValues.writeObject(new DataObject((byte[])items[i]));
				} catch (PinWriteException e) {
					return;
				}
			} while (token.length>0);
		}
	}

	public void shutdown() throws NodeShutdownException {
		/* nothing to do at the moment. */
	}
}
