/*
 * Decodes hexadecimal text into raw bytes, one item per loop round. execute reads from the Hex
 * input, converts the item to a String, decodes it with Commons Codec Hex and writes the bytes to
 * the Data output. Items that can't be converted or decoded are reported through
 * temporaryException and skipped, and a failed read or write ends execute.
 */
package torteza.crypto.crypto;

import org.apache.commons.codec.DecoderException;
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

public class HexDec extends Node
{

    public HexDec()
    {
        input = new InputPin("Hex", String.class);
        output = new OutputPin("Data", byte[].class);
        addPin(input);
        addPin(output);
    }

    public void init()
        throws NodeInitException
    {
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
            String string;
            try
            {
                string = item.as(String.class);
            }
            catch(ConverterException ex)
            {
                temporaryException("Invalid data (" + ex.getMessage() + ").");
                continue;
            }
            byte bytes[];
            try
            {
                // Each pair of characters gives one byte, in either letter case, so "0aFF" gives
                // the bytes 0x0A and 0xFF, and an empty string gives an empty array. An odd number
                // of characters or a non-hex character throws DecoderException.
                bytes = Hex.decodeHex(string.toCharArray());
            }
            catch(DecoderException ex)
            {
                temporaryException("Cannot decode data (" + ex.getMessage() + ").");
                // The bad item is dropped and the loop moves on to the next input.
                continue;
            }
            try
            {
                output.writeObject(new DataObject(bytes));
            }
            catch(PinWriteException ex)
            {
                // A failed write ends execute, and this item's bytes are lost.
                break;
            }
        } while(true);
    }

    public void shutdown()
        throws NodeShutdownException
    {
    }

    private static final long serialVersionUID = -7588590048790792690L;
    private InputPin input;
    private OutputPin output;
}
