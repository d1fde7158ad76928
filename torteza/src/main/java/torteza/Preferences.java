package torteza;

/**
 * This class offers TorteZa easier access to user preferences.
 */
public class Preferences {
    
    private static java.util.prefs.Preferences preferences;
    
    /**
     * Initializes the preferences of the given object.
     *
     * @param object the object to be associated with the preferences.
     */
    public static void init(final Object object) {
        // The node follows the runtime class's package, so a subclass in another package gets a
        // different node.
        preferences = java.util.prefs.Preferences
            .userNodeForPackage(object.getClass());
    }

    /**
     * Returns a Preferences object that is associated with the
     * package of the object given to init.
     *
     * @return a Preferences object that is associated with the
     *         package of the object given to init.
     */
    public static java.util.prefs.Preferences getPreferences() {
        // Null until init has been called.
        return preferences;
    }
}
