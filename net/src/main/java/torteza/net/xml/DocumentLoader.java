/*
 * Parses the XML document found at each URI arriving on the input pin and emits each resulting DOM
 * document. init builds one DocumentBuilder from the Validate and Namespace aware settings, with
 * external general and parameter entities switched off. execute reuses that builder for every URI.
 * The builder's handler reports warnings and fatal errors and rethrows errors, so error-level
 * problems reach execute as a SAXException. A URI that cannot be fetched or parsed is reported and
 * skipped. execute returns when the input cannot be read or when the output refuses a document.
 */
package torteza.net.xml;

import java.io.IOException;
import java.net.URI;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import torteza.core.DataObject;
import torteza.core.InputPin;
import torteza.core.Node;
import torteza.core.OutputPin;
import torteza.core.exceptions.ConverterException;
import torteza.core.exceptions.NodeInitException;
import torteza.core.exceptions.NodeRuntimeException;
import torteza.core.exceptions.NodeShutdownException;
import torteza.core.exceptions.PinReadException;
import torteza.core.exceptions.PinWriteException;

/**
 * Loads and parses XML documents.
 *
 */
public class DocumentLoader extends Node {
    private static final long serialVersionUID = 6806243651010198429L;
    /**
     * Created in init and shared by every parse in execute; because it is transient, init must run
     * before execute.
     */
    private transient DocumentBuilder builder;
    private InputPin inputURI;
    private OutputPin outputDocument;

    /**
     * Constructor.
     */
    public DocumentLoader() {
        configuration.put("Validate", Boolean.valueOf(false));
        configuration.put("Namespace aware", Boolean.valueOf(true));
        inputURI = new InputPin("URI", URI.class);
        outputDocument = new OutputPin("Document", org.w3c.dom.Document.class);
        addPin(inputURI);
        addPin(outputDocument);
    }

    /**
     * {@inheritDoc }
     */
    public void init() throws NodeInitException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Both flags must be set before newDocumentBuilder is called, since the builder keeps the
        // settings it was created with.
        factory.setValidating(configuration.getBoolean("Validate"));
        factory.setNamespaceAware(configuration.getBoolean("Namespace aware"));

        try {
            // No external entity is read; the DTD and the entities it declares inside still are
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder = factory.newDocumentBuilder();
            builder.setErrorHandler(new MyDocumentBuilderErrorHandler());
        } catch (ParserConfigurationException ex) {
            throw new NodeInitException("Cannot initialize XML parser (" + ex.getMessage() + ").");
        }
    }

    public void execute() throws NodeRuntimeException {
        while (true) {
            URI uri;
            try {
                // A PinReadException ends execute, while a value that cannot be converted to a URI
                // is reported and skipped.
                uri = inputURI.readObject().as(URI.class);
            } catch (PinReadException ex) {
                return;
            } catch (ConverterException ex) {
                temporaryException("Invalid data (" + ex.getMessage() + ").");
                continue;
            }

            org.w3c.dom.Document document;

            try {
                // The URI is passed as a string system id, so the builder itself opens and reads
                // the resource; the URI is also named in the failure messages below.
                document = builder.parse(uri.toString());
            } catch (IOException ex) {
                temporaryException("Cannot retrieve XML data from " + uri + " (" + ex.getMessage() + ").");
                continue;
            } catch (SAXException ex) {
                temporaryException("Cannot parse XML data in " + uri + " (" + ex.getMessage() + ").");
                continue;
            }

            try {
                // Unlike the downloaders, a single refused write ends execute.
                outputDocument.writeObject(new DataObject(document));
            } catch (PinWriteException ex) {
                return;
            }
        }
    }

    public void shutdown() throws NodeShutdownException {
    }

    /**
     * Document builder error handler.
     */
    private class MyDocumentBuilderErrorHandler implements ErrorHandler {
        /**
         * {@inheritDoc }
         */
        public void warning(SAXParseException exception)
                throws SAXException {
            // Reports the warning without throwing, so parsing continues.
            temporaryException("Parser warning: " + exception.getMessage());
        }

        /**
         * {@inheritDoc }
         */
        public void error(SAXParseException exception)
                throws SAXException {
            // An invalid document fails to parse and is not written
            throw exception;
        }

        /**
         * {@inheritDoc }
         */
        public void fatalError(SAXParseException exception)
                throws SAXException {
            // Reports the fatal error without throwing from the handler.
            temporaryException("Parser fatal error: " + exception.getMessage());
        }
    }
}
