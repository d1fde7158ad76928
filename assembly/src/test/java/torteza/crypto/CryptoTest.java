/*
 * Runs the crypto plug-in's nodes in small graphs and checks what they output: hex and Base64
 * coding, digests, encryption with a made key and with generated keys, padded modes, and how bad
 * keys and bad items are reported and skipped. Inputs come either from Constant nodes, which write
 * without end, or from Graphs sources, which end after their items. Each run therefore stops at
 * the sink's limit or when the writers end. Configuration choices are set by index through select.
 */
package torteza.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.Key;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.SecretKeySpec;
import javax.help.HelpSet;

import org.junit.BeforeClass;
import org.junit.Test;

import torteza.Graphs;
import torteza.core.Converter;
import torteza.core.ConverterManager;
import torteza.core.Graph;
import torteza.core.Library;
import torteza.core.Node;
import torteza.core.NodeTemplate;

public class CryptoTest {

	/**
	 * Package prefix of the crypto node classes, joined to the short names passed to add.
	 */
	private static final String P = "torteza.crypto.crypto.";
	private static final byte[] HELLO = "hello".getBytes();

	@BeforeClass
	public static void load() throws Exception {
		Graphs.loadPlugins();
	}

	private static Node source(Graph graph, Object... items) throws Exception {
		return Graphs.source(graph, items);
	}

	/**
	 * Adds a crypto node named by its short class name and connects from's output out to its input
	 * in. It returns the new node, so calls can be chained into a pipeline.
	 */
	private static Node add(Graph graph, String node, Node from, String out, String in) throws Exception {
		Node to = Graphs.add(graph, P + node);
		Graphs.connect(from, out, to, in);
		return to;
	}

	/** Constant (String) of the value into a node of the given class. */
	private static Node constant(Graph graph, String value, String node, String in) throws Exception {
		Node constant = Graphs.add(graph, "torteza.pure.Constant");
		constant.getConfiguration().put("Value", value);
		return add(graph, node, constant, "Constant", in);
	}

	private static Node hexEnc(Graph graph, Node from, String out) throws Exception {
		Node hexEnc = add(graph, "HexEnc", from, out, "Data");
		hexEnc.getConfiguration().put("Uppercase", false);
		return hexEnc;
	}

	/**
	 * Makes a key from fixed hex bytes through the chain Constant, HexDec, KeyMaker. Each graph
	 * builds its own copy, and the same bytes give the same key, so the encrypted text checked in
	 * one test decrypts in another.
	 */
	private static Node desKey(Graph graph) throws Exception {
		return add(graph, "KeyMaker", constant(graph, "0123456789abcdef", "HexDec", "Hex"), "Data", "Data");
	}

	/**
	 * Selects a choice by its index and passes the key's current list of choices along with it.
	 */
	private static void select(Node node, String key, int index) {
		node.getConfiguration().put(key, index, node.getConfiguration().getChoices(key));
	}

	private static List<Object> run(Graph graph, Node node, String out, int limit) throws Exception {
		Graphs.Sink sink = Graphs.collect(graph, node, out, limit);
		graph.run();
		return sink.values;
	}

	private static Object digest(int algorithm) throws Exception {
		Graph graph = new Graph("digest");
		Node digest = add(graph, "Digest", constant(graph, "616263", "HexDec", "Hex"), "Data", "Data");
		select(digest, "Algorithm", algorithm);
		// The digest goes through HexEnc without setting Uppercase, so the result keeps HexEnc's
		// default case, which the test name states.
		return run(graph, add(graph, "HexEnc", digest, "Digest", "Data"), "Hex", 1).get(0);
	}

	@Test(timeout = 60000)
	public void digestGivesKnownHashesInUppercaseHex() throws Exception {
		assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", digest(0));
		assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD", digest(1));
		assertEquals("900150983CD24FB0D6963F7D28E17F72", digest(5));
	}

	@Test(timeout = 60000)
	public void base64EncodesBytes() throws Exception {
		Graph graph = new Graph("base64");
		Node hexDec = constant(graph, "68656c6c6f", "HexDec", "Hex");
		assertEquals("aGVsbG8=", run(graph, add(graph, "Base64Enc", hexDec, "Data", "Data"), "Base64", 1).get(0));
	}

	@Test(timeout = 60000)
	public void base64DecodesToBytesAndHexEncPicksLowercase() throws Exception {
		Graph graph = new Graph("base64");
		Node base64Dec = constant(graph, "aGVsbG8=", "Base64Dec", "Base64");
		// hexEnc turns Uppercase off, so these hex digits come out in lower case, unlike the
		// digest results.
		assertEquals("68656c6c6f", run(graph, hexEnc(graph, base64Dec, "Data"), "Hex", 1).get(0));
	}

