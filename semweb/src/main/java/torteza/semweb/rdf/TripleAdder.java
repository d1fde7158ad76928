/*
 * Adds lists of triples to RDF models and passes the models on. Each round takes one model from
 * the Model pin and one list from the Triples pin, turns every list element into a statement of
 * that model, adds them all, and writes the same model object to the Model output. Bad input of
 * any kind skips the round with a report; a failed pin read or write ends execute.
 */
package torteza.semweb.rdf;

import com.hp.hpl.jena.rdf.model.Statement;

import java.util.ArrayList;
import java.util.List;

import torteza.core.DataObject;
import torteza.core.InputPin;
import torteza.core.OutputPin;
import torteza.core.exceptions.ConverterException;
import torteza.core.exceptions.NodeInitException;
import torteza.core.exceptions.NodeRuntimeException;
import torteza.core.exceptions.NodeShutdownException;
import torteza.core.exceptions.PinReadException;
import torteza.core.exceptions.PinWriteException;

public class TripleAdder extends torteza.core.Node {

    private static final long serialVersionUID = -210655826722634464L;

    private InputPin inputModel = new InputPin("Model", com.hp.hpl.jena.rdf.model.Model.class);
    private InputPin inputTriple = new InputPin("Triples", List.class);
    private OutputPin outputModel = new OutputPin("Model", com.hp.hpl.jena.rdf.model.Model.class);

    public TripleAdder() {
        this.addPin(inputModel);
        this.addPin(inputTriple);
        this.addPin(outputModel);
    }

    @Override
    public void init() throws NodeInitException {
    }

    @Override
    public void execute() throws NodeRuntimeException {
        while (true) {
            com.hp.hpl.jena.rdf.model.Model model;
            List<?> triples;
            try {
                // Each round reads the model first, then the triple list, before either converts,
                // so a conversion failure skips the whole round.
                DataObject input1 = inputModel.readObject(), input2 = inputTriple.readObject();
                model = input1.as(com.hp.hpl.jena.rdf.model.Model.class);
                triples = input2.as(List.class);
            }
            catch (PinReadException ex) {
                return;
            }
            catch (ConverterException ex) {
                temporaryException("Invalid data (" + ex.getMessage() + ").");
                continue;
            }

            // Statements are collected fully before the model is touched, so a list containing one
            // element of the wrong class leaves the model unchanged for that round.
            List<Statement> statements = new ArrayList<Statement>();
            try {
                for (Object o : triples) {
                    // Each element must be a Jena graph Triple, the element type the Triples node
                    // emits; an element of another class raises ClassCastException.
                    statements.add(model.asStatement((com.hp.hpl.jena.graph.Triple)o));
                }
            }
            catch (ClassCastException ex) {
                temporaryException("Wrong data in Triples list.");
                continue;
            }
            try {
                // The model is changed in place; an empty list adds nothing and the model is still
                // written out.
                model.add(statements);
            }
            catch (Exception ex) {
                temporaryException("Cannot add triples.");
                continue;
            }

            try {
                outputModel.writeObject(new DataObject(model));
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
