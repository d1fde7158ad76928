/*
 * Holds one shared JFileChooser for the application. init must run before getChooser, which until
 * then returns null.
 */
package torteza.ide;

import javax.swing.JFileChooser;

public class Chooser
{
    //-----------------------------------------------------------------------------
    //  Members
    //-----------------------------------------------------------------------------
    private static JFileChooser chooser;

    //-------------------------------------------------------------------------
    //  init()
    //-------------------------------------------------------------------------
    public static void init()
    {
        // Each call replaces the shared chooser, dropping its state, such as the last directory
        // visited.
        chooser = new JFileChooser();
    }

    //-------------------------------------------------------------------------
    //  getChooser()
    //-------------------------------------------------------------------------
    public static JFileChooser getChooser()
    {
        return chooser;
    }
}
