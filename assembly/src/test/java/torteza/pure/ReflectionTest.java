/*
 * Drives the reflective nodes Constructor, GetField, SetField and Method on java.awt.Point,
 * String, Math and Vector. Each member is picked by its exact toString text among the node's
 * configuration choices. Helpers add typed Constant nodes, configure a node by class name and
 * choice, and build a Point(3, 4) constructor. Graphs sources feed objects in, and sinks collect
 * the outputs; after run, the values and each node's exception are checked. The last test compiles
 * a class into a temporary folder and loads it through the Classpath URL.
 */
package torteza.pure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.awt.Point;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import torteza.Graphs;
import torteza.core.Graph;
import torteza.core.Node;
import torteza.core.NodeConfiguration;

public class ReflectionTest {

	/**
	 * A fresh folder for each test, removed after it.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static Node constant(Graph graph, int datatype, String value) throws Exception {
		Node constant = Graphs.add(graph, "torteza.pure.Constant");
		// datatype is a Datatype choice index: 3 gives an int, as 42 shows in ConstantTest, and 0
		// gives a String.
		constant.getConfiguration().put("Datatype", datatype, constant.getConfiguration().getChoices("Datatype"));
		constant.getConfiguration().put("Value", value);
		return constant;
	}

	/** Adds a node of the class, set to the given class name and to the choice of that text under key. */
	static Node node(Graph graph, String nodeClass, String className, String key, String choice) throws Exception {
		Node node = Graphs.add(graph, nodeClass);
		NodeConfiguration configuration = node.getConfiguration();
		// Class is set first, so the choices read next list that class's members.
		configuration.put("Class", className);
		// The choice text is matched by indexOf, so it must equal the member's toString exactly.
		configuration.put(key, Arrays.asList(configuration.getChoices(key)).indexOf(choice), configuration.getChoices(key));
		return node;
	}

	/** A Constructor of Point(3, 4). */
	static Node point(Graph graph) throws Exception {
		Node constructor = node(graph, "torteza.pure.Constructor", "java.awt.Point", "Constructor", "public java.awt.Point(int,int)");
		// Datatype 3 gives int values, matching the int,int constructor.
		Graphs.connect(constant(graph, 3, "3"), "Constant", constructor, "Parameter 1");
		Graphs.connect(constant(graph, 3, "4"), "Constant", constructor, "Parameter 2");
		return constructor;
	}

	@Test(timeout = 60000)
	public void constructorCreatesThePoint() throws Exception {
		Graph graph = new Graph("constructor");
		Node constructor = point(graph);
		// The output class is known before the run, from the chosen constructor.
		assertEquals(Point.class, Graphs.pin(constructor, "Object").getObjectClass());
		Graphs.Sink sink = Graphs.collect(graph, constructor, "Object", 1);
		graph.run();
		assertEquals(Arrays.asList((Object) new Point(3, 4)), sink.values);
	}

	@Test(timeout = 60000)
	public void getFieldReadsX() throws Exception {
		Graph graph = new Graph("getfield");
		Node getField = node(graph, "torteza.pure.GetField", "java.awt.Point", "Field", "public int java.awt.Point.x");
		// A single Point; GetField reads its x.
		Graphs.connect(Graphs.source(graph, new Point(3, 4)), "out", getField, "Object");
		// No practical limit, so collection ends only when GetField stops.
		Graphs.Sink sink = Graphs.collect(graph, getField, "Field Value", Integer.MAX_VALUE);
		graph.run();
		assertEquals(Arrays.asList((Object) 3), sink.values);
		// The closed Object pin ends the node quietly.
		assertNull(getField.getException());
	}

