/*
 * Checks the Net plug-in's descriptor and help set together. It finds the plug-in through the URI
 * node template and loads its PluginHelp help set through the plug-in's class loader. It then
 * walks every registered library, keeps those of that plug-in, and asserts that each library help
 * ID and each node template help ID is valid in the combined map.
 */
package torteza.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.help.HelpSet;

import org.junit.Test;

import torteza.Graphs;
import torteza.core.Library;
import torteza.core.LibraryManager;
import torteza.core.NodeTemplate;
import torteza.core.Plugin;

public class NetPluginTest {

	/** Net's three libraries list its 18 node classes, and its help set maps every help ID. */
	@Test(timeout = 60000)
	public void librariesListEveryNodeClassAndHelpMapsEveryId() throws Exception {
		Plugin net = Graphs.template("torteza.net.web.URI").getLibrary().getPlugin();
		HelpSet help = new HelpSet(net.getClassLoader(), HelpSet.findHelpSet(net.getClassLoader(), "PluginHelp"));
		List<String> libraries = new ArrayList<String>();
		int count = 0;
		for (Enumeration<Library> e = LibraryManager.enumerateLibraries(); e.hasMoreElements();) {
			Library library = e.nextElement();
			// Plug-ins are compared by identity, so libraries of every other plug-in are skipped.
			if (library.getPlugin() != net)
				continue;
			libraries.add(library.getHelpId());
			assertTrue(help.getCombinedMap().isValidID(library.getHelpId(), help));
			// count rises once per template, after that template's assertion, so it ends as the
			// total across the kept libraries.
			for (Enumeration<NodeTemplate> t = library.enumerateNodeTemplates(); t.hasMoreElements(); count++)
				assertTrue(help.getCombinedMap().isValidID(t.nextElement().getTemplateHelpId(), help));
		}
		// List equality, so both the help IDs and the order in which LibraryManager enumerates
		// them must match.
		assertEquals(Arrays.asList("Net - Mail", "Net - Web", "Net - XML"), libraries);
		assertEquals(18, count);
	}
}
