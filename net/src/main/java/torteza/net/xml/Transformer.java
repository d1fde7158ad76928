/*
 * Runs an XSL transformation node. Each round of execute reads a style sheet from one input pin,
 * then an XML document from the other, transforms the document and writes the resulting Document
 * to the output pin. The compiled transformer is kept across rounds together with the style sheet
 * object it came from, and init clears both before a run. A failed pin read or write ends the
 * loop; conversion and transformation failures are reported and start a new round at the style
 * sheet read.
 */
package torteza.net.xml;

import javax.xml.XMLConstants;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;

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

public class Transformer extends Node {
	private static final long serialVersionUID = -3908429126652947353L;

	/**
	 * Cache pair: transformer was compiled from documentXSL. Both are transient, so neither is
	 * serialized, and init resets them.
	 */
	private transient Document documentXSL;
	private transient javax.xml.transform.Transformer transformer;

	private InputPin inputDocumentXSL, inputDocument;
	private OutputPin outputDocument;

	public Transformer() {
		inputDocumentXSL = new InputPin("XSL Document", Document.class);
		inputDocument = new InputPin("XML Document", Document.class);
		outputDocument = new OutputPin("XML Document", Document.class);
		addPin(inputDocumentXSL);
		addPin(inputDocument);
		addPin(outputDocument);
	}

	public void init() throws NodeInitException {
		documentXSL = null;
		transformer = null;
	}

	public void execute() throws NodeRuntimeException {
		for (;;) {
			// Holds this round's style sheet and shadows the field, which keeps the one the cached
			// transformer was built from.
			Document documentXSL;
			DOMSource sourceXSL;
			try {
				documentXSL = inputDocumentXSL.readObject().as(
						Document.class);
				sourceXSL = new DOMSource(documentXSL);
				// The system id lets relative references in the style sheet, such as xsl:include
				// or xsl:import, resolve against the document's base URI.
				sourceXSL.setSystemId(documentXSL.getBaseURI());
			} catch (PinReadException ex) {
				break;
			} catch (ConverterException ex) {
				temporaryException("Invalid data (" + ex.getMessage() + ").");
				continue;
			}

			// Rebuild the transformer only when a different style sheet arrives
			if (transformer == null || documentXSL != this.documentXSL)
				try {
					// The test above compares by reference: a new Document object with identical
					// content still triggers a recompile, while the same object sent again reuses
					// the transformer.
					MyTransformerErrorListener errorListener = new MyTransformerErrorListener();
					TransformerFactory transformerFactory = TransformerFactory
							.newInstance();
					// setFeature throws TransformerConfigurationException when the feature is
					// unsupported, and the catch below reports that like an unreadable style
					// sheet.
					transformerFactory.setFeature(
							XMLConstants.FEATURE_SECURE_PROCESSING, true);
					transformerFactory.setErrorListener(errorListener);
					transformer = transformerFactory.newTransformer(sourceXSL);
					// The listener is set on the factory for messages while compiling and on the
					// transformer for messages during transform.
					transformer.setErrorListener(errorListener);
					// The field changes only after compilation succeeds, so a failed compile
					// leaves the previous pair in place.
					this.documentXSL = documentXSL;
				} catch (TransformerConfigurationException ex) {
					temporaryException("Cannot read XSL style sheet ("
							+ ex.getMessage() + ").");
					continue;
				}

			DOMSource source;
			try {
				Document document = inputDocument.readObject()
						.as(Document.class);
				source = new DOMSource(document);
				source.setSystemId(document.getBaseURI());
			} catch (PinReadException ex) {
				break;
			} catch (ConverterException ex) {
				temporaryException("Invalid data (" + ex.getMessage() + ").");
				continue;
			}

			// With no node given, the transformation creates a new Document, which getNode returns
			// below and the cast relies on.
			DOMResult result = new DOMResult();
			try {
				transformer.transform(source, result);
			} catch (TransformerException ex) {
				temporaryException("Cannot apply XSL to input data ("
						+ ex.getMessage() + ").");
				continue;
			}

			try {
				outputDocument.writeObject(new DataObject(
						(Document) result.getNode()));
			} catch (PinWriteException ex) {
				break;
			}
		}
	}

	public void shutdown() throws NodeShutdownException {
	}

	/**
	 * Passes each warning, error and fatal error to temporaryException with a prefix naming its
	 * severity.
	 */
	private class MyTransformerErrorListener implements ErrorListener {
		MyTransformerErrorListener() {
		}

		public void error(TransformerException ex)
				throws TransformerException {
			temporaryException("Transformer error: " + ex.getMessage());
		}

		public void fatalError(TransformerException ex)
				throws TransformerException {
			temporaryException("Transformer fatal error: " + ex.getMessage());
		}

		public void warning(TransformerException ex)
				throws TransformerException {
			temporaryException("Transformer warning: " + ex.getMessage());
		}
	}
}
