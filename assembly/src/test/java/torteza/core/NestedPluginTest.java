/*
 * Builds a temporary program jar that holds a plug-in list and the pure plug-in jar as an entry.
 * It then checks that the plug-in manager, with the nested URL handler registered, loads the inner
 * jar through a "nested" URL and registers its library and classes.
 */
package torteza.core;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Test;

import torteza.core.nested.Handler;

public class NestedPluginTest {

	@Test
	public void pluginJarInsideTheProgramJarLoads() throws Exception {
		// A program jar carrying a plug-in list and the pure plug-in jar, as the assembled jar does.
		File outer = new File(Files.createTempDirectory("nested").toFile(), "program.jar");
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(outer));
				InputStream pure = getClass().getClassLoader().getResourceAsStream("plugins/pure.jar")) {
			jar.putNextEntry(new ZipEntry("nested-plugins.xml"));
			jar.write("<plugins><plugin src=\"inner/pure.jar\"/></plugins>".getBytes());
			jar.putNextEntry(new ZipEntry("inner/pure.jar"));
			pure.transferTo(jar);
		}
		// Registration must come before loading, because the plug-in's class loader is given URLs
		// of the nested protocol.
		Handler.register();
		ClassLoader program = new URLClassLoader(new URL[] { outer.toURI().toURL() }, getClass().getClassLoader());
		PluginManager.loadPlugins(program, "nested-plugins.xml");

		assertEquals(1, PluginManager.getPluginCount());
		Plugin plugin = PluginManager.enumeratePlugins().nextElement();
		assertEquals("Pure", plugin.getName());
		assertEquals("nested", ((URLClassLoader) plugin.getClassLoader()).getURLs()[0].getProtocol());
		assertEquals(7, LibraryManager.enumerateLibraries().nextElement().getNodeTemplateCount());
		// A class resolved through the global loader must come from the plug-in's own loader, not
		// from the test class path.
		assertEquals(plugin.getClassLoader(), PluginManager.getGlobalClassLoader().loadClass("torteza.pure.Python").getClassLoader());
	}
}