	@Test(timeout = 60000)
	public void encryptsWithTheMadeDesKey() throws Exception {
		Graph graph = new Graph("encrypt");
		Node encrypt = add(graph, "Encrypt", desKey(graph), "Key", "Key");
		Graphs.connect(constant(graph, "68656c6c6f", "HexDec", "Hex"), "Data", encrypt, "Data");
		assertEquals("d40747c31c123d26", run(graph, hexEnc(graph, encrypt, "Encrypted Data"), "Hex", 1).get(0));
	}

	@Test(timeout = 60000)
	public void decryptsWithTheSameKey() throws Exception {
		Graph graph = new Graph("decrypt");
		Node decrypt = add(graph, "Decrypt", desKey(graph), "Key", "Key");
		Graphs.connect(constant(graph, "d40747c31c123d26", "HexDec", "Hex"), "Data", decrypt, "Encrypted Data");
		assertArrayEquals(HELLO, (byte[]) run(graph, decrypt, "Data", 1).get(0));
	}

	@Test(timeout = 60000)
	public void generatedKeysRoundTripData() throws Exception {
		Graph graph = new Graph("keys");
		Node generator = Graphs.add(graph, P + "KeyGenerator");
		generator.getConfiguration().put("Number of keys to generate", 2);
		// The sink has no limit, so the run ends because the generator stops after its two keys.
		List<Object> keys = run(graph, generator, "Key", Integer.MAX_VALUE);
		assertEquals(2, keys.size());
		assertEquals("AES", ((Key) keys.get(0)).getAlgorithm());
		assertEquals(16, ((Key) keys.get(0)).getEncoded().length);
		graph = new Graph("round trip");
		// Each key source writes the same two keys in the same order, so Encrypt and Decrypt both
		// pair the nth key with the nth item.
		Node encrypt = add(graph, "Encrypt", source(graph, keys.toArray()), "out", "Key");
		Graphs.connect(source(graph, HELLO, HELLO), "out", encrypt, "Data");
		Node decrypt = add(graph, "Decrypt", encrypt, "Encrypted Data", "Encrypted Data");
		Graphs.connect(source(graph, keys.toArray()), "out", decrypt, "Key");
		List<Object> values = run(graph, decrypt, "Data", Integer.MAX_VALUE);
		assertEquals(2, values.size());
		for (Object value : values)
			assertArrayEquals(HELLO, (byte[]) value);
	}

	/** With its own defaults (ElGamal, 2048). */
	@Test(timeout = 60000)
	public void keyPairRoundTripsData() throws Exception {
		Graph graph = new Graph("public key");
		Node generator = Graphs.add(graph, P + "KeyPairGenerator");
		assertEquals(2048, ((DHPublicKey) run(graph, generator, "Public Key", 1).get(0)).getParams().getP().bitLength());
		graph = new Graph("key pair");
		generator = Graphs.add(graph, P + "KeyPairGenerator");
		// Both keys come from one generator node, so the private key used to decrypt belongs to
		// the same pair as the public key used to encrypt.
		Node encrypt = add(graph, "Encrypt", generator, "Public Key", "Key");
		Graphs.connect(source(graph, HELLO), "out", encrypt, "Data");
		Node decrypt = add(graph, "Decrypt", encrypt, "Encrypted Data", "Encrypted Data");
		Graphs.connect(generator, "Private Key", decrypt, "Key");
		assertArrayEquals(HELLO, (byte[]) run(graph, decrypt, "Data", 1).get(0));
	}

	/**
	 * With PKCS5Padding: CBC's initialisation vector travels ahead of the encrypted bytes, and Mode
	 * left at Default takes the provider's default mode, ECB.
	 */
	@Test(timeout = 60000)
	public void paddedModesRoundTripData() throws Exception {
		// Runs the whole encrypt and decrypt pipeline once for each Mode index, on a fresh graph
		// each time.
		for (int mode : new int[] { 3, 0 }) {
			Graph graph = new Graph("mode " + mode);
			Node encrypt = add(graph, "Encrypt", desKey(graph), "Key", "Key");
			Graphs.connect(source(graph, HELLO), "out", encrypt, "Data");
			Node decrypt = add(graph, "Decrypt", encrypt, "Encrypted Data", "Encrypted Data");
			Graphs.connect(desKey(graph), "Key", decrypt, "Key");
			for (Node node : Arrays.asList(encrypt, decrypt)) {
				// Decrypt takes the same settings as Encrypt, so it reads the bytes the way they
				// were written.
				select(node, "Mode", mode);
				select(node, "Padding", 5);
			}
			assertArrayEquals(HELLO, (byte[]) run(graph, decrypt, "Data", 1).get(0));
		}
	}

