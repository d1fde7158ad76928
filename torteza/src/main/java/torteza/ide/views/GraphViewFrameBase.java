/*
 * Builds an internal frame with a toolbar row across the top and a scroll pane filling the rest.
 * The toolbar holds start, stop and rename buttons on the left and, on the right, a progress bar
 * above a thread-count label. The button listeners and the frame's closing listener call four
 * abstract action methods, so a subclass decides what each control does. The widgets are protected
 * fields created by initComponents during construction, so a subclass can put content into
 * scrollPane and update labelThreads and progressBar.
 */
package torteza.ide.views;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Frame for network.
 */
public abstract class GraphViewFrameBase extends JInternalFrame
{
    /**
     * Builds the graph frame's widgets. Subclasses supply the actions behind the buttons and the
     * close event.
     */
    private static final long serialVersionUID = -1928954713445802345L;

    protected JPanel panelTop;
    protected JPanel panelRunning;
    protected JProgressBar progressBar;
    protected JPanel panelThreads;
    protected JLabel labelThreadsName;
    /**
     * No text is set on this label here, so it stays blank until a subclass writes the thread
     * count into it.
     */
    protected JLabel labelThreads;
    protected JPanel panelTopLeft;
    protected JButton buttonStart;
    protected JButton buttonStop;
    protected JButton buttonRename;
    /**
     * No view is placed in this scroll pane here, so the frame's main area is empty until a
     * subclass sets a viewport view.
     */
    protected JScrollPane scrollPane;
    protected JPanel panelMain;

    /**
     * Constructor.
     */
    public GraphViewFrameBase()
    {
        // Runs before the subclass constructor body, so these protected fields are ready when it
        // uses them.
        initComponents();
    }

    /**
     * Initialize GUI components.
     */
    private void initComponents()
    {
        // Every widget is created before any layout code runs, so the nesting below can refer to
        // any of them.
        panelTop = new javax.swing.JPanel();
        panelRunning = new javax.swing.JPanel();
        progressBar = new javax.swing.JProgressBar();
        panelThreads = new javax.swing.JPanel();
        labelThreadsName = new javax.swing.JLabel();
        labelThreads = new javax.swing.JLabel();
        panelTopLeft = new javax.swing.JPanel();
        buttonStart = new javax.swing.JButton();
        buttonStop = new javax.swing.JButton();
        buttonRename = new javax.swing.JButton();
        scrollPane = new javax.swing.JScrollPane();
        panelMain = new javax.swing.JPanel();

        setVisible(true);
        setIconifiable(true);
        setMaximizable(true);
        setResizable(true);
        // The closable flag adds the title-bar close control, whose click raises the
        // internalFrameClosing event handled below.
        setClosable(true);
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        // Closing always goes through actionClose. With DO_NOTHING_ON_CLOSE set by a subclass, the
        // frame stays open unless actionClose disposes it.
        addInternalFrameListener(new InternalFrameAdapter()
        {
            public void internalFrameClosing(
                InternalFrameEvent e)
            {
                actionClose();
            }
        });

        panelTop.setLayout(new BorderLayout());

        panelRunning.setBorder(new EmptyBorder(5, 5, 5, 5));
        panelRunning.setLayout(new BorderLayout());

        // Inside the padded right-hand panel, the progress bar takes the top edge and the
        // thread-count row the bottom.
        panelRunning.add(progressBar, BorderLayout.NORTH);

        panelThreads.setLayout(new FlowLayout());

        labelThreadsName.setText("Threads:");
        labelThreadsName.setFont(new Font("SansSerif", Font.PLAIN, 12));
        panelThreads.add(labelThreadsName);

        labelThreads.setFont(new Font("SansSerif", Font.PLAIN, 12));
        panelThreads.add(labelThreads);

        panelRunning.add(panelThreads, BorderLayout.SOUTH);

        // With nothing in panelTop's center, the status group is pushed to the right edge and the
        // button group to the left.
        panelTop.add(panelRunning, BorderLayout.EAST);

        panelTopLeft.setLayout(new FlowLayout(FlowLayout.LEFT));

        // Start and stop show only icons, while rename is a text button.
        buttonStart.setIcon(new ImageIcon(getClass().getResource("/Icons/start.png")));
        buttonStart.addActionListener(new ActionListener()
        {
            public void actionPerformed(
                ActionEvent e)
            {
                // The anonymous listener calls the abstract method on the enclosing frame, so the
                // subclass override runs.
                actionStart();
            }
        });

        panelTopLeft.add(buttonStart);

        buttonStop.setIcon(new ImageIcon(getClass().getResource("/Icons/stop.png")));
        buttonStop.addActionListener(new ActionListener()
        {
            public void actionPerformed(
                ActionEvent e)
            {
                actionStop();
            }
        });

        panelTopLeft.add(buttonStop);

        buttonRename.setText("Rename");
        buttonRename.addActionListener(new ActionListener()
        {
            public void actionPerformed(
                ActionEvent e)
            {
                actionRename();
            }
        });

        panelTopLeft.add(buttonRename);

        panelTop.add(panelTopLeft, BorderLayout.WEST);

        // The toolbar row keeps its preferred height at the north edge, while panelMain in the
        // center gets all remaining space when the frame is resized.
        contentPane.add(panelTop, BorderLayout.NORTH);

        panelMain.setLayout(new BorderLayout());

        // Both scrollbars are always shown, so the viewport size does not change as the network
        // view grows.
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        panelMain.add(scrollPane, BorderLayout.CENTER);

        contentPane.add(panelMain, BorderLayout.CENTER);

    }

    /**
     * Called from the button listeners and the closing listener, always after construction has
     * finished.
     */
    protected abstract void actionStart();
    protected abstract void actionStop();
    protected abstract void actionClose();
    protected abstract void actionRename();
}
