/*
 * STAND-IN for the public OpenDHT XML-RPC gateway, which no longer exists: serves the "put" and
 * "get" calls of the DHT plug-in's OpenDHTPut and OpenDHTGet nodes on this machine, keeping the
 * values in memory. Start it with: java -cp <class path> torteza.stubs.opendht.OpenDHTGateway [port]
 */
package torteza.stubs.opendht;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.webserver.WebServer;

public class OpenDHTGateway implements XmlRpcHandler {

	/** The port used when none is given. */
	public static final int PORT = 5851;

	/** Values (each with its expiry time) by application and key, in the order they were put. */
	private final Map<String, List<Object[]>> store = new HashMap<String, List<Object[]>>();

	/** Starts a gateway on the loopback address; port 0 picks a free one (see getPort). */
	public static WebServer start(int port) throws IOException {
		WebServer server = new WebServer(port, InetAddress.getLoopbackAddress());
		OpenDHTGateway gateway = new OpenDHTGateway();
		server.getXmlRpcServer().setHandlerMapping(name -> gateway);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		WebServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
		System.out.println("OpenDHT gateway at http://127.0.0.1:" + server.getPort() + "/");
	}

	/**
	 * put(byte[] key, byte[] value, int ttl, String application) returns 0;
	 * get(byte[] key, int maxValues, byte[] placemark, String application) returns
	 * { Object[] values, byte[] placemark }, the placemark empty when no values are left.
	 */
	public synchronized Object execute(XmlRpcRequest request) throws XmlRpcException {
		String method = request.getMethodName();
		if (!method.equals("put") && !method.equals("get"))
			throw new XmlRpcException("No such method: " + method);
		String id = request.getParameter(3) + " " + Base64.getEncoder().encodeToString((byte[]) request.getParameter(0));
		List<Object[]> values = store.computeIfAbsent(id, k -> new ArrayList<Object[]>());
		long now = System.currentTimeMillis();
		if (method.equals("put")) {
			values.add(new Object[] { request.getParameter(1), now + 1000L * (Integer) request.getParameter(2) });
			return 0;
		}
		int max = (Integer) request.getParameter(1);
		byte[] placemark = (byte[]) request.getParameter(2);
		int i = placemark.length == 0 ? 0 : Integer.parseInt(new String(placemark, StandardCharsets.US_ASCII));
		List<Object> page = new ArrayList<Object>();
		for (; i < values.size() && page.size() < max; i++)
			if ((Long) values.get(i)[1] > now)
				page.add(values.get(i)[0]);
		return new Object[] { page.toArray(),
				i < values.size() ? Integer.toString(i).getBytes(StandardCharsets.US_ASCII) : new byte[0] };
	}
}
