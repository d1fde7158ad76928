/*
 * Swing chooser filter for graph files: it passes directories and names ending in ".kii", and
 * addExtension appends that suffix to a chosen name.
 */
package torteza.ide.filefilters;

import java.io.File;

import javax.swing.filechooser.FileFilter;

//
// A class implementing a FileFilter for graph files.
//

public class GraphFileFilter extends FileFilter
{
    static public String EXTENSION = ".kii";

    public String addExtension(String filename)
    {
        return
            filename +
            EXTENSION;
    }

    public boolean accept(File file)
    {
        if (file.isDirectory())
            return true;

        // The match is case-sensitive: "net.kii" passes, but "net.KII" and "net.kiic" do not.
        return file.getName().endsWith(EXTENSION);
    }

    public String getDescription()
    {
        return "TorteZa graph files";
    }
}

// End of file.
