/*
 * Builds RDF triples from three streams of graph nodes. execute takes one subject, one predicate
 * and one object node per round, creates a triple from them, and writes it to the Triple pin,
 * looping until a pin read or write fails. Conversion or creation errors are reported and that
 * round's three inputs are dropped, so the streams stay aligned.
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

public class TripleComposer extends torteza.core.Node {

    private static final long serialVersionUID = -5400851942708497581L;

    /**
     * The constructor adds the pins in subject, predicate, object order, matching the order
     * execute reads them.
     */
    private InputPin inputSubjectNode = new InputPin("Subject Node", com.hp.hpl.jena.graph.Node.class);
    private InputPin inputPredicateNode = new InputPin("Predicate Node", com.hp.hpl.jena.graph.Node.class);
    private InputPin inputObjectNode = new InputPin("Object Node", com.hp.hpl.jena.graph.Node.class);
    private OutputPin outputTriple = new OutputPin("Triple", com.hp.hpl.jena.graph.Triple.class);

    public TripleComposer() {
        this.addPin(inputSubjectNode);
        this.addPin(inputPredicateNode);
        this.addPin(inputObjectNode);
        this.addPin(outputTriple);
    }

    @Override
    public void init() throws NodeInitException {
    }

    @Override
    public void execute() throws NodeRuntimeException {
        while (true) {
            com.hp.hpl.jena.graph.Node s, p, o;
            try {
                // The pins are read in subject, predicate, object order, and one value is consumed
                // from each per round. A failed read on any pin ends the node. All three are read
                // before any converts, so a conversion failure skips the whole round.
                DataObject si = inputSubjectNode.readObject(), pi = inputPredicateNode.readObject(),
                        oi = inputObjectNode.readObject();
                s = si.as(com.hp.hpl.jena.graph.Node.class);
                p = pi.as(com.hp.hpl.jena.graph.Node.class);
                o = oi.as(com.hp.hpl.jena.graph.Node.class);
            }
            catch (PinReadException ex) {
                return;
            }
            catch (ConverterException ex) {
                temporaryException("Invalid data (" + ex.getMessage() + ").");
                continue;
            }

            com.hp.hpl.jena.graph.Triple triple;
            try {
                // If Triple.create throws for any reason the round produces no output, and the
                // next round reads fresh values from all three pins.
                triple = com.hp.hpl.jena.graph.Triple.create(s, p, o);
            }
            catch (Exception ex) {
                temporaryException("Cannot create triple.");
                continue;
            }

            try {
                // Exactly one triple is written per round that passes both conversion and
                // creation.
                outputTriple.writeObject(new DataObject(triple));
            }
            catch (PinWriteException ex) {
                return;
            }

        }
    }

    @Override
    public void shutdown() throws NodeShutdownException {
    }
}
