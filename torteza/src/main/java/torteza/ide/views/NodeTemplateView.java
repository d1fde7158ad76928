/*
 * A Swing tile that shows one node template as a fixed 64-pixel label with its icon, its name and
 * an HTML tooltip. The user can copy the template to the clipboard, drag it out as a copy, delete
 * it from its library or view its properties. The Delete and Ctrl+C keys and a right-click popup
 * menu all call the same action methods. A mouse press stores the event that starts a drag, and
 * the first drag motion hands it to the shared transfer handler. Focus swaps the raised bevel
 * border for a lowered one and restores the saved border when focus is lost.
 */
package torteza.ide.views;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

import torteza.Help;
import torteza.core.Library;
import torteza.core.NodeTemplate;
import torteza.core.exceptions.LibraryException;
import torteza.ide.transferables.NodeTemplateTransferable;

/**
 * The tile is its own mouse, motion and focus listener, so all of its event state lives in the
 * fields below.
 */
public class NodeTemplateView extends JLabel
    implements FocusListener, MouseListener, MouseMotionListener
{
    private static final long serialVersionUID = 1501726893184724566L;

    /**
     * Saved by focusGained and put back by focusLost; it is null until the tile first gains focus.
     */
    private Border previousBorder;
    /**
     * Every action method dereferences this, so it must be set before copy, delete or properties
     * is used.
     */
    private NodeTemplate nodeTemplate;
    private JPopupMenu popupMenu;
    /**
     * Holds the press that starts a drag. It is non-null only between a press and the first drag
     * or the release, so each press starts at most one export.
     */
    MouseEvent firstMouseEvent; // needs to be set to null !!

    /**
     * A null template is accepted and leaves the label blank until setNodeTemplate is called.
     */
    public NodeTemplateView(NodeTemplate nodeTemplate)
    {
        setBorder (BorderFactory.createRaisedBevelBorder());
        setCursor (Cursor.getPredefinedCursor (Cursor.HAND_CURSOR));

        // Minimum, preferred and maximum sizes are equal, so layouts keep the tile square at 64 by
        // 64.
        int SIZE = 64;
        setMinimumSize (new Dimension (SIZE, SIZE));
        setPreferredSize (new Dimension (SIZE, SIZE));
        setMaximumSize (new Dimension (SIZE, SIZE));
        setHorizontalTextPosition (SwingConstants.CENTER);
        setVerticalTextPosition (SwingConstants.BOTTOM);
        setHorizontalAlignment (SwingConstants.CENTER);
        setVerticalAlignment (SwingConstants.CENTER);
        setFont (new Font ("SansSerif", Font.PLAIN, 10));

        // The bindings below use the default focused input map, so without focus neither key
        // shortcut nor the border feedback would work.
        setFocusable (true);
        // One shared handler serves every tile, because it reads the template from the component
        // it is given instead of keeping state.
        setTransferHandler
            (NodeTemplateViewTransferHandler.getInstance());

        addMouseListener (this);
        addMouseMotionListener (this);
        addFocusListener (this);


        // Delete with no modifier keys runs the same action as the popup's Delete item.
        getInputMap().put
          (KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, 0 ), "delete");
        getActionMap().put ("delete", new AbstractAction () {
                private static final long serialVersionUID = 2348568234563845221L;
                @Override
                public void actionPerformed (ActionEvent e) {
                    actionDelete();
                }
            });
        getInputMap().put
          (KeyStroke.getKeyStroke
           (KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK), "copy");
        getActionMap().put ("copy", new AbstractAction () {
                private static final long serialVersionUID = 2348568234563845221L;
                @Override
                public void actionPerformed (ActionEvent e) {
                    actionCopy();
                }
            });

        // compose popup menu

        popupMenu = new JPopupMenu();
        JMenuItem menuItem;

        menuItem = new JMenuItem("Copy");
        menuItem.setFont(new Font("SansSerif", Font.PLAIN, 12));
        menuItem.addActionListener (new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    actionCopy();
                }
            });
        popupMenu.add(menuItem);

        menuItem = new JMenuItem("Delete");
        menuItem.setFont(new Font("SansSerif", Font.PLAIN, 12));
        menuItem.addActionListener (new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    actionDelete();
                }
            });
        popupMenu.add(menuItem);

        popupMenu.add(new JSeparator());

        menuItem = new JMenuItem("Properties");
        menuItem.setFont(new Font("SansSerif", Font.PLAIN, 12));
        menuItem.addActionListener (new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    actionProperties();
                }
            });
        popupMenu.add(menuItem);

        // Guards setNodeTemplate, which would otherwise dereference a null template.
        if (nodeTemplate != null) {
            setNodeTemplate (nodeTemplate);
        }

    }


    /**
     * Fills the text, tooltip and icon from the template, which must not be null. For example,
     * name "Adder" with description "Adds inputs" gives the tooltip <html><b>Adder</b><br>Adds
     * inputs</html>. A null description gives an empty tooltip rather than the name alone.
     */
    public void setNodeTemplate(NodeTemplate nodeTemplate)
    {
        this.nodeTemplate = nodeTemplate;

        String name = nodeTemplate.getTemplateName();
        String description = nodeTemplate.getTemplateDescription();
        URL iconUrl = nodeTemplate.getTemplateIconUrl();
        if (name == null) {
            name = "";
        }
        if (description == null) {
            description = "";
        } else {
            description = "<html><b>"
                + name
                + "</b><br>"
                + description
                + "</html>";
        }
        setText(name);
        setToolTipText(description);

        // new ImageIcon with a null URL throws NullPointerException, and catching it skips
        // setIcon. As a result, a template without an icon leaves any earlier icon in place.
        try {
            setIcon(new ImageIcon(iconUrl));
        } catch (NullPointerException npe) {
            // iconUrl is null.
        }
        repaint();

        Help.enableOnComponent (this, nodeTemplate.getTemplateHelpId());
    }


    public NodeTemplate getNodeTemplate()
    {
        return nodeTemplate;
    }


    /**
     * Passes this tile to the shared handler, which builds the transferable through
     * createTransferable. Because the action is COPY, exportDone leaves the library untouched.
     */
    public void actionCopy()
    {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        getTransferHandler().exportToClipboard
            (this, clipboard, TransferHandler.COPY);
    }

    /**
     * Removes the template from its library but does not remove this tile itself. The warning's
     * title is the library name, or the template name when there is no library.
     */
    public void actionDelete()
    {
        // Read-only libraries, and toolbar tiles that have none, are refused before any removal
        // is tried, and a removal failure is shown as a warning instead of being thrown on.
        Library library = nodeTemplate.getLibrary();
        if (library == null || !library.isWriteable()) {
            JOptionPane.showMessageDialog
                (getTopLevelAncestor(),
                 "This library is read-only!",
                 library == null ? nodeTemplate.getTemplateName() : library.getName(),
                 JOptionPane.WARNING_MESSAGE);
            return;
        }

        try {
            library.removeNodeTemplate (nodeTemplate);
        } catch (LibraryException ex) {
            JOptionPane.showMessageDialog
                (getTopLevelAncestor(),
                 "Cannot remove node template from library ("
                 + ex.getMessage() + ").",
                 nodeTemplate.getTemplateName(),
                 JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Builds a two-line message. A null name or description prints as the text null through string
     * concatenation. With no icon URL the dialog falls back to the standard information icon.
     */
    public void actionProperties()
    {
        Icon icon = null;
        StringBuffer message = new StringBuffer ();
        if (nodeTemplate.getTemplateIconUrl() != null) {
            icon = new ImageIcon (nodeTemplate.getTemplateIconUrl());
        }
        message.append ("Name: " + nodeTemplate.getTemplateName() + "\n");
        message.append ("Description: "
                        + nodeTemplate.getTemplateDescription() + "\n");
        JOptionPane.showMessageDialog
            (getTopLevelAncestor(),
             message.toString(),
             "Node Template Properties",
             JOptionPane.INFORMATION_MESSAGE,
             icon);
    }


    // ++++++++++++++++++ MouseListener Interface ++++++++++++++++++

    @Override
    public void mousePressed (MouseEvent e)
    {
        // The pressed tile takes focus, so key shortcuts act on it and it shows the lowered
        // border.
        requestFocusInWindow();
        firstMouseEvent = e;
        // Consuming stops other listeners on this component from acting on the press.
        e.consume();
    }

    @Override
   public void mouseReleased (MouseEvent e)
    {
        // Clearing here means a later drag without a new press cannot start an export.
        firstMouseEvent = null;
        e.consume();
    }

    @Override
    public void mouseClicked (MouseEvent e)
    {
        // Only button 3 opens the menu, checked on click rather than through isPopupTrigger, and
        // the menu appears at the click point.
        if (e.getButton() == MouseEvent.BUTTON3) {
            e.consume();
            popupMenu.show (this, e.getX(), e.getY());
        }
    }

    @Override
    public void mouseEntered (MouseEvent e) { }
    @Override
    public void mouseExited  (MouseEvent e) { }


    // ++++++++++++++++ MouseMotionListener Interface ++++++++++++++++

    @Override
    public void mouseDragged (MouseEvent e)
    {
        // Only the first drag event after a press exports anything. The stored press event is
        // passed so that the drag gesture starts where the button went down.
        if (firstMouseEvent != null) {
            e.consume();
            int action = TransferHandler.COPY;
            JComponent c = (JComponent) e.getSource();
            TransferHandler transferHandler = c.getTransferHandler();
            transferHandler.exportAsDrag (c, firstMouseEvent, action);
            // Nulling the field stops the remaining drag events of the same gesture from starting
            // more exports.
            firstMouseEvent = null;
        }
    }
    @Override
    public void mouseMoved (MouseEvent e) { }



    // ++++++++++++++++++++ FocusListener Interface ++++++++++++++++++++

    @Override
    public void focusGained (FocusEvent e)
    {
        // The cast only succeeds because the constructor installs a raised bevel border.
        BevelBorder currentBorder;
        BevelBorder selectedBorder;

        // NOTE: only works with certain border types as all want to
        // assume they can safely cast into their extended class...

        currentBorder = (BevelBorder) getBorder ();
        selectedBorder = (BevelBorder) BorderFactory.createLoweredBevelBorder();

        // Saving the raised border before replacing it is what lets focusLost restore it.
        previousBorder = currentBorder;
        setBorder (selectedBorder);
        repaint();
    }

    @Override
    public void focusLost (FocusEvent e)
    {
        // Restores whatever border focusGained saved.
        setBorder (previousBorder);
        repaint();
    }


    /* **************************************************************
     * class NodeTemplateViewTransferHandler
     ************************************************************** */

    private static class NodeTemplateViewTransferHandler
        extends TransferHandler
    {
        private static final long serialVersionUID = -1458057135991933607L;

        NodeTemplateViewTransferHandler () {

        }


        private static NodeTemplateViewTransferHandler instance = null;

        /**
         * Created lazily on the first call, which comes from the first tile constructed; every
         * later tile gets the same instance.
         */
        private static NodeTemplateViewTransferHandler getInstance()
        {
            if (instance == null) {
                instance = new NodeTemplateViewTransferHandler();
            }
            return instance;
        }


        @Override
        public Transferable createTransferable(JComponent c)
        {
            NodeTemplate nodeTemplate;

            // The cast assumes this handler is installed only on NodeTemplateView components.
            nodeTemplate = ((NodeTemplateView) c).getNodeTemplate();

            return new NodeTemplateTransferable(nodeTemplate);
        }


        @Override
        public int getSourceActions(JComponent c)
        {
            // Only copying is offered as a source action for this component.
            return TransferHandler.COPY;
        }


        /**
         * Rebuilds the local-object flavor for NodeTemplate to pull the template back out of the
         * transferable. Any failure, including a missing flavor or a null icon URL, returns null.
         */
        @Override
        public Icon getVisualRepresentation(Transferable to)
        {
            DataFlavor nodeTemplateFlavor;
            NodeTemplate nodeTemplate = null;

            try {
                // The DataFlavor constructor declares ClassNotFoundException for the class
                // parameter, so the failure has to be caught even though NodeTemplate is already
                // loaded here.
                nodeTemplateFlavor = new DataFlavor
                    ("application/x-java-jvm-local-objectref;"
                     + "class="
                     + NodeTemplate.class.getCanonicalName());
            } catch (ClassNotFoundException ex) {
                return null;
            }

            try {
                nodeTemplate = (NodeTemplate) to.getTransferData
                  (nodeTemplateFlavor);
                return new ImageIcon (nodeTemplate.getTemplateIconUrl());
            } catch (Exception ex) {
                return null;
            }
        }


        /**
         * Runs after a clipboard or drag export finishes. Only a MOVE removes the template from
         * its library, and for a read-only library or a failed removal a warning is shown instead.
         */
        @Override
        protected void exportDone(JComponent c, Transferable data, int action)
        {
            DataFlavor nodeTemplateFlavor;

            try {
                nodeTemplateFlavor = new DataFlavor
                    ("application/x-java-jvm-local-objectref;"
                     + "class="
                     + NodeTemplate.class.getCanonicalName());
            } catch (ClassNotFoundException ex) {
                // should really always be found, if not we can't help it now !
                return;
            }

            NodeTemplate nodeTemplate;
            try {
                // If the transferable cannot return the template in this flavor, the cleanup is
                // skipped.
                nodeTemplate = (NodeTemplate) data.getTransferData
                  (nodeTemplateFlavor);
            } catch (Exception ex) {
                return;
            }

            if (action == TransferHandler.MOVE) {
                // Unlike actionDelete, this path expects the template to have a library.
                if (!nodeTemplate.getLibrary().isWriteable()) {
                    JOptionPane.showMessageDialog
                        (c.getTopLevelAncestor(),
                         "This library is read-only!",
                         nodeTemplate.getLibrary().getName(),
                         JOptionPane.WARNING_MESSAGE);
                    return;
                }

                try {
                    nodeTemplate.getLibrary().removeNodeTemplate (nodeTemplate);
                } catch (LibraryException ex) {
                    JOptionPane.showMessageDialog
                        (c.getTopLevelAncestor(),
                         "Cannot remove node template from library ("
                         + ex.getMessage() + ").",
                         nodeTemplate.getTemplateName(),
                         JOptionPane.WARNING_MESSAGE);
                }
            }
        }

    }

}
