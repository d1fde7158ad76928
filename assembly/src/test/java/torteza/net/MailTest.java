/*
 * Tests the mail nodes of the graph library against one GreenMail server that the whole class
 * shares, with SMTP, IMAP, POP3 and IMAPS on loopback. Each test builds a small Graph from nodes,
 * feeds values in or wires Constant and Address nodes to input pins, then runs the graph. Sinks
 * collect what the nodes output, and the test checks them or the server's mailboxes. The helpers
 * compose, constant, address and run are the usual ways to build these inputs, so the tests read
 * as wiring plus assertions.
 */
package torteza.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Message.RecipientType;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import torteza.Graphs;
import torteza.core.ConverterManager;
import torteza.core.Graph;
import torteza.core.Node;

/** The mail nodes against a GreenMail server on free loopback ports. */
public class MailTest {

	/**
	 * Node type names of the mail nodes are this prefix plus a short name, e.g. M + "SMTP".
	 */
	private static final String M = "torteza.net.mail.";
	/**
	 * Started once before all tests and stopped after them, so mail delivered by one test stays
	 * visible to later ones unless purged.
	 */
	private static GreenMail mail;

	@BeforeClass
	public static void start() {
		// Port 0 lets each service take a free port, so tests must read the real port back through
		// getPort() rather than assume one.
		mail = new GreenMail(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", "smtp"),
				new ServerSetup(0, "127.0.0.1", "imap"), new ServerSetup(0, "127.0.0.1", "pop3"),
				new ServerSetup(0, "127.0.0.1", "imaps") });
		// The account that every reader node logs in with, and whose inbox receives what the SMTP
		// test sends.
		mail.setUser("bob@example.com", "bob", "secret");
		mail.start();
	}

	@AfterClass
	public static void stop() {
		mail.stop();
	}

	private static List<Address> list(String... addresses) throws Exception {
		// InternetAddress.parse takes one comma-separated string, hence the join; the result is a
		// fixed-size list usable in assertEquals against sink values.
		return Arrays.asList((Address[]) InternetAddress.parse(String.join(",", addresses)));
	}

	/**
	 * Drives a string input pin from a Constant node whose Value configuration holds the string,
	 * wired from its "Constant" output.
	 */
	private static void constant(Graph graph, String value, Node to, String input) throws Exception {
		Node constant = Graphs.add(graph, "torteza.pure.Constant");
		constant.getConfiguration().put("Value", value);
		Graphs.connect(constant, "Constant", to, input);
	}

	/**
	 * Like constant, but the Address node supplies an Address object rather than a string.
	 */
	private static void address(Graph graph, String value, Node to, String input) throws Exception {
		Node address = Graphs.add(graph, M + "Address");
		address.getConfiguration().put("Address", value);
		Graphs.connect(address, "Address", to, input);
	}

	/** A Compose node given From alice (a string, through String2Address), To [bob], "Hello" and "Hi Bob". */
	private static Node compose(Graph graph) throws Exception {
		Node compose = Graphs.add(graph, M + "Compose");
		constant(graph, "alice@example.com", compose, "From");
		Graphs.feed(graph, compose, "To", list("bob@example.com"));
		constant(graph, "Hello", compose, "Subject");
		constant(graph, "Hi Bob", compose, "Content");
		return compose;
	}

	@Test(timeout = 60000)
	public void decomposeSplitsWhatComposeMadeContentTypeIncluded() throws Exception {
		Graph graph = new Graph("compose");
		Node compose = compose(graph);
		Graphs.feed(graph, compose, "Cc", list("carol@example.com"));
		constant(graph, "text/html", compose, "Content Type");
		Node decompose = Graphs.add(graph, M + "Decompose");
		Graphs.connect(compose, "Message", decompose, "Message");
		// sinks[i] collects the output pin named pins[i], so index 0 is From and index 4 is
		// Content Type.
		Graphs.Sink[] sinks = new Graphs.Sink[5];
		String[] pins = { "From", "Cc", "Subject", "Content", "Content Type" };
		for (int i = 0; i < pins.length; i++)
			sinks[i] = Graphs.collect(graph, decompose, pins[i]);
		graph.run();
		// From comes out as a single address, so it is compared with the first parsed element; Cc
		// on the next line comes out as a whole list.
		assertEquals(list("alice@example.com").get(0), sinks[0].values.get(0));
		assertEquals(list("carol@example.com"), sinks[1].values.get(0));
		assertEquals(Arrays.asList("Hello"), sinks[2].values);
		assertEquals(Arrays.asList("Hi Bob"), sinks[3].values);
		// Only the prefix is checked, so parameters written after the type do not fail the test;
		// the actual value is the failure message.
		assertTrue((String) sinks[4].values.get(0), ((String) sinks[4].values.get(0)).startsWith("text/html"));
	}

	@Test(timeout = 60000)
	public void smtpDeliversAndImapPop3AndImapOverSslReadBack() throws Exception {
		Graph send = new Graph("send");
		Node smtp = Graphs.add(send, M + "SMTP");
		smtp.getConfiguration().put("Host", "127.0.0.1");
		smtp.getConfiguration().put("Port", mail.getSmtp().getPort());
		Graphs.connect(compose(send), "Message", smtp, "Message");
		send.run();
		assertNull(smtp.getException());
		// Index 0 holds because the server is assumed to have received no earlier mail in this
		// test run.
		assertEquals("Hello", mail.getReceivedMessages()[0].getSubject());

		// The default context is JVM-wide, so it is saved here and put back in the finally block;
		// otherwise later code would keep trusting every certificate.
		SSLContext saved = SSLContext.getDefault();
		SSLContext trusting = SSLContext.getInstance("TLS");
		// GreenMail's certificate is self-signed.
		trusting.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String type) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String type) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		SSLContext.setDefault(trusting);
		try {
			// Each row is node name suffix, port and SSL flag; the third row reuses the IMAP node
			// over the IMAPS port with SSL on.
			Object[][] readers = { { "IMAP", mail.getImap().getPort(), false }, { "POP3", mail.getPop3().getPort(), false },
					{ "IMAP", mail.getImaps().getPort(), true } };
			for (Object[] reader : readers) {
				Graph graph = new Graph("read");
				Node node = Graphs.add(graph, M + reader[0]);
				Object[] settings = { "Host", "127.0.0.1", "Port", reader[1], "SSL", reader[2], "Username", "bob",
						"Password", "secret" };
				for (int i = 0; i < settings.length; i += 2)
					node.getConfiguration().put((String) settings[i], settings[i + 1]);
				Node decompose = Graphs.add(graph, M + "Decompose");
				Graphs.connect(node, "Message", decompose, "Message");
				Graphs.Sink from = Graphs.collect(graph, decompose, "From");
				Graphs.Sink subject = Graphs.collect(graph, decompose, "Subject");
				Graphs.Sink content = Graphs.collect(graph, decompose, "Content");
				graph.run();
				// Names the reader and port, e.g. "POP3 4110", in each failure message so the
				// failing row can be told apart.
				String name = reader[0] + " " + reader[1];
				assertNull(name, node.getException());
				assertEquals(name, list("alice@example.com"), from.values);
				assertEquals(name, Arrays.asList("Hello"), subject.values);
				// Trimmed because the text read back from the server may end with line breaks that
				// the composed content lacked.
				assertEquals(name, "Hi Bob", ((String) content.values.get(0)).trim());
			}
		} finally {
			SSLContext.setDefault(saved);
		}
	}

	/**
	 * Runs a Forward or Reply node on one message, sent from the address given by an Address node.
	 * Forward gets a To list; Reply instead gets its "Reply to all" setting. It returns the first
	 * message the node outputs.
	 */
	private static Message run(String name, Message message, boolean toAll) throws Exception {
		Graph graph = new Graph(name);
		Node node = Graphs.add(graph, M + name);
		Graphs.feed(graph, node, "Message", message);
		address(graph, "bob@example.com", node, "From");
		if (name.equals("Forward"))
			Graphs.feed(graph, node, "To", list("dave@example.com"));
		else
			node.getConfiguration().put("Reply to all", toAll);
		Graphs.Sink out = Graphs.collect(graph, node, "Message");
		graph.run();
		return (Message) out.values.get(0);
	}

	/** Forward and Reply prefix the subject, send from bob, address the right people and get new IDs. */
	@Test(timeout = 60000)
	public void forwardAndReplyAddressTheRightPeople() throws Exception {
		MimeMessage original = new MimeMessage(Session.getInstance(new Properties()));
		original.setFrom(list("alice@example.com").get(0));
		original.setRecipients(RecipientType.TO, "bob@example.com");
		original.setRecipients(RecipientType.CC, "carol@example.com");
		original.setSubject("Hello");
		original.setText("Hi Bob");
		original.saveChanges();
		// The converter turns a message into its text body, the same "Hi Bob" set above.
		assertEquals("Hi Bob", ConverterManager.convert(original, String.class));

		Message forward = run("Forward", original, false);
		assertEquals("Fwd: Hello", forward.getSubject());
		assertArrayEquals(list("bob@example.com").toArray(), forward.getFrom());
		assertArrayEquals(list("dave@example.com").toArray(), forward.getAllRecipients());

		Message reply = run("Reply", original, false);
		assertEquals("Re: Hello", reply.getSubject());
		assertArrayEquals(list("bob@example.com").toArray(), reply.getFrom());
		assertArrayEquals(list("alice@example.com").toArray(), reply.getAllRecipients());

		Message replyAll = run("Reply", original, true);
		// Reply to all puts the original sender and the original To recipients in To, and keeps
		// the original Cc in Cc.
		assertArrayEquals(list("alice@example.com", "bob@example.com").toArray(), replyAll.getRecipients(RecipientType.TO));
		assertArrayEquals(list("carol@example.com").toArray(), replyAll.getRecipients(RecipientType.CC));
		// Each goes out under a Message-ID of its own.
		for (Message made : Arrays.asList(forward, reply))
			assertNotEquals(original.getMessageID(), ((MimeMessage) made).getMessageID());

		// A message that is none takes its From with it, so the next message pairs with the next From.
		Graph graph = new Graph("pairs");
		Node node = Graphs.add(graph, M + "Reply");
		// Two items per pin: the pair ("no message", first From) yields no message, and the pair
		// (original, second From) yields the single output, so its From must be the second
		// address.
		Graphs.feed(graph, node, "Message", "no message", original);
		Graphs.feed(graph, node, "From", list("bob@example.com", "carol@example.com").toArray());
		Graphs.Sink out = Graphs.collect(graph, node, "Message");
		graph.run();
		assertArrayEquals(list("carol@example.com").toArray(), ((Message) out.values.get(0)).getFrom());
	}

	/** With Delete on, POP3 deletes no message that it could not hand on (here its output leads nowhere). */
	@Test(timeout = 60000)
	public void pop3DeletesNoMessageItCouldNotHandOn() throws Exception {
		// setUser returns the account, and deliver drops the message straight into its inbox
		// without going through SMTP.
		GreenMailUser carol = mail.setUser("carol@example.com", "carol", "secret");
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		message.setSubject("Hello");
		message.setText("Hi Carol");
		carol.deliver(message);
		Graph graph = new Graph("pop3");
		Node pop3 = Graphs.add(graph, M + "POP3");
		Object[] settings = { "Host", "127.0.0.1", "Port", mail.getPop3().getPort(), "Username", "carol",
				"Password", "secret", "Delete messages from server", true };
		for (int i = 0; i < settings.length; i += 2)
			pop3.getConfiguration().put((String) settings[i], settings[i + 1]);
		graph.run();
		// The inbox is counted through GreenMail's IMAP host manager; a count of 1 means the
		// unread-on message was left on the server.
		assertEquals(1, mail.getManagers().getImapHostManager().getInbox(carol).getMessageCount());
	}

	/** SMTP connects again when the server has dropped the connection while it waited for a message. */
	@Test(timeout = 60000)
	public void smtpConnectsAgainAfterTheServerDroppedTheIdleConnection() throws Exception {
		// With a 500 ms socket timeout, the 1500 ms sleep below makes the server drop the SMTP
		// connection before the message reaches the node.
		mail.getSmtp().setClientSocketTimeout(500);
		try {
			Graph send = new Graph("idle");
			Node smtp = Graphs.add(send, M + "SMTP");
			smtp.getConfiguration().put("Host", "127.0.0.1");
			smtp.getConfiguration().put("Port", mail.getSmtp().getPort());
			Node wait = Graphs.add(send, "torteza.pure.JavaScript");
			wait.getConfiguration().put("Script", "java.lang.Thread.sleep(1500); output1 = input1", true);
			Graphs.connect(compose(send), "Message", wait, "input1");
			Graphs.connect(wait, "output1", smtp, "Message");
			send.run();
			assertNull(smtp.getException());
		} finally {
			// Restores the server's usual timeout and clears this test's mail so other tests see
			// neither the short timeout nor an extra message.
			mail.getSmtp().setClientSocketTimeout(30000);
			mail.purgeEmailFromAllMailboxes();
		}
	}
}
