/*
 * Extracts text from XML documents with an XPath expression taken from the "XPath" setting. init
 * compiles the expression, and each round of execute reads a Document, evaluates the expression as
 * a node set and writes the text of each node as a List to the output pin. A failed pin read or
 * write ends the loop; conversion and evaluation failures are reported and skip that document.
 */
package torteza.net.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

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

public class XPath extends Node {
	private static final long serialVersionUID = -9100759529884287190L;

	private transient XPathExpression expression;
	private InputPin inputXML;
	private OutputPin outputValues;

	public XPath() {
		// The default selects a elements that carry href and frame elements that carry src.
		configuration.put("XPath", "//a[@href]|//frame[@src]");
		inputXML = new InputPin("Document", Document.class);
		outputValues = new OutputPin("Values", List.class);
		addPin(inputXML);
		addPin(outputValues);
	}

	public void init() throws NodeInitException {
		javax.xml.xpath.XPath xpath = XPathFactory.newInstance().newXPath();
		try {
			// A malformed expression fails init with NodeInitException carrying the parser's
			// message.
			expression = xpath.compile(configuration.getString("XPath"));
		} catch (XPathExpressionException ex) {
			throw new NodeInitException("Cannot initialize XPath ("
					+ ex.getMessage() + ").");
		}
	}

	public void execute() throws NodeRuntimeException {
		for (;;) {
			Document document;
			try {
				document = inputXML.readObject().as(Document.class);
			} catch (PinReadException ex) {
				break;
			} catch (ConverterException ex) {
				temporaryException("Invalid data (" + ex.getMessage() + ").");
				continue;
			}

			NodeList nodeList;
			try {
				nodeList = (NodeList) expression.evaluate(document,
						XPathConstants.NODESET);
			} catch (XPathExpressionException ex) {
				temporaryException("Cannot search XML data.");
				continue;
			}
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < nodeList.getLength(); ++i)
				list.add(nodeList.item(i).getTextContent());

			try {
				outputValues.writeObject(new DataObject(list));
			} catch (PinWriteException ex) {
				break;
			}
		}
	}

	public void shutdown() throws NodeShutdownException {
	}
}
