/*
 * Tests the RDF nodes by building small graphs with the Graphs helpers, feeding an Rdf model
 * source or fixed items into the node under test, collecting one output pin in a Sink, running the
 * graph and checking the values. Models are compared with Rdf.same against the texts Rdf.NT, T1,
 * T2 and T3, so a test checks which triples a node gives rather than their order or syntax. The
 * list, combine, withTriples and fed helpers each build and run one new graph per call.
 */
package torteza.semweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.rdf.model.AnonId;
import com.hp.hpl.jena.vocabulary.RDFS;

import torteza.Graphs;
import torteza.core.Graph;
import torteza.core.Node;

public class RdfTest {

	/**
	 * Builds a Jena URI node in the Rdf.EX namespace; SparqlTest also uses it for its expected
	 * values.
	 */
	static com.hp.hpl.jena.graph.Node uri(String local) {
		return com.hp.hpl.jena.graph.Node.createURI(Rdf.EX + local);
	}

	@Test(timeout = 60000)
	public void modelSerializerAndModelMakerRoundTripEachLanguage() throws Exception {
		// Indexed by the language number the Serializer stores, so each source text is in the
		// syntax under test; index 1 stays null because the loop skips it.
		String[] texts = { Rdf.XML, null, Rdf.NT, Rdf.N3 };
		for (int language : new int[] { 0, 2, 3 }) {
			Graph graph = new Graph("round trip");
			Node serializer = Graphs.add(graph, "torteza.semweb.rdf.Serializer");
			Node maker = Graphs.add(graph, "torteza.semweb.rdf.ModelMaker");
			Rdf.choose(serializer, "Language", language);
			Rdf.choose(maker, "Language", language);
			// Serializer and maker share one language, so the bytes go out and come back in the
			// same syntax, and every language must end at the triples of Rdf.NT.
			Graphs.connect(Rdf.model(graph, language, texts[language]), "Model", serializer, "Model");
			Graphs.connect(serializer, "Data", maker, "Data");
			Graphs.Sink sink = Graphs.collect(graph, maker, "Model");
			graph.run();
			assertEquals(1, sink.values.size());
			assertTrue("language " + language, Rdf.same(Rdf.NT, sink.values.get(0)));
		}
	}

	@Test(timeout = 60000)
	public void modelLoaderReadsTheDocumentTheUriNames() throws Exception {
		// The loader reads a real file, written in UTF-8 and deleted when the JVM exits; its file:
		// URI is what the Node source sends to the URI pin.
		File file = File.createTempFile("model", ".rdf");
		file.deleteOnExit();
		Files.write(file.toPath(), Rdf.XML.getBytes("UTF-8"));
		Graph graph = new Graph("loader");
		Node uri = Graphs.add(graph, "torteza.semweb.rdf.Node");
		uri.getConfiguration().put("Node", file.toURI().toString());
		Node loader = Graphs.add(graph, "torteza.semweb.rdf.ModelLoader");
		Graphs.connect(uri, "Node", loader, "URI");
		Graphs.Sink sink = Graphs.collect(graph, loader, "Model");
		graph.run();
		assertTrue(Rdf.same(Rdf.NT, sink.values.get(0)));
	}

	/**
	 * Returns the node's one list output as a HashSet, so the comparisons ignore order and
	 * repeated entries.
	 */
	private static Object list(String className, String output) throws Exception {
		Graph graph = new Graph("list");
		Node node = Graphs.add(graph, className);
		Graphs.connect(Rdf.model(graph, Rdf.NT), "Model", node, "Model");
		Graphs.Sink sink = Graphs.collect(graph, node, output);
		graph.run();
		assertEquals(1, sink.values.size());
		return new HashSet<Object>((List<?>) sink.values.get(0));
	}

	@Test(timeout = 60000)
	public void subjectsObjectsAndTriplesListTheModel() throws Exception {
		assertEquals(new HashSet<Object>(Arrays.asList(uri("alice"), uri("bob"))),
				list("torteza.semweb.rdf.Subjects", "Subjects"));
		// Objects are expected as Jena nodes, so a literal comes back as a literal node, not a
		// plain String.
		assertEquals(new HashSet<Object>(Arrays.asList(com.hp.hpl.jena.graph.Node.createLiteral("Alice"), uri("bob"),
				uri("bob.rdf"))), list("torteza.semweb.rdf.Objects", "Objects"));
		assertTrue(Rdf.same(Rdf.NT, list("torteza.semweb.rdf.Triples", "Triples")));
	}

