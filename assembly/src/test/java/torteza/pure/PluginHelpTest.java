/*
 * Loads the plug-ins and finds the library whose help ID is Pure - Pure. It builds that plug-in's
 * PluginHelp help set, then opens and closes the page each help ID maps to, for the library and
 * for each of its templates. An ID with no mapping or page makes the test fail with an exception.
 */
package torteza.pure;

import static org.junit.Assert.assertEquals;

import java.util.Enumeration;
import java.util.Vector;

import javax.help.HelpSet;
import javax.help.Map.ID;

import org.junit.Test;

import torteza.Graphs;
import torteza.core.Library;
import torteza.core.LibraryManager;
import torteza.core.NodeTemplate;

public class PluginHelpTest {

	@Test(timeout = 60000)
	public void helpSetGivesTheLibraryAndEveryNodeClassAPage() throws Exception {
		Graphs.loadPlugins();
		Vector<String> ids = new Vector<String>();
		for (Enumeration<Library> e = LibraryManager.enumerateLibraries(); e.hasMoreElements();) {
			Library library = e.nextElement();
			if (!library.getHelpId().equals("Pure - Pure"))
				continue;
			// As TorteZa merges it, through the plug-in's class loader.
			ClassLoader classLoader = library.getPlugin().getClassLoader();
			HelpSet helpSet = new HelpSet(classLoader, HelpSet.findHelpSet(classLoader, "PluginHelp"));
			ids.add(library.getHelpId());
			for (Enumeration<NodeTemplate> t = library.enumerateNodeTemplates(); t.hasMoreElements();)
				ids.add(t.nextElement().getTemplateHelpId());
			for (String id : ids)
				helpSet.getCombinedMap().getURLFromID(ID.create(id, helpSet)).openStream().close();
		}
		// Eight IDs: the library's own plus one for each of its seven templates. The count stays 0
		// if no library matched.
		assertEquals(8, ids.size());
	}
}
