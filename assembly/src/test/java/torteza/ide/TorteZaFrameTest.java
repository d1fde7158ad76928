/*
 * Drives the IDE main window end to end. The window is built once for the class, and each test
 * then works through the window's own actions, answering the modal dialogs they raise, or moves
 * the mouse and presses keys with a Robot. One frame and one Robot are shared by all tests. An
 * After method disposes every internal frame, so each test starts with an empty workspace. All
 * Swing access goes through edt, which runs a task on the event thread and waits for its result.
 */
package torteza.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Logger;

import javax.help.HelpSet;
import javax.help.JHelp;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler.TransferSupport;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import torteza.Graphs;
import torteza.Help;
import torteza.License;
import torteza.Preferences;
import torteza.TorteZa;
import torteza.core.ConverterManager;
import torteza.core.CoreUtil;
import torteza.core.Network;
import torteza.core.Node;
import torteza.core.Plugin;
import torteza.core.PluginManager;
import torteza.full.TorteZaFull;
import torteza.ide.transferables.PinTransferable;
import torteza.ide.views.ComponentViewFrame;
import torteza.ide.views.GraphViewFrame;
import torteza.ide.views.LibraryView;
import torteza.ide.views.NetworkView;
import torteza.ide.views.NodeTemplateView;
import torteza.ide.views.NodeView;
import torteza.ide.views.NodeViewFrame;
import torteza.ide.views.PinNameView;
import torteza.ide.views.PinView;

/**
 * The IDE jobs through the main window, started as TorteZa.runIDE does behind the licence check,
 * driven by mouse and keys (java.awt.Robot) where a person drags or types.
 */
public class TorteZaFrameTest {

	/**
	 * The one main window all tests share; it is opened once in start.
	 */
	private static TorteZaFrame frame;
	private static Robot robot;

	@BeforeClass
	public static void start() throws Exception {
		// What TorteZa.runIDE does behind the licence check.
		Graphs.loadPlugins();
		// Only the licence initialisation is wanted from this instance, so it runs in an
		// initializer block of an anonymous subclass.
		new TorteZaFull() {
			{
				License.init(getSubject(), getLicenseParam());
			}
		};
		Chooser.init();
		Help.load(TorteZa.class.getClassLoader(), "TorteZaHelp");
		// Merges each plug-in's help set into the main one, skipping any plug-in that has no class
		// loader.
		for (Enumeration<Plugin> e = PluginManager.enumeratePlugins(); e.hasMoreElements();) {
			Plugin plugin = e.nextElement();
			if (plugin.getClassLoader() != null)
				Help.merge(plugin.getClassLoader(), "PluginHelp");
		}
		// The frame is built and shown on the event thread. Its fixed bounds give the workspace
		// size that the robot's screen coordinates depend on.
		frame = edt(() -> {
			TorteZaFrame f = new TorteZaFrame();
			f.setBounds(0, 0, 1000, 720);
			// The quick library's column would leave the workspace narrower for the robot.
			f.panelRight.setVisible(false);
			f.setVisible(true);
			return f;
		});
		robot = new Robot();
		robot.setAutoDelay(15);
		// Lets the first paint finish before any test reads component positions.
		idle();
	}

	@After
	public void closeWindows() throws Exception {
		// Disposing every internal frame leaves the workspace empty for the next test. The
		// getAllFrames()[0] lookups depend on this.
		edt(() -> {
			for (JInternalFrame f : frame.workspacePane.getAllFrames())
				f.dispose();
			return null;
		});
	}

	// ---- helpers

	static <T> T edt(Callable<T> task) throws Exception {
		// The FutureTask hands the task's result or exception back to the caller. The 20-second
		// limit turns a blocked event thread into a failed test instead of a hang. Never call this
		// from the event thread itself, because the wait would block the very task it waits for.
		FutureTask<T> future = new FutureTask<T>(task);
		SwingUtilities.invokeLater(future);
		return future.get(20, TimeUnit.SECONDS);
	}

	static void waitUntil(String what, BooleanSupplier condition) throws Exception {
		// Evaluates the condition on the event thread every 50 ms and fails after 10 seconds. The
		// deadline is checked before sleeping, so a condition that is already true never sleeps.
		for (long end = System.currentTimeMillis() + 10000; !edt(condition::getAsBoolean);) {
			assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/**
	 * Searches the component tree depth first and returns the first match in child order. A null
	 * test matches any component of the type. Only descendants are tested, never the root itself.
	 */
	static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && (test == null || test.test(type.cast(c))))
				return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type, test);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	static Set<Window> showing() {
		Set<Window> windows = new HashSet<Window>();
		for (Window w : Window.getWindows())
			if (w.isShowing())
				windows.add(w);
		return windows;
	}

