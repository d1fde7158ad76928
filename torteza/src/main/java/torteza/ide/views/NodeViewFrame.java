package torteza.ide.views;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.TransferHandler;

import torteza.core.CoreUtil;
import torteza.core.Node;
import torteza.core.NodeConfiguration;
import torteza.core.Saveable;
import torteza.core.events.NodeConfigurationEvent;
import torteza.core.events.NodeEvent;
import torteza.core.listeners.NodeConfigurationListener;
import torteza.core.listeners.NodeListener;
import torteza.ide.Chooser;
import torteza.ide.filefilters.NodeFileFilter;
import torteza.ide.transferables.NodeTransferable;

/**
 * A Viewer for a Node
 * The Viewer represents a Node's configuration in a GUI form, so it can be modified
 * 
 */
public class NodeViewFrame extends NodeViewFrameBase implements NodeListener, NodeConfigurationListener, SaveableView {
	
	private static final long serialVersionUID = 2446161120999914464L;

	/**
	 * x-offset where new node viewers are shown
	 */
	private static final int WINDOW_OFFSET_X = 40;

	/** 
	 * y-offset where new node viewers are shown
	 */
	private static final int WINDOW_OFFSET_Y = 40;
	
	/**
	 * The Node the Viewer is linked with
	 */
	private Node node;
	
	/**
	 * Creates a Viewer and optionally links it with a node
	 * 
	 * @param node Optional Node to link with
	 */
	public NodeViewFrame(Node node) {
		super();
		// pad the window
		setLocation(WINDOW_OFFSET_X, WINDOW_OFFSET_Y);
		// default size
		setPreferredSize(new Dimension(500,400));
		// handle close events ourselves
		setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
		// pack and show
		pack();
		// The frame is shown before any node is linked. Without a node the configuration panel
		// stays empty.
		setVisible(true);
		// support copying to clipboard
		setTransferHandler(NodeViewFrameTransferHandler.getInstance());
		// link node
		if (node != null)
			setNode(node);
	}
	
	/**
	 * Creates a Viewer without a linked node
	 */
	public NodeViewFrame() {
		this(null);
	}

	/**
	 * stores a node
	 * links listeners
	 * triggers UI refresh
	 * 
	 * @param node
	 */
	public void setNode(Node node) {
		// create view
		setTitle(node.getName());
		if (node.getIconUrl() != null)
			setFrameIcon(new ImageIcon(node.getIconUrl()));
		
		// unregister from any node
		if (this.node != null)
			this.node.removeNodeListener(this);
		if (this.node != null)
			this.node.getConfiguration().removeListener(this);
		
		// register with node
		this.node = node;
		this.node.addNodeListener(this);
		this.node.getConfiguration().addListener(this);
		
		// build UI
		loadNodeConfiguration();
		
		// update UI
		repaint();
	}
	
	/**
	 * 
	 * @return the linked Node
	 */
	public Node getNode() {
		return node;
	}
	
