/*
 * Turns each RDF model arriving on the Model pin into a list of the graph nodes that appear as
 * statement objects, and writes that list to the Objects pin. execute loops with no state kept
 * between rounds, emitting one list per model. Input that cannot convert to a model is reported
 * and skipped, and a failed pin read or write ends the loop.
 */
package torteza.semweb.rdf;

import com.hp.hpl.jena.rdf.model.NodeIterator;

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

public class Objects extends torteza.core.Node {

    private static final long serialVersionUID = 1167345737876887907L;
    private InputPin inputModel = new InputPin("Model", com.hp.hpl.jena.rdf.model.Model.class);
    private OutputPin outputObjects = new OutputPin("Objects", List.class);

    public Objects() {
        this.addPin(inputModel);
        this.addPin(outputObjects);
    }

    @Override
    public void init() throws NodeInitException {
    }

    @Override
    public void execute() throws NodeRuntimeException {
        while (true) {
            com.hp.hpl.jena.rdf.model.Model model;
            try {
                model = inputModel.readObject().as(com.hp.hpl.jena.rdf.model.Model.class);
            }
            catch (PinReadException ex) {
                return;
            }
            catch (ConverterException ex) {
                temporaryException("Invalid data (" + ex.getMessage() + ").");
                continue;
            }

            List<Object> list = new ArrayList<Object>();
            // Each RDFNode from the iterator is reduced to its graph-level Node with asNode, so
            // the emitted list holds Node values rather than resources or literals.
            NodeIterator itr = model.listObjects();
            while (itr.hasNext()) list.add(itr.nextNode().asNode());
            // An empty model gives an empty list, which is still written.
            itr.close();
            try {
                outputObjects.writeObject(new DataObject(list));
            }
            catch (PinWriteException ex) {
                itr.close();
                return;
            }
        }
    }

    @Override
    public void shutdown() throws NodeShutdownException {
    }
}
