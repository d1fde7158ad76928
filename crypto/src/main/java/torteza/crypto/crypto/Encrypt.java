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

/**
 * Node that encrypts each data item with the key read just before it. Key and data are consumed
 * strictly in pairs.
 */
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
        // Registers BouncyCastle before any "BC" lookup. A second call does not install another
        // copy.
        Security.addProvider(new BouncyCastleProvider());
        // Index 0 ("Default") in either list omits that part of the transformation. A
        // transformation naming a padding must name a mode too, so there Default mode stands for
        // ECB, the provider's default mode.
        mode = MODES[configuration.getNumber("Mode").intValue()];
        padding = PADDING[configuration.getNumber("Padding").intValue()];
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
                DataObject dataobject = inputKey.readObject();
                DataObject dataobject1 = inputClear.readObject();
                key = (Key)dataobject.as(Key.class);
                bytes = (byte[])dataobject1.as(byte[].class);
            }
            catch(PinReadException pinreadexception)
            {
                break;
            }
            catch(ConverterException converterexception)
            {
                temporaryException((new StringBuilder("Invalid data (")).append(converterexception.getMessage()).append(").").toString());
                continue;
            }
            // Padding is appended after mode. For example, a "DES" key with ECB and PKCS5Padding
            // gives "DES/ECB/PKCS5Padding".
            String algorithm = key.getAlgorithm();
            if(!mode.equals("Default"))
                algorithm = (new StringBuilder(String.valueOf(algorithm))).append("/").append(mode).toString();
            if(!padding.equals("Default"))
                algorithm = (new StringBuilder(String.valueOf(algorithm))).append("/").append(padding).toString();
            Cipher cipher;
            try
            {
                try
                {
                    cipher = Cipher.getInstance(algorithm, "BC");
                }
                catch(NoSuchProviderException nosuchproviderexception)
                {
                    // BouncyCastle not available, use the default provider
                    cipher = Cipher.getInstance(algorithm);
                }
            }
            catch(NoSuchAlgorithmException nosuchalgorithmexception)
            {
                temporaryException((new StringBuilder("No such algorithm: ")).append(algorithm).append(" (").append(nosuchalgorithmexception.getMessage()).append(").").toString());
                continue;
            }
            catch(NoSuchPaddingException nosuchpaddingexception)
            {
                temporaryException((new StringBuilder("No such padding: ")).append(padding).append(" (").append(nosuchpaddingexception.getMessage()).append(").").toString());
                continue;
            }
            catch(Exception exception)
            {
                temporaryException((new StringBuilder("Cannot create cipher (")).append(exception.getMessage()).append(").").toString());
                continue;
            }
            // The cipher is created and initialised per item, so items never share cipher state.
            try
            {
                // 1 = Cipher.ENCRYPT_MODE
                cipher.init(1, key);
                // With padding, the output grows to whole blocks. For example, 20 bytes under
                // AES/ECB/PKCS5Padding become 32. With NoPadding, input that isn't a multiple of
                // the block size throws IllegalBlockSizeException.
                bytes = cipher.doFinal(bytes);
                // Modes with an initialisation vector put it ahead of the encrypted bytes, where
                // Decrypt reads it back.
                byte iv[] = cipher.getIV();
                if(iv != null)
                {
                    byte encrypted[] = new byte[iv.length + bytes.length];
                    System.arraycopy(iv, 0, encrypted, 0, iv.length);
                    System.arraycopy(bytes, 0, encrypted, iv.length, bytes.length);
                    bytes = encrypted;
                }
            }
            catch(InvalidKeyException invalidkeyexception)
            {
                temporaryException((new StringBuilder("Invalid key (")).append(invalidkeyexception.getMessage()).append(").").toString());
                continue;
            }
            catch(IllegalBlockSizeException illegalblocksizeexception)
            {
                temporaryException((new StringBuilder("Illegal block size (")).append(illegalblocksizeexception.getMessage()).append(").").toString());
                continue;
            }
            catch(BadPaddingException badpaddingexception)
            {
                temporaryException((new StringBuilder("Bad padding (")).append(badpaddingexception.getMessage()).append(").").toString());
                continue;
            }
            catch(Exception exception1)
            {
                temporaryException((new StringBuilder("Cannot encrypt (")).append(exception1.getMessage()).append(").").toString());
                continue;
            }
            try
            {
                outputEncrypt.writeObject(new DataObject(bytes));
            }
            catch(PinWriteException pinwriteexception)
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
    private static final String MODES[] = {
        "Default", "NONE", "ECB", "CBC", "OFB8", "CFB8", "SIC", "OpenPGPCFB", "CTS", "GOFB"
    };
    private static final String PADDING[] = {
        "Default", "NoPadding", "OAEPPadding", "PKCS1Padding", "ISO9796-1Padding", "PKCS5Padding", "PKCS7Padding", "ISO10126Padding", "ISO10126-2Padding", "ISO7816-4Padding", 
        "X9.23Padding", "WithCTS", "TBCPadding", "ZeroBytePadding"
    };
    private transient String mode;
    private transient String padding;
    private InputPin inputClear;
    private InputPin inputKey;
    private OutputPin outputEncrypt;
}
