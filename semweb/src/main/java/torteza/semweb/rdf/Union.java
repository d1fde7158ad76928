/*
 * Combines pairs of RDF models into their union. Each round reads one model from each input pin,
 * checks that both support set operations, and writes the result of model1.union(model2) to the
 * Union Model pin. Any failing check or conversion reports the problem and drops both inputs of
 * that round; a failed pin read or write ends execute.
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

public class Union extends torteza.core.Node {

    private static final long serialVersionUID = -6886474818307121175L;
    private InputPin inputModel1 = new InputPin("Model 1", com.hp.hpl.jena.rdf.model.Model.class);
    private InputPin inputModel2 = new InputPin("Model 2", com.hp.hpl.jena.rdf.model.Model.class);
    private OutputPin outputModel = new OutputPin("Union Model", com.hp.hpl.jena.rdf.model.Model.class);

    public Union() {
        this.addPin(inputModel1);
        this.addPin(inputModel2);
        this.addPin(outputModel);
    }

    @Override
    public void init() throws NodeInitException {
    }

    @Override
    public void execute() throws NodeRuntimeException {
        while (true) {
            com.hp.hpl.jena.rdf.model.Model model1, model2;
            try {
                // Model 1 is read before Model 2. A failed read on either ends the node. Both are
                // read before either converts, so a conversion failure skips the whole round.
                DataObject input1 = inputModel1.readObject(), input2 = inputModel2.readObject();
                model1 = input1.as(com.hp.hpl.jena.rdf.model.Model.class);
                model2 = input2.as(com.hp.hpl.jena.rdf.model.Model.class);
            }
            catch (PinReadException ex) {
                return;
            }
            catch (ConverterException ex) {
                temporaryException("Invalid data (" + ex.getMessage() + ").");
                continue;
            }

            // Both checks run before union is called; if Model 1 fails, Model 2 is not checked,
            // and the round's pair is discarded either way.
            if (!model1.supportsSetOperations()) {
                temporaryException("Model 1 does not support set operations.");
                continue;
            }
            if (!model2.supportsSetOperations()) {
                temporaryException("Model 2 does not support set operations.");
                continue;
            }
            // Under Jena's Model.union contract the result is a new model holding the statements
            // of both inputs; model1 and model2 are not modified by this call.
            com.hp.hpl.jena.rdf.model.Model modelOut = model1.union(model2);
            try {
                // One union model is written per pair of inputs.
                outputModel.writeObject(new DataObject(modelOut));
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
