/*
 * Keeps a library of node templates in step with one directory. Construction loads each file there
 * as a node, and nodeFiles remembers which file each node came from or was written to. Adding a
 * template writes it to a new file, and removing one deletes its file. If the file step fails, the
 * in-memory change is undone and a LibraryException is thrown.
 */
package torteza.core;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Date;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import torteza.core.exceptions.LibraryException;

public class DirectoryLibrary extends Library {

    private File directory;
    private Hashtable<Node, File> nodeFiles;
    
    private Logger logger = Logger.getLogger("torteza.core.library");
    
    public DirectoryLibrary(File directory, String name, String description, URL iconUrl, boolean quick) {
        super(name, description, iconUrl, quick);
        this.logger.setLevel(Level.ALL);
        this.directory = directory;
        this.nodeFiles = new Hashtable<Node, File>();
        loadDirectory();
    }
    
    private void loadDirectory() {
        File[] allFiles = this.directory.listFiles();
        // Missing or unreadable directory: nothing to load
        if (allFiles == null) {
            return;
        }
        for (int i = 0; i < allFiles.length; i++) {
            File file = allFiles[i];
            try {
                URL url = file.toURI().toURL();
                Node node = NodeManager.loadNode(url);
                // super.addNodeTemplate is called directly so loading skips the overriding method,
                // which would write another file for a node that already has one.
                super.addNodeTemplate(node);
                this.nodeFiles.put(node, file);
            } catch (Throwable e) {
                this.logger.warning("Cannot load node into " + getName()
                        + " library: " + file.getName() + " ("
                        + e.getMessage() + ").");
            }
        }
    }

    public boolean isWriteable() {
        return true;
    }

    public String getHelpId() {
        return "TorteZa User";
    }

    public void addNodeTemplate(NodeTemplate nodeTemplate)
            throws LibraryException {
        
        // Check the node
        if (!(nodeTemplate instanceof Node)) {
            throw new LibraryException("Can only have nodes in the library.");
        }

        // Add the node
        super.addNodeTemplate(nodeTemplate);
        
        // Write it to a file
        Node node = (Node) nodeTemplate;
        File file;
        // For a template named sub/Adder saved at 1700 ms, the file is Adder-1700.kiin directly
        // inside the directory.
        try {
            // Only the last part of the name is kept, so the file stays in the directory
            file = new File(this.directory, new File(nodeTemplate.getTemplateName()
                    + "-" + new Date().getTime() + ".kiin").getName());
            try (FileOutputStream stream = new FileOutputStream(file)) {
                CoreUtil.saveXML(stream, node);
            }
        } catch (Exception e) {
            // The template is taken out again so the library does not list a node that has no
            // file.
            super.removeNodeTemplate(nodeTemplate);
            throw new LibraryException("Cannot save node to file.");
        }
        this.nodeFiles.put(node, file);
    }

    public void removeNodeTemplate(NodeTemplate nodeTemplate)
            throws LibraryException {
        
        // Check the node
        if (!(nodeTemplate instanceof Node)) {
            throw new LibraryException("Can only have nodes in the library.");
        }

        // Remove the node
        super.removeNodeTemplate(nodeTemplate);
        
        // Delete the file
        try {
            // A node with no recorded file yields null, and the resulting NullPointerException is
            // caught below like a failed delete; both cases re-add the template through super, so
            // no new file is written.
            File file = this.nodeFiles.get(nodeTemplate);
            if (!file.delete()) {
                throw new LibraryException("Cannot delete node file.");
            }
        } catch (Exception e) {
            super.addNodeTemplate(nodeTemplate);
            throw new LibraryException("Cannot delete node file.");
        }
        this.nodeFiles.remove(nodeTemplate);
    }
}
