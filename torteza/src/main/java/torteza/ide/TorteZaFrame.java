/*
 * Main application window: the constructor sends the "torteza.ide" and "torteza.core" loggers to
 * their own text-area tabs through TextAreaHandler, and points standard input, output and error at
 * the output and error tabs. It then builds the library views and the template panels, and
 * restores the window geometry from Preferences. The tab and slider pair shares the two handler
 * fields: actionTab copies the selected tab's handler level onto the slider, and actionLogLevel
 * writes the slider back to that handler. Files are chosen through the shared Chooser, loaded with
 * CoreUtil.loadXML, and opened by type as internal frames in workspacePane. actionExit asks each
 * open SaveableView before the process ends.
 */
package torteza.ide;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

import torteza.Help;
import torteza.Preferences;
import torteza.TorteZa;
import torteza.core.ConverterManager;
import torteza.core.CoreUtil;
import torteza.core.Graph;
import torteza.core.Library;
import torteza.core.LibraryManager;
import torteza.core.Node;
import torteza.core.NodeClass;
import torteza.core.NodeClassManager;
import torteza.core.NodeManager;
import torteza.core.PluginManager;
import torteza.core.Saveable;
import torteza.ide.filefilters.ComponentFileFilter;
import torteza.ide.filefilters.GraphFileFilter;
import torteza.ide.filefilters.NodeFileFilter;
import torteza.ide.views.ComponentViewFrame;
import torteza.ide.views.GraphViewFrame;
import torteza.ide.views.LibraryListView;
import torteza.ide.views.LibraryView;
import torteza.ide.views.NodeTemplateView;
import torteza.ide.views.NodeViewFrame;
import torteza.ide.views.SaveableView;

/**
 * The main TorteZa window. 
 */
public class TorteZaFrame extends TorteZaFrameBase
{
	private static final long serialVersionUID = 1L;

	/**
	 * Fallbacks passed to Preferences when nothing is stored under the matching key; actionMoved
	 * and actionResized write those keys, so these values apply only until the first move or
	 * resize.
	 */
	private static final int DEFAULT_TORTEZA_X = 20;
	private static final int DEFAULT_TORTEZA_Y = 20;
	private static final int DEFAULT_TORTEZA_WIDTH = 640;
	private static final int DEFAULT_TORTEZA_HEIGHT = 480;
	private static final boolean DEFAULT_TORTEZA_LIBRARY_ICONS = true;	
	private static final boolean DEFAULT_TORTEZA_LIBRARY_NAMES = true;
	
	/** The component for displaying all library views. */ 
	protected LibraryListView libraryListView;

	/**
	 * Logger.getLogger returns the same instance for a given name, so the handlers added in the
	 * constructor by looking the names up again land on these loggers.
	 */
	private Logger loggerTorteZa = Logger.getLogger("torteza.ide");
	private Logger loggerTorteZaCore = Logger.getLogger("torteza.core");

	/**
	 * These stay null until the constructor assigns them, which is why actionTab and
	 * actionLogLevel check for null.
	 */
	private Handler handlerTorteZa;
	private Handler handlerTorteZaCore;

