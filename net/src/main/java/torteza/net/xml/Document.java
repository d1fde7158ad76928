/*
 * Parses an XML document held as text in the node's configuration and emits the resulting DOM on
 * one output pin. init builds a DocumentBuilder from the Validate and Namespace aware settings. It
 * installs a handler that turns every warning, error and fatal error into an exception, then
 * parses the text once. execute writes that same parsed document. Any failure in parser setup,
 * reading or parsing stops initialisation with NodeInitException.
 */
package torteza.net.xml;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import torteza.core.DataObject;
import torteza.core.Node;
import torteza.core.OutputPin;
import torteza.core.exceptions.NodeInitException;
import torteza.core.exceptions.NodeRuntimeException;
import torteza.core.exceptions.NodeShutdownException;
import torteza.core.exceptions.PinWriteException;

/**
 * Loads and parses an XML document.
 *
 */
public class Document extends Node {
    private static final long serialVersionUID = -4315375985350406000L;
    /**
     * Transient and filled only by init, so execute depends on init having succeeded.
     */
    private transient org.w3c.dom.Document document;
    private OutputPin outputDocument;

    /**
     * Constructor.
     */
    public Document() {
        configuration.put("Document", "", true);
        configuration.put("Validate", Boolean.valueOf(false));
        configuration.put("Namespace aware", Boolean.valueOf(true));
        outputDocument = new OutputPin("XML Document", org.w3c.dom.Document.class);
        addPin(outputDocument);
    }

    /**
     * {@inheritDoc }
     */
    public void init() throws NodeInitException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

        // These flags must be set on the factory before newDocumentBuilder is called, because the
        // builder takes its settings when it is created.
        factory.setValidating(configuration.getBoolean("Validate"));
        factory.setNamespaceAware(configuration.getBoolean("Namespace aware"));

        DocumentBuilder builder;

        try {
            builder = factory.newDocumentBuilder();
            builder.setErrorHandler(new MyDocumentBuilderErrorHandler());
        } catch (ParserConfigurationException ex) {
            throw new NodeInitException("Cannot initialize XML parser (" + ex.getMessage() + ").");
        }

        try {
            // The document text comes from the configuration through a StringReader, not from a
            // file or a URL.
            document = builder.parse(new InputSource(new StringReader(configuration.getString("Document"))));

            // A null result is routed into the same parse-failure path, so init never leaves
            // document unset without throwing.
            if (document == null) {
                throw new SAXException();
            }
        } catch (IOException ex) {
            throw new NodeInitException("Cannot read XML data (" + ex.getMessage() + ").");
        } catch (SAXException ex) {
            throw new NodeInitException("Cannot parse XML data (" + ex.getMessage() + ").");
        }
    }

    /**
     * {@inheritDoc }
     */
    public void execute() throws NodeRuntimeException {
        try {
            // Writes once; a refused write ends execute silently.
            outputDocument.writeObject(new DataObject(document));
        } catch (PinWriteException ex) {
            return;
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
            // Because warnings throw as well, even a warning aborts the parse and fails init.
            throw new SAXException(exception);
        }

        /**
         * {@inheritDoc }
         */
        public void error(SAXParseException exception)
                throws SAXException {
            throw new SAXException(exception);
        }

        /**
         * {@inheritDoc }
         */
        public void fatalError(SAXParseException exception)
                throws SAXException {
            throw new SAXException(exception);
        }
    }
}
