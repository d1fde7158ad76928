/*
 * Parses XML from byte arrays arriving on the Data pin and emits the resulting DOM documents. Each
 * byte array is paired with a base URI read from a second pin. init builds one DocumentBuilder
 * from the Validate and Namespace aware settings, with external general and parameter entities
 * switched off, and execute reuses it for every item. On each pass execute reads one data item,
 * then one base URI, then parses the bytes in memory and writes the document. The handler reports
 * warnings and fatal errors, while errors are rethrown and make that item's parse fail.
 */
package torteza.net.xml;

import java.io.ByteArrayInputStream;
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
 * Parses XML documents from raw data.
 *
 */
public class DocumentMaker extends Node {
    private static final long serialVersionUID = 6806243651010198429L;
    /**
     * Created in init and reused for every item; because it is transient, init must run before
     * execute.
     */
    private transient DocumentBuilder builder;
    private InputPin inputData;
    private InputPin inputBase;
    private OutputPin outputDocument;

    /**
     * Constructor.
     */
    public DocumentMaker() {
        configuration.put("Validate", Boolean.valueOf(false));
        configuration.put("Namespace aware", Boolean.valueOf(true));
        inputData = new InputPin("Data", byte[].class);
        inputBase = new InputPin("Base URI", URI.class);
        outputDocument = new OutputPin("Document", org.w3c.dom.Document.class);
        addPin(inputData);
        addPin(inputBase);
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
            byte[] data;

            try {
                // The data pin drives the loop: a PinReadException here ends execute.
                data = inputData.readObject().as(byte[].class);
            } catch (PinReadException ex) {
                return;
            } catch (ConverterException ex) {
                temporaryException("Invalid data (" + ex.getMessage() + ").");
                continue;
            }

            URI baseURI;

            // The base URI is optional
            try {
                // The base URI is read once per data item, so data and base values are paired in
                // arrival order. If the base pin cannot be read, the item is still parsed with no
                // base.
                baseURI = inputBase.readObject().as(URI.class);
            } catch (PinReadException ex) {
                baseURI = null;
            } catch (ConverterException ex) {
                // A base that cannot be converted also skips the data item already read, so the
                // next pass starts with fresh data.
                temporaryException("Invalid data (" + ex.getMessage() + ").");
                continue;
            }

            org.w3c.dom.Document document;

            try {
                // The base string becomes the system id passed to parse, which the parser uses to
                // resolve relative references in the document.
                String base = (baseURI != null) ? baseURI.toString() : "";
                // The parser is given raw bytes, so it detects the encoding itself from the XML
                // declaration or byte order mark.
                document = builder.parse(new ByteArrayInputStream(data), base);
            } catch (IOException ex) {
                temporaryException("Cannot retrieve XML data from (" + ex.getMessage() + ").");
                continue;
            } catch (SAXException ex) {
                temporaryException("Cannot parse XML data (" + ex.getMessage() + ").");
                continue;
            }

            try {
                // A single refused write ends execute.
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
