/*
 * Builds the layout and event wiring of the About dialog, leaving content and button behaviour to
 * a subclass through three abstract action methods. The constructor creates the widgets in
 * initComponents, then places the dialog where the user last moved it, using the ABOUT_X and
 * ABOUT_Y keys in the application preferences. A listener writes those keys back on every move.
 * The widgets are protected so that the subclass can fill the labels and put tables into the two
 * scroll panes after this constructor returns.
 */
package torteza.ide;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.BevelBorder;

import se.datadosen.component.RiverLayout;

import torteza.Preferences;

public abstract class AboutDialogBase extends JDialog
{
    private static final long serialVersionUID = 2556233144193731616L;

    /**
     * Position used the first time, before any move has stored ABOUT_X and ABOUT_Y.
     */
    private static final int DEFAULT_ABOUT_X = 200;
    private static final int DEFAULT_ABOUT_Y = 200;

    protected JLabel labelLogo;
    protected JLabel labelVersion;
    protected JLabel labelLogo2;
    protected JLabel labelLicense;
    protected JLabel labelInfo;
    protected JLabel labelConverters;
    protected JLabel labelLibraries;
    protected JScrollPane scrollPaneConverters;
    protected JScrollPane scrollPaneLibraries;
    protected JButton buttonDone;
    protected JButton buttonInstallLicense;
    protected JButton buttonUninstallLicense;
    protected JPanel panelMain;
    protected JPanel panelBottom;

    //-------------------------------------------------------------------------
    //  AboutDialogBase(Frame)
    //-------------------------------------------------------------------------
    public AboutDialogBase(Frame owner)
    {
        // initComponents runs here, before the subclass constructor body, so the protected widgets
        // exist by the time the subclass fills them.
        super(owner);
        initComponents();

        // Set preferences
        setLocation(Preferences.getPreferences().getInt("ABOUT_X", DEFAULT_ABOUT_X), 
            Preferences.getPreferences().getInt("ABOUT_Y", DEFAULT_ABOUT_Y));
        // The preferred size is set before pack, so the dialog opens at 600 by 500 whatever its
        // contents ask for.
        setPreferredSize(new Dimension(600, 500));
        pack();
    }

    //-------------------------------------------------------------------------
    //  initComponents()
    //-------------------------------------------------------------------------
    private void initComponents()
    {
        labelLogo = new JLabel();
        labelVersion = new JLabel();
        labelLogo2 = new JLabel();
        labelLicense = new JLabel();
        labelInfo = new JLabel();
        labelConverters = new JLabel();
        labelLibraries = new JLabel();
        scrollPaneConverters = new JScrollPane();
        scrollPaneLibraries = new JScrollPane();
        buttonDone = new JButton();
        buttonInstallLicense = new JButton();
        buttonUninstallLicense = new JButton();
        panelBottom = new JPanel();
        panelMain = new JPanel();

        // Panel
        setModal(true);
        setResizable(false);
        setTitle("About");
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        // The leading slash resolves the logo from the classpath root rather than this package.
        labelLogo.setIcon(new ImageIcon(getClass().getResource("/Icons/logo.png")));
        labelLogo.setBorder(new BevelBorder(BevelBorder.LOWERED));
        labelLogo.setBackground(Color.white);
        labelLogo.setOpaque(true);
        labelVersion.setFont(new Font("SansSerif", Font.BOLD, 12));
        labelLogo2.setBorder(new BevelBorder(BevelBorder.LOWERED));
        labelLogo2.setBackground(Color.white);
        labelLogo2.setOpaque(true);
        labelLicense.setFont(new Font("SansSerif", Font.BOLD, 12));
        labelInfo.setFont(new Font("SansSerif", Font.PLAIN, 12));
        labelConverters.setText("Converters:");
        labelConverters.setFont(new Font("SansSerif", Font.PLAIN, 12));
        // The converter pane gets a fixed small preferred height, while the library pane below
        // gets the remaining height through vfill.
        scrollPaneConverters.setPreferredSize(new Dimension(100, 80));
        labelLibraries.setText("Libraries:");
        labelLibraries.setFont(new Font("SansSerif", Font.PLAIN, 12));


        // In RiverLayout constraints, "p" starts a new paragraph row, "tab" aligns to a tab stop,
        // "hfill" and "vfill" stretch the component, and "right" pushes the second logo to the
        // right edge.
        panelMain.setLayout(new RiverLayout());
        panelMain.add("p left",           labelLogo);
        panelMain.add("tab hfill",        labelVersion);
        panelMain.add("right",            labelLogo2);
        panelMain.add("p left hfill",     labelLicense);
        panelMain.add("p left hfill",     labelInfo);
        panelMain.add("p left hfill",     labelConverters);
        panelMain.add("p left hfill",     scrollPaneConverters);
        panelMain.add("p left hfill",     labelLibraries);
        panelMain.add("p left hfill vfill", scrollPaneLibraries);

        // Panel - Button
        buttonInstallLicense.setText("Install / View License");
        buttonInstallLicense.setMnemonic('I');
        // Each button only forwards to an abstract action, so its behaviour is defined entirely by
        // the subclass.
        buttonInstallLicense.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { actionInstallLicense(); }
        });
        buttonUninstallLicense.setText("Uninstall License");
        buttonUninstallLicense.setMnemonic('U');
        buttonUninstallLicense.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { actionUninstallLicense(); }
        });
        buttonDone.setText("Done");
        buttonDone.setMnemonic('O');
        buttonDone.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { actionDone(); }
        });

        panelBottom.setLayout(new FlowLayout());
        panelBottom.add(buttonInstallLicense);
        panelBottom.add(buttonUninstallLicense);
        panelBottom.add(buttonDone);

        // About dialog
        add(panelMain, BorderLayout.CENTER);
        add(panelBottom, BorderLayout.SOUTH);

        // Every move stores the new position, so the next About dialog opens where this one was
        // left.
        addComponentListener(new ComponentAdapter() {
            public void componentMoved(ComponentEvent e) { actionMoved(); }
        });
    }

    //-------------------------------------------------------------------------
    //  actionMoved()
    //-------------------------------------------------------------------------
    private void actionMoved()
    {
        Preferences.getPreferences().putInt("ABOUT_X", getX());
        Preferences.getPreferences().putInt("ABOUT_Y", getY());
    }

    //-------------------------------------------------------------------------
    //  actionDone()
    //-------------------------------------------------------------------------
    protected abstract void actionDone();

    //-------------------------------------------------------------------------
    //  actionInstallLicense()
    //-------------------------------------------------------------------------
    protected abstract void actionInstallLicense();

    //-------------------------------------------------------------------------
    //  actionUninstallLicense()
    //-------------------------------------------------------------------------
    protected abstract void actionUninstallLicense();
}
