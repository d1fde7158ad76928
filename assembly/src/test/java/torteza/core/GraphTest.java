/*
 * Exercises core graph behaviour through real plug-in nodes: saving a graph to XML and loading it
 * back, how a reader and a writer end each other, immediate failure on unconnected pins, and a
 * Component running its inner network as one node. Graphs helpers build each graph. Each run is
 * bounded by a Graphs sink's limit, so nodes that write forever, such as Constant, still stop.
 */
package torteza.core;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

import torteza.Graphs;

public class GraphTest {

	private static Node constant(Graph graph, String value) throws Exception {
		Node constant = Graphs.add(graph, "torteza.pure.Constant");
		constant.getConfiguration().put("Value", value);
		return constant;
	}

	private static Node script(Graph graph, String code) throws Exception {
		Node script = Graphs.add(graph, "torteza.pure.JavaScript");
		script.getConfiguration().put("Script", code, true);
		return script;
	}

	@Test(timeout = 60000)
	public void savedGraphLoadsBackAndRunsTheSame() throws Exception {
		Graph graph = new Graph("saved");
		Node constant = constant(graph, "hello");
		Node script = script(graph, "output1 = input1 + '!'");
		Graphs.connect(constant, "Constant", script, "input1");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CoreUtil.saveXML(out, graph);

		// Loading goes through the plug-in manager's global class loader, because the node classes
		// come from plug-ins. The loaded graph holds new node objects, so the script node is found
		// again by name rather than by reference.
		Graph loaded = (Graph) CoreUtil.loadXML(new ByteArrayInputStream(out.toByteArray()), PluginManager.getGlobalClassLoader());
		assertEquals(1, loaded.getNetwork().getConnectionCount());
		Node loadedScript = null;
		for (java.util.Enumeration<Node> e = loaded.getNetwork().enumerateNodes(); e.hasMoreElements();) {
			Node node = e.nextElement();
			if (node.getName().equals(script.getName()))
				loadedScript = node;
		}
		// A limit of 2 ends the run after two results. Both results are "hello!" because Constant
		// keeps writing the same value.
		Graphs.Sink sink = Graphs.collect(loaded, loadedScript, "output1", 2);
		loaded.run();
		assertEquals(Arrays.asList((Object) "hello!", "hello!"), sink.values);
	}

	@Test(timeout = 60000)
	public void writerAndReaderEndEachOther() throws Exception {
		// The sink stops after one object; the script, then Constant (which writes forever), end.
		Graph graph = new Graph("reader ends");
		Node constant = constant(graph, "x");
		Node copy = script(graph, "output1 = input1");
		Graphs.connect(constant, "Constant", copy, "input1");
		Graphs.Sink sink = Graphs.collect(graph, copy, "output1", 1);
		graph.run();
		assertEquals(Arrays.asList((Object) "x"), sink.values);

		// A writer that ends after three keys ends its reader once the keys are read.
		Graph second = new Graph("writer ends");
		Node keys = Graphs.add(second, "torteza.crypto.crypto.KeyGenerator");
		keys.getConfiguration().put("Number of keys to generate", Integer.valueOf(3));
		Graphs.Sink all = Graphs.collect(second, keys, "Key");
		second.run();
		// KeyGenerator is set to three keys and this sink has no limit, so the run ends only
		// because the generator stops writing.
		assertEquals(3, all.values.size());
	}

	@Test(timeout = 60000)
	public void unconnectedPinsFailAtOnce() throws Exception {
		Graph graph = new Graph("unconnected");
		Graphs.loadPlugins();
		Graphs.Sink sink = new Graphs.Sink();
		graph.getNetwork().addNode(sink);
		// The sink's input has no connection, so its first read fails. It ends with nothing
		// collected instead of blocking.
		graph.run();
		assertEquals(0, sink.values.size());
		try {
			((OutputPin) Graphs.pin(constant(graph, "z"), "Constant")).writeObject(new DataObject("z"));
			throw new AssertionError("an unconnected output accepted an object");
		} catch (torteza.core.exceptions.PinWriteException expected) {
		}
	}

	@Test(timeout = 60000)
	public void componentRunsItsInnerNetworkAsOneNode() throws Exception {
		Graph graph = new Graph("component");
		Component component = (Component) NodeClassManager.findNodeClass(Component.class).instantiateNode();
		Node inner = Graphs.template("torteza.pure.JavaScript").instantiateNode();
		inner.getConfiguration().put("Script", "output1 = input1 * 2", true);
		component.getInnerNetwork().addNode(inner);
		graph.getNetwork().addNode(component);
		// The inner node's unconnected pins are the component's pins.
		assertEquals(2, component.getPinCount());
		Node constant = constant(graph, "21");
		constant.getConfiguration().put("Datatype", 3, constant.getConfiguration().getChoices("Datatype"));
		Graphs.connect(constant, "Constant", component, "input1");
		Graphs.Sink sink = Graphs.collect(graph, component, "output1", 1);
		graph.run();
		// The script doubles its input, so 21 becomes 42. The value is read through Number so the
		// check does not depend on which boxed type comes back.
		assertEquals(42, ((Number) sink.values.get(0)).intValue());
	}
}