	private static Object combine(String className, String output) throws Exception {
		Graph graph = new Graph("combine");
		Node node = Graphs.add(graph, className);
		// Worked case: Model 1 holds T1 and T2 and Model 2 holds T2 and T3, so the union should
		// equal Rdf.NT, the intersection T2 and the difference (first minus second) T1.
		Graphs.connect(Rdf.model(graph, Rdf.T1 + Rdf.T2), "Model", node, "Model 1");
		Graphs.connect(Rdf.model(graph, Rdf.T2 + Rdf.T3), "Model", node, "Model 2");
		Graphs.Sink sink = Graphs.collect(graph, node, output);
		graph.run();
		return sink.values.get(0);
	}

	@Test(timeout = 60000)
	public void unionIntersectionAndDifferenceCombineTwoModels() throws Exception {
		assertTrue(Rdf.same(Rdf.NT, combine("torteza.semweb.rdf.Union", "Union Model")));
		assertTrue(Rdf.same(Rdf.T2, combine("torteza.semweb.rdf.Intersection", "Intersection Model")));
		assertTrue(Rdf.same(Rdf.T1, combine("torteza.semweb.rdf.Difference", "Difference Model")));
	}

	/** Feeds a model and the triples of another to the node's Model and Triples inputs. */
	private static Object withTriples(String className, String output, String model, String triples, int mode)
			throws Exception {
		Graph graph = new Graph("with triples");
		Node node = Graphs.add(graph, className);
		// A negative mode leaves "Check for" unset, as the TripleAdder call with -1 does.
		if (mode >= 0)
			Rdf.choose(node, "Check for", mode);
		Node lister = Graphs.add(graph, "torteza.semweb.rdf.Triples");
		Graphs.connect(Rdf.model(graph, model), "Model", node, "Model");
		Graphs.connect(Rdf.model(graph, triples), "Model", lister, "Model");
		Graphs.connect(lister, "Triples", node, "Triples");
		Graphs.Sink sink = Graphs.collect(graph, node, output);
		graph.run();
		return sink.values.get(0);
	}

	@Test(timeout = 60000)
	public void tripleAdderAddsTheListToTheModel() throws Exception {
		assertTrue(Rdf.same(Rdf.NT, withTriples("torteza.semweb.rdf.TripleAdder", "Model", Rdf.T1, Rdf.T2 + Rdf.T3, -1)));
	}

	@Test(timeout = 60000)
	public void containsChecksForAllOrAnyTriple() throws Exception {
		String contains = "torteza.semweb.rdf.Contains";
		// With mode 0 a model of T1 and T2 fails for T2 plus T3 but passes with mode 1, so 0 needs
		// every listed triple and 1 any of them.
		assertEquals(true, withTriples(contains, "Contains", Rdf.NT, Rdf.T2 + Rdf.T3, 0));
		assertEquals(false, withTriples(contains, "Contains", Rdf.T1 + Rdf.T2, Rdf.T2 + Rdf.T3, 0));
		assertEquals(true, withTriples(contains, "Contains", Rdf.T1 + Rdf.T2, Rdf.T2 + Rdf.T3, 1));
		assertEquals(false, withTriples(contains, "Contains", Rdf.T1 + Rdf.T2, Rdf.T3, 1));
	}

	/** Feeds each named input of the node its items (pin name, items, ...); returns what the output gives. */
	private static List<Object> fed(String className, String output, Object... pinsAndItems) throws Exception {
		Graph graph = new Graph("fed");
		Node node = Graphs.add(graph, className);
		for (int i = 0; i < pinsAndItems.length; i += 2)
			Graphs.feed(graph, node, (String) pinsAndItems[i], (Object[]) pinsAndItems[i + 1]);
		Graphs.Sink sink = Graphs.collect(graph, node, output);
		graph.run();
		return sink.values;
	}

	private static List<?> triples(String nt) {
		// Lists the parsed text's triples, the form the Triples inputs are fed below.
		return Rdf.jena(nt).getGraph().find(null, null, null).toList();
	}

