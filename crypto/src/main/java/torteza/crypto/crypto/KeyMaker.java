/*
 * Turns each byte array read from the Data pin into a SecretKeySpec named after the configured
 * algorithm and writes it to the Key pin. init must run first: it registers the BouncyCastle
 * provider and resolves the algorithm name from the configured index. execute then loops until a
 * read or a write fails.
 */
package torteza.crypto.crypto;

import java.security.Key;
import java.security.Security;

import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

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

public class KeyMaker extends Node {

	private static final long serialVersionUID = 6241509151359813394L;

	/**
	 * List of supported algorithms.
	 */
	private static final String [] ALGORITHMS = {
		"AES",
		"AESWrap",
		"Blowfish",
		"CAST5",
		"CAST6",
		"DES",
		"DESede",
		"IDEA",
		"RC2",
		"RC5",
		"RC5-64",
		"RC6",
		"Rijndael",
		"Skipjack",
		"Twofish",
		"Serpent",
		"GOST28147",
		"Camellia",
		"RSA",
		"ElGamal",
	};

	/**
	 * Set in init from the configured index; execute needs it, because SecretKeySpec rejects a
	 * null algorithm name.
	 */
	private transient String algorithm;

	private InputPin inputData;

	private OutputPin outputKey;

	/**
	 * Constructor.
	 */
	public KeyMaker() {
		// configuration
		configuration.put("Algorithm", 5, ALGORITHMS);

		// pins
		inputData = new InputPin("Data", byte[].class); // 0
		outputKey = new OutputPin("Key", Key.class);  // 1
		addPin(inputData);
		addPin(outputKey);
	}

	@Override
	public void init() throws NodeInitException {
		Security.addProvider(new BouncyCastleProvider());
		// The Algorithm setting is an index into ALGORITHMS, so its value must lie between 0 and
		// ALGORITHMS.length - 1.
		algorithm = ALGORITHMS[configuration.getNumber("Algorithm").intValue()];
	}

	@Override
	public void execute() throws NodeRuntimeException {
		byte [] data;
		SecretKeySpec key;

		// A failed read ends the loop and is treated as the end of input. Data that cannot be
		// converted to bytes is reported through temporaryException and skipped, so later objects
		// are still processed.
		while(true) {
			try {
				data = inputData.readObject().as(byte[].class);
			} catch (PinReadException ex) {
				break;
			} catch (ConverterException ex) {
				temporaryException("Invalid data (" + ex.getMessage() + ").");
				continue;
			}

			// The bytes become the key material unchanged, with no length check against the
			// algorithm; SecretKeySpec throws IllegalArgumentException for an empty array.
			key = new SecretKeySpec(data, algorithm);
			try {
				outputKey.writeObject(new DataObject(key));
			} catch (PinWriteException ex) {
				// A failed write ends execution, and any remaining input is left unread.
				break;
			}
		}
	}
	
	@Override
	public void shutdown() throws NodeShutdownException {
	}
}
