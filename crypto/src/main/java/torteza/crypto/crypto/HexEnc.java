/*
 * Encodes byte arrays as hexadecimal text, two characters per byte. The Uppercase setting, true by
 * default, is read once in init and decides the letter case of every string that execute writes.
 * Items that can't be converted are reported through temporaryException and skipped, and a failed
 * read or write ends execute.
 */
package torteza.crypto.crypto;

import org.apache.commons.codec.binary.Hex;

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

public class HexEnc extends Node
{

    public HexEnc()
    {
        configuration.put("Uppercase", Boolean.valueOf(true));
        input = new InputPin("Data", byte[].class);
        output = new OutputPin("Hex", String.class);
        addPin(input);
        addPin(output);
    }

    public void init()
        throws NodeInitException
    {
        // The setting is copied into a field, so execute makes no configuration lookups; a change
        // to the setting takes effect only at the next init.
        uppercase = configuration.getBoolean("Uppercase");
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
            byte bytes[];
            try
            {
                bytes = item.as(byte[].class);
            }
            catch(ConverterException ex)
            {
                temporaryException("Invalid data (" + ex.getMessage() + ").");
                continue;
            }
            // encodeHex produces lowercase digits, so the bytes 0x0A and 0xFF give "0aff", which
            // toUpperCase turns into "0AFF". An empty array gives an empty string.
            String string = new String(Hex.encodeHex(bytes));
            if(uppercase)
                string = string.toUpperCase();
            else
                string = string.toLowerCase();
            try
            {
                output.writeObject(new DataObject(string));
            }
            catch(PinWriteException ex)
            {
                // A failed write ends execute, and this item's text is lost.
                break;
            }
        } while(true);
    }

    public void shutdown()
        throws NodeShutdownException
    {
    }

    private static final long serialVersionUID = 561952222762836934L;
    /**
     * uppercase is transient and is refilled by init from the configuration.
     */
    private transient boolean uppercase;
    private InputPin input;
    private OutputPin output;
}
