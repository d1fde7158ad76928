/*
 * Builds the main application window as an abstract JFrame: the constructor lays out every widget
 * once, and each user event is passed to an abstract hook that a subclass implements.
 * initComponents first creates all components, then adds the window and component listeners, then
 * assembles the menu bar, a toolbar with a logo, a left panel with two check boxes, a desktop
 * workspace, and a bottom strip with four log tabs, a clear button and a level slider. The widgets
 * are protected fields, so subclass hooks can read and change their state directly.
 */
package torteza.ide;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class TorteZaFrameBase extends JFrame
{
    /**
     * JFrame is Serializable, so this fixes the serialized class identity.
     */
    private static final long serialVersionUID = 5274021052465244239L;

	//
	// CONSTRUCTION
	//
    public TorteZaFrameBase()
    {
    	// This runs inside the superclass constructor, before any subclass field initializer or
    	// constructor body, so every hook registered here is already live while the subclass is
    	// still uninitialized.
    	initComponents();
    }

	//
	// MENUS
	//
	protected abstract void actionExit();
	/**
	 * Called from the component listener each time the frame's size or position changes, including
	 * when it is first shown.
	 */
	protected abstract void actionResized();
	protected abstract void actionMoved();
	/**
	 * New, open and save are each reachable from both a menu item and a toolbar button, so each
	 * hook has two callers that pass no event.
	 */
	protected abstract void actionNewGraph();
	protected abstract void actionOpen();
	protected abstract void actionSave();
	/**
	 * Reached only from the About item in the help menu.
	 */
	protected abstract void actionAbout();

	//
	// BUTTONS
	//
	protected abstract void actionContextHelp(final ActionEvent e);

	//
	// TABS
	//
	protected abstract void actionTab();
	/**
	 * Fired by the clear button below the log tabs.
	 */
	protected abstract void actionClearLog();
	/**
	 * Fired on every value change of the log slider, whose range is 1 to 7.
	 */
	protected abstract void actionLogLevel();

	//
	// CHECK BOXES
	//
	protected abstract void actionIcons();
	/**
	 * Both check box hooks are driven by ActionEvents, which come from user clicks; a programmatic
	 * setSelected fires no ActionEvent and so does not call them.
	 */
	protected abstract void actionNames();

    /**
     * Creates every widget, wires each event source to its hook, and nests the panels into the
     * content pane; it must run exactly once, since a second call would replace every field and
     * add the listeners again.
     */
    private void initComponents()
    {
        // All components are constructed before any is configured, so the listeners and nesting
        // steps below can refer to any field regardless of order.
        this.menuBarTop = new JMenuBar();
        this.menuTorteZa = new JMenu();
        this.menuItemNewGraph = new JMenuItem();
        this.menuItemOpen = new JMenuItem();
        this.menuItemSave = new JMenuItem();
        this.menuItemExit = new JMenuItem();
        this.menuHelp = new JMenu();
        this.menuItemIndex = new JMenuItem();
        this.menuItemAbout = new JMenuItem();
        this.splitPaneHoriz = new JSplitPane();
        this.panelMain = new JPanel();
        this.panelTop = new JPanel();
        this.panelTopLeft = new JPanel();
        this.panelTopRight = new JPanel();
        this.buttonNew = new JButton();
        this.buttonOpen = new JButton();
        this.buttonSave = new JButton();
        this.buttonContextHelp = new JButton();
        this.labelLogo = new JLabel();
        this.panelLeft = new JPanel();
        this.panelCheckBoxes = new JPanel();
        this.checkBoxIcons = new JCheckBox();
        this.checkBoxNames = new JCheckBox();
        this.splitPaneVert = new JSplitPane();
        this.workspacePane = new JDesktopPane();
        this.panelRight = new JPanel();
        this.panelBottom = new JPanel();
        this.tabbedPane = new JTabbedPane();
        this.panelLogMain = new JPanel();
        this.scrollPaneLogMain = new JScrollPane();
        this.textAreaLogMain = new JTextArea();
        this.panelLogCore = new JPanel();
        this.scrollPaneLogCore = new JScrollPane();
        this.textAreaLogCore = new JTextArea();
        this.panelLogOutput = new JPanel();
        this.scrollPaneLogOutput = new JScrollPane();
        this.textAreaLogOutput = new JTextArea();
        this.panelLogError = new JPanel();
        this.scrollPaneLogError = new JScrollPane();
        this.textAreaLogError = new JTextArea();
        this.panelBottomRight = new JPanel();
        this.buttonClearLog = new JButton();
        this.sliderLogLevel = new JSlider();

        // JFrame's default close operation, HIDE_ON_CLOSE, is not changed here, so the window is
        // still hidden after actionExit returns unless the subclass changes that behaviour.
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                actionExit();
            }
        });

        // ComponentAdapter lets only the moved and resized callbacks be overridden; shown and
        // hidden events reach no hook.
        this.addComponentListener(new ComponentAdapter() {
            public void componentMoved(ComponentEvent evt) {
                actionMoved();
            }

            public void componentResized(ComponentEvent evt) {
                actionResized();
            }
        });

        Container contentPane = this.getContentPane();
        contentPane.setLayout(new BorderLayout());

        // Menu and widget texts come from Messages by key; the NOI18N markers only tell tooling
        // not to flag the literals.
        this.menuTorteZa.setText(Messages.getString("TorteZaFrameBase.0")); // NOI18N
        this.menuTorteZa.setMnemonic('F');
        this.menuItemNewGraph.setText(Messages.getString("TorteZaFrameBase.1")); // NOI18N
        // The char 'N' widens to int 78, which selects getKeyStroke(int keyCode, int modifiers);
        // 78 equals KeyEvent.VK_N, so this binds the platform menu shortcut key plus N.
        this.menuItemNewGraph.setAccelerator(KeyStroke.getKeyStroke('N', Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        this.menuItemNewGraph.setMnemonic('N');
        this.menuItemNewGraph.addActionListener(
			new ActionListener() {
				public void actionPerformed(final ActionEvent evt) {
				actionNewGraph();
			}
		});

        this.menuTorteZa.add(this.menuItemNewGraph);
        this.menuItemOpen.setText(Messages.getString("TorteZaFrameBase.3")); // NOI18N
        this.menuItemOpen.setAccelerator(KeyStroke.getKeyStroke('O', Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        this.menuItemOpen.setMnemonic('O');
        this.menuItemOpen.addActionListener(
			new ActionListener() {
				public void actionPerformed(final ActionEvent evt) {
				actionOpen();
			}
		});

        this.menuTorteZa.add(this.menuItemOpen);
        // Separators split the menu into new/open, save and exit groups.
        this.menuTorteZa.addSeparator();
        this.menuItemSave.setText(Messages.getString("TorteZaFrameBase.4")); // NOI18N
        this.menuItemSave.setAccelerator(KeyStroke.getKeyStroke('S', Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        this.menuItemSave.setMnemonic('S');
        this.menuItemSave.addActionListener(
			new ActionListener() {
				public void actionPerformed(final ActionEvent evt) {
				actionSave();
			}
		});

        this.menuTorteZa.add(this.menuItemSave);
        this.menuTorteZa.addSeparator();
        this.menuItemExit.setText(Messages.getString("TorteZaFrameBase.5")); // NOI18N
        // Exit has a mnemonic but no accelerator, unlike the three items above.
        this.menuItemExit.setMnemonic('X');
        this.menuItemExit.addActionListener(
			new ActionListener() {
				public void actionPerformed(final ActionEvent evt) {
				actionExit();
			}
		});

        this.menuTorteZa.add(this.menuItemExit);
        this.menuBarTop.add(this.menuTorteZa);
        this.menuHelp.setText(Messages.getString("TorteZaFrameBase.11")); // NOI18N
        this.menuHelp.setMnemonic('H');
        this.menuItemIndex.setText(Messages.getString("TorteZaFrameBase.12")); // NOI18N
        this.menuHelp.add(this.menuItemIndex);
        this.menuHelp.addSeparator();
        this.menuItemAbout.setText(Messages.getString("TorteZaFrameBase.14")); // NOI18N
        this.menuItemAbout.addActionListener(
			new ActionListener() {
				public void actionPerformed(final ActionEvent evt) {
				actionAbout();
			}
		});

        this.menuHelp.add(this.menuItemAbout);
        this.menuBarTop.add(this.menuHelp);
        this.setJMenuBar(this.menuBarTop);
        // VERTICAL_SPLIT stacks panelMain above panelBottom; a resize weight of 1.0 gives all
        // extra height to the top, so the log strip keeps its size when the window grows.
        this.splitPaneHoriz.setOrientation(JSplitPane.VERTICAL_SPLIT);
        this.splitPaneHoriz.setOneTouchExpandable(true);
        this.splitPaneHoriz.setResizeWeight(1.0);
        this.splitPaneHoriz.setContinuousLayout(true);
        this.panelMain.setLayout(new BorderLayout());
        this.panelTop.setLayout(new BorderLayout());
        // Non-opaque so that panelTop's background shows behind the toolbar buttons.
        this.panelTopLeft.setOpaque(false);
        this.panelTopLeft.setLayout(new FlowLayout(FlowLayout.LEFT));
        this.buttonNew.setToolTipText(Messages.getString("TorteZaFrameBase.16")); // NOI18N
        // getResource returns null when the icon is not on the classpath, and ImageIcon then
        // throws a NullPointerException, so a missing icon stops the frame from being built.
        this.buttonNew.setIcon(new ImageIcon(getClass().getResource("/Icons/filenew.png"))); // NOI18N
        // No text is set on the toolbar buttons, so these position settings only take effect if a
        // subclass adds text.
        this.buttonNew.setHorizontalTextPosition(SwingConstants.CENTER);
        this.buttonNew.setVerticalTextPosition(SwingConstants.BOTTOM);
        this.buttonNew.setMnemonic('N');
        this.buttonNew.setIconTextGap(2);
        this.buttonNew.addActionListener(
			new ActionListener() {
				public void actionPerformed(final ActionEvent evt) {
				actionNewGraph();
			}
		});

        this.panelTopLeft.add(this.buttonNew);
        this.buttonOpen.setToolTipText(Messages.getString("TorteZaFrameBase.18")); // NOI18N
        this.buttonOpen.setIcon(new ImageIcon(getClass().getResource("/Icons/fileopen.png"))); // NOI18N
        this.buttonOpen.setVerticalTextPosition(SwingConstants.BOTTOM);
        this.buttonOpen.setHorizontalTextPosition(SwingConstants.CENTER);
        this.buttonOpen.setMnemonic('O');
        this.buttonOpen.setIconTextGap(2);
        this.buttonOpen.addActionListener(
			new ActionListener() {
				public void actionPerformed(final ActionEvent evt) {
				actionOpen();
			}
		});

        this.panelTopLeft.add(this.buttonOpen);
        this.buttonSave.setToolTipText(Messages.getString("TorteZaFrameBase.20")); // NOI18N
        this.buttonSave.setIcon(new ImageIcon(getClass().getResource("/Icons/filesave.png"))); // NOI18N
        this.buttonSave.setVerticalTextPosition(SwingConstants.BOTTOM);
        this.buttonSave.setHorizontalTextPosition(SwingConstants.CENTER);
        this.buttonSave.setMnemonic('S');
        this.buttonSave.setIconTextGap(2);
        this.buttonSave.addActionListener(
			new ActionListener() {
				public void actionPerformed(final ActionEvent evt) {
				actionSave();
			}
		});

        this.panelTopLeft.add(this.buttonSave);
        this.buttonContextHelp.setToolTipText(Messages.getString("TorteZaFrameBase.31")); // NOI18N
        this.buttonContextHelp.setIcon(new ImageIcon(getClass().getResource("/Icons/help.png"))); // NOI18N
        this.buttonContextHelp.setVerticalTextPosition(SwingConstants.BOTTOM);
        this.buttonContextHelp.setHorizontalTextPosition(SwingConstants.CENTER);
        this.buttonContextHelp.setMnemonic('A');
        this.buttonContextHelp.setIconTextGap(2);
        this.buttonContextHelp.addActionListener(
			new ActionListener() {
				public void actionPerformed(final ActionEvent evt) {
				// Only context help passes the event on, so its implementation can inspect the
				// event's source or modifiers.
				actionContextHelp(evt);
			}
		});

        this.panelTopLeft.add(this.buttonContextHelp);
        this.panelTop.add(this.panelTopLeft, BorderLayout.WEST);
        this.panelTopRight.setOpaque(false);
        this.panelTopRight.setLayout(new FlowLayout(FlowLayout.LEFT));
        this.labelLogo.setIcon(new ImageIcon(getClass().getResource("/Icons/logo.png"))); // NOI18N
        this.labelLogo.setBorder(new BevelBorder(BevelBorder.LOWERED));
        this.labelLogo.setBackground(Color.white);
        // JLabel is non-opaque by default; without this the white background would not be painted
        // behind the logo.
        this.labelLogo.setOpaque(true);
        this.panelTopRight.add(this.labelLogo);
        this.panelTop.add(this.panelTopRight, BorderLayout.EAST);
        this.panelMain.add(this.panelTop, BorderLayout.NORTH);
        // splitPaneVert keeps the default horizontal orientation, with panelLeft on the left and
        // the workspace on the right.
        this.splitPaneVert.setContinuousLayout(true);
        this.splitPaneVert.setOneTouchExpandable(true);
        this.panelLeft.setLayout(new BorderLayout());
        this.panelCheckBoxes.setLayout(new FlowLayout());
        this.checkBoxIcons.setText(Messages.getString("TorteZaFrameBase.40")); // NOI18N
        this.checkBoxIcons.addActionListener(
			new ActionListener() {
				public void actionPerformed(final ActionEvent evt) {
				actionIcons();
			}
		});

        this.panelCheckBoxes.add(this.checkBoxIcons);
        this.checkBoxNames.setText(Messages.getString("TorteZaFrameBase.41")); // NOI18N
        this.checkBoxNames.addActionListener(
			new ActionListener() {
				public void actionPerformed(final ActionEvent evt) {
				actionNames();
			}
		});

        this.panelCheckBoxes.add(this.checkBoxNames);
        // The check boxes take panelLeft's SOUTH slot, which leaves CENTER free for a subclass to
        // fill.
        this.panelLeft.add(this.panelCheckBoxes, BorderLayout.SOUTH);
        this.splitPaneVert.setLeftComponent(this.panelLeft);
        // The JDesktopPane is the area where internal frames can be placed.
        this.workspacePane.setBorder(LineBorder.createBlackLineBorder());
        this.workspacePane.setBackground(Color.GRAY);
        this.workspacePane.setAutoscrolls(true);
        this.splitPaneVert.setRightComponent(this.workspacePane);
        this.panelMain.add(this.splitPaneVert, BorderLayout.CENTER);
        // GridLayout(1, 0) means one row with any number of columns; the panel is empty here, so
        // the EAST slot has no width until children are added.
        this.panelRight.setLayout(new GridLayout(1, 0));
        this.panelMain.add(this.panelRight, BorderLayout.EAST);
        this.splitPaneHoriz.setTopComponent(this.panelMain);
        // The preferred height of 150 sets the initial size of the log strip.
        this.panelBottom.setPreferredSize(new Dimension(100, 150));
        this.panelBottom.setLayout(new BorderLayout(10, 0));
        // Clicking a tab then leaves keyboard focus where it was.
        this.tabbedPane.setRequestFocusEnabled(false);
        // The listener is registered before the tabs are added, and the first addTab moves the
        // selection from -1 to 0, which fires stateChanged; actionTab therefore runs during
        // construction, before subclass fields are set.
        this.tabbedPane.addChangeListener(
			new ChangeListener() {
				public void stateChanged(final ChangeEvent evt) {
				actionTab();
			}
		});

        this.panelLogMain.setLayout(new BorderLayout());
        this.scrollPaneLogMain.setViewportView(this.textAreaLogMain);
        this.panelLogMain.add(this.scrollPaneLogMain, BorderLayout.CENTER);
        // Tabs are indexed in the order added: 0 main, 1 core, 2 output, 3 error.
        this.tabbedPane.addTab(Messages.getString("TorteZaFrameBase.34"), this.panelLogMain); // NOI18N
        this.panelLogCore.setLayout(new BorderLayout());
        this.scrollPaneLogCore.setViewportView(this.textAreaLogCore);
        this.panelLogCore.add(this.scrollPaneLogCore, BorderLayout.CENTER);
        this.tabbedPane.addTab(Messages.getString("TorteZaFrameBase.35"), this.panelLogCore); // NOI18N
        this.panelLogOutput.setLayout(new BorderLayout());
        this.scrollPaneLogOutput.setViewportView(this.textAreaLogOutput);
        this.panelLogOutput.add(this.scrollPaneLogOutput, BorderLayout.CENTER);
        this.tabbedPane.addTab(Messages.getString("TorteZaFrameBase.36"), this.panelLogOutput); // NOI18N
        this.panelLogError.setLayout(new BorderLayout());
        this.scrollPaneLogError.setViewportView(this.textAreaLogError);
        this.panelLogError.add(this.scrollPaneLogError, BorderLayout.CENTER);
        this.tabbedPane.addTab(Messages.getString("TorteZaFrameBase.39"), this.panelLogError); // NOI18N
        this.panelBottom.add(this.tabbedPane, BorderLayout.CENTER);
        // The vertical gap of 5 separates the slider from the clear button.
        this.panelBottomRight.setLayout(new BorderLayout(0, 5));
        this.buttonClearLog.setText(Messages.getString("TorteZaFrameBase.37")); // NOI18N
        this.buttonClearLog.addActionListener(
			new ActionListener() {
				public void actionPerformed(final ActionEvent evt) {
				actionClearLog();
			}
		});

        this.panelBottomRight.add(this.buttonClearLog, BorderLayout.SOUTH);
        this.sliderLogLevel.setOrientation(SwingConstants.VERTICAL);
        // The default model is 0..100 with value 50; setMaximum(7) clamps the value to 7, and
        // setMinimum(1) leaves it there, so the slider starts at 7.
        this.sliderLogLevel.setMaximum(7);
        this.sliderLogLevel.setMinorTickSpacing(1);
        this.sliderLogLevel.setMajorTickSpacing(1);
        this.sliderLogLevel.setSnapToTicks(true);
        this.sliderLogLevel.setPaintTicks(true);
        this.sliderLogLevel.setToolTipText(Messages.getString("TorteZaFrameBase.38")); // NOI18N
        this.sliderLogLevel.setMinimum(1);
        // With a major tick spacing of 1, labels are painted for each level from 1 to 7.
        this.sliderLogLevel.setPaintLabels(true);
        // The listener is added after the range setters, so those adjustments do not call
        // actionLogLevel.
        this.sliderLogLevel.addChangeListener(
			new ChangeListener() {
				public void stateChanged(final ChangeEvent evt) {
				actionLogLevel();
			}
		});

        this.panelBottomRight.add(this.sliderLogLevel, BorderLayout.CENTER);
        this.panelBottom.add(this.panelBottomRight, BorderLayout.EAST);
        this.splitPaneHoriz.setBottomComponent(this.panelBottom);
        // Only the outer split pane sits in the content pane; all other panels are nested inside
        // it.
        contentPane.add(this.splitPaneHoriz, BorderLayout.CENTER);
    }

    // Variables declaration
    protected JPanel panelTopLeft;
    /**
     * Every widget is protected rather than private so that subclass hooks can read and change it,
     * for example the selection of the check boxes.
     */
    protected JPanel panelCheckBoxes;
    protected JPanel panelTopRight;
    protected JCheckBox checkBoxIcons;
    protected JCheckBox checkBoxNames;
    protected JSplitPane splitPaneHoriz;
    protected JMenuBar menuBarTop;
    protected JPanel panelTop;
    protected JMenuItem menuItemOpen;
    protected JMenu menuTorteZa;
    protected JMenuItem menuItemSave;
    protected JMenuItem menuItemNewGraph;
    protected JPanel panelMain;
    protected JMenuItem menuItemAbout;
    protected JPanel panelRight;
    protected JButton buttonNew;
    protected JButton buttonOpen;
    protected JPanel panelLogError;
    protected JButton buttonSave;
    protected JScrollPane scrollPaneLogMain;
    protected JPanel panelLogOutput;
    /**
     * The four text areas hold the log tabs' contents, each wrapped in its own scroll pane and
     * panel.
     */
    protected JTextArea textAreaLogMain;
    protected JScrollPane scrollPaneLogError;
    protected JPanel panelLogMain;
    protected JTextArea textAreaLogError;
    protected JPanel panelBottomRight;
    protected JButton buttonContextHelp;
    protected JMenu menuHelp;
    protected JMenuItem menuItemExit;
    protected JScrollPane scrollPaneLogCore;
    protected JPanel panelBottom;
    protected JTextArea textAreaLogCore;
    protected JTextArea textAreaLogOutput;
    protected JLabel labelLogo;
    /**
     * Holds the workspace on the right side of splitPaneVert.
     */
    protected JDesktopPane workspacePane;
    protected JScrollPane scrollPaneLogOutput;
    protected JMenuItem menuItemIndex;
    protected JPanel panelLeft;
    protected JPanel panelLogCore;
    protected JTabbedPane tabbedPane;
    protected JButton buttonClearLog;
    protected JSplitPane splitPaneVert;
    /**
     * Its value is kept between 1 and 7 with snapping to whole ticks.
     */
    protected JSlider sliderLogLevel;
    // End of variables declaration
}
