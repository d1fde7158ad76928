/*
 * Generates a configured number of secret keys and writes them to its Key output. init registers
 * BouncyCastle and looks up a javax.crypto.KeyGenerator for the chosen algorithm, preferring the
 * BC provider. It then initialises that generator with the configured key size and a new
 * SecureRandom. execute calls the generator once for each key. An unknown algorithm or a rejected
 * size fails init, and a failed write stops generation early.
 */
package torteza.crypto.crypto;

import java.security.InvalidParameterException;
import java.security.Key;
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

public class KeyGenerator extends Node
{

    public KeyGenerator()
    {
        // Index 0 is "AES", paired with keysize 128. Change the two together, because a size the
        // algorithm rejects makes init fail.
        configuration.put("Algorithm", 0, ALGORITHMS);
        configuration.put("Keysize", Integer.valueOf(128));
        configuration.put("Number of keys to generate", Integer.valueOf(1));
        outputKey = new OutputPin("Key", Key.class);
        addPin(outputKey);
    }

    public void init()
        throws NodeInitException
    {
        // The Algorithm number indexes ALGORITHMS, so the default of 0 picks AES.
        String algorithm = ALGORITHMS[configuration.getNumber("Algorithm").intValue()];
        Security.addProvider(new BouncyCastleProvider());
        try
        {
            try
            {
                // The fully qualified name is needed because this class is itself called
                // KeyGenerator.
                generator = javax.crypto.KeyGenerator.getInstance(algorithm, "BC");
            }
            catch(NoSuchProviderException ex)
            {
                // BouncyCastle not available, use the default provider
                generator = javax.crypto.KeyGenerator.getInstance(algorithm);
            }
        }
        catch(NoSuchAlgorithmException ex)
        {
            throw new NodeInitException("No such algorithm: " + algorithm + " (" + ex.getMessage() + ").");
        }
        try
        {
            // Keysize is given in bits, so the default of 128 gives a 16-byte AES key.
            generator.init(configuration.getNumber("Keysize").intValue(), new SecureRandom());
        }
        catch(InvalidParameterException ex)
        {
            throw new NodeInitException("Invalid parameter (" + ex.getMessage() + ").");
        }
        // With a value of 0 or less, execute writes no keys.
        number = configuration.getNumber("Number of keys to generate").intValue();
    }

    public void execute()
        throws NodeRuntimeException
    {
        // Unlike the other nodes, execute reads no input; it runs number iterations and then
        // returns.
        for(int i = 0; i < number; i++)
        {
            Key key = generator.generateKey();
            try
            {
                outputKey.writeObject(new DataObject(key));
            }
            catch(PinWriteException ex)
            {
                // A failed write drops this key and all keys still to come.
                break;
            }
        }

    }

    public void shutdown()
        throws NodeShutdownException
    {
    }

    private static final long serialVersionUID = 6241509151359813394L;
    private static final String ALGORITHMS[] = {
        "AES", "AESWrap", "Blowfish", "CAST5", "CAST6", "DES", "DESede", "IDEA", "RC2", "RC5", 
        "RC5-64", "RC6", "Rijndael", "Skipjack", "Twofish", "Serpent", "GOST28147", "Camellia"
    };
    /**
     * generator and number are transient and are rebuilt by init from the configuration.
     */
    private transient javax.crypto.KeyGenerator generator;
    private transient int number;
    private OutputPin outputKey;
}