	/**
	 * Polls until a showing window appears that was not in before and is not the main frame. If
	 * several appear, the last one in the iteration is returned.
	 */
	static Window newWindow(Set<Window> before) throws Exception {
		Window[] found = new Window[1];
		waitUntil("a window shows", () -> {
			for (Window w : showing())
				if (!before.contains(w) && w != frame)
					found[0] = w;
			return found[0] != null;
		});
		return found[0];
	}

	/**
	 * Runs the action on the event thread and answers, in turn, each modal dialog it shows;
	 * returns what the replies returned.
	 */
	@SafeVarargs
	static List<Object> answer(Runnable action, Function<JDialog, Object>... replies) throws Exception {
		// The showing windows are recorded before the action starts, so every dialog the action
		// opens counts as new.
		Set<Window> before = showing();
		FutureTask<Void> task = new FutureTask<Void>(action, null);
		// Uses invokeLater rather than edt, because the action stays blocked inside its modal
		// dialog until a reply closes it.
		SwingUtilities.invokeLater(task);
		List<Object> results = new ArrayList<Object>();
		for (Function<JDialog, Object> reply : replies) {
			// Each answered dialog is added to before, so the next reply waits for a further
			// window rather than the one just handled.
			JDialog dialog = (JDialog) newWindow(before);
			before.add(dialog);
			results.add(edt(() -> reply.apply(dialog)));
		}
		// Waits for the action to finish only after every dialog has been answered.
		task.get(20, TimeUnit.SECONDS);
		return results;
	}

	/** Closes an option pane with the given value; returns its message. */
	static Function<JDialog, Object> option(int value) {
		return dialog -> {
			JOptionPane pane = find(dialog, JOptionPane.class, null);
			// Setting the option pane's value closes its dialog, just as pressing the button
			// would.
			pane.setValue(value);
			return pane.getMessage();
		};
	}

	/** Chooses the file in a file chooser; returns whether the chooser lets one browse folders. */
	static Function<JDialog, Object> choose(File file) {
		return dialog -> {
			JFileChooser chooser = find(dialog, JFileChooser.class, null);
			// Whether a folder is accepted is read before the file is chosen. The tests expect
			// true, meaning folders stay browsable.
			boolean browses = chooser.accept(file.getParentFile());
			chooser.setSelectedFile(file);
			chooser.approveSelection();
			return browses;
		};
	}

	static GraphViewFrame newGraph() throws Exception {
		return edt(() -> {
			frame.buttonNew.doClick();
			// The new graph window is taken as the first entry of getAllFrames.
			return (GraphViewFrame) frame.workspacePane.getAllFrames()[0];
		});
	}

	static Node add(NetworkView view, String className) throws Exception {
		return edt(() -> {
			Node node = Graphs.template(className).instantiateNode();
			view.getNetwork().addNode(node);
			return node;
		});
	}

	static NodeView view(Container view, Node node) {
		return find(view, NodeView.class, v -> v.getNode() == node);
	}

	static PinView pin(Container view, Node node, String name) {
		// Graphs.pin matches by name only, so for a node with an input and an output of the same
		// name, whichever comes first is found.
		return find(view, PinView.class, p -> p.getPin() == Graphs.pin(node, name));
	}

	static NodeTemplateView template(Container where, String name) {
		return find(where, NodeTemplateView.class, t -> name.equals(t.getText()));
	}

	static LibraryView pure() {
		return find(frame.getContentPane(), LibraryView.class, v -> v.getLibrary().getName().equals("Pure"));
	}

	static Point onScreen(Component c, int x, int y) throws Exception {
		Point p = edt(c::getLocationOnScreen);
		return new Point(p.x + x, p.y + y);
	}

	static Point center(Component c) throws Exception {
		return onScreen(c, c.getWidth() / 2, c.getHeight() / 2);
	}

	/** Lets the event thread take in what the robot did (Robot.waitForIdle waits on a blinking caret). */
	static void idle() throws Exception {
		// The fixed delay lets the robot's events reach the queue. The two empty tasks then wait
		// until the event thread has handled those events and anything they posted in turn.
		robot.delay(100);
		edt(() -> null);
		edt(() -> null);
	}

