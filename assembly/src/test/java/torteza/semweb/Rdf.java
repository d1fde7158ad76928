/*
 * Holds the three-statement example graph in N-Triples, RDF/XML and N3, plus a SPARQL prefix
 * header. It also has helpers shared by the semweb tests. model adds a Model node set to a
 * Language choice and text, and choose sets any choice by index. same compares a node's output
 * with Jena's own parse of N-Triples text, as sets of triples.
 */
package torteza.semweb;

import java.io.StringReader;
import java.util.Collection;
import java.util.HashSet;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;

import torteza.Graphs;
import torteza.core.Graph;
import torteza.core.Node;

/** The three-triple model of the semweb tests, and the graph pieces they share. */
final class Rdf {

	static final String EX = "http://example.org/";
	static final String T1 = "<http://example.org/alice> <http://xmlns.com/foaf/0.1/name> \"Alice\" .\n";
	static final String T2 = "<http://example.org/alice> <http://xmlns.com/foaf/0.1/knows> <http://example.org/bob> .\n";
	static final String T3 = "<http://example.org/bob> <http://www.w3.org/2000/01/rdf-schema#seeAlso> <http://example.org/bob.rdf> .\n";
	/**
	 * Each triple ends in a newline, so joining them keeps one statement per line.
	 */
	static final String NT = T1 + T2 + T3;
	static final String XML = "<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#'"
			+ " xmlns:rdfs='http://www.w3.org/2000/01/rdf-schema#' xmlns:foaf='http://xmlns.com/foaf/0.1/'>"
			+ "<rdf:Description rdf:about='http://example.org/alice'><foaf:name>Alice</foaf:name>"
			+ "<foaf:knows rdf:resource='http://example.org/bob'/></rdf:Description>"
			+ "<rdf:Description rdf:about='http://example.org/bob'>"
			+ "<rdfs:seeAlso rdf:resource='http://example.org/bob.rdf'/></rdf:Description></rdf:RDF>";
	static final String N3 = "@prefix foaf: <http://xmlns.com/foaf/0.1/> .\n@prefix : <http://example.org/> .\n"
			+ ":alice foaf:name \"Alice\" ; foaf:knows :bob .\n"
			+ ":bob <http://www.w3.org/2000/01/rdf-schema#seeAlso> <http://example.org/bob.rdf> .\n";
	/**
	 * Ends in a space so a query can follow directly.
	 */
	static final String PREFIX = "PREFIX foaf: <http://xmlns.com/foaf/0.1/> PREFIX : <http://example.org/> ";

	/** Adds a Model node holding the text, written in the language of that Language choice. */
	static Node model(Graph graph, int language, String text) throws Exception {
		Node model = Graphs.add(graph, "torteza.semweb.rdf.Model");
		choose(model, "Language", language);
		model.getConfiguration().put("Model", text);
		return model;
	}

	static Node model(Graph graph, String nt) throws Exception {
		// Language index 2 is the one these tests use for N-Triples text.
		return model(graph, 2, nt);
	}

	static void choose(Node node, String key, int index) {
		node.getConfiguration().put(key, index, node.getConfiguration().getChoices(key));
	}

	/** Parses N-TRIPLE text with Jena itself, for comparison. */
	static Model jena(String nt) {
		// A null base URI is enough, since every IRI in the text is absolute.
		return ModelFactory.createDefaultModel().read(new StringReader(nt), null, "N-TRIPLE");
	}

	/** Tells whether the model, or collection of triples, holds exactly the statements of the N-TRIPLE text. */
	static boolean same(String nt, Object value) {
		// For a Model, find with null wildcards returns every triple; any other value is taken to
		// be a collection of triples already.
		Collection<?> triples = value instanceof Model ? ((Model) value).getGraph().find(null, null, null).toSet()
				: (Collection<?>) value;
		// Comparing as sets ignores order and duplicates, but the statements must match exactly,
		// none missing and none extra.
		return new HashSet<Object>(triples).equals(jena(nt).getGraph().find(null, null, null).toSet());
	}

	/**
	 * Private, as the class holds only static members.
	 */
	private Rdf() {
	}
}
