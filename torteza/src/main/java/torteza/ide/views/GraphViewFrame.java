/*
 * Shows one graph in a frame with a scrollable network view, and lets the user rename, start,
 * stop, save and close it. The frame listens to its graph to keep the title, the running indicator
 * and the thread count current. It also listens to its own moves and resizes and records its
 * bounds in a layout object kept as the graph's user data, so showing the graph again restores the
 * window. The graph runs on a thread this frame creates, save writes it as XML through the chooser
 * from Chooser.getChooser, and closing asks to save when the graph is modified.
 */
package torteza.ide.views;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import torteza.core.CoreUtil;
import torteza.core.Graph;
import torteza.core.Saveable;
import torteza.core.events.GraphEvent;
import torteza.core.listeners.GraphListener;
import torteza.ide.Chooser;
import torteza.ide.filefilters.GraphFileFilter;

public class GraphViewFrame extends GraphViewFrameBase
    implements ComponentListener, GraphListener, SaveableView
{
    private static final long serialVersionUID = 1531437730672763766L;

    private static final int WINDOW_OFFSET_X = 40;

    private static final int WINDOW_OFFSET_Y = 40;

    private static final Color BACKGROUND_COLOR = Color.WHITE;

    private NetworkView networkView;
    /**
     * Thread running the graph; null until the first start, and kept after it ends so actionStart
     * can test isAlive.
     */
    private Thread thread;
    private Graph graph;
    /**
     * Bounds record shared with the graph's user data; the component listener writes into it, so
     * setGraph must set it before the frame is moved or resized.
     */
    private GraphViewFrameLayout graphViewFrameLayout;

    public GraphViewFrame(Graph graph)
    {
        setFrameIcon(new ImageIcon(getClass().getResource("/Icons/logo-small.png")));
        setLocation(WINDOW_OFFSET_X, WINDOW_OFFSET_Y);
        setPreferredSize(new Dimension(450, 300));
        // The window decorations do not close the frame; closing goes through actionClose, which
        // disposes only after isCloseOk agrees.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        pack();
        setVisible(true);
        addComponentListener(this);

        // With no graph the frame stays empty until setGraph is called.
        if (graph != null)
        {
            setGraph(graph);
        }
    }

    public GraphViewFrame()
    {
        this(null);
    }

    /**
     * Requires a non-null graph.
     */
    public void setGraph(Graph graph)
    {
        setTitle(graph.getName());
        labelThreads.setText(Integer.toString(graph.getThreadCount()));

        // A new view is built for each graph and replaces the old one in the scroll pane.
        networkView = new NetworkView(graph.getNetwork(), BACKGROUND_COLOR);

        scrollPane.setViewportView(networkView);

        // The old graph is unhooked before the field is overwritten, so it no longer drives this
        // frame's title and labels.
        if (this.graph != null)
        {
            // Disconnect existing graph from window
            this.graph.removeGraphListener(this);
        }

        this.graph = graph;

        // Wire up new graph
        this.graph.addGraphListener(this);

        // A layout record in the user data means this graph was shown before, and its saved bounds
        // move this frame; otherwise the current bounds go into a fresh record stored on the
        // graph, replacing any other user data.
        if (graph.getUserData() instanceof GraphViewFrameLayout)
        {
            graphViewFrameLayout = (GraphViewFrameLayout)graph.getUserData();
            setBounds(graphViewFrameLayout.bounds);
        }
        else
        {
            // Create new window layout for graph
            graphViewFrameLayout = new GraphViewFrameLayout();
            graph.setUserData(graphViewFrameLayout);
            graphViewFrameLayout.bounds = getBounds();
        }

        repaint();
    }

    public Graph getGraph()
    {
        return graph;
    }

    public NetworkView getNetworkView()
    {
        return networkView;
    }

    public void paintComponent(Graphics g)
    {
        super.paintComponent(g);
    }

    public void actionRename()
    {
        String name = JOptionPane.showInputDialog(
            getTopLevelAncestor(),
            "Rename Graph",
            graph.getName());
        // Dialog cancelled
        if (name == null)
        {
            return;
        }
        graph.setName(name);
    }

    /**
     * Runs the graph, a Runnable, on a new thread named after it; a start while that thread is
     * alive only shows a message, and a start after it has finished creates a fresh thread.
     */
    public void actionStart()
    {
        if ((thread != null) &&
            thread.isAlive())
        {
            JOptionPane.showMessageDialog(
                getTopLevelAncestor(),
                "Graph is already running!",
                graph.getName(),
                JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        thread = new Thread(graph, graph.getName());
        thread.start();
    }

    /**
     * Only interrupts the thread, and only if one is alive; the run ends when the graph's run
     * method returns.
     */
    public void actionStop()
    {
        if ((thread != null) &&
            thread.isAlive())
        {
            thread.interrupt();
        }
    }

    public void actionClose()
    {
        if (isCloseOk())
        {
            dispose();
        }
    }

    //---- interface SaveableView ---------------------------------------------

    public Saveable getSaveable()
    {
        return graph;
    }

    /**
     * Unmodified graphs close at once. Otherwise No closes without saving, Cancel keeps the frame,
     * and Yes closes only if save returns true; any other result, such as dismissing the dialog,
     * falls through to false and keeps the frame open.
     */
    public boolean isCloseOk()
    {
        if (!graph.isModified())
        {
            return true;
        }

        int ret = JOptionPane.showConfirmDialog(
            this,
            graph.getSaveName() + " has unsaved changes! Save now?",
            graph.getName(),
            JOptionPane.YES_NO_CANCEL_OPTION,
            JOptionPane.QUESTION_MESSAGE);
        if (ret == JOptionPane.NO_OPTION)
        {
            return true;
        }

        if (ret == JOptionPane.CANCEL_OPTION)
        {
            return false;
        }

        if (ret == JOptionPane.YES_OPTION)
        {
            if (save())
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true only when the graph was written; cancelling the chooser, declining to
     * overwrite, or an exception while writing returns false.
     */
    public boolean save()
    {
        GraphFileFilter graphFilter = new GraphFileFilter();

        // Setup file chooser
        Chooser.getChooser().resetChoosableFileFilters();
        // Filters were cleared first, so the dialog offers just the all-files filter and the graph
        // filter, with the graph filter selected.
        Chooser.getChooser().setAcceptAllFileFilterUsed(true);
        Chooser.getChooser().addChoosableFileFilter(graphFilter);
        Chooser.getChooser().setFileFilter(graphFilter);
        // The proposed file name is the graph's save name with the extension added by the graph
        // filter.
        Chooser.getChooser().setSelectedFile(new File(graphFilter.addExtension(graph.getSaveName())));

        // Show file chooser
        int ret = Chooser.getChooser().showSaveDialog(this);
        if (ret != JFileChooser.APPROVE_OPTION)
        {
            return false;
        }

        File file = Chooser.getChooser().getSelectedFile();
        if (file.exists())
        {
            ret = JOptionPane.showConfirmDialog(
                this,
                "File exists. Overwrite?",
                graph.getSaveName(),
                JOptionPane.OK_CANCEL_OPTION);
            if (ret != JOptionPane.OK_OPTION)
            {
                return false;
            }
        }

        try
        {
            // Any exception from opening or writing the file is shown with its message.
            CoreUtil.saveXML(new FileOutputStream(file), graph);
        }
        catch(Exception ex)
        {
            JOptionPane.showMessageDialog(
                this,
                "Cannot save (" + ex.getMessage() + ")",
                graph.getSaveName(),
                JOptionPane.ERROR_MESSAGE
                );
            return false;
        }

        return true;
    }

    //---- interface GraphListener --------------------------------------------

    public void graphRenamed(
        GraphEvent e)
    {
        setTitle(graph.getName());
    }

    public void graphStarting(GraphEvent e)
    {
        // Each run-state handler rebuilds the title from the current graph name plus a suffix:
        // Starting, Running or Stopped.
        setTitle(graph.getName() + " - Starting");
    }

    public void graphStarted(
        GraphEvent e)
    {
        setTitle(graph.getName() + " - Running");
        // Indeterminate progress marks the graph as running until graphStopped clears it.
        progressBar.setIndeterminate(true);
    }

    public void graphStopped(
        GraphEvent e)
    {
        setTitle(graph.getName() + " - Stopped");
        progressBar.setIndeterminate(false);
    }

    public void graphThreadStarted(
        GraphEvent e)
    {
        // The thread count is reread from the graph on each thread start and stop rather than
        // counted here.
        labelThreads.setText(Integer.toString(graph.getThreadCount()));
    }

    public void graphThreadStopped(
        GraphEvent e)
    {
        labelThreads.setText(Integer.toString(graph.getThreadCount()));
    }

    //---- interface ComponentListener ----------------------------------------

    public void componentResized(
        ComponentEvent e)
    {
        // Bounds are copied into the graph's layout record on each resize and move, so they stay
        // with the graph.
        graphViewFrameLayout.bounds = getBounds();

        // The network view is revalidated so its layout follows the new viewport size.
        networkView.revalidate();
        networkView.repaint();
    }

    public void componentMoved(
        ComponentEvent e)
    {
        graphViewFrameLayout.bounds = getBounds();
    }

    public void componentShown(
        ComponentEvent e)
    {
        // empty
    }

    public void componentHidden(
        ComponentEvent e)
    {
        // empty
    }
}
