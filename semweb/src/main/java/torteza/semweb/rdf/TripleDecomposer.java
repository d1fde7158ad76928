/*
 * Splits each RDF triple read from the Triple pin into its subject, predicate and object graph
 * nodes and writes them to three separate output pins. execute handles one triple per round;
 * unconvertible input is reported and skipped, a failed read ends the node, and writes are
 * attempted on all three outputs so that one closed output does not stop the others.
 */
package torteza.semweb.rdf;

import torteza.core.DataObject;
import torteza.core.InputPin;
import torteza.core.OutputPin;
import torteza.core.exceptions.ConverterException;
import torteza.core.exceptions.NodeInitException;
import torteza.core.exceptions.NodeRuntimeException;
import torteza.core.exceptions.NodeShutdownException;
import torteza.core.exceptions.PinReadException;
import torteza.core.exceptions.PinWriteException;

public class TripleDecomposer extends torteza.core.Node {

    private static final long serialVersionUID = -2296436688018234444L;
    private InputPin inputTriple = new InputPin("Triple", com.hp.hpl.jena.graph.Triple.class);
    private OutputPin outputSubjectNode = new OutputPin("Subject Node", com.hp.hpl.jena.graph.Node.class);
    private OutputPin outputPredicateNode = new OutputPin("Predicate Node", com.hp.hpl.jena.graph.Node.class);
    private OutputPin outputObjectNode = new OutputPin("Object Node", com.hp.hpl.jena.graph.Node.class);

    public TripleDecomposer() {
        this.addPin(inputTriple);
        this.addPin(outputSubjectNode);
        this.addPin(outputPredicateNode);
        this.addPin(outputObjectNode);
    }

    @Override
    public void init() throws NodeInitException {
    }

    @Override
    public void execute() throws NodeRuntimeException {
        while (true) {
            com.hp.hpl.jena.graph.Triple triple;
            try {
                triple = inputTriple.readObject().as(com.hp.hpl.jena.graph.Triple.class);
            }
            catch (PinReadException ex) {
                return;
            }
            catch (ConverterException ex) {
                temporaryException("Invalid data (" + ex.getMessage() + ").");
                continue;
            }

            // All three parts are taken before any write, so each output receives its part of the
            // same triple in the same round.
            com.hp.hpl.jena.graph.Node s = triple.getSubject();
            com.hp.hpl.jena.graph.Node p = triple.getPredicate();
            com.hp.hpl.jena.graph.Node o = triple.getObject();

            // Keep running while at least one output still accepts data.
            boolean success = false;
            try {
                outputSubjectNode.writeObject(new DataObject(s));
                success = true;
            }
            catch (PinWriteException ex) {
            }
            try {
                outputPredicateNode.writeObject(new DataObject(p));
                success = true;
            }
            catch (PinWriteException ex) {
            }
            try {
                outputObjectNode.writeObject(new DataObject(o));
                success = true;
            }
            catch (PinWriteException ex) {
            }
            if (!success) return;
        }
    }

    @Override
    public void shutdown() throws NodeShutdownException {
    }
}