	static void drag(Point from, Point to) throws Exception {
		robot.mouseMove(from.x, from.y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		// Ten intermediate moves let the drag be seen as motion rather than a jump. For example,
		// from (0,0) to (100,50) the pointer passes (10,5), (20,10), and so on up to (100,50).
		for (int i = 1; i <= 10; i++)
			robot.mouseMove(from.x + (to.x - from.x) * i / 10, from.y + (to.y - from.y) * i / 10);
		// The pause before release gives the drop target time to take the drag.
		robot.delay(200);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		idle();
	}

	static void click(Component c, int count) throws Exception {
		Point p = center(c);
		robot.mouseMove(p.x, p.y);
		// Press and release pairs follow each other quickly, so a count of 2 is read as a double
		// click.
		for (int i = 0; i < count; i++) {
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		}
		idle();
	}

	static void keys(int... codes) throws Exception {
		// Keys are pressed in order and released in reverse, so keys(VK_CONTROL, VK_V) gives
		// Ctrl+V.
		for (int code : codes)
			robot.keyPress(code);
		for (int i = codes.length - 1; i >= 0; i--)
			robot.keyRelease(codes[i]);
		idle();
	}

	// ---- the jobs

	/** The start builds the window with the libraries, the toolbar templates and help. */
	@Test
	public void startBuildsTheWindowWithLibrariesAndHelp() throws Exception {
		assertEquals("TorteZa Full 1.0", frame.getTitle());
		assertNotNull(find(frame.libraryListView, LibraryView.class, v -> v.getLibrary().getName().equals("User")));
		assertNotNull(template(pure(), "JavaScript"));
		// Every help ID the window and the default plug-in use is in the help set.
		HelpSet help = new HelpSet(null, HelpSet.findHelpSet(TorteZa.class.getClassLoader(), "TorteZaHelp"));
		for (String id : Arrays.asList("interface", "interface.toolbar", "interface.libraries",
				"interface.workspace", "interface.logger", "TorteZa User", "torteza.core.Component"))
			assertTrue(id, help.getCombinedMap().isValidID(id, help));
	}

	/** The About dialog names the licence holder; the wizard, cancelled, installs nothing, and the failed check is reported. */
	@Test
	public void aboutInstallLicenceRunsTheWizard() throws Exception {
		AboutDialog about = edt(() -> new AboutDialog(frame));
		// No licence is installed in the tests, so the label shows the no-licence text.
		assertTrue(about.labelLicense.getText().contains("(no license)"));
		Set<Window> before = showing();
		// Clicked through invokeLater, because the wizard is modal and would block edt.
		SwingUtilities.invokeLater(about.buttonInstallLicense::doClick);
		Window wizard = newWindow(before);
		before.add(wizard);
		edt(() -> { find(wizard, AbstractButton.class, b -> "Cancel".equals(b.getText())).doClick(); return null; });
		// With no licence key store here the check after the wizard fails, and the dialog says so.
		JDialog report = (JDialog) newWindow(before);
		assertTrue(edt(() -> option(JOptionPane.OK_OPTION).apply(report)).toString().startsWith("Cannot install license ("));
		assertTrue(about.labelLicense.getText().contains("(no license)"));
		edt(() -> { about.dispose(); return null; });
	}

	/** New adds an empty graph window. */
	@Test
	public void newOpensAnEmptyGraph() throws Exception {
		GraphViewFrame graph = newGraph();
		assertEquals("New Graph", graph.getTitle());
		assertEquals(0, graph.getGraph().getNetwork().getNodeCount());
	}

	/** Jobs 5, 6, 15: nodes moved with the mouse keep their places and connections through Save and Open. */
	@Test
	public void savedGraphReopensWithPositionsAndConnections() throws Exception {
		GraphViewFrame graph = newGraph();
		NetworkView view = graph.getNetworkView();
		Node constant = add(view, "torteza.pure.Constant");
		Node script = add(view, "torteza.pure.JavaScript");
		edt(() -> { Graphs.connect(constant, "Constant", script, "input1"); return null; });
		NodeView nodeView = view(view, script);
		// Expected place: the drag below moves the pointer by (60, 40) inside the node view, from
		// (40, 20) to (100, 60), so the node should shift by that much.
		Point moved = new Point(nodeView.getX() + 60, nodeView.getY() + 40);
		drag(onScreen(nodeView, 40, 20), onScreen(nodeView, 100, 60));
		waitUntil("the node moved", () -> nodeView.getLocation().equals(moved));

		File file = new File(Files.createTempDirectory("ide").toFile(), "moved.kii");
		edt(() -> { graph.setSelected(true); return null; });
		// The reply returns whether the chooser accepts a folder, so true means folders could be
		// browsed. After saving, the graph is no longer marked as modified.
		assertEquals(true, answer(frame::actionSave, choose(file)).get(0));
		assertFalse(graph.getGraph().isModified());
		assertEquals(true, answer(frame::actionOpen, choose(file)).get(0));

		// Open makes a new window rather than reusing the saved one, and the new window is first
		// in getAllFrames.
		GraphViewFrame opened = (GraphViewFrame) frame.workspacePane.getAllFrames()[0];
		assertTrue(opened != graph);
		Network network = opened.getGraph().getNetwork();
		assertEquals(1, network.getConnectionCount());
		// The loaded graph holds new node objects, so the moved node is found through its
		// connection's input pin.
		Node loaded = network.enumerateConnections().nextElement().getInputPin().getNode();
		assertEquals(moved, view(opened.getNetworkView(), loaded).getLocation());
	}

	/** Open shows a component file in a component window. */
	@Test
	public void openShowsAComponent() throws Exception {
		torteza.core.Component component = new torteza.core.Component();
		// The component is written straight to a .kiic file, so only Open goes through the IDE.
		component.getInnerNetwork().addNode(Graphs.template("torteza.pure.Constant").instantiateNode());
		File file = new File(Files.createTempDirectory("ide").toFile(), "c.kiic");
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
			CoreUtil.saveXML(out, component);
		}
		answer(frame::actionOpen, choose(file));
		ComponentViewFrame opened = (ComponentViewFrame) frame.workspacePane.getAllFrames()[0];
		assertEquals(1, opened.getComponent().getInnerNetwork().getNodeCount());
		// A pin name view appears because the inner Constant's unconnected output becomes a pin of
		// the component.
		assertNotNull(find(opened, PinNameView.class, null));
	}

