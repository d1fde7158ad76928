/*
 * Exercises the XML nodes offline. A Document node holding literal XML feeds Serializer and
 * Transformer. Validator takes DOM schemas and documents, fed in pairs, under both schema
 * languages. DocumentLoader and DocumentMaker parse a file whose DTD declares an internal and an
 * external entity. The dom helper parses with a namespace-aware JAXP builder, so the xs, XSL and
 * RELAX NG elements keep their namespaces. Each test builds a fresh Graph, wires sinks, runs it,
 * then checks the collected values or the node's stored exception.
 */
package torteza.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import torteza.Graphs;
import torteza.core.Graph;
import torteza.core.Node;

/** The XML nodes that need no server. */
public class XmlTest {

	/**
	 * Package prefix of the XML node classes.
	 */
	private static final String X = "torteza.net.xml.";
	/**
	 * Requires a root a holding exactly one b of string type, so <a><b>x</b></a> passes and
	 * <a><c/></a> fails.
	 */
	private static final String XSD = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='a'>"
			+ "<xs:complexType><xs:sequence><xs:element name='b' type='xs:string'/></xs:sequence></xs:complexType>"
			+ "</xs:element></xs:schema>";
	/**
	 * The same rule in RELAX NG: an a containing one text-only b.
	 */
	private static final String RNG = "<element name='a' xmlns='http://relaxng.org/ns/structure/1.0'>"
			+ "<element name='b'><text/></element></element>";

	/**
	 * Sets the Document node's text and wires its XML Document output to the given input.
	 */
	private static Node document(Graph graph, String xml, Node to, String input) throws Exception {
		Node document = Graphs.add(graph, X + "Document");
		document.getConfiguration().put("Document", xml);
		Graphs.connect(document, "XML Document", to, input);
		return document;
	}

