/*
 * Emits a single configured URI on its one output pin. The constructor puts a default URI string
 * into the configuration. init parses the current configured value into a java.net.URI, and
 * execute writes that parsed value once.
 */
package torteza.net.web;

import java.net.URISyntaxException;

import torteza.core.DataObject;
import torteza.core.Node;
import torteza.core.OutputPin;
import torteza.core.exceptions.NodeInitException;
import torteza.core.exceptions.NodeRuntimeException;
import torteza.core.exceptions.NodeShutdownException;
import torteza.core.exceptions.PinWriteException;

/**
 * Loads an URI.
 *
 */
public class URI extends Node {
    private static final long serialVersionUID = -2364451713256271366L;
    /**
     * Transient and set only by init, so init must have parsed the string before execute runs.
     */
    private transient java.net.URI uri;
    private OutputPin output;

    /**
     * Constructor.
     */
    public URI() {
        configuration.put("URI", "http://www.google.com");
        output = new OutputPin("URI", java.net.URI.class);
        addPin(output);
    }

    /**
     * {@inheritDoc }
     */
    public void init() throws NodeInitException {
        try {
            // A string that fails URI syntax stops initialisation with a NodeInitException that
            // names the bad value.
            uri = new java.net.URI(configuration.getString("URI"));
        } catch (URISyntaxException ex) {
            throw new NodeInitException("Invalid URI: " + configuration.getString("URI"));
        }
    }

    /**
     * {@inheritDoc }
     */
    public void execute() throws NodeRuntimeException {
        try {
            // Writes once and returns; a refused write is ignored rather than reported.
            output.writeObject(new DataObject(uri));
        } catch (PinWriteException e) {
            return;
        }
     }
    
    public void shutdown() throws NodeShutdownException {
    }
}
