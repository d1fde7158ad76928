/*
 * Reads RDF bytes and a base URI on each pass, parses the bytes into a new model using the
 * configured language, and writes the model. The data pin drives the loop: its read failure ends
 * the node, while a failed base read only leaves the base empty. Conversion, read and parse
 * problems are reported through temporaryException, and that pass is skipped. init must run first
 * because it sets the language.
 */
package torteza.semweb.rdf;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFErrorHandler;
import com.hp.hpl.jena.rdf.model.RDFReader;

import java.io.ByteArrayInputStream;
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
 * <p>Outputs a Jena model according to the data and URI base
 * given as inputs.</p> 
 *
 */
public class ModelMaker extends torteza.core.Node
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

    private InputPin inputData;

    private InputPin inputBase;

    private OutputPin outputModel;

    /**
     * <p>Creates the node.</p>
     */
    public ModelMaker()
    {
	configuration.put("Language", 0, LANGUAGES);
	inputData = new InputPin("Data", byte[].class);
	inputBase = new InputPin("Base URI", URI.class);
	outputModel = new OutputPin("Model", Model.class);
	addPin(inputData);
	addPin(inputBase);
	addPin(outputModel);
    }

    /* (nicht-Javadoc)
     * @see torteza.core.Node#init()
     */
    public void init() throws NodeInitException
    {
	language = LANGUAGES[configuration.getNumber("Language").intValue()];
    }

    /* (nicht-Javadoc)
     * @see torteza.core.Node#execute()
     */
    public void execute() throws NodeRuntimeException
    {
	while (true)
	{
	    byte[] data;
	    URI baseURI;
	    DataObject input;
	    try
	    {
		// The raw data is read first; a failed read here ends the node.
		input = inputData.readObject();
	    }
	    catch (PinReadException ex)
	    {
		return;
	    }
	    try
	    {
		// A failed base read does not end the node; the base becomes null and the data is still
		// parsed.
		baseURI = inputBase.readObject().as(URI.class);
	    }
	    catch (PinReadException ex)
	    {
		baseURI = null;
	    }
	    catch (ConverterException ex)
	    {
		temporaryException("Invalid data (" + ex.getMessage() + ").");
		// The data read just before is dropped along with its base that failed to convert.
		continue;
	    }
	    try
	    {
		// Converted once the base is read too, so invalid data skips its base with it and the
		// two inputs stay in step.
		data = input.as(byte[].class);
	    }
	    catch (ConverterException ex)
	    {
		temporaryException("Invalid data (" + ex.getMessage() + ").");
		continue;
	    }

	    // A new handler and model are made on each pass, so recorded problems and statements never
	    // carry from one pass to the next.
	    ModelMaker.ErrorHandler handler = new ModelMaker.ErrorHandler();
	    Model model = ModelFactory.createDefaultModel();
	    RDFReader reader = model.getReader(language);
	    reader.setErrorHandler(handler);
	    try
	    {
		// A missing base is turned into an empty string before the read. For example, if the base
		// pin's read fails, the data is parsed with the base "".
		String base = null;
		if (baseURI != null)
		    base = baseURI.toString();
		else
		    base = "";
		// The bytes are passed as a stream, so the reader decides how to decode them.
		reader.read(model, new ByteArrayInputStream(data), base);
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