	/** Create the main Window */
	public TorteZaFrame()
	{
		// The loggers pass everything through, so filtering is left to each tab's handler. The
		// handlers start at INFO and follow the slider.
		loggerTorteZa.setLevel(Level.ALL); // log everything
		loggerTorteZaCore.setLevel(Level.ALL);
		handlerTorteZa = new TextAreaHandler(textAreaLogMain, Level.INFO);
		handlerTorteZaCore = new TextAreaHandler(textAreaLogCore, Level.INFO);
		// The base constructor selected the first tab before the handlers existed; set the slider
		// to its handler's level now.
		actionTab();

		Logger.getLogger("torteza.ide").addHandler(handlerTorteZa);
		Logger.getLogger("torteza.core").addHandler(handlerTorteZaCore);

		// Keys typed into the output tab become standard input. Standard output is written only to
		// that tab (no chain). Standard error also goes to the previous System.err, because that
		// argument is read before setErr replaces it.
		System.setIn(new TextAreaInputStream(textAreaLogOutput));
		System.setOut(new PrintStream(new TextAreaOutputStream(textAreaLogOutput, null)));
		System.setErr(new PrintStream(new TextAreaOutputStream(textAreaLogError, System.err)));
		
		// This must run before the Help registration below, which reads libraryListView.
		updateLibraryListView();
		
		// Only node classes with no library get a toolbar template. Each is inserted at index 0,
		// so the panel shows them in reverse enumeration order.
		Enumeration<NodeClass> e = NodeClassManager.enumerateNodeClasses();
		while (e.hasMoreElements())
		{
			NodeClass nodeClass = e.nextElement();
			if (nodeClass.getLibrary() != null)
				continue;
			NodeTemplateView nodeTemplateView = new NodeTemplateView(nodeClass);
			panelTopRight.add(nodeTemplateView, 0);
		}

		// Same rule for node instances: those that belong to a library are skipped, and the rest
		// are prepended to the left panel.
		Enumeration<Node> nodes = NodeManager.enumerateNodes();
		while (nodes.hasMoreElements())
		{
			Node node = nodes.nextElement();
			if (node.getLibrary() != null)
				continue;
			NodeTemplateView nodeTemplateView = new NodeTemplateView(node);
			panelTopLeft.add(nodeTemplateView, 0);
		}

		
		Help.enableOnButton(menuItemIndex, Help.getHomeId());
		Help.enableOnKey(getContentPane(), "interface");		
		Help.enableOnComponent(getContentPane(), "interface");		
		Help.enableOnComponent(panelTop, "interface.toolbar");
		Help.enableOnComponent(libraryListView, "interface.libraries");
		Help.enableOnComponent(workspacePane, "interface.workspace");
		Help.enableOnComponent(tabbedPane, "interface.logger");
		
		setTitle(TorteZa.getInstance().getTitle());
		setIconImage(new ImageIcon(getClass().getResource("/Icons/logo-small.png")).getImage());
		// Restores the last position and size saved by actionMoved and actionResized.
		setLocation(Preferences.getPreferences().getInt("TORTEZA_X", DEFAULT_TORTEZA_X), Preferences.getPreferences().getInt("TORTEZA_Y", DEFAULT_TORTEZA_Y));
		setPreferredSize(new Dimension(
			Preferences.getPreferences().getInt("TORTEZA_WIDTH", DEFAULT_TORTEZA_WIDTH), 
			Preferences.getPreferences().getInt("TORTEZA_HEIGHT", DEFAULT_TORTEZA_HEIGHT)));
		
		checkBoxIcons.setSelected(Preferences.getPreferences().getBoolean("TORTEZA_LIBRARY_ICONS", DEFAULT_TORTEZA_LIBRARY_ICONS));
	
		checkBoxNames.setSelected(Preferences.getPreferences().getBoolean("TORTEZA_LIBRARY_NAMES", DEFAULT_TORTEZA_LIBRARY_NAMES));  
		// Closing the window does nothing by itself; here the process ends only through
		// actionExit, which first asks each open view.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		
		// pack sizes the window from the preferred size set above.
		pack();
				
		// These INFO messages pass the handler's starting INFO level, so they appear in the main
		// log tab.
		loggerTorteZa.info(TorteZa.getInstance().getTitle()+" started.");
		loggerTorteZa.info(PluginManager.getPluginCount()+" Plug-Ins found.");
		loggerTorteZa.info(LibraryManager.getLibraryCount()+" Libraries found.");
		loggerTorteZa.info(NodeClassManager.getNodeClassCount()+" Nodes found.");
		loggerTorteZa.info(ConverterManager.getConverterCount()+" Converters found.");
		loggerTorteZa.info("Ready.");
	}

	/** Build the 'libraries' and 'favourites' lists. */ 
	private void updateLibraryListView()
	{
		// The flags come from Preferences, not the checkboxes, so callers must store a new
		// checkbox state before rebuilding.
		boolean icons = Preferences.getPreferences().getBoolean("TORTEZA_LIBRARY_ICONS", DEFAULT_TORTEZA_LIBRARY_ICONS);
		boolean names = Preferences.getPreferences().getBoolean("TORTEZA_LIBRARY_NAMES", DEFAULT_TORTEZA_LIBRARY_NAMES);

		// Null only on the first call; later calls drop the old list before building a new one.
		if (libraryListView != null) 
			panelLeft.remove(libraryListView);
		
		// The quick-library panel is rebuilt from scratch on each call.
		panelRight.removeAll();

		libraryListView = new LibraryListView();
		
		Enumeration<Library> e = LibraryManager.enumerateLibraries();
		while (e.hasMoreElements())
		{
			Library library = e.nextElement();
			LibraryView libraryView = new LibraryView(library);		
			
			// Quick libraries each get their own scroll pane on the right. All others go into the
			// list view, which is built with the current icon and name flags.
			if (library.isQuick())
			{
				JScrollPane scrollPane = new JScrollPane();
				scrollPane.setViewportView(libraryView);
				scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
				panelRight.add(scrollPane);
			}
			else
			{
				libraryListView.add(libraryView, icons, names);
			}			
		}
		
		// If every library is quick, the list is empty, and the split pane's left side is removed
		// instead of showing a blank panel.
		if (libraryListView.getComponentCount() > 0)
			panelLeft.add(libraryListView, BorderLayout.CENTER);
		else
			splitPaneVert.setLeftComponent(null);
		
		// The panels are already on screen, so they need a new layout and repaint after their
		// children change.
		panelLeft.revalidate();
		panelRight.revalidate();
		panelLeft.repaint();
		panelRight.repaint();
	}
	
