/*
 * Tests the Python and JavaScript script nodes, whose pins are named inputN and outputN. The
 * script text sits in the configuration, and input1 is fed by a Constant built with
 * ReflectionTest's helper. The tests check printed output, that a thrown script error is kept on
 * the node while later rounds still run, that a node without outputs runs once, and that pin
 * counts rebuild the pins.
 */
package torteza.pure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

import torteza.Graphs;
import torteza.core.Graph;
import torteza.core.Node;
import torteza.core.Pin;

public class ScriptTest {

	/** Adds a script node fed by a String or Integer Constant (datatype 0 or 3). */
	static Node script(Graph graph, String className, String script, int datatype, String value) throws Exception {
		Node node = Graphs.add(graph, className);
		node.getConfiguration().put("Script", script, true);
		Graphs.connect(ReflectionTest.constant(graph, datatype, value), "Constant", node, "input1");
		return node;
	}

	@Test(timeout = 120000)
	public void pythonAddsOneAndPrintsToStandardOutput() throws Exception {
		Graph graph = new Graph("python");
		// 41 as an int plus one is 42; the Constant repeats, so two rounds give 42 twice.
		Node python = script(graph, "torteza.pure.Python", "print 'printed'\noutput1 = input1 + 1", 3, "41");
		Graphs.Sink sink = Graphs.collect(graph, python, "output1", 2);
		// A Python list has no hash; the node reading it through a pin goes on.
		Graphs.Sink lists = Graphs.collect(graph, script(graph, "torteza.pure.Python", "output1 = [input1]", 3, "7"), "output1", 2);
		// Jython binds print to System.out as it stands when Python first runs in the process; the
		// IDE replaces System.out with its Output tab before that, as this test does.
		PrintStream out = System.out;
		// Captures what the script prints; autoflush pushes each print into the buffer.
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			graph.run();
		} finally {
			// Restored in finally, so a failing run still leaves System.out as it was.
			System.setOut(out);
		}
		assertEquals(Arrays.asList((Object) 42, 42), sink.values);
		// Each round's list shows as [7].
		assertEquals("[[7], [7]]", lists.values.toString());
		assertTrue(printed.toString(), printed.toString().contains("printed"));
	}

	@Test(timeout = 60000)
	public void javaScriptAppendsToItsInputOrGivesNull() throws Exception {
		Graph graph = new Graph("javascript");
		Node javaScript = script(graph, "torteza.pure.JavaScript", "output1 = input1 + '!'", 0, "hello");
		Graphs.Sink sink = Graphs.collect(graph, javaScript, "output1", 1);
		Graphs.Sink nulls = Graphs.collect(graph, script(graph, "torteza.pure.JavaScript", "output1 = null", 0, ""), "output1", 1);
		graph.run();
		assertEquals(Arrays.asList((Object) "hello!"), sink.values);
		assertEquals(Arrays.asList((Object) null), nulls.values);
	}

	@Test(timeout = 60000)
	public void scriptErrorIsReportedAndTheNextInputSetRuns() throws Exception {
		Graph graph = new Graph("error");
		Node javaScript = script(graph, "torteza.pure.JavaScript",
				"n = typeof n == 'undefined' ? 1 : n + 1; if (n == 1) throw 'boom'; output1 = input1 + n", 0, "x");
		Graphs.Sink sink = Graphs.collect(graph, javaScript, "output1", 2);
		graph.run();
		assertEquals(Arrays.asList((Object) "x2", "x3"), sink.values);
		// The kept exception is the one from round 1, carrying boom in its message.
		assertTrue(javaScript.getException().getMessage(), javaScript.getException().getMessage().contains("boom"));
	}

	/**
	 * A script node without outputs stops after its first round, which ends a graph fed by a
	 * Constant that writes its value until nobody takes it.
	 */
	@Test(timeout = 120000)
	public void scriptWithoutOutputsRunsOnceAndEndsTheGraph() throws Exception {
		Graph graph = new Graph("no outputs");
		// Both scripts append a line to this file.
		File out = File.createTempFile("ran", ".txt");
		String path = out.getPath();
		// The r prefix keeps backslashes in the path literal for Python; the doubled backslash in
		// Java leaves \n in the script.
		script(graph, "torteza.pure.Python", "open(r'" + path + "', 'a').write(input1 + '\\n')", 0, "python")
				.getConfiguration().put("Output Pins", 0);
		script(graph, "torteza.pure.JavaScript",
				"var w = new java.io.FileWriter('" + path + "', true); w.write(input1 + '\\n'); w.close();", 0, "javascript")
				.getConfiguration().put("Output Pins", 0);
		graph.run();
		List<String> lines = Files.readAllLines(out.toPath());
		// Sorting removes the order in which the two nodes happened to run.
		Collections.sort(lines);
		// One line each, so each script ran exactly once.
		assertEquals(Arrays.asList("javascript", "python"), lines);
	}

	@Test(timeout = 60000)
	public void pinCountsRecreateThePins() throws Exception {
		for (String className : new String[] { "torteza.pure.Python", "torteza.pure.JavaScript" }) {
			Node node = Graphs.add(new Graph("pins"), className);
			// The new counts rebuild the pins. Inputs are listed before outputs, each numbered
			// from 1.
			node.getConfiguration().put("Input Pins", 3);
			node.getConfiguration().put("Output Pins", 2);
			Vector<String> names = new Vector<String>();
			for (Enumeration<Pin> e = node.enumeratePins(); e.hasMoreElements();)
				names.add(e.nextElement().getName());
			assertEquals(Arrays.asList("input1", "input2", "input3", "output1", "output2"), names);
		}
	}
}
