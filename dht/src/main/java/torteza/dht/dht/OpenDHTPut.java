/*
 * Reads a byte-array key and a byte-array value from two pins and stores the value under the key
 * on an OpenDHT gateway over XML-RPC, with a configured TTL. init must run before execute, because
 * it builds the client and caches the application name and the TTL. The timeout is read again for
 * each request. Each pair becomes one put call, and any failure is reported through
 * temporaryException before the loop moves on to the next pair.
 */
package torteza.dht.dht;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.TimingOutCallback;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import torteza.core.InputPin;
import torteza.core.Node;
import torteza.core.exceptions.ConverterException;
import torteza.core.exceptions.NodeInitException;
import torteza.core.exceptions.NodeRuntimeException;
import torteza.core.exceptions.NodeShutdownException;
import torteza.core.exceptions.PinReadException;

/** OpenDHT XMLRPC PUT operation support.
 *  <p>For each key/value pair in the input streams, the value is stored under the key.</p>
 */
public class OpenDHTPut extends Node {
	private static final long serialVersionUID=-7325487838188543922L;
	
	/* init-scoped fields */
	private transient XmlRpcClient client;
	private transient TimingOutCallback callback;
	private transient String applicationName;
	/**
	 * Sent with every put and taken from the TTL setting, truncated to an int; the default is
	 * 3600.
	 */
	private transient int ttl;

	/* pins */
	private InputPin inputKey;
	private InputPin inputValue;

	public OpenDHTPut() {
		this.configuration.put("Application name", "TorteZa");
		this.configuration.put("URL", "http://opendht.nyuld.net:5851/");
		this.configuration.put("Timeout", 3_000);
		this.configuration.put("TTL", 3600);
		
		/* input pins */
		this.inputKey = new InputPin("Key", byte[].class);
		this.inputValue = new InputPin("Value", byte[].class);

		this.addPin(this.inputKey);
		this.addPin(this.inputValue);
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
		this.ttl=this.configuration.getNumber("TTL").intValue();
	}

	public void execute() throws NodeRuntimeException {
		for (;;) {
			final byte[] key;
			final byte[] value;
			
			/* read values from inputs */
			try {
				// Key and value are read in that order, one of each per put; if the value fails to
				// convert, the key already read is discarded along with it.
				key=this.inputKey.readObject().as(byte[].class);
				value=this.inputValue.readObject().as(byte[].class);
			} catch (PinReadException e) {
				/* forcefully exit (interrupted) */
				return;
			} catch (ConverterException e) {
				this.temporaryException("Invalid data ("+e.getMessage()+").");
				continue;
			}
			
			final int result;
			
			/* execute the operation. */
			try {
				this.callback=new TimingOutCallback(this.configuration.getNumber("Timeout").longValue());
				this.client.executeAsync("put", new Object[]{
						key,
						value,
						new Integer(this.ttl),
						this.applicationName
				}, this.callback);
				
				// The reply must be an Integer status code, and any other type is caught by the
				// ClassCastException handler.
				result=((Integer)this.callback.waitForResponse()).intValue();
			} catch (InterruptedException e) {
				// break leaves the for loop, so execute returns.
				break;
			} catch (ClassCastException e) {
				this.temporaryException("Cannot interpret reply from OpenDHT server ("+e.getMessage()+").");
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
			
			// Code 0 means the value was stored, while 1 and 2 are reported as over limit and try
			// again; in both cases the pair is not sent again. Any other code is ignored without a
			// report.
			switch (result) {
			case 0:
				break;
			case 1:
				this.temporaryException("OpenDHT request failed (over limit).");
				continue;
			case 2:
				this.temporaryException("OpenDHT request failed (try again).");
				continue;
			}
		}
	}

	public void shutdown() throws NodeShutdownException {
		/* nothing to do at the moment. */
	}
}