	/** A component window made empty takes a component later; the next one's pins replace the first's. */
	@Test
	public void componentWindowListsOnlyTheLastComponentsPins() throws Exception {
		torteza.core.Component first = new torteza.core.Component();
		first.getInnerNetwork().addNode(Graphs.template("torteza.pure.JavaScript").instantiateNode());
		assertEquals(2, first.getPinCount());
		ComponentViewFrame view = edt(() -> {
			ComponentViewFrame f = new ComponentViewFrame();
			frame.workspacePane.add(f);
			f.dispatchEvent(new java.awt.event.ComponentEvent(f, java.awt.event.ComponentEvent.COMPONENT_RESIZED));
			f.setComponent(first);
			// The second component has no inner nodes and so no pins; none of the first
			// component's two pin views may remain.
			f.setComponent(new torteza.core.Component());
			return f;
		});
		assertNull(find(view, PinNameView.class, null));
	}

	/** Exit asks about a modified graph; Cancel keeps the program running. */
	@Test
	public void exitAsksToSaveAndCancelKeepsRunning() throws Exception {
		GraphViewFrame graph = newGraph();
		add(graph.getNetworkView(), "torteza.pure.Constant");
		// The reply joins the dialog's title and message, then cancels. Cancel must leave both the
		// main window and the graph window open.
		Object asked = answer(frame::actionExit, dialog -> dialog.getTitle() + ": " + option(JOptionPane.CANCEL_OPTION).apply(dialog)).get(0);
		assertEquals("New Graph: New Graph has unsaved changes! Save now?", asked);
		assertTrue(frame.isDisplayable() && graph.isDisplayable());
	}

