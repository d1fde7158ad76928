package torteza.ide.filefilters;

import java.io.File;

import javax.swing.filechooser.FileFilter;

//
// A class implementing a FileFilter for node files.
//

public class NodeFileFilter extends FileFilter
{
    static public String EXTENSION = ".kiin";

    public String addExtension(String filename)
    {
        // Always appends: "gate" becomes "gate.kiin", and "gate.kiin" becomes "gate.kiin.kiin".
        return
            filename +
            EXTENSION;
    }

    public boolean accept(File file)
    {
        if (file.isDirectory())
            return true;

        // Directories pass so the chooser can browse into them; the match is case-sensitive, so
        // "gate.KIIN" does not pass.
        return file.getName().endsWith(EXTENSION);
    }

    public String getDescription()
    {
        return "TorteZa node files";
    }
}

// End of file.
