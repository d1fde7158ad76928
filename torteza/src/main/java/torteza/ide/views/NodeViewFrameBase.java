/*
 * Builds the shell of a node editor as an internal frame: a top bar with Rename, Description and
 * Copy buttons, a bottom bar with Ok, Apply and Cancel, and a scrollable configuration panel in
 * the center. Each button, and the frame's closing event, only forwards to an abstract action
 * method, so all behavior comes from the subclass. The subclass fills the protected panelConfig
 * with its own rows after this constructor has run.
 */
package torteza.ide.views;

import com.jgoodies.forms.factories.Borders;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import se.datadosen.component.RiverLayout;

/**
 * Base class of a Node Viewer
 * It provides the base structure of a NodeViewer and is extended by NodeViewFrame
 * 
 */
public abstract class NodeViewFrameBase extends JInternalFrame {

	private static final long serialVersionUID = -7905950063342043554L;
	
	protected JPanel panelTop;
	protected JPanel panelTopLeft;
	
	protected JButton buttonRename;
	protected JButton buttonChangeDescription;
	protected JButton buttonCopy;

	protected JPanel panelBottom;
	
	protected JButton okButton;
	protected JButton applyButton;
	protected JButton cancelButton;

	protected JScrollPane scrollPane;
	/**
	 * Laid out by RiverLayout, so each child is added with a constraint string such as "p left" or
	 * "tab hfill", which starts a new row or aligns to a tab stop.
	 */
	protected JPanel panelConfig;
	
	/**
	 * Runs before any subclass constructor body, so every protected component already exists when
	 * subclass code uses it.
	 */
	public NodeViewFrameBase() {
		initComponents();
	}
	
	private void initComponents() {
		panelTop = new JPanel();
		panelTopLeft = new JPanel();
		buttonRename = new JButton();
		buttonChangeDescription = new JButton();
		buttonCopy = new JButton();
		panelBottom = new JPanel();
		applyButton = new JButton();
		okButton = new JButton();
		cancelButton = new JButton();
		scrollPane = new JScrollPane();
		// PanelConfig tracks the viewport's width, and its height while the viewport is taller
		// than the rows, so it is stretched to fill the viewport. The hfill and vfill row
		// constraints rely on this; taller rows scroll.
		panelConfig = new PanelConfig();

		setVisible(true);
		setIconifiable(true);
		setMaximizable(true);
		setResizable(true);
		setClosable(true);
		
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		
		// The close box only notifies actionClose; the frame's default close operation still
		// applies, so a subclass that wants the sole say over closing must set it to do nothing.
		addInternalFrameListener(new InternalFrameAdapter() {
			public void internalFrameClosing(InternalFrameEvent e) {
				actionClose();
			}
		});

		panelTop.setLayout(new BorderLayout());
		
		panelTopLeft.setLayout(new FlowLayout(FlowLayout.LEFT));
		
		buttonRename.setText("Rename");
		buttonRename.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionRename();
			}
		});
		panelTopLeft.add(buttonRename);

		buttonChangeDescription.setText("Description");
		buttonChangeDescription.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionChangeDescription();
			}
		});
		panelTopLeft.add(buttonChangeDescription);

		buttonCopy.setText("Copy");
		buttonCopy.setToolTipText("Copies the node to the clipboard, so it can be pasted on other networks or to the User library.");
		buttonCopy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionCopy();
			}
		});
		panelTopLeft.add(buttonCopy);
		
		// WEST keeps the three buttons at their preferred width on the left instead of stretching
		// them across the frame.
		panelTop.add(panelTopLeft,BorderLayout.WEST);
		
		contentPane.add(panelTop, BorderLayout.NORTH);

		panelBottom.setBorder(Borders.BUTTON_BAR_GAP_BORDER);
		panelBottom.setLayout(new FlowLayout());

		okButton.setText("Ok");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionOk();
			}
		});
		panelBottom.add(okButton);

		applyButton.setText("Apply");
		applyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionApply();
			}
		});
		panelBottom.add(applyButton);
		
		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionCancel();
			}
		});
		panelBottom.add(cancelButton);

		contentPane.add(panelBottom, BorderLayout.SOUTH);


		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		panelConfig.setLayout(new RiverLayout());
		scrollPane.setViewportView(panelConfig);
		contentPane.add(scrollPane, BorderLayout.CENTER);		
	}


	/**
	 * None of these actions has a base behavior; each is reached from exactly one button listener
	 * or from the closing event.
	 */
	abstract protected void actionOk();
	
	abstract protected void actionApply();
	
	abstract protected void actionCancel();

	abstract protected void actionClose();
	
	abstract protected void actionRename();

	abstract protected void actionChangeDescription();

	abstract protected void actionCopy();

	
	/**
	 * Implements Scrollable so the scroll pane asks this panel how to size it inside the viewport
	 * instead of always using its preferred size.
	 */
	private class PanelConfig extends JPanel implements Scrollable {

		private static final long serialVersionUID = 3538338920361968981L;

		PanelConfig() {
			super();
		}
		
		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}
		
		public boolean getScrollableTracksViewportHeight() {
			// The parent here is the viewport. For example, with a viewport 300 high and rows
			// needing 200, this returns true and the panel is stretched to 300; with rows needing
			// 500 it returns false, the panel stays 500 high and the vertical scrollbar appears.
			return getParent().getHeight() > getPreferredSize().height;
		}
		
		public boolean getScrollableTracksViewportWidth() {
			// Always following the viewport width means the horizontal scrollbar is never needed;
			// rows are squeezed to the visible width instead.
			return true;
		}
		
		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
			// Arrow clicks and wheel steps move 5 pixels and page clicks move 40, whatever the
			// orientation or direction.
			return 5;
		}
		
		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
			return 40;
		}
		
	}
	
}