	/** Log tabs, level slider, Clear; program output and typed input. */
	@Test
	public void logTabsFollowTheSliderAndCarryOutputAndInput() throws Exception {
		// Tab 0 with the slider at 2 must show the warning but not the info message, as checked
		// below.
		edt(() -> { frame.tabbedPane.setSelectedIndex(0); frame.sliderLogLevel.setValue(2); return null; });
		Logger logger = Logger.getLogger("torteza.ide.test");
		logger.info("hidden info");
		logger.warning("shown warning");
		String log = frame.textAreaLogMain.getText();
		assertTrue(log.contains("shown warning") && !log.contains("hidden info"));
		// Clear must empty the main log whatever the slider is set to.
		edt(() -> { frame.sliderLogLevel.setValue(3); frame.buttonClearLog.doClick(); return null; });
		assertEquals("", frame.textAreaLogMain.getText());

		// The frame has taken over System.out, so printed text shows up in the output tab.
		System.out.print("printed");
		assertTrue(frame.textAreaLogOutput.getText().contains("printed"));
		edt(() -> { frame.tabbedPane.setSelectedIndex(2); return null; });
		click(frame.textAreaLogOutput, 1);
		// Keys typed while nobody reads fill the input's pipe; the event thread goes on.
		edt(() -> {
			for (int i = 0; i < 2000; i++)
				frame.textAreaLogOutput.dispatchEvent(new KeyEvent(frame.textAreaLogOutput, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'x'));
			return null;
		});
		// Drops the queued characters, so the next read sees only the key the robot types.
		System.in.skip(System.in.available());
		keys(KeyEvent.VK_K);
		waitUntil("the key reaches the input", () -> {
			try {
				return System.in.available() > 0;
			} catch (java.io.IOException ex) {
				return false;
			}
		});
		// VK_K pressed without Shift types a lower-case k.
		assertEquals('k', System.in.read());
	}

	/** Names off leaves the library tabs untitled, and is kept in the preferences. */
	@Test
	public void namesCheckBoxTogglesTabTitles() throws Exception {
		boolean names = frame.checkBoxNames.isSelected();
		String before = frame.libraryListView.getTitleAt(0);
		edt(() -> { frame.checkBoxNames.doClick(); return null; });
		// The preference flips with the check box and defaults to true when unset.
		assertEquals(!names, Preferences.getPreferences().getBoolean("TORTEZA_LIBRARY_NAMES", true));
		String after = frame.libraryListView.getTitleAt(0);
		// Whichever state has names off must show an empty title; the other state must not.
		assertEquals("", names ? after : before);
		assertFalse((names ? before : after).isEmpty());
		edt(() -> { frame.checkBoxNames.doClick(); return null; });
		// A second click restores the original title.
		assertEquals(before, frame.libraryListView.getTitleAt(0));
	}

	/** The About dialog counts and lists converters and libraries with their plug-ins. */
	@Test
	public void aboutListsConvertersAndLibraries() throws Exception {
		AboutDialog about = edt(() -> new AboutDialog(frame));
		assertTrue(about.labelInfo.getText().contains(ConverterManager.getConverterCount() + " Converters"));
		JTable converters = (JTable) about.scrollPaneConverters.getViewport().getView();
		// The table must have one converter row per registered converter.
		assertEquals(ConverterManager.getConverterCount(), converters.getRowCount());
		JTable libraries = (JTable) about.scrollPaneLibraries.getViewport().getView();
		boolean pure = false;
		for (int row = 0; row < libraries.getRowCount(); row++)
			pure |= "Pure".equals(libraries.getValueAt(row, 1)) && "Pure".equals(libraries.getValueAt(row, 3));
		assertTrue(pure);
		edt(() -> { about.dispose(); return null; });
	}

	/** Help > Index opens the help window at the home page; the help button tracks a click. */
	@Test
	public void helpIndexAndContextHelpOpenHelp() throws Exception {
		Set<Window> before = showing();
		edt(() -> { frame.menuItemIndex.doClick(); return null; });
		Window window = newWindow(before);
		JHelp help = find(window, JHelp.class, null);
		// Index opens the help at the home page, whose ID is "interface".
		assertEquals("interface", help.getModel().getCurrentID().getIDString());
		edt(() -> { window.dispose(); return null; });

		before = showing();
		// The first click turns on context help; the second click, on the workspace, opens help
		// for the workspace.
		click(frame.buttonContextHelp, 1);
		click(frame.workspacePane, 1);
		Window popup = newWindow(before);
		assertTrue(find(popup, JEditorPane.class, null).getPage().toString().endsWith("index.html#workspace"));
		edt(() -> { popup.dispose(); return null; });
	}

