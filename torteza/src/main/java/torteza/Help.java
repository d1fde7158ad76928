package torteza;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.net.URL;

import javax.help.CSH;
import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.help.HelpSetException;

/**
 * This central class offers TorteZa an abstraction of the JavaHelp
 * API.
 */
public class Help {

    /**
     * Process-wide state: each call to load replaces the HelpSet, its broker and its home id
     * together.
     */
    private static HelpSet helpSet = null;
    private static HelpBroker helpBroker = null;
    private static String homeId;

    /**
     * Loads a new HelpSet with the given name and using the given class
     * loader as parent of the HelpSet class loader.
     *
     * @param  classLoader the parent class loader.
     * @param  name the name of the HelpSet relative to the parent class
     *         loader (excluding the .hs suffix).
     * @throws HelpSetException if the HelpSet could not be loaded.
     */
    public static void load(final ClassLoader classLoader, final String name)
    throws HelpSetException {
        final URL url = HelpSet.findHelpSet(classLoader, name);
        helpSet = new HelpSet(classLoader, url);
        // Home id and broker are taken from the newly loaded set, so all three fields always
        // describe the same HelpSet.
        homeId = helpSet.getHomeID().getIDString();
        helpBroker = helpSet.createHelpBroker();
    }
    
    /**
     * Merges a HelpSet with the given name into the currently loaded HelpSet
     * if one exists using the given class loader as parent of the new Helpset
     * class loader.
     * If there's a HelpSet available with the given name, it's merged with the
     * current one.
     * Otherwise the helpSet field is left unchanged, i.e. pointing to the old
     * instance.
     *
     * @param  classLoader the parent class loader.
     * @param  name the name of the HelpSet relative to the parent class
     *         loader (excluding the .hs suffix).
     * @throws HelpSetException if the HelpSet could not be merged.
     */
    public static void merge(final ClassLoader classLoader, final String name)
    throws HelpSetException {
        final URL url = HelpSet.findHelpSet(classLoader, name);
        // A plug-in without a help set is not an error, and without a loaded HelpSet there is
        // nothing to merge into; the current HelpSet is kept.
        if (url == null || Help.helpSet == null)
            return;
        final HelpSet helpSet = new HelpSet(classLoader, url);
        // Help.helpSet is the static field, shadowed by the local.
        Help.helpSet.add(helpSet);
    }
    
    /**
     * Returns the home id of the currently loaded HelpSet.
     */
    public static String getHomeId() {
        return homeId;
    }
    
    /**
     * Enables the given id of the currently loaded HelpSet for
     * the specified Component.
     */
    public static void enableOnComponent(final Component component,
                                         final String id) {
        // Before a successful load these methods do nothing, so components simply get no help
        // instead of failing.
        if (helpSet != null && helpBroker != null)
            helpBroker.enableHelp(component, id, helpSet);
    }

    /**
     * Enables the given id of the currently loaded HelpSet for
     * the specified Component using the help popup window.
     */
    public static void enableOnKey(final Component component,
                                   final String id) {
        // Help for this component is shown in a popup window named "help popup".
        if (helpSet != null && helpBroker != null)
            helpBroker.enableHelpKey(component, id, helpSet,
                    "javax.help.Popup", "help popup");
    }

    /**
     * Enables the given id of the currently loaded HelpSet for
     * the specified Component using a dedidated window.
     */
    public static void enableOnButton(final Component component,
                                      final String id) {
        if (helpSet != null && helpBroker != null)
            helpBroker.enableHelpOnButton(component, id, helpSet,
                    "javax.help.MainWindow", "help window");
    }
    
    /**
     * Starts help tracking for the currently loaded HelpSet.
     */
    public static void startTrack(final ActionEvent e) {
        // The user picks a component with the mouse, then the help for that component is shown in
        // a popup.
        if (helpSet != null && helpBroker != null)
            new CSH.DisplayHelpAfterTracking(helpSet, "javax.help.Popup",
                    "help popup").actionPerformed(e);
    }
}
