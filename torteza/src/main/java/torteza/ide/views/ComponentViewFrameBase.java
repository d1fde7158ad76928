/*
 * Builds the Swing layout of an internal frame that shows a component: a fixed-width pin list on
 * the west, a strip on the north with Rename, Description and Copy buttons on the left and a
 * progress bar over a thread count on the right, and a scroll pane filling the centre. The
 * constructor creates every widget and wires the buttons and the frame's closing event to four
 * abstract action methods. A subclass supplies the behaviour and fills the protected panels, such
 * as panelPins and scrollPane, after this constructor returns.
 */
package torteza.ide.views;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import se.datadosen.component.RiverLayout;

//
// Base class of the frame for displaying components.
//

public abstract class ComponentViewFrameBase
    extends JInternalFrame
{
    private static final long serialVersionUID = -1928954713445802345L;

    /**
     * Protected so the subclass can fill and update them; all are assigned in initComponents,
     * which finishes before any subclass constructor body runs.
     */
    protected JPanel panelTop;
    protected JPanel panelRunning;
    protected JProgressBar progressBar;
    protected JPanel panelThreads;
    protected JLabel labelThreadsName;
    protected JLabel labelThreads;
    protected JPanel panelTopLeft;
    protected JButton buttonRename;
    protected JButton buttonChangeDescription;
    protected JButton buttonCopy;
    protected JPanel panelLeft;
    protected JPanel panelPins;
    protected JScrollPane scrollPaneLeft;
    protected JScrollPane scrollPane;
    protected JPanel panelMain;

    // Constructor.
    public ComponentViewFrameBase()
    {
        // Show and add stuff.
        initComponents();
    }

    // Initializes the view.
    private void initComponents()
    {
        // Create panels.
        panelTop =
            new JPanel();
        panelRunning =
            new JPanel();
        progressBar =
            new JProgressBar();
        panelThreads =
            new JPanel();
        labelThreadsName =
            new JLabel();
        labelThreads =
            new JLabel();
        panelTopLeft =
            new JPanel();
        buttonRename =
            new JButton();
        buttonChangeDescription  =
            new JButton();
        buttonCopy =
            new JButton();
        panelLeft =
            new JPanel();
        panelPins =
            new JPanel();
        scrollPaneLeft =
            new JScrollPane();
        scrollPane =
            new JScrollPane();
        panelMain =
            new JPanel();

        // Make it visible.
        setVisible(true);

        // Iconifiable, maximizable and resizable.
        setIconifiable(true);
        setMaximizable(true);
        setResizable(true);

        // Closable.
        setClosable(true);

        // Get a handle to the frame's content panel.
        Container contentPane =
            getContentPane();

        // Set BorderLayout on the frame's content panel.
        contentPane.setLayout(new BorderLayout());

        // Setup associated listeners.
        addInternalFrameListener(
            new InternalFrameAdapter() {
                // Pressing the frame's close button lands here; ComponentViewFrame sets
                // DO_NOTHING_ON_CLOSE, so the frame stays open unless actionClose disposes it.
                public void internalFrameClosing(InternalFrameEvent e) {
                    actionClose();
                }
            });

        // panelLeft. (west)
        panelLeft.setLayout(new BorderLayout());
        scrollPaneLeft.setHorizontalScrollBarPolicy(
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPaneLeft.setVerticalScrollBarPolicy(
            ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        // Equal preferred, minimum and maximum sizes pin the list at 150 by 100 pixels; horizontal
        // scrolling is off, so it scrolls only vertically.
        scrollPaneLeft.setPreferredSize(new Dimension(150, 100));
        scrollPaneLeft.setMinimumSize(new Dimension(150, 100));
        scrollPaneLeft.setMaximumSize(new Dimension(150, 100));
        // RiverLayout reads the "br" constraint the subclass passes when adding each pin view,
        // starting a new row per pin.
        panelPins.setLayout(new RiverLayout());
        scrollPaneLeft.setViewportView(panelPins);
        panelLeft.add(scrollPaneLeft, BorderLayout.CENTER);
        contentPane.add(panelLeft, BorderLayout.WEST);

        // panelTop. (north)
        panelTop.setLayout(new BorderLayout());
        // 5-pixel empty margin around the progress bar and thread count; the subclass toggles the
        // bar's indeterminate mode on start and stop.
        panelRunning.setBorder(new EmptyBorder(5,5,5,5));
        panelRunning.setLayout(new BorderLayout());
        panelRunning.add(progressBar, BorderLayout.NORTH);
        panelThreads.setLayout(new FlowLayout());
        labelThreadsName.setText("Threads:");
        labelThreadsName.setFont(new Font("SansSerif", Font.PLAIN, 12));
        panelThreads.add(labelThreadsName);
        // labelThreads starts empty; the subclass writes the thread count into it on each thread
        // start and stop event.
        labelThreads.setFont(new Font("SansSerif", Font.PLAIN, 12));
        panelThreads.add(labelThreads);
        panelRunning.add(panelThreads, BorderLayout.SOUTH);
        panelTop.add(panelRunning, BorderLayout.EAST);

        panelTopLeft.setLayout(new FlowLayout(FlowLayout.LEFT));
        buttonRename.setText("Rename");
        // Each button only forwards to its abstract action, so its behaviour lives wholly in the
        // subclass.
        buttonRename.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    actionRename();
                }
            });
        panelTopLeft.add(buttonRename);
        buttonChangeDescription.setText("Description");
        buttonChangeDescription.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    actionChangeDescription();
                }
            });
        panelTopLeft.add(buttonChangeDescription);
        buttonCopy.setText("Copy");
        buttonCopy.setToolTipText("Copies the component to the clipboard, so it can be pasted on other networks or to the User library.");
        buttonCopy.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    actionCopy();
                }
            });
        panelTopLeft.add(buttonCopy);
        panelTop.add(panelTopLeft, BorderLayout.WEST);

        contentPane.add(panelTop, BorderLayout.NORTH);

        // panelMain. (center)
        panelMain.setLayout(new BorderLayout());
        // Both scroll bars always show; the subclass sets its network view as this viewport's
        // content.
        scrollPane.setHorizontalScrollBarPolicy(
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        scrollPane.setVerticalScrollBarPolicy(
            ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        panelMain.add(scrollPane, BorderLayout.CENTER);
        contentPane.add(panelMain, BorderLayout.CENTER);
    }

    // Abstract methods for handling certain actions.
    protected abstract void actionClose();
    /**
     * Called from listeners on the Swing event thread; a concrete subclass must implement all
     * four.
     */
    protected abstract void actionRename();
    protected abstract void actionChangeDescription();
    protected abstract void actionCopy();
}

// End of file.
