package torteza;

import de.schlichtherle.license.ftp.LicenseParam;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import torteza.core.CoreUtil;
import torteza.core.DirectoryLibrary;
import torteza.core.Graph;
import torteza.core.LibraryManager;
import torteza.core.Node;
import torteza.core.NodeClass;
import torteza.core.NodeClassManager;
import torteza.core.Plugin;
import torteza.core.PluginManager;
import torteza.core.exceptions.PluginException;
import torteza.core.nested.Handler;
import torteza.ide.Chooser;
import torteza.ide.ProgressFrame;
import torteza.ide.TorteZaFrame;

/**
 * The abstract main class of TorteZa.
 * This abstract class offers TorteZa a means to be easily reused in a
 * different context.
 * If TorteZa is run from the command line, it expects a list of one or more
 * graph files to be executed one after another in sequence.
 * If TorteZa is run without any parameter, it launches the GUI IDE.
 */
public abstract class TorteZa {

    public abstract String getSubject();

    public abstract String getTitle();

    public abstract String getCopyright();

    public abstract URL getIconUrl();

    protected abstract LicenseParam getLicenseParam();
    
    protected abstract void loadPlugins() throws PluginException;
    
    private static TorteZa instance;

    public TorteZa() {
        // Each construction overwrites the shared instance, so the last one constructed wins.
        instance = this;
    }

    /**
     * Returns the one and only instance of TorteZa.
     *
     * @return Returns the one and only instance of TorteZa.
     */
    public static TorteZa getInstance() {
        return instance;
    }
    
    /**
     * Returns the working directory and creates it if necessary.
     * <p>
     * @return Returns the working directory, which is called TorteZa in the
     *         user's home directory.
     */
    public File getTorteZaHomeDirectory() {
        final File homeDir = new File(System.getProperty("user.home"));
        final File torteZaDir = new File(homeDir, "TorteZa");
        // The result of mkdir is ignored. The directory is returned even if it already existed or
        // could not be created.
        torteZaDir.mkdir();
        return torteZaDir;
    }
    
    /**
     * Installs the mandatory plug-in and adds all mandatory libraries to the
     * library manager.
     * Throws a PluginException if even the default plug-in could not be
     * loaded.
     */
    protected final void loadDefaultPlugin()
    throws PluginException {
        final Plugin defaultPlugin = new Plugin("Default Plug-In", Double.valueOf(1.0));
        // Registered before its node class and library are added, so the plug-in stays registered
        // even if a later step throws.
        PluginManager.addPlugin(defaultPlugin);

        // Set default plug-in & library.
        try {
            // Add the Component node class to the default plug-in.
            final String name = "Component";
            final String description = "A component consists of several other nodes";
            final URL iconUrl = TorteZa.class.getClassLoader().getResource("Icons/component.png");
            // Loaded by name and checked with asSubclass. A class that is not a Node throws
            // ClassCastException, which is reported as a PluginException carrying only the
            // message.
            final Class<? extends Node> clazz = TorteZa.class.getClassLoader()
                .loadClass("torteza.core.Component")
                .asSubclass(Node.class);
            final NodeClass nodeClass = new NodeClass(name, description, iconUrl, clazz);
            NodeClassManager.addNodeClass(nodeClass);
        } catch (Throwable ex) {
            throw new PluginException("Cannot load Component node class (" + ex.getMessage() + ").");
        }
        try {
            // Add the User library to the default plug-in.
            final File homeDir = getTorteZaHomeDirectory();
            final File userDir = new File(homeDir, "User");
            userDir.mkdir();
            final String name = userDir.getName();
            final String description = userDir.getAbsolutePath();
            final URL iconUrl = TorteZa.class.getClassLoader().getResource("Icons/user.png");
            final DirectoryLibrary lib = new DirectoryLibrary(userDir,
                    name, description, iconUrl, false);
            // The library is registered both globally and with the default plug-in.
            LibraryManager.addLibrary(lib);
            defaultPlugin.addLibrary(lib);
        } catch (Throwable ex) {
            throw new PluginException("Cannot load User library (" + ex.getMessage() + ").");
        }
    }

    protected final void run(String args[]) {
        // Any argument selects command-line mode. With none, the IDE starts.
        if (args.length > 0) runCmdLine(args);
        else runIDE();
    }

    private final void runCmdLine(String args[]) {
        Handler.register();
        Preferences.init(this);

        // Check if the License is acceptable.
        License.init(getSubject(), getLicenseParam());
        try {
            License.check();
        } catch (Exception ex) {
            System.err.println(
                    "Your evaluation period has expired.\n"+
                    "Please consider purchasing a permanent license key!\n\n"+
                    "http://www.vendor.example"
                    );
            // Exits with status 1 before any plug-in or graph is loaded.
            System.exit(1);
        }

        try {
            // A plug-in failure is only reported. The graphs are still attempted.
            loadPlugins();
        } catch (Throwable ex) { // also catch Exceptions and Errors!
            System.err.println(
                    "Cannot load plug-ins ("+ex.getMessage()+").");
        }
        
        runGraphs(args);
    }