	/** The window's place and size go to the preferences and a new window takes them. */
	@Test
	public void windowPlaceAndSizeAreRemembered() throws Exception {
		// A new TorteZaFrame replaces the standard streams, so the current ones are kept here and
		// restored after it is made.
		PrintStream out = System.out, err = System.err;
		InputStream in = System.in;
		edt(() -> { frame.setBounds(5, 6, 990, 700); return null; });
		// The preferences are polled rather than read once, because the stored values need not be
		// there yet when setBounds returns.
		waitUntil("the size is kept", () -> Preferences.getPreferences().getInt("TORTEZA_WIDTH", 0) == 990);
		waitUntil("the place is kept", () -> Preferences.getPreferences().getInt("TORTEZA_Y", 0) == 6);
		TorteZaFrame next = edt(TorteZaFrame::new);
		assertEquals(new java.awt.Rectangle(5, 6, 990, 700), next.getBounds());
		// The new window took over the standard streams; the tests go on with the first.
		System.setOut(out);
		System.setErr(err);
		System.setIn(in);
		// Disposes the second window and puts the shared frame back at its starting bounds for the
		// remaining tests.
		edt(() -> { next.dispose(); frame.setBounds(0, 0, 1000, 720); return null; });
	}

	/** Jobs 13, 20: the toolbar's Component, copied and pasted, is a component whose inner nodes give it pins. */
	@Test
	public void toolbarComponentTakesPinsFromItsInnerNetworkAndSaves() throws Exception {
		GraphViewFrame graph = newGraph();
		NetworkView view = graph.getNetworkView();
		// The click gives the network view the focus, so the Ctrl+V below pastes into it.
		click(view, 1);
		edt(() -> { template(frame.panelTopRight, "Component").actionCopy(); return null; });
		keys(KeyEvent.VK_CONTROL, KeyEvent.VK_V);
		waitUntil("the component is pasted", () -> view.getNetwork().getNodeCount() == 1);
		Node node = view.getNetwork().enumerateNodes().nextElement();
		assertTrue(node.isComponent());
		// A paste with no drop point places the node at the centre of the view.
		assertEquals(new Point(view.getWidth() / 2, view.getHeight() / 2), view(view, node).getLocation());

		ComponentViewFrame inner = edt(() -> {
			// Configuring a component node opens its inner network in a component window, which
			// becomes the first frame.
			view(view, node).actionConfigure();
			return (ComponentViewFrame) frame.workspacePane.getAllFrames()[0];
		});
		add(inner.getNetworkView(), "torteza.pure.JavaScript");
		waitUntil("the pins are listed", () -> find(inner, PinNameView.class, p -> p.getPin().getName().equals("output1")) != null);
		// The inner script's unconnected input1 now appears as a pin on the component's node in
		// the outer graph.
		assertNotNull(pin(view, node, "input1"));

		File file = new File(Files.createTempDirectory("ide").toFile(), "c.kiic");
		answer(inner::save, choose(file));
		torteza.core.Component saved = (torteza.core.Component) CoreUtil.loadXML(new FileInputStream(file), PluginManager.getGlobalClassLoader());
		assertEquals(1, saved.getInnerNetwork().getNodeCount());
		// One inner node with one input and one output gives the saved component its 2 pins.
		assertEquals(2, saved.getPinCount());
	}

	/** Jobs 14, 22: a template tile dragged onto a graph becomes a node at the drop point. */
	@Test
	public void templateDroppedOnAGraphAddsANodeThere() throws Exception {
		NetworkView view = newGraph().getNetworkView();
		// The robot drags from the toolbar tile's centre to (100, 50) inside the view, which is
		// where the new node's view must land.
		drag(center(template(frame.panelTopRight, "Component")), onScreen(view, 100, 50));
		waitUntil("the node is dropped", () -> view.getNetwork().getNodeCount() == 1);
		Node node = view.getNetwork().enumerateNodes().nextElement();
		assertTrue(node.isComponent());
		assertEquals(new Point(100, 50), view(view, node).getLocation());
	}

