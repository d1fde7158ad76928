package torteza.ide.views;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.TransferHandler;

import torteza.Help;
import torteza.core.Library;
import torteza.core.NodeTemplate;
import torteza.core.events.LibraryEvent;
import torteza.core.listeners.LibraryListener;

/**
 *
 * A view of a Library object.
 *
 **/

public class LibraryView
    extends JPanel
    implements LibraryListener, Scrollable, MouseListener

{

    private static final long  serialVersionUID = -4139943469650871063L;

    // The library we are viewing.
    private Library library;

    // The views of the node templates, keyed by node template.
    private Hashtable<NodeTemplate, NodeTemplateView>
                               nodeTemplateViews;

    private JPopupMenu popupMenu;

    //**********************************************************************
    //
    // Constructors
    //
    //**********************************************************************

    /** Constructs a new view of a library.
      * @param library The library to be viewed.
      */
    public LibraryView(Library library)
    {

        // Initialize.
        this.setLayout(new LibraryLayoutManager(5, 5));

        // Initialize the drag and drop listener.
        this.setTransferHandler
            (LibraryViewTransferHandler.getInstance());

        // Listen to mouse events.
        this.addMouseListener(this);

        // Bind the keypress.

        this.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_V,
            InputEvent.CTRL_DOWN_MASK), "paste");

        // Ctrl+V and the Paste menu item both end in actionPaste, so both go through the same
        // flavor check. The binding uses the focused input map, so it fires only while this view
        // has focus.
        this.getActionMap().put("paste",
            new AbstractAction() {
                private static final long serialVersionUID = 2384957934875656474L;
                public void actionPerformed(ActionEvent e)
                    { actionPaste(); }
            });

        this.popupMenu = new JPopupMenu();

        JMenuItem menuItem = new JMenuItem("Paste");
        menuItem.setFont(new Font("SansSerif", Font.PLAIN, 12));
        menuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                  { actionPaste(); }
            });
        this.popupMenu.add(menuItem);
        this.popupMenu.add(new JSeparator());
        menuItem = new JMenuItem("Properties");
        menuItem.setFont(new Font("SansSerif", Font.PLAIN, 12));
        menuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                  { actionProperties(); }
            });
        this.popupMenu.add(menuItem);

        // Set the viewed library.
        if (library != null) setLibrary(library);

    }

    /** Constructs a new view without a library.
      */
    public LibraryView()
    {

        // With a null library, setLibrary is skipped and both library and nodeTemplateViews stay
        // null. setLibrary must be called before templates are added or looked up, or properties
        // are shown.
        this(null);

    }

    //**********************************************************************
    //
    // Public Methods
    //
    //**********************************************************************

    /** Sets the library being viewed.
      */
    public void setLibrary(Library library)
    {
        // Unlisten to the old library.
        if (this.library != null)
            this.library.removeLibraryListener(this);

        // Set the new library.
        this.library = library;

        // Listen to the library.
        this.library.addLibraryListener(this);

        // Set the view's tooltip.
        if (library.getDescription() !=null )
          setToolTipText(library.getDescription());

        // Initialize the node template views.
        this.nodeTemplateViews =
            new Hashtable<NodeTemplate, NodeTemplateView>();

        // Remove any existing node template views.
        this.removeAll();

        // Add a view for every node template in the library.
        Enumeration<NodeTemplate> e = library.enumerateNodeTemplates();

        // Views are added in the order in which the library enumerates its templates.
        while (e.hasMoreElements()) {
            NodeTemplate nodeTemplate = e.nextElement();
            addNodeTemplateView(nodeTemplate);
        }

        // Activate context-sensitive help.
        Help.enableOnComponent(this, library.getHelpId());
    }

    /** Gets the library being viewed.
      */
    public Library getLibrary()
    {

        return library;

    }

    /** Find the view of the given node template.
      */
    public NodeTemplateView findNodeTemplateView
        (NodeTemplate nodeTemplate)
    {

        // Hashtable rejects null keys, so a null template is answered with null here instead.
        if (nodeTemplate == null) return null;

        return nodeTemplateViews.get(nodeTemplate);

    }

    /** Adds a view of the given node template.
      */
    public void addNodeTemplateView(NodeTemplate nodeTemplate)
    {

        NodeTemplateView nodeTemplateView =
             new NodeTemplateView(nodeTemplate);
        this.add(nodeTemplateView);
        // The map and the child components must stay in step, because removeNodeTemplateView finds
        // the child to remove only through this map.
        nodeTemplateViews.put(nodeTemplate, nodeTemplateView);

    }

    /** Removes a view of a node template.
      */
    public void removeNodeTemplateView(NodeTemplate nodeTemplate)
    {

        NodeTemplateView nodeTemplateView =
             nodeTemplateViews.get(nodeTemplate);
        this.remove(nodeTemplateView);
        nodeTemplateViews.remove(nodeTemplate);

    }

    //**********************************************************************
    //
    // Scrollable Interface Overrides
    //
    //**********************************************************************

    public Dimension getPreferredScrollableViewportSize()
    {
        return this.getPreferredSize();
    }

    public int getScrollableUnitIncrement
        (Rectangle  visibleRect,
         int        orientation,
         int        direction)
    {

        // Scrolling moves 5 pixels per unit and 40 per block, whatever the orientation or
        // direction.
        return 5;

    }

     public int getScrollableBlockIncrement
        (Rectangle  visibleRect,
         int        orientation,
         int        direction)
    {

        return 40;

    }

    public boolean getScrollableTracksViewportWidth()
    {

        // Tracking the viewport width keeps the panel as wide as the viewport, so it scrolls only
        // vertically.
        return true;

    }

    public boolean getScrollableTracksViewportHeight()
    {

        return false;

    }

    //**********************************************************************
    //
    // Edit Handler
    //
    //**********************************************************************

    public void actionPaste()
    {

        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        Transferable transferable = clipboard.getContents(this);

        // Checking the flavor first makes a paste of an empty clipboard or unrelated content do
        // nothing, rather than reach importData and its error dialog.
        if (transferable == null || !this.getTransferHandler().canImport
            (this,
             transferable.getTransferDataFlavors()))
            return;

        this.getTransferHandler().importData(this, transferable);

    }

    public void actionProperties()
    {

        Icon icon = null;

        StringBuffer message = new StringBuffer();

        // With no icon URL the icon stays null, and the dialog then uses the default icon for an
        // information message.
        if (library.getIconUrl() != null) {
            icon = new ImageIcon(library.getIconUrl());
        }

        message.append("Name: " + library.getName() + "\n");
        // A null description is printed as the text "null" by string concatenation.
        message.append("Description: " + library.getDescription() + "\n");
        message.append("Node templates: " + library
                        .getNodeTemplateCount() + "\n");

        JOptionPane.showMessageDialog(this.getTopLevelAncestor(),
            message.toString(),
            "Library Properties", JOptionPane.INFORMATION_MESSAGE, icon);

    }

    //**********************************************************************
    //
    // LibraryListener Interface Methods
    //
    //**********************************************************************

    public void libraryAddedNodeTemplate(LibraryEvent e)
    {

        NodeTemplate nodeTemplate = e.getNodeTemplate();

        addNodeTemplateView(nodeTemplate);
        // Revalidating makes the layout manager place the new child; repainting then shows it.
        this.revalidate();
        this.repaint();

    }

    public void libraryRemovedNodeTemplate(LibraryEvent e)
    {

        NodeTemplate nodeTemplate = e.getNodeTemplate();

        removeNodeTemplateView(nodeTemplate);
        // Revalidating lets the remaining children close the gap left by the removed view;
        // repainting clears it from the screen.
        this.revalidate();
        this.repaint();

    }

    //**********************************************************************
    //
    // MouseListener Interface
    //
    //**********************************************************************

    public void mouseClicked(MouseEvent e)
    {

        // Only button 3 opens the popup menu, placed at the click point in this view's
        // coordinates.
        if (e.getButton() != MouseEvent.BUTTON3) return;

        popupMenu.show(this, e.getX(), e.getY());

    }

    public void mouseEntered(MouseEvent e) {}

    public void mouseExited(MouseEvent e) {}

    public void mousePressed(MouseEvent e) {}

    public void mouseReleased(MouseEvent e) {}

    private static class LibraryViewTransferHandler
        extends TransferHandler
    {

        private static final long serialVersionUID = -7013989155466623391L;

        LibraryViewTransferHandler() { }

        /**
         * One handler is created on first use and shared by every LibraryView. It keeps no
         * per-view state, since the target view comes in as the component argument.
         */
        private static LibraryViewTransferHandler instance = null;

        private static LibraryViewTransferHandler getInstance()
        {

            if (instance == null)
                instance = new LibraryViewTransferHandler();

            return instance;

        }

        public boolean canImport
            (JComponent c, DataFlavor[] transferFlavors)
        {

            DataFlavor nodeTemplateFlavor;

            // Find the flavor of the node.
            try {
                // A JVM-local object flavor matches only objects transferred within this same Java
                // process. If the class name cannot be resolved, import is refused.
                nodeTemplateFlavor = new DataFlavor
                    (DataFlavor.javaJVMLocalObjectMimeType +
                     ";class=" +
                     NodeTemplate.class.getCanonicalName());
            } catch(ClassNotFoundException ex) {
                return false;
            }

            // Check the node flavor.
            for (int i = 0; i < transferFlavors.length; i++) {
                // Null entries in the flavor array are skipped so that equals is never called on
                // null.
                if (transferFlavors[i] == null) continue;
                if (transferFlavors[i].equals(nodeTemplateFlavor))
                    return true;
                }

                return false;

            }

        public boolean importData(JComponent c, Transferable t)
        {

            DataFlavor nodeTemplateFlavor;

            // Find the flavor of the node.
            try {
                nodeTemplateFlavor = new DataFlavor
                    (DataFlavor.javaJVMLocalObjectMimeType +
                     ";class=" +
                     NodeTemplate.class.getCanonicalName());
            } catch(ClassNotFoundException ex) {
                return false;
            }

            // Get the cast library view.
            LibraryView libraryView = (LibraryView) c;

            // A place to hold the dropped node template.
            NodeTemplate nodeTemplate = null;

            // Make sure we're not modifying a read-only library.
            if (!(libraryView.getLibrary().isWriteable())) {

                // Report the error as a dialog box.
                    // A read-only library is refused before any transfer data is read, with a
                    // warning titled by the library's name.
                    JOptionPane.showMessageDialog(c.getTopLevelAncestor(),
                        "This library is read-only!",
                        libraryView.getLibrary().getName(),
                        JOptionPane.WARNING_MESSAGE);

                    return false;

                }

            // Import the node template.
            try {

                // The library receives a node instantiated from the pasted template, not the
                // pasted object itself. No view is added here; views appear only through
                // libraryAddedNodeTemplate.
                nodeTemplate = ((NodeTemplate) t.getTransferData
                    (nodeTemplateFlavor));
                libraryView.getLibrary().addNodeTemplate
                    (nodeTemplate.instantiateNode());

                return true;

            } catch (Throwable ex) {

                // Get the node template name.
                String nodeTemplateName;
                // The template is still null when reading or casting the transfer data failed, so
                // the dialog then has an empty title.
                if (nodeTemplate != null)
                    nodeTemplateName = nodeTemplate.getTemplateName();
                else
                    nodeTemplateName = "";

                // There was an error.
                JOptionPane.showMessageDialog
                    (c.getTopLevelAncestor(),
                        "Cannot add node to library: " +
                        ex.getMessage() + ".",
                        nodeTemplateName,
                        JOptionPane.ERROR_MESSAGE);
                return false;

            }

        }

    }

}
