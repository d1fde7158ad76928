package torteza;

import java.util.Enumeration;
import java.util.Vector;

import torteza.core.Connection;
import torteza.core.DataObject;
import torteza.core.Graph;
import torteza.core.InputPin;
import torteza.core.Library;
import torteza.core.LibraryManager;
import torteza.core.Network;
import torteza.core.Node;
import torteza.core.NodeClass;
import torteza.core.NodeClassManager;
import torteza.core.NodeTemplate;
import torteza.core.OutputPin;
import torteza.core.Pin;
import torteza.core.exceptions.NodeInitException;
import torteza.core.exceptions.PinReadException;
import torteza.core.exceptions.PinWriteException;
import torteza.core.nested.Handler;
import torteza.full.TorteZaFull;

/**
 * Builds and runs graphs from the libraries the plug-ins bring, as the program loads them
 * behind its licence check.
 */
public final class Graphs {

	private static boolean loaded = false;

	/** Loads the plug-ins once per test JVM, as TorteZa.runCmdLine and runIDE do. */
	public static synchronized void loadPlugins() throws Exception {
		if (loaded)
			return;
		if (!Handler.isRegistered())
			Handler.register();
		Preferences.init(new TorteZaFull());
		new TorteZaFull().loadPlugins();
		NodeClassManager.addNodeClass(new NodeClass("Sink", "Collects what reaches it", null, Sink.class));
		NodeClassManager.addNodeClass(new NodeClass("Source", "Writes its items", null, Source.class));
		loaded = true;
	}

	/** Returns the library template of the given node class, from whichever library lists it. */
	public static NodeTemplate template(String className) throws Exception {
		loadPlugins();
		for (Enumeration<Library> e = LibraryManager.enumerateLibraries(); e.hasMoreElements();)
			for (Enumeration<NodeTemplate> t = e.nextElement().enumerateNodeTemplates(); t.hasMoreElements();) {
				NodeTemplate template = t.nextElement();
				if (template instanceof NodeClass && ((NodeClass) template).getClazz().getName().equals(className))
					return template;
			}
		throw new AssertionError("No library lists " + className);
	}

	/** Instantiates a node from its library template and adds it to the graph. */
	public static Node add(Graph graph, String className) throws Exception {
		Node node = template(className).instantiateNode();
		graph.getNetwork().addNode(node);
		return node;
	}

	/** Returns the pin of that name. */
	public static Pin pin(Node node, String name) {
		return pin(node, name, Pin.class);
	}

	/** Returns the pin of that name and kind (a node may have an input and an output of one name). */
	public static <T extends Pin> T pin(Node node, String name, Class<T> kind) {
		for (Enumeration<Pin> e = node.enumeratePins(); e.hasMoreElements();) {
			Pin pin = e.nextElement();
			if (pin.getName().equals(name) && kind.isInstance(pin))
				return kind.cast(pin);
		}
		throw new AssertionError(node.getName() + " has no pin " + name);
	}

	/** Connects an output pin of one node to an input pin of another. */
	public static void connect(Node from, String output, Node to, String input) {
		Network.addConnection(new Connection(pin(from, output, OutputPin.class), pin(to, input, InputPin.class)));
	}

	/** Feeds the items, in order, into the named input pin of the node. */
	public static void feed(Graph graph, Node to, String input, Object... items) throws Exception {
		connect(source(graph, items), "out", to, input);
	}

	/** Adds a source that writes the given items, then ends. */
	public static Node source(Graph graph, Object... items) throws Exception {
		loadPlugins();
		Source source = new Source();
		source.items = items;
		graph.getNetwork().addNode(source);
		return source;
	}

	/** Adds a sink that collects what the named output pin of the node writes, until it closes. */
	public static Sink collect(Graph graph, Node node, String output) throws Exception {
		return collect(graph, node, output, Integer.MAX_VALUE);
	}

	/**
	 * Adds a sink that collects at most limit objects from the named output pin, then stops
	 * reading, which ends a node that writes forever (such as Constant).
	 */
	public static Sink collect(Graph graph, Node node, String output, int limit) throws Exception {
		loadPlugins();
		Sink sink = new Sink();
		sink.limit = limit;
		graph.getNetwork().addNode(sink);
		connect(node, output, sink, "in");
		return sink;
	}

	/** A node that reads its one input until it closes. */
	public static class Sink extends Node {
		private static final long serialVersionUID = 1L;

		public final Vector<Object> values = new Vector<Object>();
		int limit;

		public Sink() {
			addPin(new InputPin("in", Object.class));
		}

		@Override
		protected void init() throws NodeInitException {
			values.clear();
		}

		@Override
		protected void execute() {
			InputPin in = pin(this, "in", InputPin.class);
			try {
				while (values.size() < limit) {
					DataObject object = in.readObject();
					values.add(object.get());
				}
			} catch (PinReadException ex) {
			}
		}

		@Override
		protected void shutdown() {
		}
	}

	/** A node that writes its items on its one output, then ends. */
	public static class Source extends Node {
		private static final long serialVersionUID = 1L;

		Object[] items;

		public Source() {
			addPin(new OutputPin("out", Object.class));
		}

		@Override
		protected void init() {
		}

		@Override
		protected void execute() {
			try {
				for (Object item : items)
					pin(this, "out", OutputPin.class).writeObject(new DataObject(item));
			} catch (PinWriteException ex) {
			}
		}

		@Override
		protected void shutdown() {
		}
	}

	private Graphs() {
	}
}
