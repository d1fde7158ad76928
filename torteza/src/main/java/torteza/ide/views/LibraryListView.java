/*
 * Shows each library's view as a tab, each view wrapped in its own scroll pane, and routes user
 * actions to the view in the selected tab. Paste, from Ctrl+V or the right-click popup, and
 * Properties both go to that view. Node templates dropped on the tabs are instantiated and added
 * to the selected tab's library if it is writeable. Tab titles, icons and tooltips come from the
 * library's name, icon and description.
 */
package torteza.ide.views;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;

import torteza.core.Library;
import torteza.core.NodeTemplate;

/**
 * Shows a list of LibraryViews as components.
 * 
 */
public class LibraryListView
    extends JTabbedPane
    implements MouseListener
{
    private static final long serialVersionUID = 5852232763235921530L;

    /**
     * Right-click menu with Paste and Properties, shown by mouseClicked.
     */
    private JPopupMenu popupMenu;

    /**
     * Drop handler shared by all list views through a lazily created single instance; it accepts
     * only a JVM-local object reference to a NodeTemplate.
     */
    private static class LibraryListViewTransferHandler
        extends TransferHandler
    {
        private static final long serialVersionUID = 6674454035282803002L;

        LibraryListViewTransferHandler()
        {
            // empty
        }

        private static LibraryListViewTransferHandler instance = null;

        private static LibraryListViewTransferHandler getInstance()
        {
            if (instance == null)
            {
                instance = new LibraryListViewTransferHandler();
            }

            return instance;
        }

        public boolean canImport(
            JComponent c,
            DataFlavor[] transferFlavors)
        {
            // Get data flavour
            DataFlavor nodeTemplateFlavor;
            try
            {
                // The flavor is rebuilt on each call; if its class cannot be resolved the drop is
                // refused.
                nodeTemplateFlavor= new DataFlavor(
                    "application/x-java-jvm-local-objectref;class="
                        + NodeTemplate.class.getCanonicalName());
            }
            catch (ClassNotFoundException ex)
            {
                return false;
            }

            for (int i = 0; i < transferFlavors.length; i++)
            {
                // Null entries among the offered flavors are skipped rather than compared.
                if (transferFlavors[i] == null)
                {
                    continue;
                }
                    
                if (transferFlavors[i].equals(nodeTemplateFlavor))
                {
                    return true;
                }
            }

            return false;
        }

        /**
         * Accepts a drop only into the selected tab's library and only when it is writeable; the
         * library receives a node instantiated from the template, not the template itself.
         */
        public boolean importData(
            JComponent c,
            Transferable t)
        {
            // Get data flavour
            DataFlavor nodeTemplateFlavor;
            try
            {
                nodeTemplateFlavor= new DataFlavor(
                    "application/x-java-jvm-local-objectref;class="
                        + NodeTemplate.class.getCanonicalName());
            }
            catch (ClassNotFoundException ex)
            {
                return false;
            }

            // Rejects the drop when no tab is selected; a tab is a JScrollPane around a
            // LibraryView, as add builds it.
            LibraryListView libraryListView = (LibraryListView)c;
            JScrollPane scrollPane =
                (JScrollPane)libraryListView.getSelectedComponent();
            if (scrollPane == null)
            {
                return false;
            }
            LibraryView libraryView =
                (LibraryView)scrollPane.getViewport().getView();

            NodeTemplate nodeTemplate = null;

            // Check if library is writeable
            if (!libraryView.getLibrary().isWriteable())
            {
                JOptionPane.showMessageDialog(
                    c.getTopLevelAncestor(),
                    "This library is read-only!",
                    libraryView.getLibrary().getName(),
                    JOptionPane.WARNING_MESSAGE);

                return false;
            }

            // Add transferred node to library
            try
            {
                nodeTemplate =
                    (NodeTemplate)t.getTransferData(nodeTemplateFlavor);
                libraryView.getLibrary().addNodeTemplate(
                    nodeTemplate.instantiateNode());
                return true;
            }
            catch (Throwable ex)
            {
                String title;

                if (nodeTemplate != null)
                {
                    title = nodeTemplate.getTemplateName();
                }
                else
                {
                    title = "";
                }

                JOptionPane.showMessageDialog(
                    c.getTopLevelAncestor(),
                    "Cannot add nod to library: " + ex.getMessage() + ".",
                    title,
                    JOptionPane.ERROR_MESSAGE);
            }

            return false;
        }
    }

    /**
     * Constructor.
     */
    public LibraryListView()
    {
        setTabPlacement(TOP);
        setTabLayoutPolicy(WRAP_TAB_LAYOUT);
        setFont(new Font("SansSerif", Font.PLAIN, 10));
        setPreferredSize(new Dimension(235, 0));
        // All list views share one transfer handler instance.
        setTransferHandler(LibraryListViewTransferHandler.getInstance());
        addMouseListener(this);
        // Ctrl+V is bound in the when-focused input map, so the key acts only while this tab pane
        // has focus; the key and the popup item both call actionPaste.
        getInputMap().put(
            KeyStroke.getKeyStroke(
                KeyEvent.VK_V,
                InputEvent.CTRL_DOWN_MASK),
            "paste");
        getActionMap().put(
            "paste",
            new AbstractAction()
            {
                private static final long serialVersionUID = 2384957934875656474L;
                public void actionPerformed(ActionEvent e)
                {
                    actionPaste();
                }
            });

        // Init popup menu
        popupMenu = new JPopupMenu();

        JMenuItem menuItem;
        menuItem = new JMenuItem("Paste");
        menuItem.setFont(new Font("SansSerif", Font.PLAIN, 12));
        menuItem.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    actionPaste();
                }
            });
        popupMenu.add(menuItem);
        popupMenu.add(new JSeparator());
        menuItem = new JMenuItem("Properties");
        menuItem.setFont(new Font("SansSerif", Font.PLAIN, 12));
        menuItem.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    actionProperties();
                }
            });
        popupMenu.add(menuItem);
    }

    /**
     * Add library component.
     */
    public void add(
        LibraryView libraryView,
        boolean icons,
        boolean names)
    {
        // A missing name defaults to Library, and a missing description gives an empty tooltip.
        Library library = libraryView.getLibrary();
        String name = library.getName();
        String description = library.getDescription();
        URL iconUrl = library.getIconUrl();
        if (name == null)
        {
            name = "Library";
        }
        if (description == null)
        {
            description = "";
        }
        else
        {
            // Example: name Math and description Arithmetic give the tooltip
            // <html><b>Math</b><br>Arithmetic</html>.
            description = "<html><b>" + name + "</b>" 
                + "<br>"
                + description + "</html>";
        }

        // Each tab is a scroll pane around the view; the handlers in this class cast the selected
        // tab back to that shape.
        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setViewportView(libraryView);

        if (!icons)
        {
            iconUrl = null;

        }
        // Names are hidden after the default above is applied, so an unnamed library also gets an
        // empty title.
        if (!names)
        {
            name = "";
        }

        // The icon is loaded from the library's URL only when icons is true, and the description
        // is passed as the tab's tooltip text.
        if (iconUrl != null)
        {
            Icon icon = new ImageIcon(iconUrl);
            addTab(name, icon, scrollPane, description);
        }
        else
        {
            addTab(name, null, scrollPane, description);
        }
    }

    /**
     * Users selected "Paste" from the popup.
     */
    public void actionPaste()
    {
        // Returns quietly when no tab is selected or its scroll pane holds no view.
        JScrollPane scrollPane =
            (JScrollPane)getSelectedComponent();
        if (scrollPane == null)
        {
            return ;
        }
        LibraryView libraryView =
            (LibraryView)scrollPane.getViewport().getView();
        if (libraryView == null)
        {
            return ;
        }

        libraryView.actionPaste();
    }

    /**
     * Users selected "Properties" from the popup.
     */
    public void actionProperties()
    {
        // Same lookup as actionPaste: does nothing without a selected tab or view, otherwise
        // passes the request to the view's actionProperties.
        JScrollPane scrollPane =
            (JScrollPane)getSelectedComponent();
        if (scrollPane == null)
        {
            return ;
        }
        LibraryView libraryView =
            (LibraryView)scrollPane.getViewport().getView();
        if (libraryView == null)
        {
            return ;
        }

        libraryView.actionProperties();
    }

    public void mouseClicked(MouseEvent e)
    {
        // Button 3 opens the popup at the click point in this pane's coordinates; other buttons
        // are ignored.
        if (e.getButton() == MouseEvent.BUTTON3)
        {
            popupMenu.show(
                this,
                e.getX(),
                e.getY());
            return ;
        }
    }

    /**
     * The remaining mouse events are not used.
     */
    public void mouseEntered(MouseEvent e)
    {
    }

    public void mouseExited(MouseEvent e)
    {
    }

    public void mousePressed(MouseEvent e)
    {
    }

    public void mouseReleased(MouseEvent e)
    {
    }
}
