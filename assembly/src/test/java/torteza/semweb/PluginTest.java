/*
 * Checks the Semweb plug-in after loading all plug-ins. Its converters must turn strings and URIs
 * into Jena nodes and triples, and nodes into URIs, and must reject malformed input. Its help set
 * must cover the libraries of its Model and Select templates and all their node templates.
 */
package torteza.semweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;
import java.util.Enumeration;

import javax.help.HelpSet;

import org.junit.BeforeClass;
import org.junit.Test;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.vocabulary.RDFS;

import torteza.Graphs;
import torteza.core.Converter;
import torteza.core.ConverterManager;
import torteza.core.DataObject;
import torteza.core.Library;
import torteza.core.NodeTemplate;
import torteza.core.exceptions.ConverterException;

public class PluginTest {

	@BeforeClass
	public static void load() throws Exception {
		Graphs.loadPlugins();
	}

	@Test
	public void convertersTurnStringsAndUrisIntoNodesAndTriplesAndNodesIntoUris() throws Exception {
		Node bob = RdfTest.uri("bob");
		// A leading ? gives a variable node.
		assertEquals(Node.createVariable("x"), new DataObject("?x").as(Node.class));
		assertEquals(Triple.create(bob, RDFS.seeAlso.asNode(), RdfTest.uri("bob.rdf")),
				new DataObject(Rdf.EX + "bob rdfs:seeAlso " + Rdf.EX + "bob.rdf").as(Triple.class));
		assertEquals(bob, new DataObject(URI.create(Rdf.EX + "bob")).as(Node.class));
		assertEquals(URI.create(Rdf.EX + "bob"), new DataObject(bob).as(URI.class));
		// Each wrong input must throw: the empty string and an unclosed quote as a Node, and a
		// literal as a URI.
		for (Object wrong : new Object[] { "", "'open", Node.createLiteral("Alice") })
			try {
				// Strings go to Node, anything else to URI.
				Class<?> to = wrong instanceof String ? Node.class : URI.class;
				new DataObject(wrong).as(to);
				fail(wrong.toString());
			} catch (ConverterException ex) {
			}
	}

	@Test
	public void descriptorListsEveryNodeClassAndConverterWithHelp() throws Exception {
		// The plug-in is reached through a converter it provides; its help set is then loaded
		// through its class loader.
		Converter converter = ConverterManager.findConverter(String.class, Triple.class);
		assertEquals("Semweb", converter.getPlugin().getName());
		ClassLoader loader = converter.getPlugin().getClassLoader();
		HelpSet help = new HelpSet(loader, HelpSet.findHelpSet(loader, "PluginHelp"));
		int count = 0;
		for (String node : new String[] { "rdf.Model", "sparql.Select" }) {
			Library library = Graphs.template("torteza.semweb." + node).getLibrary();
			assertTrue(library.getHelpId(), help.getCombinedMap().isValidID(library.getHelpId(), help));
			for (Enumeration<NodeTemplate> e = library.enumerateNodeTemplates(); e.hasMoreElements(); count++)
				assertTrue(help.getCombinedMap().isValidID(e.nextElement().getTemplateHelpId(), help));
		}
		// Twenty templates across the two libraries.
		assertEquals(20, count);
		// The other three conversions must come from the same plug-in.
		for (Class<?>[] pair : new Class<?>[][] { { Node.class, URI.class }, { String.class, Node.class },
				{ URI.class, Node.class } })
			assertEquals(converter.getPlugin(), ConverterManager.findConverter(pair[0], pair[1]).getPlugin());
	}
}
