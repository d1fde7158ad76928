/*
 * Checks XML documents against a schema in W3C XML Schema or RELAX NG, chosen by the "Schema
 * language" setting. Each round of execute reads a schema from one input pin, then a document from
 * the other, and writes true or false to the output pin. The compiled validator is cached with the
 * schema object it came from and is rebuilt when a different object arrives. Each schema read is
 * matched by exactly one document read, even when the schema fails. source adapts each Document to
 * what the chosen factory can read.
 */
package torteza.net.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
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

public class Validator extends Node {
	private static final long serialVersionUID = 4717279469245220264L;

	/**
	 * The namespace URI passed to SchemaFactory.newInstance and compared in source.
	 */
	private transient String schemaLanguage;
	private transient Document documentXSD;
	private transient javax.xml.validation.Validator validator;

	private InputPin inputDocumentXSD, inputDocument;
	private OutputPin outputValid;

	public Validator() {
		configuration.put("Schema language", 0, new String[] {
				"http://www.w3.org/2001/XMLSchema",
				"http://relaxng.org/ns/structure/1.0", });
		inputDocumentXSD = new InputPin("XSD Document", Document.class);
		inputDocument = new InputPin("XML Document", Document.class);
		outputValid = new OutputPin("Valid", Boolean.class);
		addPin(inputDocumentXSD);
		addPin(inputDocument);
		addPin(outputValid);
	}

	public void init() throws NodeInitException {
		// The setting holds an index into the option array put in the constructor: 0 selects W3C
		// XML Schema, 1 RELAX NG.
		switch (configuration.getNumber("Schema language").intValue()) {
		case 0:
			schemaLanguage = "http://www.w3.org/2001/XMLSchema";
			break;
		case 1:
			schemaLanguage = "http://relaxng.org/ns/structure/1.0";
			break;
		}
		documentXSD = null;
		validator = null;
	}

	public void execute() throws NodeRuntimeException {
		// The loop ends only when a pin read or write fails. Other failures are reported and skip
		// the rest of the round, its document included, so the next round reads a schema first.
		for (;;) {
			Document documentXSD;
			try {
				documentXSD = inputDocumentXSD.readObject().as(
						Document.class);
			} catch (PinReadException ex) {
				break;
			} catch (ConverterException ex) {
				temporaryException("Invalid data (" + ex.getMessage() + ").");
				// That round's document is dropped with its schema
				try {
					inputDocument.readObject();
				} catch (PinReadException e) {
					break;
				}
				continue;
			}

			// Rebuild the validator only when a different schema arrives
			if (validator == null || documentXSD != this.documentXSD)
				try {
					MyValidatorErrorHandler errorHandler = new MyValidatorErrorHandler();
					SchemaFactory schemaFactory = SchemaFactory
							.newInstance(schemaLanguage);
					schemaFactory.setErrorHandler(errorHandler);
					// newSchema reads the schema through source, so a serialization failure there
					// arrives as a SAXException and is reported as an unreadable schema.
					Schema schema = schemaFactory
							.newSchema(source(documentXSD));
					validator = schema.newValidator();
					// The same handler on the validator turns each validation error into a thrown
					// exception.
					validator.setErrorHandler(errorHandler);
					this.documentXSD = documentXSD;
				} catch (SAXException ex) {
					temporaryException("Cannot read XSD schema ("
							+ ex.getMessage() + ").");
					try {
						inputDocument.readObject();
					} catch (PinReadException e) {
						break;
					}
					continue;
				}

			Document document;
			try {
				document = inputDocument.readObject().as(
						Document.class);
			} catch (PinReadException ex) {
				break;
			} catch (ConverterException ex) {
				temporaryException("Invalid data (" + ex.getMessage() + ").");
				continue;
			}

			boolean valid;
			try {
				// A document that breaks the schema makes the handler rethrow, so validate ends in
				// the SAXException branch below; only a clean pass reaches valid = true.
				validator.validate(source(document));
				valid = true;
			} catch (IOException ex) {
				// No result is written for this document, and the next round starts with a schema
				// read.
				temporaryException("Cannot validate XML document.");
				continue;
			} catch (SAXException ex) {
				// Any SAXException counts as invalid, including one from source when serializing
				// the document fails.
				valid = false;
			}

			try {
				outputValid.writeObject(new DataObject(new Boolean(valid)));
			} catch (PinWriteException ex) {
				break;
			}
		}
	}

	public void shutdown() throws NodeShutdownException {
	}

	/**
	 * The RELAX NG factory (jing's) reads no DOMSource, so for it the document goes as a stream
	 * of its serialized bytes.
	 */
	private Source source(Document document) throws SAXException {
		// Example: with the setting at 0 the Document is wrapped directly; at 1 it is serialized
		// first.
		if (!schemaLanguage.equals(XMLConstants.RELAXNG_NS_URI))
			return new DOMSource(document);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// The identity transformer from a default TransformerFactory copies the DOM unchanged
			// into bytes.
			TransformerFactory.newInstance().newTransformer().transform(
					new DOMSource(document), new StreamResult(out));
		} catch (TransformerException ex) {
			// Wrapping in SAXException lets both callers handle serialization failures with the
			// catch they already have for schema and validation errors.
			throw new SAXException(ex);
		}
		// The base URI becomes the stream's system id, so relative references such as schema
		// includes can still resolve.
		return new StreamSource(new ByteArrayInputStream(out.toByteArray()),
				document.getBaseURI());
	}

	/**
	 * Warnings are reported through temporaryException; errors are rethrown, so they fail the
	 * schema or the validation.
	 */
	private class MyValidatorErrorHandler implements ErrorHandler {
		MyValidatorErrorHandler() {
		}

		public void error(SAXParseException ex) throws SAXException {
			throw ex;
		}

		public void fatalError(SAXParseException ex) throws SAXException {
			throw ex;
		}

		public void warning(SAXParseException ex) throws SAXException {
			temporaryException("Validator warning: " + ex.getMessage());
		}
	}
}
