/*
 * Decrypts byte arrays with keys that arrive on a second input, pairing one key with one data item
 * in each round. init registers the BouncyCastle provider and resolves the configured mode and
 * padding names. execute joins these names with each key's algorithm to form a Cipher
 * transformation, which it looks up first from BC and then from the default provider. For modes
 * that use an initialisation vector, the first block of the input is taken as that vector.
 * Conversion, lookup and decryption failures are reported through temporaryException and skip the
 * round, and a failed pin read or write ends execute.
 */
package torteza.crypto.crypto;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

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

public class Decrypt extends Node
{

    public Decrypt()
    {
        configuration.put("Mode", 0, MODES);
        configuration.put("Padding", 0, PADDING);
        inputEncrypt = new InputPin("Encrypted Data", byte[].class);
        inputKey = new InputPin("Key", Key.class);
        outputClear = new OutputPin("Data", byte[].class);
        addPin(inputEncrypt);
        addPin(inputKey);
        addPin(outputClear);
    }

    public void init()
        throws NodeInitException
    {
        // Security.addProvider leaves the provider list unchanged when a provider of the same name
        // is already installed, so running init again adds no second BouncyCastle entry.
        Security.addProvider(new BouncyCastleProvider());
        // The configuration numbers index MODES and PADDING. Index 0 is "Default", which leaves
        // that part out of the transformation. A transformation naming a padding must name a
        // mode too, so there Default mode stands for ECB, the provider's default mode.
        mode = MODES[configuration.getNumber("Mode").intValue()];
        padding = PADDING[configuration.getNumber("Padding").intValue()];
        // For example, Mode index 0 with Padding index 5 gives mode ECB and padding PKCS5Padding,
        // which an AES key turns into AES/ECB/PKCS5Padding.
        if(mode.equals("Default") && !padding.equals("Default"))
            mode = "ECB";
    }

    public void execute()
        throws NodeRuntimeException
    {
        do
        {
            Key key = null;
            byte bytes[] = null;
            try
            {
                // The key is read before the data, and both before either is converted. If either
                // conversion fails, everything read in this round is dropped and the next round
                // starts with a new key.
                DataObject keyObject = inputKey.readObject();
                DataObject dataObject = inputEncrypt.readObject();
                key = keyObject.as(Key.class);
                bytes = dataObject.as(byte[].class);
            }
            catch(PinReadException ex)
            {
                // A failed read on either pin ends execute, even when the key for this round has
                // already been read.
                break;
            }
            catch(ConverterException ex)
            {
                temporaryException("Invalid data (" + ex.getMessage() + ").");
                continue;
            }
            // The transformation starts from the key's own algorithm name. An AES key with mode
            // CBC and padding Default gives "AES/CBC", and with both Default it gives plain "AES",
            // which leaves mode and padding to the provider.
            String algorithm = key.getAlgorithm();
            if(!mode.equals("Default"))
                algorithm = algorithm + "/" + mode;
            if(!padding.equals("Default"))
                algorithm = algorithm + "/" + padding;
            Cipher cipher;
            try
            {
                try
                {
                    // "BC" is the name BouncyCastleProvider registers under, which is the provider
                    // added in init.
                    cipher = Cipher.getInstance(algorithm, "BC");
                }
                catch(NoSuchProviderException ex)
                {
                    // BouncyCastle not available, use the default provider
                    cipher = Cipher.getInstance(algorithm);
                }
            }
            catch(NoSuchAlgorithmException ex)
            {
                temporaryException("No such algorithm: " + algorithm + " (" + ex.getMessage() + ").");
                continue;
            }
            catch(NoSuchPaddingException ex)
            {
                // The message names the padding on its own, while the full transformation appears
                // only in the algorithm message above.
                temporaryException("No such padding: " + padding + " (" + ex.getMessage() + ").");
                continue;
            }
            catch(Exception exception)
            {
                // Any other failure while creating the cipher also skips just this round.
                temporaryException("Cannot create cipher (" + exception.getMessage() + ").");
                continue;
            }
            try
            {
                // Modes with an initialisation vector find it, one block
                // long, ahead of the encrypted bytes, where Encrypt puts it; OpenPGPCFB needs none.
                int ivLength = IV_MODES.contains(mode) ? cipher.getBlockSize() : 0;
                if(ivLength > 0)
                    cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(bytes, 0, ivLength));
                else
                    cipher.init(Cipher.DECRYPT_MODE, key);
                // For an AES key in CBC mode the block size is 16, so bytes 0 to 15 become the IV
                // and the remaining length minus 16 bytes are decrypted. Without an IV, ivLength
                // is 0 and the whole array is decrypted.
                bytes = cipher.doFinal(bytes, ivLength, bytes.length - ivLength);
            }
            catch(InvalidKeyException ex)
            {
                temporaryException("Invalid key (" + ex.getMessage() + ").");
                continue;
            }
            catch(IllegalBlockSizeException ex)
            {
                temporaryException("Illegal block size (" + ex.getMessage() + ").");
                continue;
            }
            catch(BadPaddingException ex)
            {
                temporaryException("Bad padding (" + ex.getMessage() + ").");
                continue;
            }
            catch(Exception ex)
            {
                // This also covers input shorter than one block in an IV mode, which
                // IvParameterSpec rejects before decryption starts.
                temporaryException("Cannot decrypt (" + ex.getMessage() + ").");
                continue;
            }
            try
            {
                // Each successful round writes exactly one plaintext item.
                outputClear.writeObject(new DataObject(bytes));
            }
            catch(PinWriteException ex)
            {
                break;
            }
        } while(true);
    }

    public void shutdown()
        throws NodeShutdownException
    {
    }

    private static final long serialVersionUID = -4448409572962147687L;
    /**
     * The Mode configuration number indexes this array. Encrypt keeps an identical list, so the
     * same index selects the same mode in both nodes.
     */
    private static final String MODES[] = {
        "Default", "NONE", "ECB", "CBC", "OFB8", "CFB8", "SIC", "OpenPGPCFB", "CTS", "GOFB"
    };
    /**
     * The Padding configuration number indexes this array, and Encrypt's copy lists the paddings
     * in the same order.
     */
    private static final String PADDING[] = {
        "Default", "NoPadding", "OAEPPadding", "PKCS1Padding", "ISO9796-1Padding", "PKCS5Padding", "PKCS7Padding", "ISO10126Padding", "ISO10126-2Padding", "ISO7816-4Padding", 
        "X9.23Padding", "WithCTS", "TBCPadding", "ZeroBytePadding"
    };
    /**
     * These are the modes for which execute splits a leading IV off the input. Default, NONE, ECB
     * and OpenPGPCFB take the whole input as ciphertext.
     */
    private static final List<String> IV_MODES = Arrays.asList("CBC", "OFB8", "CFB8", "SIC", "CTS", "GOFB");
    /**
     * mode and padding are transient, so init rebuilds them from the configuration instead of
     * keeping them with the serialized node.
     */
    private transient String mode;
    private transient String padding;
    private InputPin inputEncrypt;
    private InputPin inputKey;
    private OutputPin outputClear;
}
