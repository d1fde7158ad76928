/*
 * Turns each XML DOM Document read from the Document pin into serialized bytes on the Data pin.
 * init must run before execute, since it builds the transformer that execute reuses for every
 * document. execute loops until reading or writing fails, skipping any document that fails to
 * convert or serialize.
 */
package torteza.net.xml;

import java.io.ByteArrayOutputStream;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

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
 * Serializes an XML document.
 *
 */
public class Serializer extends Node {
    private static final long serialVersionUID = 1942496352194647117L;
    /**
     * Transient, so a deserialized node has no transformer until init builds one again.
     */
    private transient javax.xml.transform.Transformer transformer;
    private InputPin inputDocument;
    private OutputPin outputData;

    /**
     * Constructor.
     */
    public Serializer() {
        inputDocument = new InputPin("Document", org.w3c.dom.Document.class);
        outputData = new OutputPin("Data", byte[].class);
        addPin(inputDocument);
        addPin(outputData);
    }

    /**
     * {@inheritDoc }
     */
    public void init() throws NodeInitException {
        try {
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            // A transformer made without a stylesheet copies its source unchanged, so the output
            // is the document written as XML.
            transformer = transformerFactory.newTransformer();
        } catch (TransformerConfigurationException ex) {
            throw new NodeInitException("Cannot initialize XML serializer (" + ex.getMessage() + ").");
        }
    }

    /**
     * {@inheritDoc }
     */
    public void execute() throws NodeRuntimeException {
        while (true) {
            org.w3c.dom.Document document;
            try {
                document = inputDocument.readObject().as(org.w3c.dom.Document.class);
            } catch (PinReadException ex) {
                // A failed read ends the node, while a failed conversion only skips that item.
                return;
            } catch (ConverterException ex) {
                temporaryException("Invalid data (" + ex.getMessage() + ").");
                continue;
            }

            // A new stream per document keeps bytes of earlier documents out of this one.
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            try {
                transformer.transform(new DOMSource(document), new StreamResult(out));
            } catch (TransformerException ex) {
                temporaryException("Cannot serialize Xml document (" + ex.getMessage() + ").");
                continue;
            }

            try {
                // writeObject blocks until the peer has taken the previous bytes, so downstream
                // holds at most one unread document.
                outputData.writeObject(new DataObject(out.toByteArray()));
            } catch (PinWriteException ex) {
                return;
            }
        }
    }

    public void shutdown() throws NodeShutdownException {
    }
}