	/** An output pin dragged onto an input pin connects them; a pin already connected is refused and reported. */
	@Test
	public void pinsDraggedTogetherConnectAndARefusalIsReported() throws Exception {
		NetworkView view = newGraph().getNetworkView();
		Node constant = add(view, "torteza.pure.Constant");
		Node first = add(view, "torteza.pure.JavaScript");
		Node second = add(view, "torteza.pure.JavaScript");
		PinView out = pin(view, constant, "Constant");
		drag(center(out), center(pin(view, first, "input1")));
		waitUntil("the pins are connected", () -> view.getNetwork().getConnectionCount() == 1);
		// The output's peer is the input it was joined to, so that input's node must be first.
		assertTrue(out.getPin().getPeer().getNode() == first);

		PinView other = pin(view, second, "input1");
		// importData is called directly with the same output. Since that output already feeds
		// first, the connection is refused with a message box and no second connection is made.
		Object message = answer(() -> other.getTransferHandler().importData(
				new TransferSupport(other, new PinTransferable(out))), option(JOptionPane.OK_OPTION)).get(0);
		assertTrue(message.toString().startsWith("Cannot connect Constant to input1"));
		assertEquals(1, view.getNetwork().getConnectionCount());
	}

	/** Jobs 14, 17: a focused node goes with Delete; one cut with Ctrl+X pastes into another graph; a double click configures. */
	@Test
	public void nodeKeysDeleteCutAndDoubleClickConfigures() throws Exception {
		NetworkView view = newGraph().getNetworkView();
		Node deleted = add(view, "torteza.pure.Constant");
		Node cut = add(view, "torteza.pure.JavaScript");
		click(view(view, deleted), 1);
		keys(KeyEvent.VK_DELETE);
		// Both the network and its view must lose the node.
		waitUntil("the node is deleted", () -> !view.getNetwork().containsNode(deleted) && view(view, deleted) == null);

		click(view(view, cut), 1);
		keys(KeyEvent.VK_CONTROL, KeyEvent.VK_X);
		// Cut takes the node out of this graph; it is pasted into another graph below.
		waitUntil("the node is cut", () -> view.getNetwork().getNodeCount() == 0);
		NetworkView other = newGraph().getNetworkView();
		// Pasted through the view's action rather than keys, so the new window does not need the
		// focus.
		edt(() -> { other.actionPaste(); return null; });
		assertEquals("JavaScript", other.getNetwork().enumerateNodes().nextElement().getName());

		Node pasted = other.getNetwork().enumerateNodes().nextElement();
		// A double click on the node's centre opens its configuration window in front.
		click(view(other, pasted), 2);
		waitUntil("the node is configured", () -> frame.workspacePane.getAllFrames()[0] instanceof NodeViewFrame);
		assertTrue(((NodeViewFrame) frame.workspacePane.getAllFrames()[0]).getNode() == pasted);
	}

	/** OK without edits keeps whole numbers whole (and so the pins); Apply stores an edit. */
	@Test
	public void configurationOkKeepsNumbersAndApplyStoresEdits() throws Exception {
		NetworkView view = newGraph().getNetworkView();
		Node constant = add(view, "torteza.pure.Constant");
		Node script = add(view, "torteza.pure.JavaScript");
		edt(() -> { Graphs.connect(constant, "Constant", script, "input1"); return null; });
		NodeViewFrame config = edt(() -> {
			frame.openNode(script);
			return (NodeViewFrame) frame.workspacePane.getAllFrames()[0];
		});
		// The spinner holds the Integer 1. OK must store it back unchanged, because Input Pins
		// decides the node's pins, and through them the connection checked below.
		assertEquals(1, edt(() -> find(config, JSpinner.class, null).getValue()));
		edt(() -> { find(config, AbstractButton.class, b -> "Ok".equals(b.getText())).doClick(); return null; });
		assertEquals(1, script.getConfiguration().get("Input Pins"));
		assertEquals(1, view.getNetwork().getConnectionCount());

		NodeViewFrame again = edt(() -> {
			frame.openNode(script);
			NodeViewFrame f = (NodeViewFrame) frame.workspacePane.getAllFrames()[0];
			// Apply stores the edited script and leaves the window open.
			find(f, JEditorPane.class, null).setText("output1 = input1");
			find(f, AbstractButton.class, b -> "Apply".equals(b.getText())).doClick();
			return f;
		});
		assertEquals("output1 = input1", script.getConfiguration().getString("Script"));
		assertTrue(again.isDisplayable());
		// The window closed with Ok no longer follows the node.
		assertFalse(find(config, JEditorPane.class, null).getText().equals("output1 = input1"));

		// Rows taller than a small window scroll.
		assertTrue(edt(() -> {
			again.setSize(500, 150);
			again.validate();
			return find(again, JScrollPane.class, null).getVerticalScrollBar().isVisible();
		}));
	}

