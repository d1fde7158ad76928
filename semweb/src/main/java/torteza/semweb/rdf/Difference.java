/*
 * Reads a pair of models on each pass and writes a new model holding the statements of the first
 * model that are not in the second. Conversion errors and models that cannot do set operations are
 * reported through temporaryException, and that pair is skipped. The loop ends when either input
 * read fails or the output write fails.
 */
package torteza.semweb.rdf;

import com.hp.hpl.jena.rdf.model.Model;

import torteza.core.DataObject;
import torteza.core.InputPin;
import torteza.core.OutputPin;
import torteza.core.exceptions.ConverterException;
import torteza.core.exceptions.NodeInitException;
import torteza.core.exceptions.NodeRuntimeException;
import torteza.core.exceptions.NodeShutdownException;
import torteza.core.exceptions.PinReadException;
import torteza.core.exceptions.PinWriteException;

/** 
 * <p>Computes the set difference of two input Jena models.</p> 
 *
 */
public class Difference extends torteza.core.Node
{

    private static final long serialVersionUID = -4269927613739789867L;

    private InputPin inputModel1;

    private InputPin inputModel2;

    private OutputPin outputModel;

    /**
     * <p>Creates the node.</p>
     */
    public Difference()
    {
	inputModel1 = new InputPin("Model 1", Model.class);
	inputModel2 = new InputPin("Model 2", Model.class);
	outputModel = new OutputPin("Difference Model", Model.class);
	addPin(inputModel1);
	addPin(inputModel2);
	addPin(outputModel);
    }

    /* (nicht-Javadoc)
     * @see torteza.core.Node#init()
     */
    public void init() throws NodeInitException
    {
    }

    /* (nicht-Javadoc)
     * @see torteza.core.Node#execute()
     */
    public void execute() throws NodeRuntimeException
    {
	while (true)
	{
	    Model source1;
	    Model source2;
	    try
	    {
		// Both models are read before either converts, so a conversion failure skips the whole
		// pass and the two inputs stay in step.
		DataObject input1 = inputModel1.readObject(), input2 = inputModel2.readObject();
		source1 = input1.as(Model.class);
		source2 = input2.as(Model.class);
	    }
	    catch (PinReadException ex)
	    {
		// A failed read ends the node, including the case where only the second pin fails after
		// the first was read.
		return;
	    }
	    catch (ConverterException ex)
	    {
		temporaryException("Invalid data (" + ex.getMessage() + ").");
		continue;
	    }

	    // Both models have already been consumed at this point, so a model without set-operation
	    // support drops the whole pair.
	    if (!source1.supportsSetOperations())
	    {
		temporaryException("Model 1 does not support set operations.");
		continue;
	    }
	    if (!source2.supportsSetOperations())
	    {
		temporaryException("Model 2 does not support set operations.");
		continue;
	    }

	    // The order matters: if model 1 holds statements A and B and model 2 holds B and C, the
	    // output holds only A.
	    Model modelOut = source1.difference(source2);

	    try
	    {
		outputModel.writeObject(new DataObject(modelOut));
	    }
	    catch (PinWriteException ex)
	    {
		// A failed write ends the node.
		return;
	    }
	}
    }

    /* (nicht-Javadoc)
     * @see torteza.core.Node#shutdown()
     */
    public void shutdown() throws NodeShutdownException
    {
    }
}
