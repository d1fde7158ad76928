package torteza.net;

import java.lang.reflect.Field;
import java.util.Enumeration;

import torteza.Graphs;
import torteza.core.Connection;
import torteza.core.DataObject;
import torteza.core.Graph;
import torteza.core.InputPin;
import torteza.core.Network;
import torteza.core.Node;
import torteza.core.NodeClass;
import torteza.core.NodeClassManager;
import torteza.core.OutputPin;
import torteza.core.Pin;
import torteza.core.exceptions.PinWriteException;

/** A node that writes the given objects once each, then stops: a source for lists, messages and DOMs. */
public class Feed extends Node {
	private static final long serialVersionUID = 1L;

	private final Object[] values;

	/** Feeds the values, in order, into the named input pin of the node. */
	public static void into(Graph graph, Node to, String input, Object... values) throws Exception {
		Graphs.loadPlugins();
		if (NodeClassManager.findNodeClass(Feed.class) == null)
			NodeClassManager.addNodeClass(new NodeClass("Feed", "Writes given objects", null, Feed.class));
		Feed feed = new Feed(values);
		graph.getNetwork().addNode(feed);
		Graphs.connect(feed, "out", to, input);
	}

	/**
	 * Collects all the named output pin writes. Graphs.collect takes the first pin of that name,
	 * which is the input where an input shares it (Forward's and Reply's "Message", Transformer's
	 * "XML Document").
	 */
	public static Graphs.Sink collectOutput(Graph graph, Node from, String output) throws Exception {
		Graphs.Sink sink = new Graphs.Sink();
		Field limit = Graphs.Sink.class.getDeclaredField("limit");
		limit.setAccessible(true);
		limit.setInt(sink, Integer.MAX_VALUE);
		graph.getNetwork().addNode(sink);
		for (Enumeration<Pin> e = from.enumeratePins(); e.hasMoreElements();) {
			Pin pin = e.nextElement();
			if (pin instanceof OutputPin && pin.getName().equals(output))
				Network.addConnection(new Connection((OutputPin) pin, (InputPin) Graphs.pin(sink, "in")));
		}
		return sink;
	}

	private Feed(Object[] values) {
		this.values = values;
		addPin(new OutputPin("out", Object.class));
	}

	@Override
	protected void init() {
	}

	@Override
	protected void execute() {
		try {
			for (Object value : values)
				((OutputPin) Graphs.pin(this, "out")).writeObject(new DataObject(value));
		} catch (PinWriteException ex) {
		}
	}

	@Override
	protected void shutdown() {
	}
}