	/**
	 * build the configuration panel from the NodeConfiguration
	 */
	private void loadNodeConfiguration() {
		// get NodeConfiguration
		NodeConfiguration nodeConfiguration = node.getConfiguration();
		
		// clear existing components
		panelConfig.removeAll();
		
		// build components for NodeConfiguration
		for (String key : nodeConfiguration.getKeys()) {
			Class valueClass = nodeConfiguration.getValueClass(key);
			Object[] choices = nodeConfiguration.getChoices(key);
			boolean multiline = nodeConfiguration.isMultiLine(key);
			
			
			// key
			JLabel jKey = new JLabel();
			// saveNodeConfiguration reads the key back from the label's name, not from its text.
			jKey.setName(key); // key is the identifier for later use
			jKey.setText(key);
			// value
			JComponent jValue;
			String keyConstraints, valueConstraints;
			// This branch order must stay in step with saveNodeConfiguration, which casts each
			// value component by the same tests. Enumerated numbers are tested before generic
			// numbers, and keys of other types get no row.
			if (Number.class.isAssignableFrom(valueClass) && (choices != null)) { // enumerate number
				jValue = new JComboBox(choices);
				((JComboBox)jValue).setEditable(false);
				((JComboBox)jValue).setSelectedIndex(nodeConfiguration.getNumber(key).intValue());
				keyConstraints = "p left";
				valueConstraints = "tab hfill";

			}
			else if (String.class.isAssignableFrom(valueClass) && (!multiline)) { // single-line string
				jValue = new JTextField();
				((JTextField)jValue).setText(nodeConfiguration.getString(key));
				keyConstraints = "p left";
				valueConstraints = "tab hfill";
			}
			else if (String.class.isAssignableFrom(valueClass) && multiline) { // multiline string
				JEditorPane textArea = new JEditorPane();
				textArea.setText(nodeConfiguration.getString(key));
				// The value component is the scroll pane, not the editor, so the save side has to
				// unwrap the viewport view.
				jValue = new JScrollPane();
				((JScrollPane)jValue).setViewportView(textArea); // scroll pane allows for many lines
				keyConstraints = "p left vtop";
				valueConstraints = "tab hfill vfill";
			}
			else if (Number.class.isAssignableFrom(valueClass)) { // generic number
				jValue = new JSpinner(new SpinnerNumberModel(nodeConfiguration.getNumber(key), null, null, 1));
				keyConstraints = "p left";
				valueConstraints = "tab hfill";
			}
			else if (Boolean.class.isAssignableFrom(valueClass)) { // generic boolean
				jValue = new JCheckBox();
				((JCheckBox)jValue).setSelected(nodeConfiguration.getBoolean(key));
				keyConstraints = "p left";
				valueConstraints = "tab hfill";
			}
			else
				continue;
		
			// add components to panel
			panelConfig.add(keyConstraints,jKey);
			panelConfig.add(valueConstraints,jValue);
		}
	}
	
	/**
	 *  store UI into NodeConfiguration
	 */
	protected void saveNodeConfiguration() {
		// get NodeConfiguration
		NodeConfiguration nodeConfiguration = node.getConfiguration();
		
		// get UI values
		Hashtable<String,Object> newConfiguration = new Hashtable<String, Object>();
		
		// Components come in pairs: the key label at an even index and its value component right
		// after it. This holds only because loadNodeConfiguration adds both for a key or, for an
		// unsupported type, neither. The i + 1 bound stops an odd trailing component from being
		// read.
		for (int i = 0; i + 1 < panelConfig.getComponentCount(); i += 2) {
			// get components
			Component jKey = panelConfig.getComponent(i); // key is stored as a name in the Component
			Component jValue = panelConfig.getComponent(i + 1);
			// get key
			String key = jKey.getName();
			// get value
			Class valueClass = nodeConfiguration.getValueClass(key);
			Object[] choices = nodeConfiguration.getChoices(key);
			boolean multiline = nodeConfiguration.isMultiLine(key);
			Object value;
			// The combo's selected index is stored as an Integer, so an enumerated number is saved
			// as a position in its choices.
			if (Number.class.isAssignableFrom(valueClass) && (choices != null)) { // enumerate number
				value = ((JComboBox)jValue).getSelectedIndex();
			}
			else if (String.class.isAssignableFrom(valueClass) && (!multiline)) { // single-line string
				value = ((JTextField)jValue).getText();
			}
			else if (String.class.isAssignableFrom(valueClass) && multiline) { // multiline string
				value = ((JEditorPane)((JScrollPane) jValue).getViewport().getView()).getText();
			}
			else if (Number.class.isAssignableFrom(valueClass)) { // generic number
				// The spinner model keeps the class of the configured number, so an Integer comes
				// back as an Integer.
				value = ((JSpinner) jValue).getValue();
			}
			else if (Boolean.class.isAssignableFrom(valueClass)) { // generic boolean
				value = ((JCheckBox) jValue).isSelected();
			}
			else
				continue;
			newConfiguration.put(key, value);
		}
		
		// update NodeConfiguration
		for (String key : newConfiguration.keySet())
			if (!nodeConfiguration.isValueEqual(key, newConfiguration.get(key)))
				nodeConfiguration.put(key, newConfiguration.get(key));
	}
	
	/**
	 * closes dialog and stores configuration
	 */
	@Override
	protected void actionOk() {
		saveNodeConfiguration();
		dispose();
	}

	@Override
	protected void actionApply() {
		saveNodeConfiguration();
	}

	@Override
	protected void actionCancel() {
		dispose();
	}

	@Override
	public void actionRename() {
		String name = JOptionPane.showInputDialog(this.getTopLevelAncestor(), "Rename Node", node.getName());
		node.setName(name);
	}

