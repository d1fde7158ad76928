/*
 * Encodes raw bytes as Base64 text, one item per loop round. The constructor registers a byte[]
 * input pin and a String output pin. execute reads each item, converts it to bytes, encodes it and
 * writes the string to the output pin. An item that can't be converted is reported through
 * temporaryException and skipped, and a failed read or write ends execute.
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

public class Base64Enc extends Node
{

    public Base64Enc()
    {
        input = new InputPin("Data", byte[].class);
        output = new OutputPin("Base64", String.class);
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
            // encodeBase64 gives ASCII bytes in one unbroken line, so any charset new String might
            // use reads them the same way; for example the three bytes of "abc" become "YWJj".
            String string = new String(Base64.encodeBase64(bytes));
            try
            {
                output.writeObject(new DataObject(string));
            }
            catch(PinWriteException ex)
            {
                // A failed write ends execute, and this item's encoding is lost.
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
