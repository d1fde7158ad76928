/*
 * Tests the SPARQL query nodes by feeding the Rdf.NT model into a node whose Query setting starts
 * with Rdf.PREFIX, then collecting its output pins. Ask gives a boolean, Construct and Describe
 * give models compared with Rdf.same, and Select gives one output pin per query variable, with one
 * value per solution row.
 */
package torteza.semweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import torteza.Graphs;
import torteza.core.Graph;
import torteza.core.Node;

public class SparqlTest {

	/** Runs the query node of that class on the three-triple model; returns its one result. */
	private static Object query(String className, String output, String query) throws Exception {
		Graph graph = new Graph("query");
		Node node = Graphs.add(graph, className);
		node.getConfiguration().put("Query", Rdf.PREFIX + query);
		Graphs.connect(Rdf.model(graph, Rdf.NT), "Model", node, "Model");
		Graphs.Sink sink = Graphs.collect(graph, node, output);
		graph.run();
		assertEquals(1, sink.values.size());
		return sink.values.get(0);
	}

	@Test(timeout = 60000)
	public void askAnswersTrueOrFalse() throws Exception {
		assertEquals(true, query("torteza.semweb.sparql.Ask", "Result", "ASK { :alice foaf:knows ?x }"));
		assertEquals(false, query("torteza.semweb.sparql.Ask", "Result", "ASK { :bob foaf:knows ?x }"));
	}

	@Test(timeout = 60000)
	public void constructAndDescribeGiveModels() throws Exception {
		assertTrue(Rdf.same("<http://example.org/bob> <http://example.org/knownBy> <http://example.org/alice> .",
				query("torteza.semweb.sparql.Construct", "Model", "CONSTRUCT { ?y :knownBy ?x } WHERE { ?x foaf:knows ?y }")));
		assertTrue(Rdf.same(Rdf.T3, query("torteza.semweb.sparql.Describe", "Model", "DESCRIBE :bob")));
	}

	@Test(timeout = 60000)
	public void selectDefaultQueryGivesSeeAlsoAndKeepsItsOutputWhenErrorHandlingIsTurnedOn() throws Exception {
		Graph graph = new Graph("select");
		Node select = Graphs.add(graph, "torteza.semweb.sparql.Select");
		Graphs.connect(Rdf.model(graph, Rdf.NT), "Model", select, "Model");
		// No Query is set, so the seealso pin comes from the node's default query; error handling
		// is switched on after the pin is collected, and the test expects that pin to keep its
		// value.
		Graphs.Sink sink = Graphs.collect(graph, select, "seealso");
		select.getConfiguration().put("Enable error handling", true);
		graph.run();
		assertEquals(Arrays.asList(RdfTest.uri("bob.rdf")), sink.values);
	}

	@Test(timeout = 60000)
	public void selectGivesOnePinPerVariableAlsoOnACopiedNode() throws Exception {
		Graph graph = new Graph("select");
		// Instantiated twice to test a copy of a copy; the Query is set before x and y are
		// collected, since those pin names follow its variables.
		Node select = Graphs.template("torteza.semweb.sparql.Select").instantiateNode().instantiateNode();
		graph.getNetwork().addNode(select);
		select.getConfiguration().put("Query", Rdf.PREFIX + "SELECT ?x ?y WHERE { ?x foaf:knows ?y }");
		Graphs.connect(Rdf.model(graph, Rdf.NT), "Model", select, "Model");
		Graphs.Sink x = Graphs.collect(graph, select, "x");
		Graphs.Sink y = Graphs.collect(graph, select, "y");
		graph.run();
		assertEquals(Arrays.asList(RdfTest.uri("alice")), x.values);
		assertEquals(Arrays.asList(RdfTest.uri("bob")), y.values);
	}

	@Test(timeout = 60000)
	public void selectGivesNullForAnUnboundVariableAndGoesOn() throws Exception {
		Graph graph = new Graph("optional");
		Node select = Graphs.add(graph, "torteza.semweb.sparql.Select");
		// DESC(?x) fixes the row order: bob's one row has no foaf:knows, so y is null, then both
		// of alice's rows bind y to bob.
		select.getConfiguration().put("Query", Rdf.PREFIX + "SELECT ?x ?y WHERE { ?x ?p ?o OPTIONAL { ?x foaf:knows ?y } } ORDER BY DESC(?x)");
		Graphs.connect(Rdf.model(graph, Rdf.NT), "Model", select, "Model");
		Graphs.Sink x = Graphs.collect(graph, select, "x");
		Graphs.Sink y = Graphs.collect(graph, select, "y");
		graph.run();
		assertEquals(Arrays.asList(RdfTest.uri("bob"), RdfTest.uri("alice"), RdfTest.uri("alice")), x.values);
		assertEquals(Arrays.asList(null, RdfTest.uri("bob"), RdfTest.uri("bob")), y.values);
	}
}
