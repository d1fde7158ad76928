/*
 * Shows an undecorated, centered progress window with a logo, a progress bar and the name of the
 * current job. The constructor sizes the bar for the expected number of jobs. Each jobStart
 * advances the bar by one and shows the job name, and allDone fills the bar and shows "Done.". run
 * only makes the frame visible, so it can be handed to a thread or an event queue as a Runnable.
 * The update methods are synchronized on the frame.
 */
package torteza.ide;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;

//-----------------------------------------------------------------------------
//  ProgressFrame
//-----------------------------------------------------------------------------
public class ProgressFrame extends JFrame implements Runnable
{
    //-------------------------------------------------------------------------
    //  SerialversionUID
    //-------------------------------------------------------------------------
    private static final long serialVersionUID = -1189130517854577623L;

    //-------------------------------------------------------------------------
    //  Swing Members
    //-------------------------------------------------------------------------
    protected JProgressBar progressBar;
    /**
     * Shows the name of the job passed to the latest jobStart, or "Done." after allDone.
     */
    protected JLabel labelJob;
    protected JLabel labelLogo;
    protected JPanel panelMain;
    protected JPanel panelInfo;

    //-------------------------------------------------------------------------
    //  ProgressFrame(String,int)
    // 
    //  Constructor.
    // 
    //  @param jobs Jobs.
    //-------------------------------------------------------------------------
    public ProgressFrame(String title, int jobs)
    {
        initComponents();

        // The window icon comes from a classpath-root resource, which must exist.
        setIconImage(new ImageIcon(getClass().getResource("/Icons/logo-small.png")).getImage());

        setUndecorated(true);
        setTitle(title);
        // Closing from the system is ignored, so the window stays until the owning code disposes
        // of it.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        // pack must run before centering, because getSize is only meaningful once the frame has
        // been laid out.
        pack();

        // Center
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = getSize();
        // Centers the frame. A 1280 by 1024 screen and a 400 by 200 frame give the location (440,
        // 412).
        setLocation(screenSize.width / 2 - frameSize.width / 2, screenSize.height / 2 - frameSize.height / 2);

        // Init progress bar
        progressBar.setMinimum(1);
        // The range is 1 to jobs + 2. With 3 jobs the maximum is 5, three jobStart calls reach 4,
        // and allDone jumps to 5.
        progressBar.setMaximum(jobs + 2);
        // JProgressBar clamps values below the minimum, so the bar starts at 1, the empty
        // position.
        progressBar.setValue(-1);
    }

    //-------------------------------------------------------------------------
    //  initComponents()
    // 
    //  Initializes main GUI.
    //-------------------------------------------------------------------------
    private void initComponents()
    {
        panelMain = new JPanel();
        panelInfo = new JPanel();
        progressBar = new JProgressBar();
        progressBar.setPreferredSize(new Dimension(300, 30));
        labelJob = new JLabel();
        labelJob.setFont(new Font("SansSerif", Font.PLAIN, 12));
        labelLogo = new JLabel();
        labelLogo.setIcon(new ImageIcon(getClass().getResource("/Icons/logo.png")));
        labelLogo.setBorder(LineBorder.createBlackLineBorder());
        labelLogo.setBackground(Color.white);
        labelLogo.setOpaque(true);

        // Stacks the progress bar above the job label in two equal rows.
        panelInfo.setLayout(new GridLayout(2, 1, 10, 10));
        panelInfo.add(progressBar);
        panelInfo.add(labelJob);

        panelMain.setLayout(new BorderLayout(5, 5));
        panelMain.setBorder(new CompoundBorder(BorderFactory.createLineBorder(Color.BLACK, 3), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        panelMain.add(panelInfo, BorderLayout.CENTER);
        panelMain.add(labelLogo, BorderLayout.WEST);

        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout(5, 5));
        contentPane.add(panelMain, BorderLayout.CENTER);
    }

    //-------------------------------------------------------------------------
    //  jobStart(String)
    // 
    //  Starts a job.
    // 
    //  @param jobName Job name.
    //-------------------------------------------------------------------------
    public synchronized void jobStart(String jobName)
    {
        // A value past the maximum is clamped, so extra jobStart calls leave the bar full.
        progressBar.setValue(progressBar.getValue() + 1);
        labelJob.setText(jobName);
        repaint();
    }

    //-------------------------------------------------------------------------
    //  allDone()
    // 
    //  Ends all jobs.
    //-------------------------------------------------------------------------
    public synchronized void allDone()
    {
        labelJob.setText("Done.");
        // Fills the bar however many jobs were actually started.
        progressBar.setValue(progressBar.getMaximum());
        repaint();
    }

    //-------------------------------------------------------------------------
    //  run()
    // 
    //  Shows the frame.
    //-------------------------------------------------------------------------
    public void run()
    {
        setVisible(true);
    }
}