	/** Clear the actually selected tab. */
	protected void actionClearLog()
	{ 
		// Tab indexes: 0 is the main log, 1 the core log, 2 output, 3 error; any other index
		// clears nothing.
		switch(tabbedPane.getSelectedIndex())
		{
			case 0: textAreaLogMain.setText(""); break;
			case 1: textAreaLogCore.setText(""); break;
			case 2: textAreaLogOutput.setText(""); break;
			case 3: textAreaLogError.setText(""); break;
		}
	}

	/** The selected tab has change. Set the slider accordingly. */
	protected void actionTab()
	{ 
		// ALL stays for the output and error tabs, which have no handler. ALL has no slider
		// position, so the slider is left where it was.
		Level level = Level.ALL;
		
		switch (tabbedPane.getSelectedIndex())
		{
			case 0: if (handlerTorteZa != null) level = handlerTorteZa.getLevel(); break;
			case 1: if (handlerTorteZaCore != null) level = handlerTorteZaCore.getLevel(); break;
		}

		// Identity comparison works because these are the shared Level constants. This mapping is
		// the inverse of actionLogLevel; for example, INFO sets position 3.
		if (level == Level.SEVERE) sliderLogLevel.setValue(1);
		if (level == Level.WARNING) sliderLogLevel.setValue(2);
		if (level == Level.INFO) sliderLogLevel.setValue(3);
		if (level == Level.CONFIG) sliderLogLevel.setValue(4);
		if (level == Level.FINE) sliderLogLevel.setValue(5);
		if (level == Level.FINER) sliderLogLevel.setValue(6);
		if (level == Level.FINEST) sliderLogLevel.setValue(7);
	}
	
	/** Set the log level of a tab to the slider value. */
	protected void actionLogLevel()
	{
		Level level;
		
		// Unknown slider values fall through to ALL. Example: position 2 gives WARNING, so that
		// tab then shows only WARNING and SEVERE records.
		switch (sliderLogLevel.getValue())
		{
			default:
			case 0: level = Level.ALL; break;			
			case 1: level = Level.SEVERE; break;
			case 2: level = Level.WARNING; break;
			case 3: level = Level.INFO; break;
			case 4: level = Level.CONFIG; break;
			case 5: level = Level.FINE; break;
			case 6: level = Level.FINER; break;
			case 7: level = Level.FINEST; break;
		}
		
		// On the output and error tabs the slider changes no handler.
		switch (tabbedPane.getSelectedIndex())
		{
			case 0: if (handlerTorteZa != null) handlerTorteZa.setLevel(level); break;
			case 1: if (handlerTorteZaCore != null) handlerTorteZaCore.setLevel(level); break;
		}
	}
	
	/** (De)activate icon in library view. */
	protected void actionIcons()
	{
		// Stored before the rebuild because updateLibraryListView reads the flag from Preferences.
		Preferences.getPreferences().putBoolean("TORTEZA_LIBRARY_ICONS", checkBoxIcons.isSelected());
		updateLibraryListView();
	}

	/** (De)activate names in library view. */
	protected void actionNames()
	{
		// Stored first for the same reason as in actionIcons.
		Preferences.getPreferences().putBoolean("TORTEZA_LIBRARY_NAMES", checkBoxNames.isSelected());
		updateLibraryListView();
	}

	/** Show the 'about' window. */
	protected void actionAbout()
	{
		AboutDialog aboutDialog = new AboutDialog(this);
		aboutDialog.setVisible(true);
	}

	/** Start help for the selected element. */
	protected void actionContextHelp(ActionEvent e)
	{
		Help.startTrack(e);
	}
	
	/** 
	 * Exit the application. Ask all tabs it is ok to close. 
	 */
	protected void actionExit()
	{
		// The non-short-circuit &= still calls isCloseOk on every view after one refuses, so each
		// view gets its prompt.
		boolean isCloseOk = true;
		Component[] windows = workspacePane.getComponents();
		
		for (int i=0; i < windows.length; i++)
		{
			if (windows[i] instanceof SaveableView)
			{
				SaveableView saveableView = (SaveableView)windows[i];
				isCloseOk &= saveableView.isCloseOk();
			}
		}
		
		if (isCloseOk)
		{
			loggerTorteZa.info("exiting");
			dispose();
			// The exit happens only when every SaveableView agreed; otherwise the window stays
			// open.
			System.exit(0);
		}
	}
	
