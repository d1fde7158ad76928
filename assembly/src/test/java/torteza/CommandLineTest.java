/*
 * Checks the command-line run of several graph files in a row. Each test graph is a single Python
 * node whose script appends the graph's name to one shared output file, so the file's text records
 * which graphs ran and in what order. A second test checks that the licence check throws when no
 * licence is installed.
 */
package torteza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;

import torteza.core.CoreUtil;
import torteza.core.Graph;
import torteza.core.Node;
import torteza.full.TorteZaFull;

public class CommandLineTest {

	/** A graph of one Python node that runs its script once and appends a line to a file. */
	private static File graphFile(File dir, String name, File out) throws Exception {
		Graph graph = new Graph(name);
		Node python = Graphs.add(graph, "torteza.pure.Python");
		python.getConfiguration().put("Input Pins", 0);
		python.getConfiguration().put("Output Pins", 0);
		// The 'a' mode appends rather than overwrites, so the first and second graphs each add
		// their own line to the one file.
		python.getConfiguration().put("Script", "open(r'" + out + "', 'a').write('" + name + "\\n')", true);
		File file = new File(dir, name + ".kii");
		try (FileOutputStream stream = new FileOutputStream(file)) {
			CoreUtil.saveXML(stream, graph);
		}
		return file;
	}

	@Test(timeout = 120000)
	public void runsEachGraphInTurnAndSkipsOneThatCannotLoad() throws Exception {
		Graphs.loadPlugins();
		File dir = Files.createTempDirectory("cmdline").toFile();
		File out = new File(dir, "ran.txt");
		File first = graphFile(dir, "first", out);
		File broken = new File(dir, "broken.kii");
		Files.write(broken.toPath(), "<graph><no".getBytes());
		File second = graphFile(dir, "second", out);

		((TorteZa) new TorteZaFull()).runGraphs(new String[] { first.getPath(), broken.getPath(), new File(dir, "missing.kii").getPath(), second.getPath() });

		assertEquals("first\nsecond\n", new String(Files.readAllBytes(out.toPath())));
	}

	@Test
	public void licenceCheckRefusesWithoutAnInstalledLicence() {
		TorteZa torteZa = new TorteZaFull();
		License.init(torteZa.getSubject(), torteZa.getLicenseParam());
		boolean refused = false;
		try {
			License.check();
		} catch (Exception expected) {
			refused = true;
		}
		assertTrue("the licence check passed with no licence installed", refused);
	}
}
