/*
 * Encrypts byte arrays with keys that arrive on a separate input, one key for each data item. init
 * registers BouncyCastle and resolves mode and padding from the configuration. For each key,
 * execute builds a transformation from the key's algorithm plus those names and gets a cipher from
 * BC, or else from the default provider. It encrypts the data and puts any provider-chosen IV in
 * front of the ciphertext. Conversion, lookup and encryption failures are reported through
 * temporaryException and skip the round, and a failed pin read or write ends execute.
 */
package torteza.crypto.crypto;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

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

public class Encrypt extends Node
{

    public Encrypt()
    {
        configuration.put("Mode", 0, MODES);
        configuration.put("Padding", 0, PADDING);
        inputClear = new InputPin("Data", byte[].class);
        inputKey = new InputPin("Key", Key.class);
        outputEncrypt = new OutputPin("Encrypted Data", byte[].class);
        addPin(inputClear);
        addPin(inputKey);
        addPin(outputEncrypt);
    }

    public void init()
        throws NodeInitException
    {
        // Security.addProvider does nothing when a provider of the same name is already installed,
        // so repeated init calls keep a single BouncyCastle entry.
        Security.addProvider(new BouncyCastleProvider());
        // Index 0 ("Default") in either list omits that part of the transformation. A
        // transformation naming a padding must name a mode too, so there Default mode stands for
        // ECB, the provider's default mode.
        mode = MODES[configuration.getNumber("Mode").intValue()];
        padding = PADDING[configuration.getNumber("Padding").intValue()];
        // For example, Default mode with PKCS7Padding becomes ECB/PKCS7Padding after the key's
        // algorithm, as in AES/ECB/PKCS7Padding.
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
                // The key is read first, and both items before either is converted. If either item
                // can't be converted, both are discarded and the next round reads a new key.
                DataObject keyObject = inputKey.readObject();
                DataObject dataObject = inputClear.readObject();
                key = keyObject.as(Key.class);
                bytes = dataObject.as(byte[].class);
            }
            catch(PinReadException ex)
            {
                // A failed read on either pin ends execute, even when the key has already been
                // read.
                break;
            }
            catch(ConverterException ex)
            {
                temporaryException("Invalid data (" + ex.getMessage() + ").");
                continue;
            }
            // A DES key with mode CBC and padding PKCS5Padding gives "DES/CBC/PKCS5Padding". With
            // both settings Default, only "DES" is used.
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
                    // "BC" is the name under which the provider added in init registers.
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
                temporaryException("No such padding: " + padding + " (" + ex.getMessage() + ").");
                continue;
            }
            catch(Exception exception)
            {
                temporaryException("Cannot create cipher (" + exception.getMessage() + ").");
                continue;
            }
            try
            {
                // No IV is passed here, so in a mode that needs one the provider chooses it, and
                // getIV below reads it back.
                cipher.init(Cipher.ENCRYPT_MODE, key);
                // doFinal encrypts the whole array in one call. For example, 20 bytes under
                // AES/CBC/PKCS5Padding become 32 bytes, padded to two 16-byte blocks.
                bytes = cipher.doFinal(bytes);
                // Modes with an initialisation vector put it ahead of the encrypted bytes, where
                // Decrypt reads it back.
                byte iv[] = cipher.getIV();
                // getIV returns null for a mode without an IV, such as ECB, and the ciphertext is
                // then written without a prefix.
                if(iv != null)
                {
                    // A 16-byte IV and 32 ciphertext bytes give a 48-byte result, with the IV at 0
                    // to 15 and the ciphertext at 16 to 47.
                    byte encrypted[] = new byte[iv.length + bytes.length];
                    System.arraycopy(iv, 0, encrypted, 0, iv.length);
                    System.arraycopy(bytes, 0, encrypted, iv.length, bytes.length);
                    bytes = encrypted;
                }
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
                // Any other failure of init or doFinal also skips just this item.
                temporaryException("Cannot encrypt (" + ex.getMessage() + ").");
                continue;
            }
            try
            {
                // Each successful round writes exactly one item, holding the IV (if any) followed
                // by the ciphertext.
                outputEncrypt.writeObject(new DataObject(bytes));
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
     * The Mode number indexes this array. It matches Decrypt's list entry for entry, so the same
     * setting means the same mode on both sides.
     */
    private static final String MODES[] = {
        "Default", "NONE", "ECB", "CBC", "OFB8", "CFB8", "SIC", "OpenPGPCFB", "CTS", "GOFB"
    };
    /**
     * The Padding number indexes this array, which has the same order as Decrypt's list.
     */
    private static final String PADDING[] = {
        "Default", "NoPadding", "OAEPPadding", "PKCS1Padding", "ISO9796-1Padding", "PKCS5Padding", "PKCS7Padding", "ISO10126Padding", "ISO10126-2Padding", "ISO7816-4Padding", 
        "X9.23Padding", "WithCTS", "TBCPadding", "ZeroBytePadding"
    };
    /**
     * mode and padding are transient and are rebuilt by init from the configuration.
     */
    private transient String mode;
    private transient String padding;
    private InputPin inputClear;
    private InputPin inputKey;
    private OutputPin outputEncrypt;
}