	/** Save new window size. */
	protected void actionResized()
	{
		Preferences.getPreferences().putInt("TORTEZA_WIDTH", getWidth());
		Preferences.getPreferences().putInt("TORTEZA_HEIGHT", getHeight());
	}

	/** Save new window position. */
	protected void actionMoved()
	{
		Preferences.getPreferences().putInt("TORTEZA_X", getX());
		Preferences.getPreferences().putInt("TORTEZA_Y", getY());
	}

	/** Create a new graph. */
	protected void actionNewGraph()
	{
		// Unlike openGraph, this logs the creation at FINE, which the main tab shows only at
		// slider position 5 or higher.
		Graph graph = new Graph("New Graph");
		GraphViewFrame graphView = new GraphViewFrame(graph);
		workspacePane.add(graphView);
		workspacePane.moveToFront(graphView);
		workspacePane.repaint();
		loggerTorteZa.fine("New graph created.");
	}

	/** Load a component, graph, or node. */
	protected void actionOpen()
	{ 
		GraphFileFilter graphFilter = new GraphFileFilter();
		ComponentFileFilter componentFilter = new ComponentFileFilter();
		NodeFileFilter nodeFilter = new NodeFileFilter();
		
		// The chooser is shared, so its filters are reset to avoid piling up from earlier dialogs,
		// and the graph filter is preselected.
		Chooser.getChooser().resetChoosableFileFilters();
		Chooser.getChooser().setAcceptAllFileFilterUsed(true);
		Chooser.getChooser().addChoosableFileFilter(graphFilter);
		Chooser.getChooser().addChoosableFileFilter(componentFilter);
		Chooser.getChooser().addChoosableFileFilter(nodeFilter);
		Chooser.getChooser().setFileFilter(graphFilter);
		
		int ret = Chooser.getChooser().showOpenDialog(this);
		if (ret != JFileChooser.APPROVE_OPTION) 
			return;

		File file = Chooser.getChooser().getSelectedFile();
		Saveable saveable;
		
		try
		{
			// Throwable is caught, so any failure, including errors thrown while building objects
			// from plug-in classes, ends in the dialog and no frame opens.
			saveable = CoreUtil.loadXML(new FileInputStream(file), PluginManager.getGlobalClassLoader());
		}
		catch (Throwable e)
		{
			JOptionPane.showMessageDialog(this, "Cannot load "+file.getName()+" ("+e.getMessage()+").", getTitle(), JOptionPane.ERROR_MESSAGE);
			return;			
		}

		// A loaded object of any other type is dropped without a message or log line.
		if (saveable instanceof Graph)
			openGraph((Graph)saveable);
		else if (saveable instanceof torteza.core.Component)
			openComponent((torteza.core.Component)saveable);
		else if (saveable instanceof Node)
			openNode((Node)saveable);
		else 
			return;		
		
		loggerTorteZa.fine(saveable.getSaveName()+" loaded from "+file.getName()+".");
	}

	/** Save a component, graph, or node. */
	protected void actionSave()
	{ 
		SaveableView saveableView;

		try
		{
			// getSelectedFrame returns null when no frame is selected; instanceof is false on
			// null, so that case returns silently.
			JInternalFrame internalFrame = workspacePane.getSelectedFrame();
			if (!(internalFrame instanceof SaveableView))
				return;
			saveableView = (SaveableView)internalFrame;
		}
		catch (Exception e)
		{
			JOptionPane.showMessageDialog(this, "No window selected!", getTitle(), JOptionPane.ERROR_MESSAGE);
			return;			
		}
		
		saveableView.save();
	}

	/** Open a graph in the workspace. */
	public void openGraph(Graph graph)
	{
		// moveToFront puts the new frame above the open ones; the same three steps appear in
		// openComponent and openNode.
		GraphViewFrame graphView = new GraphViewFrame(graph);
		workspacePane.add(graphView);
		workspacePane.moveToFront(graphView);
		workspacePane.repaint();
	}

	/** Open a component in the workspace. */
	public void openComponent(torteza.core.Component component)
	{
		ComponentViewFrame componentView = new ComponentViewFrame(component);
		workspacePane.add(componentView);
		workspacePane.moveToFront(componentView);
		workspacePane.repaint();
	}