	/** A key that can't be converted is dropped with the item beside it, so later pairs stay in step. */
	@Test(timeout = 60000)
	public void aBadKeyIsDroppedWithItsItem() throws Exception {
		Graph graph = new Graph("bad key");
		Key key = new SecretKeySpec("01234567".getBytes(), "DES");
		Node encrypt = add(graph, "Encrypt", source(graph, "no key", key, key), "out", "Key");
		Graphs.connect(source(graph, "one".getBytes(), "two".getBytes(), HELLO), "out", encrypt, "Data");
		Node decrypt = add(graph, "Decrypt", encrypt, "Encrypted Data", "Encrypted Data");
		Graphs.connect(source(graph, "no key", key), "out", decrypt, "Key");
		// Trace: Encrypt drops the string key together with "one", then encrypts "two" and HELLO.
		// Decrypt drops its string key together with the encrypted "two", then decrypts HELLO with
		// key. Exactly one value remains.
		List<Object> values = run(graph, decrypt, "Data", Integer.MAX_VALUE);
		assertEquals(1, values.size());
		assertArrayEquals(HELLO, (byte[]) values.get(0));
	}

	@Test(timeout = 60000)
	public void badItemsAreReportedAndSkipped() throws Exception {
		Graph graph = new Graph("bad");
		Node hexDec = add(graph, "HexDec", source(graph, "0123456789abcdef0123456789abcdef", "zz", "0123456789abcdef"), "out", "Hex");
		Node encrypt = add(graph, "Encrypt", add(graph, "KeyMaker", hexDec, "Data", "Data"), "Key", "Key");
		Graphs.connect(source(graph, HELLO, HELLO), "out", encrypt, "Data");
		// Trace: the 32-digit hex makes a key that Encrypt rejects, and the first HELLO is dropped
		// with it. "zz" fails in HexDec. The 16-digit hex is the same bytes desKey uses, so it
		// encrypts the second HELLO to the same text as in encryptsWithTheMadeDesKey. Only one
		// value arrives, so the limit of 2 is never reached and the run ends when the sources end.
		assertEquals(Arrays.asList((Object) "d40747c31c123d26"), run(graph, hexEnc(graph, encrypt, "Encrypted Data"), "Hex", 2));
		assertTrue(hexDec.getException().getMessage(), hexDec.getException().getMessage().startsWith("Cannot decode data"));
		assertTrue(encrypt.getException().getMessage(), encrypt.getException().getMessage().startsWith("Invalid key"));
	}

	/** Key2Bytes (registered for the plug-in) lets a key reach HexEnc; the help set maps every ID. */
	@Test(timeout = 60000)
	public void key2BytesPassesAKeyOnAndHelpMapsEveryTemplate() throws Exception {
		Graph graph = new Graph("key2bytes");
		// The key goes straight into HexEnc's Data input, which works only through the Key2Bytes
		// converter. The hex that comes out equals the hex the key was made from.
		assertEquals("0123456789abcdef", run(graph, hexEnc(graph, desKey(graph), "Key"), "Hex", 1).get(0));
		Converter key2Bytes = ConverterManager.findConverter(SecretKeySpec.class, byte[].class);
		assertEquals("Crypto", key2Bytes.getPlugin().getName());
		Library library = Graphs.template(P + "HexDec").getLibrary();
		ClassLoader loader = key2Bytes.getPlugin().getClassLoader();
		// The help set is read through the crypto plug-in's class loader, reached here through the
		// converter that belongs to that plug-in.
		HelpSet help = new HelpSet(loader, HelpSet.findHelpSet(loader, "PluginHelp"));
		assertEquals("Crypto - Crypto", library.getHelpId());
		assertTrue(help.getCombinedMap().isValidID(library.getHelpId(), help));
		int count = 0;
		for (Enumeration<NodeTemplate> e = library.enumerateNodeTemplates(); e.hasMoreElements(); count++)
			assertTrue(help.getCombinedMap().isValidID(e.nextElement().getTemplateHelpId(), help));
		// The crypto library has ten templates, matching the count used in PluginManagerTest.
		assertEquals(10, count);
	}
}
