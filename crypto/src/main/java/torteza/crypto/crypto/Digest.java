/*
 * Hashes each incoming byte array with one configured message digest algorithm. init registers
 * BouncyCastle, looks up the digest named by the Algorithm index (preferring the BC provider) and
 * keeps that single MessageDigest instance. execute reuses the instance for every item, reading,
 * converting, hashing and writing the hash in turn. An unknown algorithm fails init with
 * NodeInitException, an item that can't be converted is reported and skipped, and a failed read or
 * write ends execute.
 */
package torteza.crypto.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;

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

public class Digest extends Node
{

    public Digest()
    {
        configuration.put("Algorithm", 0, ALGORITHMS);
        input = new InputPin("Data", byte[].class);
        output = new OutputPin("Digest", byte[].class);
        addPin(input);
        addPin(output);
    }

    public void init()
        throws NodeInitException
    {
        Security.addProvider(new BouncyCastleProvider());
        // The Algorithm number indexes ALGORITHMS, and the constructor's default of 0 selects
        // SHA-1.
        String algorithm = ALGORITHMS[configuration.getNumber("Algorithm").intValue()];
        try
        {
            try
            {
                digest = MessageDigest.getInstance(algorithm, "BC");
            }
            catch(NoSuchProviderException ex)
            {
                // BouncyCastle not available, use the default provider
                digest = MessageDigest.getInstance(algorithm);
            }
        }
        catch(NoSuchAlgorithmException ex)
        {
            // Unlike the cipher nodes, a lookup failure here stops the node at init rather than
            // per item, because the algorithm does not depend on the input.
            throw new NodeInitException("No such algorithm: " + algorithm + " (" + ex.getMessage() + ").");
        }
        catch(Exception exception)
        {
            throw new NodeInitException("Cannot create digest (" + exception.getMessage() + ").");
        }
    }

    public void execute()
        throws NodeRuntimeException
    {
        do
        {
            DataObject item;
            try
            {
                item = input.readObject();
            }
            catch(PinReadException ex)
            {
                // A failed read ends the loop, and with it execute.
                break;
            }
            byte data[];
            try
            {
                data = item.as(byte[].class);
            }
            catch(ConverterException ex)
            {
                temporaryException("Invalid data (" + ex.getMessage() + ").");
                continue;
            }
            // The same instance serves every round, so each hash starts from a reset state and
            // never includes bytes from an earlier item.
            digest.reset();
            digest.update(data);
            // The length depends only on the algorithm, not on the input, and empty input is
            // included: SHA-1 gives 20 bytes, SHA-256 gives 32 and SHA-512 gives 64.
            byte hash[] = digest.digest();
            try
            {
                output.writeObject(new DataObject(hash));
            }
            catch(PinWriteException ex)
            {
                // A failed write ends execute, and this item's hash is lost.
                break;
            }
        } while(true);
    }

    public void shutdown()
        throws NodeShutdownException
    {
    }

    private static final long serialVersionUID = 3664128178185582766L;
    private static final String ALGORITHMS[] = {
        "SHA-1", "SHA-256", "SHA-384", "SHA-512", "MD2", "MD5", "RipeMD128", "RipeMD160", "RipeMD256", "RipeMD320", 
        "Tiger", "Whirlpool", "GOST3411"
    };
    /**
     * digest is transient and is recreated by init from the configured algorithm.
     */
    private transient MessageDigest digest;
    private InputPin input;
    private OutputPin output;
}
