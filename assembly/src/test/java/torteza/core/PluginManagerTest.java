/*
 * Loads every plug-in through Graphs and checks that the registries agree. Each library has a
 * plug-in. Each node class is found again by its class and was loaded by its plug-in's loader.
 * Each converter names a plug-in. The totals match the counts given in the comments.
 */
package torteza.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.util.Enumeration;

import org.junit.Test;

import torteza.Graphs;

public class PluginManagerTest {

	@Test
	public void loadsEveryPluginWithItsLibrariesNodeClassesAndConverters() throws Exception {
		Graphs.loadPlugins();
		// the five listed in plugins.xml and the default plug-in
		assertEquals(6, PluginManager.getPluginCount());
		int templates = 0;
		for (Enumeration<Library> e = LibraryManager.enumerateLibraries(); e.hasMoreElements();) {
			Library library = e.nextElement();
			assertNotNull(library.getName() + " has no plug-in", library.getPlugin());
			for (Enumeration<NodeTemplate> t = library.enumerateNodeTemplates(); t.hasMoreElements();) {
				// The cast holds only while plug-in libraries list nothing but NodeClass
				// templates.
				NodeClass nodeClass = (NodeClass) t.nextElement();
				assertSame(nodeClass, NodeClassManager.findNodeClass(nodeClass.getClazz()));
				assertSame(library.getPlugin().getClassLoader(), nodeClass.getClazz().getClassLoader());
				templates++;
			}
		}
		// crypto 10, dht 2, net 18, pure 7, semweb 20
		assertEquals(57, templates);
		assertEquals(8, ConverterManager.getConverterCount());
		for (Enumeration<Converter> e = ConverterManager.enumerateConverters(); e.hasMoreElements();)
			assertNotNull(e.nextElement().getPlugin());
		// a plug-in node instantiates from its template and copies through the global class loader
		Node node = Graphs.template("torteza.crypto.crypto.Digest").instantiateNode();
		// Calling instantiateNode on a node makes another node of the same class, resolved through
		// the global class loader.
		assertEquals("torteza.crypto.crypto.Digest", node.instantiateNode().getClass().getName());
	}
}
