/*
 * Generates a configured number of asymmetric key pairs and writes each public key and each
 * private key to its own output pin. init picks the algorithm by index, prefers the "BC" provider,
 * sizes the generator with a fresh SecureRandom and stores the pair count. execute depends on the
 * generator and the count that init sets.
 */
package torteza.crypto.crypto;

import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import torteza.core.DataObject;
import torteza.core.Node;
import torteza.core.OutputPin;
import torteza.core.exceptions.NodeInitException;
import torteza.core.exceptions.NodeRuntimeException;
import torteza.core.exceptions.NodeShutdownException;
import torteza.core.exceptions.PinWriteException;

public class KeyPairGenerator extends Node {

	private static final long serialVersionUID = -135528578312724144L;

	/**
	 * List of supported algorithms.
	 */
	private static final String [] ALGORITHMS = {
		"RSA",
		"ElGamal",
	};
	
	/**
	 * Key generator.
	 */
	private transient java.security.KeyPairGenerator generator;

	/**
	 * Read in init; when it is zero or negative, execute's loop runs no iterations and nothing is
	 * written.
	 */
	private transient int number;
	
	private OutputPin outputKeyPublic;
	private OutputPin outputKeyPrivate;
	
	/**
	 * Constructor.
	 */
	public KeyPairGenerator() {
		// configuration
		configuration.put("Algorithm", 1, ALGORITHMS);
		// The defaults pair ElGamal with a key size of 2048.
		configuration.put("Keysize", Integer.valueOf(2048));
		configuration.put("Number of key pairs to generate", Integer.valueOf(1));

		// pins
		outputKeyPublic = new OutputPin("Public Key", Key.class);  // 0
		outputKeyPrivate = new OutputPin("Private Key", Key.class);  // 1
		addPin(outputKeyPublic);
		addPin(outputKeyPrivate);
	}

	@Override
	public void init() throws NodeInitException {
		String algorithm;

		algorithm = ALGORITHMS[configuration.getNumber("Algorithm").intValue()];
	
		Security.addProvider(new BouncyCastleProvider());
		try {
			try {
				// If no "BC" provider is registered, the lookup falls back to any installed
				// provider offering the same name. A NoSuchAlgorithmException from either lookup
				// becomes a NodeInitException.
				generator = java.security.KeyPairGenerator.getInstance(algorithm, "BC");
			} catch (NoSuchProviderException ex) {
				generator = java.security.KeyPairGenerator.getInstance(algorithm);
			}
		} catch (NoSuchAlgorithmException ex) {
			throw new NodeInitException("No such algorithm: " + algorithm + " (" + ex.getMessage() + ").");
		}
		try {
			// The key size is in bits; a size the generator rejects surfaces as a
			// NodeInitException, so a bad configuration stops the node before execute runs.
			generator.initialize(configuration.getNumber("Keysize").intValue(), new SecureRandom());
		} catch (InvalidParameterException ex) {
			throw new NodeInitException("Invalid parameter (" + ex.getMessage() + ").");
		}
	
		number = configuration.getNumber("Number of key pairs to generate").intValue();
	}

	public void execute() throws NodeRuntimeException {
		KeyPair keys;
		Key keyPublic;
		Key keyPrivate;

		boolean success;

		for(int i=0; i<number; i++) {
			keys = generator.generateKeyPair();
			keyPublic = keys.getPublic();
			keyPrivate = keys.getPrivate();

			// success becomes true if either write works, so generation continues while at least
			// one pin still accepts keys. For example, if the private write fails but the public
			// write succeeds, that pair's private key is dropped and the next pair is generated.
			// The loop breaks only when both writes fail.
			success = false;

			try {
				outputKeyPublic.writeObject(new DataObject(keyPublic));
				success = true;
			} catch (PinWriteException ex) {
			}
			try {
				outputKeyPrivate.writeObject(new DataObject(keyPrivate));
				success = true;
			} catch (PinWriteException ex) {
			}
			if (!success) break;
		}
	}
	
	@Override
	public void shutdown() throws NodeShutdownException {
	}
}