	/** An item that fails to convert skips its round along with the items beside it on the other inputs. */
	@Test(timeout = 60000)
	public void anItemThatFailsToConvertKeepsTheInputsInStep() throws Exception {
		// bad is a String item that each case expects its node to reject; it always sits in the
		// first round of one input.
		String bad = "", rdf = "torteza.semweb.rdf.";
		Object[] models = { bad, Rdf.jena(Rdf.T1 + Rdf.T2) };
		for (String[] combine : new String[][] { { "Union", Rdf.NT }, { "Intersection", Rdf.T2 }, { "Difference", Rdf.T1 } }) {
			// Round one pairs bad with T1 and is dropped whole; round two pairs T1+T2 with T2+T3,
			// giving NT, T2 and T1 and just one output.
			List<Object> out = fed(rdf + combine[0], combine[0] + " Model", "Model 1", models, "Model 2",
					new Object[] { Rdf.jena(Rdf.T1), Rdf.jena(Rdf.T2 + Rdf.T3) });
			assertEquals(1, out.size());
			assertTrue(combine[0], Rdf.same(combine[1], out.get(0)));
		}
		// Round one (bad, T3) is skipped; round two finds T2 in T1+T2, so the only value is true.
		assertEquals(Arrays.asList(true), fed(rdf + "Contains", "Contains", "Model", models,
				"Triples", new Object[] { triples(Rdf.T3), triples(Rdf.T2) }));
		// Skipping (bad, T2) leaves T1 plus T3; if T2 were not dropped with bad, the result would
		// also hold it.
		assertTrue(Rdf.same(Rdf.T1 + Rdf.T3, fed(rdf + "TripleAdder", "Model", "Model", new Object[] { bad, Rdf.jena(Rdf.T1) },
				"Triples", new Object[] { triples(Rdf.T2), triples(Rdf.T3) }).get(0)));
		// Removing Rdf.EX leaves relative URIs; only the second Base URI, Rdf.EX, survives the
		// skip, so they resolve back to those of Rdf.NT.
		byte[] relative = Rdf.XML.replace(Rdf.EX, "").getBytes("UTF-8");
		assertTrue(Rdf.same(Rdf.NT, fed(rdf + "ModelMaker", "Model", "Data", new Object[] { bad, relative },
				"Base URI", new Object[] { new URI("http://example.com/"), new URI(Rdf.EX) }).get(0)));
		// x and y share the dropped round with bad, so the one triple is alice knows bob.
		assertEquals(Arrays.asList(Triple.create(uri("alice"), uri("knows"), uri("bob"))), fed(rdf + "TripleComposer", "Triple",
				"Subject Node", new Object[] { bad, uri("alice") }, "Predicate Node", new Object[] { uri("x"), uri("knows") },
				"Object Node", new Object[] { uri("y"), uri("bob") }));
	}

	@Test(timeout = 60000)
	public void nodesComposeIntoATripleThatDecomposesAgain() throws Exception {
		Graph graph = new Graph("compose");
		Node composer = Graphs.add(graph, "torteza.semweb.rdf.TripleComposer");
		Node decomposer = Graphs.add(graph, "torteza.semweb.rdf.TripleDecomposer");
		// Pairs of pin prefix and node text; the asserts expect rdfs:label to come back as
		// RDFS.label and 'chat'fr as the literal chat tagged fr.
		String[] parts = { "Subject", Rdf.EX + "bob", "Predicate", "rdfs:label", "Object", "'chat'fr" };
		for (int i = 0; i < parts.length; i += 2) {
			Node node = Graphs.add(graph, "torteza.semweb.rdf.Node");
			node.getConfiguration().put("Node", parts[i + 1]);
			Graphs.connect(node, "Node", composer, parts[i] + " Node");
		}
		Graphs.connect(composer, "Triple", decomposer, "Triple");
		Graphs.Sink s = Graphs.collect(graph, decomposer, "Subject Node");
		Graphs.Sink p = Graphs.collect(graph, decomposer, "Predicate Node");
		Graphs.Sink o = Graphs.collect(graph, decomposer, "Object Node");
		graph.run();
		assertEquals(Arrays.asList(uri("bob")), s.values);
		assertEquals(Arrays.asList(RDFS.label.asNode()), p.values);
		assertEquals(Arrays.asList(com.hp.hpl.jena.graph.Node.createLiteral("chat", "fr", false)), o.values);
	}

	@Test(timeout = 60000)
	public void tripleBuildsItsConfiguredTriple() throws Exception {
		Graph graph = new Graph("triple");
		Node triple = Graphs.add(graph, "torteza.semweb.rdf.Triple");
		// The expected triple reads _b as a blank node with id b and 42 as an xsd:integer literal.
		triple.getConfiguration().put("Subject", "_b");
		triple.getConfiguration().put("Predicate", "rdfs:seeAlso");
		triple.getConfiguration().put("Object", "42");
		Graphs.Sink sink = Graphs.collect(graph, triple, "Triple");
		graph.run();
		assertEquals(Arrays.asList(Triple.create(com.hp.hpl.jena.graph.Node.createAnon(new AnonId("b")),
				RDFS.seeAlso.asNode(), com.hp.hpl.jena.graph.Node.createLiteral("42", "", XSDDatatype.XSDinteger))),
				sink.values);
	}
}