	private static Document dom(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	@Test(timeout = 60000)
	public void serializerWritesTheDocumentsBytes() throws Exception {
		Graph graph = new Graph("serializer");
		Node serializer = Graphs.add(graph, X + "Serializer");
		document(graph, "<a><b>x</b></a>", serializer, "Document");
		Graphs.Sink data = Graphs.collect(graph, serializer, "Data");
		graph.run();
		String xml = new String((byte[]) data.values.get(0), StandardCharsets.UTF_8);
		// endsWith allows anything written before the element, such as an XML declaration.
		assertTrue(xml, xml.endsWith("<a><b>x</b></a>"));
	}

	@Test(timeout = 60000)
	public void transformerAppliesTheStyleSheet() throws Exception {
		Graph graph = new Graph("transformer");
		Node transformer = Graphs.add(graph, X + "Transformer");
		document(graph, "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
				+ "<xsl:template match='/'><out><xsl:value-of select='count(//b)'/></out></xsl:template>"
				+ "</xsl:stylesheet>", transformer, "XSL Document");
		document(graph, "<a><b/><b/></a>", transformer, "XML Document");
		Graphs.Sink out = Graphs.collect(graph, transformer, "XML Document");
		graph.run();
		Document result = (Document) out.values.get(0);
		assertEquals("out", result.getDocumentElement().getTagName());
		// The stylesheet counts the b elements, two here, and wraps the number in out.
		assertEquals("2", result.getDocumentElement().getTextContent());
	}

	/** Index 0 of "Schema language" is W3C XML Schema, 1 is RELAX NG. */
	private static Graphs.Sink validate(Graph graph, int language, Document[] schemas, Document[] documents)
			throws Exception {
		Node validator = Graphs.add(graph, X + "Validator");
		// The choice is set by index, together with the node's own choices list.
		validator.getConfiguration().put("Schema language", language,
				validator.getConfiguration().getChoices("Schema language"));
		// Schemas and documents are fed item by item, so the n-th schema goes with the n-th
		// document.
		Graphs.feed(graph, validator, "XSD Document", (Object[]) schemas);
		Graphs.feed(graph, validator, "XML Document", (Object[]) documents);
		return Graphs.collect(graph, validator, "Valid");
	}

	@Test(timeout = 60000)
	public void validatorTellsValidFromInvalidInBothSchemaLanguages() throws Exception {
		Document valid = dom("<a><b>x</b></a>");
		Document invalid = dom("<a><c/></a>");
		String[] schemas = { XSD, RNG };
		// Index 0 takes XSD and index 1 takes RNG, matching the Schema language choices.
		for (int language = 0; language < 2; language++) {
			Graph graph = new Graph("validator");
			Document schema = dom(schemas[language]);
			// The same schema twice, one for each document, so two answers come back: true, then
			// false.
			Graphs.Sink out = validate(graph, language, new Document[] { schema, schema },
					new Document[] { valid, invalid });
			graph.run();
			// The schema text is the failure message, so it shows which language failed.
			assertEquals(schemas[language], Arrays.asList(true, false), out.values);
		}

		// A schema that does not compile gives no answer but an exception, and its document goes with it.
		Graph graph = new Graph("broken");
		// With xs:string replaced by nope, the first schema names a type that does not exist. That
		// pair yields nothing, and the invalid document is dropped with it. The second pair, a
		// good schema and the valid document, gives the single true.
		Graphs.Sink out = validate(graph, 0, new Document[] { dom(XSD.replace("xs:string", "nope")), dom(XSD) },
				new Document[] { invalid, valid });
		graph.run();
		assertEquals(Arrays.asList(true), out.values);
		// The validator is the first node the graph holds.
		assertNotNull(graph.getNetwork().enumerateNodes().nextElement().getException());
	}

	/**
	 * Loader and maker read a document's DTD, validate against it and expand the entities it
	 * declares, but read in no external entity.
	 */
	@Test(timeout = 60000)
	public void loaderAndMakerKeepTheDtdButReadNoExternalEntity() throws Exception {
		// The directory is registered before its files; deletion on exit runs in reverse order, so
		// the files go first and the then empty directory can be removed.
		File dir = Files.createTempDirectory("xml").toFile();
		dir.deleteOnExit();
		byte[] xml = "<!DOCTYPE a SYSTEM 'a.dtd' [<!ENTITY out SYSTEM 'part.txt'>]><a>&in;&out;</a>"
				.getBytes(StandardCharsets.UTF_8);
		// a.dtd declares a as text only and defines the internal entity in. part.txt is what the
		// external entity out points to.
		String[][] files = { { "a.dtd", "<!ELEMENT a (#PCDATA)><!ENTITY in 'inside'>" }, { "part.txt", "outside" },
				{ "a.xml", new String(xml, StandardCharsets.UTF_8) } };
		for (String[] file : files) {
			new File(dir, file[0]).deleteOnExit();
			Files.write(new File(dir, file[0]).toPath(), file[1].getBytes(StandardCharsets.UTF_8));
		}
		Graph graph = new Graph("parsers");
		Node loader = Graphs.add(graph, X + "DocumentLoader");
		// The loader reads the file by URI, so a.dtd resolves beside it. The maker gets the same
		// bytes, plus the directory as Base URI, to find a.dtd.
		Graphs.feed(graph, loader, "URI", new File(dir, "a.xml").toURI());
		Node maker = Graphs.add(graph, X + "DocumentMaker");
		Graphs.feed(graph, maker, "Data", xml);
		Graphs.feed(graph, maker, "Base URI", dir.toURI());
		Node[] nodes = { loader, maker };
		Graphs.Sink[] outs = new Graphs.Sink[2];
		for (int i = 0; i < 2; i++) {
			// Validation is on for both nodes, so each must load a.dtd and check a against it.
			nodes[i].getConfiguration().put("Validate", true);
			outs[i] = Graphs.collect(graph, nodes[i], "Document");
		}
		graph.run();
		for (int i = 0; i < 2; i++) {
			assertNull(nodes[i].getName(), nodes[i].getException());
			// Only in's text appears; had part.txt been read, the text would be insideoutside.
			assertEquals(nodes[i].getName(), "inside",
					((Document) outs[i].values.get(0)).getDocumentElement().getTextContent());
		}
	}
}