	/** Start runs the graph (title, running border), Stop ends it (stopped border). */
	@Test
	public void startRunsAndStopEndsTheGraph() throws Exception {
		GraphViewFrame graph = newGraph();
		NetworkView view = graph.getNetworkView();
		Node constant = add(view, "torteza.pure.Constant");
		// A sink with no limit reads Constant without end, so the graph keeps running until Stop.
		edt(() -> Graphs.collect(graph.getGraph(), constant, "Constant"));
		edt(() -> { graph.actionStart(); return null; });
		waitUntil("the graph runs", () -> graph.getTitle().equals("New Graph - Running"));
		NodeView node = view(view, constant);
		// The border is light blue while running and black once stopped, as checked below.
		assertEquals(new java.awt.Color(153, 204, 255), ((javax.swing.border.LineBorder) node.getBorder()).getLineColor());
		// The node holds the focus during the run, so the later border check covers a focused node
		// changing state.
		edt(node::requestFocusInWindow);
		waitUntil("the node has the focus", node::isFocusOwner);
		edt(() -> { graph.actionStop(); return null; });
		waitUntil("the graph stops", () -> graph.getTitle().equals("New Graph - Stopped"));
		// Stop leaves no graph threads behind.
		assertEquals(0, graph.getGraph().getThreadCount());
		// A node that had the focus during the run shows the stopped border once it loses it.
		edt(view::requestFocusInWindow);
		waitUntil("the node shows it stopped", () -> ((javax.swing.border.LineBorder) node.getBorder()).getLineColor().equals(java.awt.Color.BLACK));
	}

	/** Jobs 21, 22: a node pasted into the User library is kept as a .kiin file and listed; deleting it removes the file; a read-only library and a toolbar tile refuse. */
	@Test
	public void userLibraryKeepsPastedNodesAsFiles() throws Exception {
		NetworkView view = newGraph().getNetworkView();
		Node constant = add(view, "torteza.pure.Constant");
		// Renamed so that the pasted template and its file can be picked out by name.
		edt(() -> { constant.setName("Kept"); view(view, constant).actionCopy(); return null; });
		LibraryView user = find(frame.libraryListView, LibraryView.class, v -> v.getLibrary().getName().equals("User"));
		File dir = new File(TorteZa.getInstance().getTorteZaHomeDirectory(), "User");
		edt(() -> { user.actionPaste(); return null; });
		// The saved file's name starts with "Kept-" and ends in ".kiin", and exactly one such file
		// must exist.
		File[] files = dir.listFiles((d, name) -> name.startsWith("Kept-") && name.endsWith(".kiin"));
		assertEquals(1, files.length);
		NodeTemplateView tile = template(user, "Kept");
		assertNotNull(tile);
		boolean listed = false;
		// A new DirectoryLibrary over the same folder stands in for the next start, reading the
		// templates again from the files.
		for (Enumeration<torteza.core.NodeTemplate> e = new torteza.core.DirectoryLibrary(dir, "User", "", null, false).enumerateNodeTemplates(); e.hasMoreElements();)
			listed |= e.nextElement().getTemplateName().equals("Kept");
		assertTrue("listed again at the next start", listed);

		Object properties = answer(tile::actionProperties, option(JOptionPane.OK_OPTION)).get(0);
		// The properties message starts with the template's name line.
		assertTrue(properties.toString().startsWith("Name: Kept\n"));
		edt(() -> { tile.actionDelete(); return null; });
		// Delete must remove both the file and the tile.
		assertFalse(files[0].exists());
		assertNull(template(user, "Kept"));

		LibraryView pure = pure();
		int count = pure.getLibrary().getNodeTemplateCount();
		// Pasting into Pure, a read-only library, raises a message and leaves its template count
		// unchanged.
		Object refusal = answer(pure::actionPaste, option(JOptionPane.OK_OPTION)).get(0);
		assertEquals("This library is read-only!", refusal);
		assertEquals(count, pure.getLibrary().getNodeTemplateCount());
		// A toolbar tile has no library: Delete refuses it under the template's name.
		NodeTemplateView toolbar = template(frame.panelTopRight, "Component");
		// The reply joins the dialog's title to its message, so the expected text shows the title
		// is the template's name.
		Object title = answer(toolbar::actionDelete, dialog -> dialog.getTitle() + ": " + option(JOptionPane.OK_OPTION).apply(dialog)).get(0);
		assertEquals("Component: This library is read-only!", title);
	}
}
