/*
 * Serializes each RDF model read from the Model pin into bytes in one of four syntaxes and writes
 * the bytes to the Data pin. The syntax is fixed for a run: the constructor registers a Language
 * choice, init turns it into a writer name, and execute uses that name for every model until a pin
 * read or write fails.
 */
package torteza.semweb.rdf;

import com.hp.hpl.jena.rdf.model.RDFWriter;

import java.io.ByteArrayOutputStream;

import torteza.core.DataObject;
import torteza.core.InputPin;
import torteza.core.OutputPin;
import torteza.core.exceptions.ConverterException;
import torteza.core.exceptions.NodeInitException;
import torteza.core.exceptions.NodeRuntimeException;
import torteza.core.exceptions.NodeShutdownException;
import torteza.core.exceptions.PinReadException;
import torteza.core.exceptions.PinWriteException;

public class Serializer extends torteza.core.Node {

    /**
     * Writer names in the order of the Language setting's indexes; the stored number is used
     * directly as an index, so 0 selects "RDF/XML" and 3 selects "N3".
     */
    private static final String[] LANGUAGES = new String[] { "RDF/XML", "RDF/XML-ABBREV", "N-TRIPLE", "N3" };

    private static final long serialVersionUID = 3525424737447950021L;
    /**
     * Transient, so it is not kept when the node is serialized; init must run before execute to
     * fill it.
     */
    private transient String language;
    private InputPin inputModel;
    private OutputPin outputString;

    public Serializer() {
        configuration.put("Language", 0, LANGUAGES);
        inputModel = new InputPin("Model", com.hp.hpl.jena.rdf.model.Model.class);
        outputString = new OutputPin("Data", byte[].class);
        this.addPin(inputModel);
        this.addPin(outputString);
    }

    @Override
    public void init() throws NodeInitException {
        language = LANGUAGES[configuration.getNumber("Language").intValue()];
    }

    @Override
    public void execute() throws NodeRuntimeException {
        while (true) {
            // Read model.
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

            // Process.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            RDFWriter writer = model.getWriter(language);
            // A null base URI is passed, and the whole serialized model is held in memory before
            // it is written out.
            writer.write(model, stream, null);

            // Write output.
            try {
                outputString.writeObject(new DataObject(stream.toByteArray()));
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
