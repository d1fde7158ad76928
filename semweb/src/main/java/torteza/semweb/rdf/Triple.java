/*
 * Emits one fixed RDF triple built from three configured strings. The Subject, Predicate and
 * Object settings default to empty strings; init parses each with Jena's Node.create and stores
 * the result in the transient triple field, and execute writes that triple to the Triple pin once
 * and returns, without a loop.
 */
package torteza.semweb.rdf;

import torteza.core.DataObject;
import torteza.core.OutputPin;
import torteza.core.exceptions.NodeInitException;
import torteza.core.exceptions.NodeRuntimeException;
import torteza.core.exceptions.NodeShutdownException;
import torteza.core.exceptions.PinWriteException;

public class Triple extends torteza.core.Node {

    private static final long serialVersionUID = -5400851942708497581L;

    /**
     * Transient, so it exists only after init; execute depends on init having run first.
     */
    private transient com.hp.hpl.jena.graph.Triple triple;

    private OutputPin outputTriple;

    public Triple() {
        configuration.put("Subject", "");
        configuration.put("Predicate", "");
        configuration.put("Object", "");
        outputTriple = new OutputPin("Triple", com.hp.hpl.jena.graph.Triple.class);
        this.addPin(outputTriple);
    }

    @Override
    public void init() throws NodeInitException {
        try {
            com.hp.hpl.jena.graph.Node s = com.hp.hpl.jena.graph.Node.create(configuration.getString("Subject"));
            com.hp.hpl.jena.graph.Node p = com.hp.hpl.jena.graph.Node.create(configuration.getString("Predicate"));
            com.hp.hpl.jena.graph.Node o = com.hp.hpl.jena.graph.Node.create(configuration.getString("Object"));
            triple = new com.hp.hpl.jena.graph.Triple(s, p, o);
            if (triple == null) throw new Exception();
        }
        catch (Exception ex) {
            // Any failure from the three create calls becomes this one NodeInitException, so the
            // message does not say which setting was wrong.
            throw new NodeInitException("Invalid triple format.");
        }
    }

    @Override
    public void execute() throws NodeRuntimeException {
        try {
            outputTriple.writeObject(new DataObject(triple));
        }
        catch (PinWriteException ex) {
            return;
        }
    }

    @Override
    public void shutdown() throws NodeShutdownException {
    }
}
