/*
 * Serves a fixed XML body for the whole class from the JDK HTTP server on a free loopback port.
 * Small node graphs then read it: Download alone, XmlRpc on a local file, DocumentLoader by URL,
 * and DocumentMaker on Download's bytes. Each graph is checked through sinks after run. The
 * helpers add a configured node and wire one of its outputs into another node's named input. xpath
 * always selects //b, so both XML graphs must yield the two b texts.
 */
package torteza.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import torteza.Graphs;
import torteza.core.ConverterManager;
import torteza.core.Graph;
import torteza.core.Node;
import torteza.core.exceptions.ConverterException;

/** The web nodes, and the XML nodes that read from the web, against the JDK's HTTP server on loopback. */
public class WebTest {

	/**
	 * Two b elements with texts one and two, which the XPath tests expect. Its byte length is also
	 * checked as the Content Length.
	 */
	private static final byte[] BODY = "<a><b>one</b><b>two</b></a>".getBytes(StandardCharsets.UTF_8);
	private static HttpServer server;
	private static String url;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port, which is read back into url. A backlog of 0
		// takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/data.xml", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "application/xml");
			// A fixed length, so the response carries the length the Download node reports.
			exchange.sendResponseHeaders(200, BODY.length);
			exchange.getResponseBody().write(BODY);
			// Closing the exchange finishes the response.
			exchange.close();
		});
		server.start();
		// Shared by every test through the uri helper and the loader constant.
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/data.xml";
	}

	@AfterClass
	public static void stop() {
		// A delay of 0 stops the server at once.
		server.stop(0);
	}

	/**
	 * Adds a URI node set to the served url and wires its URI output to the given input of to.
	 */
	private static Node uri(Graph graph, Node to, String input) throws Exception {
		Node uri = Graphs.add(graph, "torteza.net.web.URI");
		uri.getConfiguration().put("URI", url);
		Graphs.connect(uri, "URI", to, input);
		return uri;
	}

	private static void constant(Graph graph, String value, Node to, String input) throws Exception {
		Node constant = Graphs.add(graph, "torteza.pure.Constant");
		constant.getConfiguration().put("Value", value);
		Graphs.connect(constant, "Constant", to, input);
	}

	/**
	 * limit goes to Graphs.collect: the loader graph takes 1 item, the maker graph
	 * Integer.MAX_VALUE.
	 */
	private static Graphs.Sink xpath(Graph graph, Node from, String output, int limit) throws Exception {
		Node xpath = Graphs.add(graph, "torteza.net.xml.XPath");
		xpath.getConfiguration().put("XPath", "//b");
		Graphs.connect(from, output, xpath, "Document");
		return Graphs.collect(graph, xpath, "Values", limit);
	}

	@Test(timeout = 60000)
	public void downloadGivesTheServedBytesTypeAndLength() throws Exception {
		Graph graph = new Graph("download");
		Node download = Graphs.add(graph, "torteza.net.web.Download");
		uri(graph, download, "URI");
		Graphs.Sink data = Graphs.collect(graph, download, "Data");
		Graphs.Sink type = Graphs.collect(graph, download, "Content Type");
		Graphs.Sink length = Graphs.collect(graph, download, "Content Length");
		graph.run();
		// Byte arrays compare by content only through assertArrayEquals. Only the first Data item
		// is checked.
		assertArrayEquals(BODY, (byte[]) data.values.get(0));
		assertEquals(Arrays.asList("application/xml"), type.values);
		assertEquals(Arrays.asList(BODY.length), length.values);
	}

	/** A path that is no URI (it holds a space) becomes a file: URI through String2URI. */
	@Test(timeout = 60000)
	public void xmlRpcReadsAFileAsText() throws Exception {
		// The space in the prefix lands in the absolute path given to the node.
		File file = File.createTempFile("net web", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), BODY);
		Graph graph = new Graph("xmlrpc");
		Node xmlRpc = Graphs.add(graph, "torteza.net.web.XmlRpc");
		constant(graph, file.getAbsolutePath(), xmlRpc, "Uri");
		Graphs.Sink content = Graphs.collect(graph, xmlRpc, "Content", 1);
		Graphs.Sink type = Graphs.collect(graph, xmlRpc, "Content type", 1);
		Graphs.Sink length = Graphs.collect(graph, xmlRpc, "Content length", 1);
		graph.run();
		// Content comes out as text, so it is compared with the body decoded as UTF-8.
		assertEquals(Arrays.asList(new String(BODY, StandardCharsets.UTF_8)), content.values);
		assertEquals(Arrays.asList("application/xml"), type.values);
		assertEquals(Arrays.asList(BODY.length), length.values);
		// A well-formed http string converts directly, while a string with spaces must throw
		// ConverterException; reaching fail means it converted.
		assertEquals(new URI("http://127.0.0.1/a"), ConverterManager.convert("http://127.0.0.1/a", URI.class));
		try {
			ConverterManager.convert("not a uri", URI.class);
			fail();
		} catch (ConverterException ex) {
		}
	}

	@Test(timeout = 60000)
	public void loaderAndMakerParseWhatXPathSearches() throws Exception {
		Graph loading = new Graph("loader");
		Node loader = Graphs.add(loading, "torteza.net.xml.DocumentLoader");
		// The loader gets the URL as a String constant, while the maker graph below gets it
		// through the URI node and Download.
		constant(loading, url, loader, "URI");
		Graphs.Sink loaded = xpath(loading, loader, "Document", 1);
		loading.run();
		// One collected item, which is itself the list of both b texts.
		assertEquals(Arrays.asList(Arrays.asList("one", "two")), loaded.values);

		Graph making = new Graph("maker");
		Node download = Graphs.add(making, "torteza.net.web.Download");
		uri(making, download, "URI");
		Node maker = Graphs.add(making, "torteza.net.xml.DocumentMaker");
		Graphs.connect(download, "Data", maker, "Data");
		Graphs.Sink made = xpath(making, maker, "Document", Integer.MAX_VALUE);
		making.run();
		assertEquals(Arrays.asList(Arrays.asList("one", "two")), made.values);
	}
}
