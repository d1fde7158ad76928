/*
 * Parses the RDF text stored in the configuration once, in init, using the configured language,
 * into an in-memory model. Each call to execute then writes that same model once. A parse problem
 * fails init, whether it is thrown by the reader or recorded by the inner ErrorHandler, so execute
 * only runs with a parsed model.
 */
package torteza.semweb.rdf;

import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFErrorHandler;
import com.hp.hpl.jena.rdf.model.RDFReader;

import java.io.StringReader;

import torteza.core.DataObject;
import torteza.core.OutputPin;
import torteza.core.exceptions.NodeInitException;
import torteza.core.exceptions.NodeRuntimeException;
import torteza.core.exceptions.NodeShutdownException;
import torteza.core.exceptions.PinWriteException;

/** 
 * <p>Outputs a Jena model according to the data specified by the
 * user.</p> 
 *
 */
public class Model extends torteza.core.Node
{
    private static final long serialVersionUID = 8318988096643483388L;

    /**
     * The configuration stores an index into this array, and each entry is passed as a language
     * name to Jena's getReader.
     */
    private static final String[] LANGUAGES = {"RDF/XML", "RDF/XML-ABBREV",
	    "N-TRIPLE", "N3"};

    /**
     * Transient and built in init, so it is not serialized with the node.
     */
    private transient com.hp.hpl.jena.rdf.model.Model model;

    private OutputPin outputModel;

    /**
     * <p>Creates the node.</p>
     */
    public Model()
    {
	configuration.put("Language", 0, LANGUAGES);
	configuration.put("Model", "", true);
	outputModel = new OutputPin("Model", com.hp.hpl.jena.rdf.model.Model.class);
	addPin(outputModel);
    }

    /* (nicht-Javadoc)
     * @see torteza.core.Node#init()
     */
    public void init() throws NodeInitException
    {
	String language = LANGUAGES[configuration.getNumber("Language")
	        .intValue()];

	// A new handler for each init, so a problem recorded by an earlier init does not carry over.
	Model.ErrorHandler handler = new Model.ErrorHandler();
	model = ModelFactory.createDefaultModel();
	RDFReader reader = model.getReader(language);
	// Installed before reading so that problems reported during the read are recorded and can be
	// checked once the read has returned.
	reader.setErrorHandler(handler);
	try
	{
	    // The text is read from a StringReader with a null base.
	    reader.read(model, new StringReader(configuration.getString("Model")), null);
	    if (model == null) throw new Exception();
	}
	catch (Exception ex)
	{
	    throw new NodeInitException("Cannot read RDF data ("
		    + ex.getMessage() + ").");
	}
	// Checked even when the read returned normally; a recorded warning also fails init, because
	// the handler stores warnings the same way as errors.
	if (handler.hasException())
	    throw new NodeInitException("Cannot parse XML data ("
		    + handler.getException().getMessage() + ").");
    }

    /* (nicht-Javadoc)
     * @see torteza.core.Node#execute()
     */
    public void execute() throws NodeRuntimeException
    {
	try
	{
	    // There is no loop, so each execute emits the model once; the same instance is written
	    // every time.
	    outputModel.writeObject(new DataObject(model));
	}
	catch (PinWriteException ex)
	{
	    return;
	}
    }

    /* (nicht-Javadoc)
     * @see torteza.core.Node#shutdown()
     */
    public void shutdown() throws NodeShutdownException
    {
    }

    /**
     * Keeps only the most recent problem reported, so a later report overwrites an earlier one and
     * warnings count the same as errors.
     */
    private class ErrorHandler implements RDFErrorHandler
    {

	private Exception ex = null;

	public ErrorHandler()
	{
	}

	public boolean hasException()
	{

	    if (ex != null) return true;
	    else return false;

	}

	public Exception getException()
	{

	    return ex;

	}

	public void error(Exception ex)
	{
	    this.ex = ex;
	}

	public void fatalError(Exception ex)
	{
	    this.ex = ex;
	}

	public void warning(Exception ex)
	{
	    this.ex = ex;
	}
    }
}
