package torteza.ide.filefilters;

import java.io.File;

import javax.swing.filechooser.FileFilter;

//
// A class implementing a FileFilter for component files.
//

public class ComponentFileFilter extends FileFilter
{
    static public String EXTENSION = ".kiic";

    /**
     * Always appends, even if the name already ends with it: "adder.kiic" becomes
     * "adder.kiic.kiic".
     */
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

        // Directories pass so the chooser can browse into them; the match is case-sensitive, so
        // "adder.KIIC" does not pass.
        return file.getName().endsWith(EXTENSION);
    }

    public String getDescription()
    {
        return "TorteZa component files";
    }
}

// End of file.
