package torteza.dht;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Vector;

import org.apache.xmlrpc.webserver.WebServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import torteza.Graphs;
import torteza.core.Graph;
import torteza.core.Node;
import torteza.stubs.opendht.OpenDHTGateway;

public class OpenDHTTest {

	private static WebServer gateway;

	@BeforeClass
	public static void start() throws Exception {
		gateway = OpenDHTGateway.start(0);
	}

	@AfterClass
	public static void stop() {
		gateway.shutdown();
	}

	/** Get pages through the values (one per call) and must not answer a key with another's. */
	@Test(timeout = 60000)
	public void getReturnsTheValuesPutUnderEachKey() throws Exception {
		Graph put = new Graph("put");
		Node putter = dht(put, "OpenDHTPut");
		connect(put, putter, "Key", "k1", "k2", "k1");
		connect(put, putter, "Value", "a", "b", "c");
		put.run();

		Graph get = new Graph("get");
		Node getter = dht(get, "OpenDHTGet");
		getter.getConfiguration().put("Max Values", 1);
		connect(get, getter, "Key", "k2", "k1", "k3");
		assertEquals(Arrays.asList("b", "a", "c"), run(get, getter, Integer.MAX_VALUE));
	}

	/**
	 * Put waits for each reply, so all its values are stored, in order, when its graph ends; Get,
	 * fed a key without end, ends once nothing takes its values.
	 */
	@Test(timeout = 60000)
	public void putStoresInOrderAndGetEndsWhenItsValuesAreNotTaken() throws Exception {
		String[] keys = new String[20], values = new String[20];
		for (int i = 0; i < values.length; i++) {
			keys[i] = "k4";
			values[i] = "v" + i;
		}
		Graph put = new Graph("put");
		Node putter = dht(put, "OpenDHTPut");
		connect(put, putter, "Key", keys);
		connect(put, putter, "Value", values);
		put.run();

		Graph get = new Graph("get");
		Node getter = dht(get, "OpenDHTGet");
		Node constant = Graphs.add(get, "torteza.pure.Constant");
		constant.getConfiguration().put("Value", "6b34"); // "k4" in hex
		Node key = Graphs.add(get, "torteza.crypto.crypto.HexDec");
		Graphs.connect(constant, "Constant", key, "Hex");
		Graphs.connect(key, "Data", getter, "Key");
		assertEquals(Arrays.asList(values), run(get, getter, values.length));
	}

	private static Node dht(Graph graph, String name) throws Exception {
		Node node = Graphs.add(graph, "torteza.dht.dht." + name);
		node.getConfiguration().put("URL", "http://127.0.0.1:" + gateway.getPort() + "/");
		return node;
	}

	/** Runs the graph and returns, as text, the first values (at most limit) that the getter writes. */
	private static Vector<String> run(Graph get, Node getter, int limit) throws Exception {
		Graphs.Sink sink = Graphs.collect(get, getter, "Value", limit);
		get.run();
		Vector<String> values = new Vector<String>();
		for (Object value : sink.values)
			values.add(new String((byte[]) value, UTF_8));
		return values;
	}

	private static void connect(Graph graph, Node to, String input, String... values) throws Exception {
		Object[] bytes = new Object[values.length];
		for (int i = 0; i < values.length; i++)
			bytes[i] = values[i].getBytes(UTF_8);
		Graphs.connect(Graphs.source(graph, bytes), "out", to, input);
	}
}
