/*
 * Reads a URI on each pass, reads RDF from that location into a new model using the configured
 * language, and writes the model. A failed conversion, a thrown read error, or any problem
 * recorded by the inner ErrorHandler is reported through temporaryException, and that URI is
 * skipped. The loop ends when the URI read or the model write fails. init must run first because
 * it sets the language that execute uses.
 */
package torteza.semweb.rdf;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFErrorHandler;
import com.hp.hpl.jena.rdf.model.RDFReader;

import java.net.URI;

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
 * <p>Outputs a Jena model according to the URI given as
 * input.</p> 
 *
 */
public class ModelLoader extends torteza.core.Node
{
    private static final long serialVersionUID = -3919905170196009075L;

    /**
     * The configuration stores an index into this array, and the chosen name is passed to
     * getReader.
     */
    private static final String[] LANGUAGES = {"RDF/XML", "RDF/XML-ABBREV",
	    "N-TRIPLE", "N3"};

    /**
     * Transient and set in init from the configured index.
     */
    private transient String language;    
    
    private InputPin inputURI;

    private OutputPin outputModel;

    /**
     * <p>Creates the node.</p>
     */
    public ModelLoader()
    {
	configuration.put("Language", 0, LANGUAGES);
	inputURI = new InputPin("URI", URI.class);
	outputModel = new OutputPin("Model", Model.class);
	addPin(inputURI);
	addPin(outputModel);
    }

    /* (nicht-Javadoc)
     * @see torteza.core.Node#init()
     */
    public void init() throws NodeInitException
    {
	language = LANGUAGES[configuration.getNumber("Language")
	        .intValue()];
    }

    /* (nicht-Javadoc)
     * @see torteza.core.Node#execute()
     */
    public void execute() throws NodeRuntimeException
    {
	while (true)
	{
	    URI uri;
	    try
	    {
		// One URI is read and converted per pass; a value that does not convert is reported and
		// skipped.
		uri = inputURI.readObject().as(URI.class);
	    }
	    catch (PinReadException ex)
	    {
	        // A failed read ends the node.
	        return;	 
	    }
	    catch (ConverterException ex)
	    {
		temporaryException("Invalid data (" + ex.getMessage() + ").");		
		continue;
	    }

	    // A new handler and model are made for every URI, so recorded problems and statements
	    // never carry from one pass to the next.
	    ModelLoader.ErrorHandler handler = new ModelLoader.ErrorHandler();
	    Model model = ModelFactory.createDefaultModel();
	    RDFReader reader = model.getReader(language);
	    reader.setErrorHandler(handler);
	    try           
	    {
		// Fetches and parses the document found at the URI's string form; a thrown failure skips
		// this URI only.
		reader.read(model, uri.toString());
	    }
	    catch (Exception ex)
	    {
		temporaryException("Cannot read RDF data ("
			+ ex.getMessage() + ").");
		continue;
	    }
	    // Any recorded problem, warnings included, discards the model even though the read
	    // returned normally.
	    if (handler.hasException())
	    {
	        temporaryException("Cannot parse XML data ("
		    + handler.getException().getMessage() + ").");
	        continue;
	    }

	    try
	    {
		outputModel.writeObject(new DataObject(model));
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
