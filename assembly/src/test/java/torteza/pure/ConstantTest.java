package torteza.pure;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import torteza.Graphs;
import torteza.core.Graph;
import torteza.core.Node;

public class ConstantTest {

	@Test(timeout = 60000)
	public void emitsItsValueAsTheChosenType() throws Exception {
		Graph graph = new Graph("constant");
		Node constant = Graphs.add(graph, "torteza.pure.Constant");
		constant.getConfiguration().put("Datatype", 3, constant.getConfiguration().getChoices("Datatype"));
		constant.getConfiguration().put("Value", "42");
		Graphs.Sink sink = Graphs.collect(graph, constant, "Constant", 2);
		graph.run();
		assertEquals(Arrays.asList((Object) 42, 42), sink.values);
	}
}