	@Test(timeout = 60000)
	public void setFieldSetsYAndPassesTheObjectOn() throws Exception {
		Graph graph = new Graph("setfield");
		Node setField = node(graph, "torteza.pure.SetField", "java.awt.Point", "Field", "public int java.awt.Point.y");
		Graphs.connect(Graphs.source(graph, new Point(3, 4)), "out", setField, "Object");
		// 9 is written into y, and SetField passes the same Point on to GetField, which reads y
		// back.
		Graphs.connect(constant(graph, 3, "9"), "Constant", setField, "Field Value");
		Node getField = node(graph, "torteza.pure.GetField", "java.awt.Point", "Field", "public int java.awt.Point.y");
		Graphs.connect(setField, "Object", getField, "Object");
		Graphs.Sink sink = Graphs.collect(graph, getField, "Field Value", Integer.MAX_VALUE);
		graph.run();
		assertEquals(Arrays.asList((Object) 9), sink.values);
		assertNull(setField.getException());
	}

	@Test(timeout = 60000)
	public void methodCallsConcat() throws Exception {
		Graph graph = new Graph("method");
		Node method = node(graph, "torteza.pure.Method", "java.lang.String", "Method",
				"public java.lang.String java.lang.String.concat(java.lang.String)");
		// Two objects against one repeating constant: concat runs once per object, giving foobar,
		// then bazbar.
		Graphs.connect(Graphs.source(graph, "foo", "baz"), "out", method, "Object");
		Graphs.connect(constant(graph, 0, "bar"), "Constant", method, "Parameter 1");
		Graphs.Sink sink = Graphs.collect(graph, method, "Return value", Integer.MAX_VALUE);
		graph.run();
		assertEquals(Arrays.asList((Object) "foobar", "bazbar"), sink.values);
		assertNull(method.getException());
	}

	@Test(timeout = 60000)
	public void staticMethodWithoutParametersEndsWhenNobodyTakesItsResult() throws Exception {
		Graph graph = new Graph("static method");
		Node method = node(graph, "torteza.pure.Method", "java.lang.Math", "Method", "public static double java.lang.Math.random()");
		// Math.random takes no object or parameter, so the node keeps producing. The sink takes 3
		// values, and then the node must end without an exception.
		Graphs.Sink sink = Graphs.collect(graph, method, "Return value", 3);
		graph.run();
		assertEquals(3, sink.values.size());
		assertNull(method.getException());
	}

	@Test(timeout = 60000)
	public void methodWithAParameterAndNoOutputConnectedTakesEveryItem() throws Exception {
		Graph graph = new Graph("method sink");
		Node method = node(graph, "torteza.pure.Method", "java.util.Vector", "Method",
				"public synchronized boolean java.util.Vector.add(java.lang.Object)");
		Vector<Object> vector = new Vector<Object>();
		// The same vector three times, paired in order with a, b and c, so add runs once per pair.
		Graphs.connect(Graphs.source(graph, vector, vector, vector), "out", method, "Object");
		Graphs.connect(Graphs.source(graph, "a", "b", "c"), "out", method, "Parameter 1");
		graph.run();
		// No Return value sink is wired, yet each pair was still applied.
		assertEquals(Arrays.asList((Object) "a", "b", "c"), vector);
		assertNull(method.getException());
	}

	@Test(timeout = 60000)
	public void classResolvesThroughThePluginsOrTheClasspathUrl() throws Exception {
		Graph graph = new Graph("classpath");
		// A class from a plug-in resolves by name, so its constructor choices exist.
		Node plugin = node(graph, "torteza.pure.Constructor", "torteza.pure.Constant", "Constructor", "public torteza.pure.Constant()");
		assertNotNull(plugin.getConfiguration().getChoices("Constructor"));
		File source = folder.newFile("Box.java");
		Files.writeString(source.toPath(), "public class Box {}");
		// Compiles Box.java in place; 0 means success, leaving Box.class in the folder root.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, source.getPath()));
		Node constructor = Graphs.add(graph, "torteza.pure.Constructor");
		// The folder's URL, so Box in the default package loads by its simple name.
		constructor.getConfiguration().put("Classpath", folder.getRoot().toURI().toURL().toString());
		constructor.getConfiguration().put("Class", "Box");
		// No Constructor choice is put on this node; the test expects a Box anyway.
		Graphs.Sink sink = Graphs.collect(graph, constructor, "Object", 1);
		graph.run();
		assertEquals("Box", sink.values.get(0).getClass().getName());
	}
}
