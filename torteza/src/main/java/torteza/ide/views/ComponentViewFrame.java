package torteza.ide.views;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.event.ComponentListener;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.TransferHandler;

import torteza.core.Component;
import torteza.core.CoreUtil;
import torteza.core.Node;
import torteza.core.Pin;
import torteza.core.Saveable;
import torteza.core.events.ComponentEvent;
import torteza.core.events.NodeEvent;
import torteza.core.listeners.NodeListener;
import torteza.ide.Chooser;
import torteza.ide.filefilters.ComponentFileFilter;
import torteza.ide.transferables.NodeTransferable;

//
// A class implementing a frame for displaying components.
//

public class ComponentViewFrame
    extends ComponentViewFrameBase
    implements
        ComponentListener,
        torteza.core.listeners.ComponentListener,
        NodeListener,
        SaveableView
{
    private static final long serialVersionUID = -1234964097064828926L;

    // Initial position of the frame.
    private static final int WINDOW_OFFSET_X = 60;
    private static final int WINDOW_OFFSET_Y = 60;

    // Background color of the working area of a frame.
    private static final Color BACKGROUND_COLOR =
        new Color(0xEB, 0xEB, 0xFF);

    // The component displayed in this frame.
    private Component component;

    // A associated layout or null.
    private ComponentViewFrameLayout componentViewFrameLayout;

    // The view on the component's inner network.
    private NetworkView networkView;

    // The views of the pins.
    private Hashtable<Pin,PinNameView> pinNameViews =
        new Hashtable<Pin,PinNameView>();

    // Constructor which takes a component.
    public ComponentViewFrame(Component component)
    {
        // Place this frame at a fixed offset and make it visible.
        setLocation(WINDOW_OFFSET_X,WINDOW_OFFSET_Y);
        // Preferred size is set before pack(), so the first layout is 450 by 300.
        setPreferredSize(new Dimension(450, 300));
        // The close box then only reaches internalFrameClosing, which calls actionClose; the frame
        // is disposed there, and only when isCloseOk returns true.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        pack();
        setVisible(true);

        // Set a transfer handler.
        setTransferHandler(
            ComponentViewFrameTransferHandler.getInstance());

        // Register to get notified when the frame's size changes.
        addComponentListener(this);

        // If we have a component, display it.
        if (component != null)
        {
            // componentResized and componentMoved skip their work until setComponent assigns the
            // layout and network view.
            setComponent(component);
        }
    }

    // Constructor without a component.
    public ComponentViewFrame()
    {
        this(null);
    }

    // Sets the component associated to this frame.
    public void setComponent(Component component)
    {
        // Use template name as title by default.
        setTitle(component.getTemplateName());

        // Show icon in frame title bar.
        if (component.getIconUrl() != null)
        {
            setFrameIcon(new ImageIcon(component.getIconUrl()));
        }

        // Create a view of the component and put it into a scrollpane.
        networkView =
            new NetworkView(
                component.getInnerNetwork(),
                BACKGROUND_COLOR);
        // Replacing the viewport view drops any previous network view from the scroll pane.
        scrollPane.setViewportView(networkView);

        // Stop listening to events from old/previous component if any.
        if (this.component != null)
        {
            // Listeners are removed before the field is overwritten; otherwise the previous
            // component would keep changing this frame's title and pin list.
            this.component.removeComponentListener(this);
        }
        if (this.component != null)
        {
            this.component.removeNodeListener(this);
        }

        // Start listening to most events from this component.
        this.component = component;
        this.component.addComponentListener(this);
        this.component.addNodeListener(this);

        // Get the names of all pins added/associated to this component
        // and add them in a panel, in place of the previous component's.
        panelPins.removeAll();
        pinNameViews.clear();
        Enumeration<Pin> e = this.component.enumeratePins();
        while (e.hasMoreElements())
        {
            Pin pin = e.nextElement();
            PinNameView pinNameView = new PinNameView(pin);
            // "br" is the RiverLayout constraint set up in the base class that starts a new row,
            // so each pin name sits on its own line.
            panelPins.add("br", pinNameView);
            // The map lets nodeRemovedPin find the view belonging to a pin.
            pinNameViews.put(pin, pinNameView);
        }

        // Restore or add component view frame layout.
        if (component.getUserData() instanceof ComponentViewFrameLayout)
        {
            // Restores the bounds kept in the component's user data. The field is assigned before
            // setBounds, because the resize and move events that setBounds fires write back into
            // this same layout.
            componentViewFrameLayout =
                (ComponentViewFrameLayout)component.getUserData();
            setBounds(componentViewFrameLayout.bounds);
        }
        else
        {
            // First frame for this component: the layout is stored as user data so a later frame
            // restores these bounds. getBounds returns a new Rectangle, so the layout holds its
            // own copy.
            componentViewFrameLayout = new ComponentViewFrameLayout();
            component.setUserData(componentViewFrameLayout);
            componentViewFrameLayout.bounds = getBounds();
        }

        // Repaint the frame.
        repaint();
    }

    // Gets the component displayed in this frame.
    public Component getComponent()
    {
        return component;
    }

    // Gets the component layout.
    public ComponentViewFrameLayout getComponentLayout()
    {
        return componentViewFrameLayout;
    }

    // Gets the network view object.
    public NetworkView getNetworkView()
    {
        return networkView;
    }

    // Paint some frame view elements.
    public void paintComponent(Graphics g)
    {
        // Paint the JInternalFrame.
        super.paintComponent(g);
    }

    // Triggered when clicking the Rename button;
    public void actionRename()
    {
        String name =
            JOptionPane.showInputDialog(
                getTopLevelAncestor(),
                "Rename Component",
                component.getName());
        // A null name means the dialog was cancelled.
        if (name != null) {
            component.setName(name);
        }
    }

    // Triggered when clicking the Description button;
    public void actionChangeDescription()
    {
        String description =
            JOptionPane.showInputDialog(
                getTopLevelAncestor(),
                "Change Description",
                component.getDescription());
        // A null description means the dialog was cancelled.
        if (description != null) {
            component.setDescription(description);
        }
    }

    // Copy the component to the system clipboard.
    public void actionCopy()
    {
        Clipboard clipboard =
            Toolkit.getDefaultToolkit().getSystemClipboard();
        getTransferHandler().exportToClipboard(
            this, clipboard, TransferHandler.COPY);
    }

    // Triggered when clicking the close button.
    public void actionClose()
    {
        if (isCloseOk()) {
            dispose();
        }
    }

    // Make this frame a saveable object.
    public Saveable getSaveable()
    {
        return component;
    }

    // If the view is in a state suitable for closing down, return true.
    public boolean isCloseOk()
    {
        // Closing is always allowed.
        return true;
    }

    // Try to save the component backing up this frame.
    public boolean save()
    {
        // Reset and add a filefilter for the component files.
        ComponentFileFilter componentFilter =
            new ComponentFileFilter();
        // Filters are cleared first so only the accept-all and component filters are offered.
        Chooser.getChooser().resetChoosableFileFilters();
        Chooser.getChooser().setAcceptAllFileFilterUsed(true);
        Chooser.getChooser().addChoosableFileFilter(componentFilter);
        Chooser.getChooser().setFileFilter(componentFilter);
        // Proposes the save name plus ".kiic", e.g. "adder" becomes "adder.kiic"; a name the user
        // types is used as is, with no extension added.
        Chooser.getChooser().setSelectedFile(
            new File(componentFilter.addExtension(
                        component.getSaveName())));
        int ret = Chooser.getChooser().showSaveDialog(this);

        // Are you done already?
        if (ret != JFileChooser.APPROVE_OPTION) {
            return false;
        }

        // If the file exist, confirm overwrite.
        File file =
            Chooser.getChooser().getSelectedFile();
        if (file.exists())
        {
            // OK returns the same value as YES_OPTION, so only OK overwrites; Cancel or closing
            // the dialog aborts.
            ret = JOptionPane.showConfirmDialog(
                this,
                "File exists. Overwrite?",
                component.getSaveName(),
                JOptionPane.OK_CANCEL_OPTION);
            if (ret != JOptionPane.YES_OPTION) {
                return false;
            }
        }

        // Simply serialize component.
        try {
            // True is returned only after saveXML completes without throwing; any exception is
            // shown with its message and yields false.
            CoreUtil.saveXML(
                new FileOutputStream(file),
                component);
        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(
                this,
                "Cannot save (" + ex.getMessage() + ")",
                component.getSaveName(),
                JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    // Component start listener method.
    public void componentStarting(ComponentEvent e)
    {
        // Start and stop titles use the template name; nodeRenamed switches the title to the
        // component's own name.
        setTitle(component.getTemplateName() + " - Starting");
    }

    // Component started listener method.
    public void componentStarted(ComponentEvent e)
    {
        setTitle(component.getTemplateName() + " - Running");
        progressBar.setIndeterminate(true);
    }

    // Component stopped listener method.
    public void componentStopped(ComponentEvent e)
    {
        setTitle(component.getTemplateName() + " - Stopped");
        progressBar.setIndeterminate(false);
    }

    // Component has created a new thread listener method.
    public void componentThreadStarted(ComponentEvent e)
    {
        // Both thread events show the count read from the component, not a tally kept here.
        labelThreads.setText(
            Integer.toString(component.getThreadCount()));
    }

    // Component has stopped a thread listener method.
    public void componentThreadStopped(ComponentEvent e)
    {
        labelThreads.setText(
            Integer.toString(component.getThreadCount()));
    }

    // Listener method invoked when a node is renamed.
    public void nodeRenamed(NodeEvent e)
    {
        // Uses the instance name, unlike setComponent and the start/stop titles, which use the
        // template name.
        setTitle(component.getName());
    }

    // Listener method invoked when a node has been assigned a new
    // description.
    public void nodeDescriptionChanged(NodeEvent e)
    {
    }

    // Notification that a pin has been added.
    public void nodeAddedPin(NodeEvent e)
    {
        Pin pin = e.getPin();

        // Create a view on the pin and add it to the list of pins.
        PinNameView pinNameView = new PinNameView(pin);
        panelPins.add("br", pinNameView);
        pinNameViews.put(pin, pinNameView);
        // A container that is already visible needs revalidate to lay out the new row and repaint
        // to show it.
        panelPins.revalidate();
        panelPins.repaint();
    }

    // Notification that a pin has been removed.
    public void nodeRemovedPin(NodeEvent e)
    {
        Pin pin = e.getPin();

        // Destroy view element.
        PinNameView pinNameView = pinNameViews.get(pin);
        panelPins.remove(pinNameView);
        pinNameViews.remove(pin);
        panelPins.revalidate();
        panelPins.repaint();
    }

    // Notification when the node thread is started.
    public void nodeStarted(NodeEvent e)
    {
    }

    // Notification when the node thread has stopped.
    public void nodeStopped(NodeEvent e)
    {
    }

    // Notification that an exception occurred while running the node.
    public void nodeException(NodeEvent e)
    {
    }

    // Notification that an exception has been cleared.
    public void nodeExceptionCleared(NodeEvent e)
    {
    }

    // Get notified when the frame gets resized.
    public void componentResized(java.awt.event.ComponentEvent e)
    {
        // A frame made without a component has no layout or view yet.
        if (componentViewFrameLayout == null)
        {
            return;
        }
        // Keeps the stored layout in step with the frame, so these bounds are restored next time.
        componentViewFrameLayout.bounds = getBounds();
        networkView.revalidate();
        networkView.repaint();
    }

    // Get notified when the frame gets moved around.
    public void componentMoved(java.awt.event.ComponentEvent e)
    {
        if (componentViewFrameLayout == null)
        {
            return;
        }
        componentViewFrameLayout.bounds = getBounds();
    }

    // Get notified when the frame gets shown.
    public void componentShown(java.awt.event.ComponentEvent e)
    {
    }

    // Get notified when the frame gets hidden.
    public void componentHidden(java.awt.event.ComponentEvent e)
    {
    }

    // private class for a drag and drop transfer handler.
    private static class ComponentViewFrameTransferHandler
        extends TransferHandler
    {
        private static final long serialVersionUID = 864352545444322161L;

        // We implement a singleton.
        ComponentViewFrameTransferHandler()
        {
        }

        // Instance of the class.
        private static ComponentViewFrameTransferHandler instance = null;

        // Get the instance or create a new one.
        private static ComponentViewFrameTransferHandler getInstance()
        {
            // One handler is shared by every frame; it keeps no per-frame state.
            if (instance == null)
            {
                instance = new ComponentViewFrameTransferHandler();
            }
            return instance;
        }

        // Create a transferable.
        public Transferable
        createTransferable(JComponent c)
        {
            // This handler is installed only in ComponentViewFrame's constructor, so the cast
            // holds; the displayed component travels as a Node.
            Node node =
                ((ComponentViewFrame)c).getComponent();
            return
                new NodeTransferable(node);
        }

        // Get actions describing what the source can do.
        public int getSourceActions(JComponent c)
        {
            // Copy only: a drag never removes the component from this frame.
            return COPY;
        }
    }
}

// End of file.
