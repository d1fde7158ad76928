/*
 * Links one output pin to one input pin; close closes whichever of the two is still open.
 */
package torteza.core;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class Connection implements Serializable {
	
    private static final long serialVersionUID = 433834343387721911L;
    
    /**
     * Package-private and transient, so only code in this package sets it and readResolve clears
     * it after deserialization; a loaded connection reports a null network until it is set again.
     */
    transient Network network = null;
    private OutputPin outputPin;
    private InputPin inputPin;
    
    public Connection(OutputPin outputPin, InputPin inputPin) {
        this.outputPin = outputPin;
        this.inputPin = inputPin;
    }

    private final Object readResolve() throws ObjectStreamException {
        this.network = null;
        return this;
    }
    
    public Network getNetwork() {
        return this.network;
    }
    
    public void close() {
        if (this.outputPin.isOpen()) {
            this.outputPin.close();
        }
        if (this.inputPin.isOpen()) {
            this.inputPin.close();
        }
    }
    
    public OutputPin getOutputPin() {
        return this.outputPin;
    }

    public InputPin getInputPin() {
        return this.inputPin;
    }
    
    public String toString() {
        return this.outputPin.toString() + " -> " + this.inputPin.toString();
    }
}