	/** Open a node in the workspace. */
	public void openNode(Node node)
	{
		NodeViewFrame nodeView = new NodeViewFrame(node);
		workspacePane.add(nodeView);
		workspacePane.moveToFront(nodeView);
		workspacePane.repaint();
	}

	/**
	 * Bytes written through the connected PipedOutputStream become readable here, so each key
	 * typed in the text area turns into standard-input data.
	 */
	private class TextAreaInputStream extends PipedInputStream implements KeyListener
	{
		private OutputStreamWriter writer;

		public TextAreaInputStream(JTextArea textArea)
		{
			textArea.addKeyListener(this);
	        try
            {
                // Wrapping a PipedOutputStream built on this stream connects the pipe; keyTyped
                // writes through this writer.
                writer = new OutputStreamWriter(new PipedOutputStream(this));
            }
            catch (IOException e)
            {
            	// TODO: handle exception
            }
		}

		public void keyTyped(KeyEvent e)
		{
			try
		    {
				// The pipe holds 1024 bytes. While nobody reads it, a key that might not fit is
				// refused, since writing it would block the event thread.
				if (available() > buffer.length - 4)
					throw new IOException("Standard input is full");
				// OutputStreamWriter encodes with the default charset, so one character can take
				// several bytes of the pipe.
				writer.write(e.getKeyChar());
				writer.flush();
		    }
		    catch (IOException ex)
		    {
		    	// The key is lost: the pipe is full, or the last thread that read it has ended.
		    	getToolkit().beep();
		    }
		}

		public void keyPressed(KeyEvent e)
		{
		}

		public void keyReleased(KeyEvent e)
		{
		}
	}
	/**
	 * Mirrors each write into a text area, and also into the chained stream when one is given.
	 */
	private class TextAreaOutputStream extends OutputStream
	{
		private JTextArea textArea;
		private OutputStream chainedStream;

		public TextAreaOutputStream(JTextArea textArea, OutputStream chain)
		{
			this.textArea = textArea;
			chainedStream = chain;
		}

		/**
		 * @see java.io.OutputStream#write(byte[])
		 */
		public void write(byte b[]) throws IOException
		{
			String string = new String(b);

			// The chained stream is written before the text area, so it still receives the bytes
			// if the append fails.
			if (chainedStream != null)
				chainedStream.write(b);

			try
			{
				// Exceptions from the text area are swallowed, so printing never throws to the
				// caller; moving the caret to the end scrolls to the newest text.
				textArea.append(string);
				textArea.setCaretPosition(textArea.getText().length());
			}
			catch (Exception e)
			{
			}
		}

		/**
		 * @see java.io.OutputStream#write(byte[], int, int)
		 */
		public void write(byte b[], int off, int len)
			throws IOException
		{
			String string = new String(b, off, len);

			if (chainedStream != null)
				chainedStream.write(b, off, len);

			try
			{
				textArea.append(string);
				textArea.setCaretPosition(textArea.getText().length());
			}
			catch (Exception e)
			{
			}
		}

		/**
		 * @see java.io.OutputStream#write(int)
		 */
		public void write(int b)
			throws IOException
		{
			// One byte is decoded on its own, so a character that spans several bytes arrives as
			// separate pieces.
			String string = new String(new byte[] {(byte)b});

			if (chainedStream != null)
				chainedStream.write(b);

			try
			{
				textArea.append(string);
				textArea.setCaretPosition(textArea.getText().length());
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Appends each accepted log record to a text area as one numbered line.
	 */
	private class TextAreaHandler extends Handler
	{
		JTextArea textArea;
		SimpleFormatter formatter;

		public TextAreaHandler(JTextArea textArea, Level level)
		{
			setLevel(level);
			this.textArea = textArea;
			this.formatter = new SimpleFormatter();
		}

		public synchronized void publish(LogRecord record)
		{
			// isLoggable applies this handler's level, so the slider filters what appears even
			// though the loggers pass everything.
			if (!isLoggable(record))
				return;

			// getLineCount is 1 for an empty area, so the first record is labelled "1: ". After
			// "1: text\n" it is 2, so each record carries its own line number.
			textArea.append(textArea.getLineCount() + ": ");
			// formatMessage gives only the localized, parameter-filled message, without the
			// timestamp or level that format would add.
			textArea.append(formatter.formatMessage(record) + "\n");
			textArea.setCaretPosition(textArea.getText().length());
		}
		
		/**
		 * Records are appended at once, so there is nothing to flush or release.
		 */
		public void flush() { }
		public void close() throws SecurityException { }
	}
}
