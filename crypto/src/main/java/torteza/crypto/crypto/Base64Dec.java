/*
 * Decodes Base64 text into raw bytes, one item per loop round. The constructor registers a String
 * input pin and a byte[] output pin. execute reads each item, converts it to a String, decodes it
 * and writes the bytes to the output pin. An item that can't be converted is reported through
 * temporaryException and skipped, and the loop goes on with the next item.
 */
package torteza.crypto.crypto;

import org.apache.commons.codec.binary.Base64;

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

public class Base64Dec extends Node
{

    public Base64Dec()
    {
        input = new InputPin("Base64", String.class);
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
            // Valid Base64 text is all ASCII, so the platform default charset used by getBytes
            // leaves it unchanged; for example "YWJj" decodes to the three bytes of "abc".
            byte bytes[] = Base64.decodeBase64(string.getBytes());
            try
            {
                output.writeObject(new DataObject(bytes));
            }
            catch(PinWriteException ex)
            {
                // A failed write also ends execute, so the decoded bytes of this item are lost.
                break;
            }
        } while(true);
    }

    public void shutdown()
        throws NodeShutdownException
    {
    }

    private static final long serialVersionUID = -1271907108468806843L;
    private InputPin input;
    private OutputPin output;
}