	@Override
	public void actionChangeDescription() {
		String description = JOptionPane.showInputDialog(this.getTopLevelAncestor(), "Change Description", node.getDescription());
		node.setDescription(description);
	}

	@Override
	public void actionCopy() {
		Clipboard clipboard = Toolkit.getDefaultToolkit()
        .getSystemClipboard();
		// This frame is the export source. The handler builds the clipboard content from its node.
		getTransferHandler().exportToClipboard(this, clipboard, TransferHandler.COPY);
	}

	@Override
	protected void actionClose() {
		dispose();
	}

	/**
	 * A closed viewer stops following its node.
	 */
	@Override
	public void dispose() {
		if (node != null) {
			node.removeNodeListener(this);
			node.getConfiguration().removeListener(this);
		}
		super.dispose();
	}
	
	public void nodeRenamed(NodeEvent e) {
		// Keeps the title in step with the node's name.
		setTitle(node.getName());
	}

	public void nodeDescriptionChanged(NodeEvent e) { }

	public void nodeAddedPin(NodeEvent e) { }

	public void nodeRemovedPin(NodeEvent e) { }

	public void nodeStarted(NodeEvent e) { }

	public void nodeStopped(NodeEvent e) { }

	public void nodeException(NodeEvent e) { }

	public void nodeExceptionCleared(NodeEvent e) { }

	/**
	 * build the UI again, because the NodeConfiguration changed
	 */
	public void nodeConfigurationChanged(NodeConfigurationEvent e) {
		// Rebuilding throws away any edits in the panel that were not yet applied. revalidate is
		// needed because every component is replaced.
		loadNodeConfiguration();
		revalidate();
		repaint();
	}

	public Saveable getSaveable() {
		return node;
	}

	/**
	 * Closing is never refused.
	 */
	public boolean isCloseOk() {
		return true;
	}

	/**
	 * Returns false if the chooser is not approved, overwrite is declined, or writing throws.
	 * Returns true only after saveXML returns.
	 */
	public boolean save() {
		NodeFileFilter nodeFilter = new NodeFileFilter();
		// The chooser is shared, so filters left over from earlier use are cleared before this one
		// is installed.
		Chooser.getChooser().resetChoosableFileFilters();
		Chooser.getChooser().setAcceptAllFileFilterUsed(true);
		Chooser.getChooser().addChoosableFileFilter(nodeFilter);
		Chooser.getChooser().setFileFilter(nodeFilter);
		// The suggested file name is the node's save name with the node filter's extension added.
		Chooser.getChooser().setSelectedFile(new File(nodeFilter.addExtension(node.getSaveName())));
		int ret = Chooser.getChooser().showSaveDialog(this);
		if (ret != JFileChooser.APPROVE_OPTION)
			return false;
		File file = Chooser.getChooser().getSelectedFile();
		if (file.exists()) {
			ret = JOptionPane.showConfirmDialog(this, "File exists. Overwrite?", node.getSaveName(), JOptionPane.OK_CANCEL_OPTION);
			if (ret != JOptionPane.OK_OPTION)
				return false;
		}
		try {
			CoreUtil.saveXML(new FileOutputStream(file), node);
			return true;
		} catch(Exception ex) {
			JOptionPane.showMessageDialog(this, "Cannot save (" + ex.getMessage() + ")", node.getSaveName(), JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}
	
	private static class NodeViewFrameTransferHandler extends TransferHandler {

		private static final long serialVersionUID = 864352545771123361L;

		NodeViewFrameTransferHandler() {
			super();
		}

		private static NodeViewFrameTransferHandler instance = null;
		
		/**
		 * Created on first use, then reused.
		 */
		private static NodeViewFrameTransferHandler getInstance() {
			if (instance == null)
				instance = new NodeViewFrameTransferHandler();
			return instance;
		}

		public Transferable createTransferable(JComponent c) {
			// The component is cast as a NodeViewFrame. With no linked node, null is returned and
			// nothing is exported.
			Node node = ((NodeViewFrame)c).getNode();
			if (node == null)
				return null;
			return new NodeTransferable(node);
		}
		
		public int getSourceActions(JComponent c) {
	         // Copy is the only action offered, so a drag never removes the node.
	         return COPY;
		}
	}
	
}