    /**
     * Loads and runs each graph file in turn; called behind the license check.
     */
    final void runGraphs(String args[]) {
        // Load and run graphs.
        for (int i = 0; i < args.length; i++) {
            Graph graph;
            try {
                // The global plug-in class loader is used so that node classes from plug-ins
                // resolve while the XML is read.
                graph = (Graph) CoreUtil.loadXML(
                            new FileInputStream(new File(args[i])),
                            PluginManager.getGlobalClassLoader());
            } catch (Throwable ex) {
                System.err.println(
                        "Cannot load graph "+args[i]+" ("+ex.getMessage()+")."
                        );
                // A graph that cannot be loaded is skipped. The rest still run.
                continue;
            }

            // Each graph runs on its own thread, but it is joined before the next starts, so
            // graphs run strictly one after another.
            final Thread graphExecutionThread = new Thread(graph);
            graphExecutionThread.start();
            // Interrupts are ignored and the join is retried until the graph thread has ended.
            while (graphExecutionThread.isAlive()) {
                try {
                    graphExecutionThread.join();
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    private final void runIDE() {
        Handler.register();

        // Display severe warnings & errors.
        final DialogHandler handler = new DialogHandler(Level.WARNING);
        try {
            // Removal and addition share one try block. If the root logger has no handler, index 0
            // throws and the dialog handler is never added.
            Logger.getLogger("")
                    .removeHandler(Logger.getLogger("").getHandlers()[0]); // remove StreamHandler
            Logger.getLogger("")
                    .addHandler(handler);
        } catch (Exception ex) {
        }

        // 6 matches the six jobStart calls that follow: configuration, license, plug-ins, help,
        // plug-in help, IDE.
        progressFrame = new ProgressFrame(getTitle(), 6);
        progressFrame.setVisible(true);

        progressFrame.jobStart("Loading configuration...");

        Preferences.init(this);
        Chooser.init();

        // Check if the License is acceptable.
        progressFrame.jobStart("Checking license...");
        License.init(getSubject(), getLicenseParam());
        try {
            License.check();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(null,
                    "Your evaluation period has expired.\n"+
                    "Please consider purchasing a permanent license key!\n\n"+
                    "http://www.vendor.example",
                    getTitle(),
                    JOptionPane.INFORMATION_MESSAGE);
            License.runWizard();
            // The wizard gets one chance. A second failed check exits with status 1.
            try {
                License.check();
            } catch (Throwable ex2) {
                System.exit(1);
            }
        }

        progressFrame.jobStart("Loading plug-ins...");
        try {
            loadPlugins();
        } catch (Throwable ex) { // also catch Exceptions and Errors!
            JOptionPane.showMessageDialog(progressFrame,
                    "Cannot load plug-ins ("+ex.getMessage()+").",
                    getTitle(),
                    JOptionPane.ERROR_MESSAGE);
        }

        progressFrame.jobStart("Loading help...");
        try {
            Help.load(TorteZa.class.getClassLoader(), "TorteZaHelp");
        } catch (Throwable ex) { // also catch Exceptions and Errors!
            // Failing to load help is not fatal. Help methods then do nothing.
            JOptionPane.showMessageDialog(null,
                    "Cannot load TorteZa Help ("+ex.getMessage()+").",
                    getTitle(),
                    JOptionPane.ERROR_MESSAGE);
        }
                    
        progressFrame.jobStart("Loading plug-in help...");
        final Enumeration<Plugin> e = PluginManager.enumeratePlugins();
        while (e.hasMoreElements()) {
            final Plugin plugin = e.nextElement();
            // Plug-ins without a class loader are skipped for help merging.
            if (plugin.getClassLoader() == null)
                continue;
            try {
                // Each plug-in's error is shown separately and the loop continues with the next
                // one.
                Help.merge(plugin.getClassLoader(), "PluginHelp");
            } catch (Throwable ex) { // also catch Exceptions and Errors!
                JOptionPane.showMessageDialog(null,
                        "Cannot load Plug-In Help: "+plugin.getName()+" ("+ex.getMessage()+").",
                        getTitle(),
                        JOptionPane.ERROR_MESSAGE);
            }
        }

        progressFrame.jobStart("Loading IDE...");
        try {
            torteZaFrame = new TorteZaFrame();
        } catch (Throwable ex) { // also catch Exceptions and Errors!
            JOptionPane.showMessageDialog(null,
                    "Cannot load IDE ("+ex.getMessage()+").",
                    getTitle(),
                    JOptionPane.ERROR_MESSAGE);
            // Status 2 tells an IDE failure apart from the license exit status 1.
            System.exit(2);
        }
        
        // Warnings logged during startup appear as dialogs. From here on they no longer do.
        Logger.getLogger("").removeHandler(handler);
        
        progressFrame.allDone();
        progressFrame.dispose();
        
        torteZaFrame.setVisible(true);
    }
    
    private ProgressFrame progressFrame;
    
    private TorteZaFrame torteZaFrame;

    /**
     * A log handler which displays log records in a modal dialog.
     */
    private static class DialogHandler extends java.util.logging.Handler {

        public DialogHandler(final Level level) {
            setLevel(level);
        }

        public void publish(final LogRecord record) {
            final String title = record.getLoggerName();
            final String message = record.getMessage();
            final Level level = record.getLevel();
            // A Handler's publish is not filtered by its own level automatically, so the check is
            // made here.
            if (level.intValue() < getLevel().intValue())
                return;
            final int type;
            // SEVERE and above map to an error dialog, WARNING to a warning dialog. With the level
            // set to WARNING, the information branch is only reached if the level is lowered.
            if (level.intValue() >= Level.SEVERE.intValue())
                type = JOptionPane.ERROR_MESSAGE;
            else if (level.intValue() >= Level.WARNING.intValue())
                type = JOptionPane.WARNING_MESSAGE;
            else
                type = JOptionPane.INFORMATION_MESSAGE;
            // The dialog is modal and blocks the logging thread until it is dismissed.
            JOptionPane.showMessageDialog(null, message, title, type);
        }

        public void flush() {
        }

        public void close() throws SecurityException {
        }
    }
}
