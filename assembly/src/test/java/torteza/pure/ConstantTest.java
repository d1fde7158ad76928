/*
 * Adds one Constant node per Datatype choice index, sets its Value text, and checks both the
 * declared class of the Constant pin and the second value the node emits. A tenth node is set to
 * Null instead.
 */
package torteza.pure;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import torteza.Graphs;
import torteza.core.Graph;
import torteza.core.Node;
import torteza.core.NodeConfiguration;

public class ConstantTest {

	@Test(timeout = 60000)
	public void emitsItsValueAsTheChosenTypeOrNull() throws Exception {
		Graph graph = new Graph("constant");
		String[] values = { "a", "1", "2", "42", "4", "1.5", "2.5", "TRUE", "xy" };
		// One more expected entry than there are values; the last one, null, is for the Null node.
		// "xy" under the char choice gives its first character, 'x'.
		Object[] expected = { "a", (byte) 1, (short) 2, 42, 4L, 1.5f, 2.5, true, 'x', null };
		Graphs.Sink[] sinks = new Graphs.Sink[expected.length];
		for (int i = 0; i < expected.length; i++) {
			Node constant = Graphs.add(graph, "torteza.pure.Constant");
			NodeConfiguration configuration = constant.getConfiguration();
			if (i < values.length) {
				configuration.put("Datatype", i, configuration.getChoices("Datatype"));
				configuration.put("Value", values[i]);
				// The pin's class is fixed by the Datatype before the graph runs.
				assertEquals(expected[i].getClass(), Graphs.pin(constant, "Constant").getObjectClass());
			} else
				configuration.put("Null", true);
			// Two items are taken and the second is checked, so the value must repeat.
			sinks[i] = Graphs.collect(graph, constant, "Constant", 2);
		}
		graph.run();
		for (int i = 0; i < expected.length; i++)
			assertEquals(String.valueOf(i), expected[i], sinks[i].values.get(1));
	}
}
