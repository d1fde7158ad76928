/*
 * Renders one network node as a Swing label showing the node's name and icon, with a child view
 * for each pin placed inside it. It registers itself as a listener on its node and updates its
 * tooltip, border colour and pin layout when rename, description, pin, start, stop and exception
 * events arrive. Keyboard bindings, a right-click popup menu and double-clicks all lead to the
 * same action methods, which act on the node, its network or the enclosing frame. Press, release
 * and drag events are passed on to the parent container in the parent's coordinates. One shared
 * transfer handler exports the node for cut, copy and drag, and removes it from its network when a
 * move completes.
 */
package torteza.ide.views;

import java.awt.Color;
import java.awt.Container;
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
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.AbstractAction;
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
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

import torteza.core.Component;
import torteza.core.ExceptionPin;
import torteza.core.InputPin;
import torteza.core.Node;
import torteza.core.NodeClass;
import torteza.core.OutputPin;
import torteza.core.Pin;
import torteza.core.events.NodeEvent;
import torteza.core.listeners.NodeListener;
import torteza.ide.TorteZaFrame;
import torteza.ide.transferables.NodeTransferable;

/**
 * Visual representation of a node, with its pins, inside a network view.
 */
public class NodeView extends JLabel implements NodeListener, FocusListener,
		MouseListener, MouseMotionListener {
	private static final long serialVersionUID = 3869807211960480151L;

	/**
	 * The three state borders are shared by every view and are all LineBorders, which focusGained
	 * relies on when it casts the current border.
	 */
	private static final Border stoppedBorder = new LineBorder(Color.BLACK, 2);
	private static final Border startedBorder = new LineBorder(new Color(
			153, 204, 255), 2);
	private static final Border exceptionBorder = new LineBorder(new Color(
			255, 153, 153), 2);

	/**
	 * The node being shown; most methods dereference it, so a view built without a node needs
	 * setNode before any action or event arrives.
	 */
	private Node node;
	/**
	 * Maps each of the node's pins to the child view drawn for it; updatePinViews clears and
	 * refills it on every rebuild.
	 */
	private Hashtable<Pin, PinView> pinViews = new Hashtable<Pin, PinView>();
	private JPopupMenu popupMenu;

	public NodeView(Node node) {
		super();

		// With no layout manager, the pin views stay exactly where updatePinViews puts them with
		// setLocation.
		this.setLayout(null);
		// The 80-pixel width set here is kept by updatePinViews, which only recomputes the height.
		this.setPreferredSize(new Dimension(80, 60));
		this.setBorder(NodeView.stoppedBorder);
		this.setHorizontalAlignment(SwingConstants.CENTER);
		this.setHorizontalTextPosition(SwingConstants.CENTER);
		this.setVerticalTextPosition(SwingConstants.BOTTOM);
		this.setFont(new Font("SansSerif", Font.PLAIN, 10));
		this.setFocusable(true);

		// Cut, copy and drag from any node view all go through the one shared handler instance.
		this.setTransferHandler(NodeViewTransferHandler.getInstance());

		this.addMouseListener(this);
		this.addMouseMotionListener(this);
		this.addFocusListener(this);

		// These bindings use the default input map, so each key only acts while this view has the
		// keyboard focus.
		this.getInputMap().put(
				KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0),
				"delete");
		this.getActionMap().put("delete", new AbstractAction() {
			private static final long serialVersionUID = 4953945495284499278L;

			@Override
			public void actionPerformed(ActionEvent e) {
				NodeView.this.actionDelete();
			}
		});

		this.getInputMap().put(
				KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0),
				"rename");
		this.getActionMap().put("rename", new AbstractAction() {
			private static final long serialVersionUID = 2999564856345634562L;

			@Override
			public void actionPerformed(ActionEvent e) {
				NodeView.this.actionRename();
			}
		});

		this.getInputMap().put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
				"configure");
		this.getActionMap().put("configure", new AbstractAction() {
			private static final long serialVersionUID = 1765234592348523974L;

			@Override
			public void actionPerformed(ActionEvent e) {
				NodeView.this.actionConfigure();
			}
		});

		this.getInputMap().put(
				KeyStroke.getKeyStroke(KeyEvent.VK_C,
						InputEvent.CTRL_DOWN_MASK), "copy");
		this.getActionMap().put("copy", new AbstractAction() {
			private static final long serialVersionUID = 2348568234563845221L;

			@Override
			public void actionPerformed(ActionEvent e) {
				NodeView.this.actionCopy();
			}
		});

		this.getInputMap().put(
				KeyStroke.getKeyStroke(KeyEvent.VK_X,
						InputEvent.CTRL_DOWN_MASK), "cut");
		this.getActionMap().put("cut", new AbstractAction() {
			private static final long serialVersionUID = 1958585775733733881L;

			@Override
			public void actionPerformed(ActionEvent e) {
				NodeView.this.actionCut();
			}
		});

		/* Popup Menu */
		this.popupMenu = new JPopupMenu();
		// The popup items call the same action methods as the key bindings, so menu and keyboard
		// behave the same way.
		JMenuItem menuItem = null;

		menuItem = new JMenuItem("Configure");
		menuItem.setFont(new Font("SansSerif", Font.PLAIN, 12));
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				NodeView.this.actionConfigure();
			}
		});
		this.popupMenu.add(menuItem);

		menuItem = new JMenuItem("Clear Exception");
		menuItem.setFont(new Font("SansSerif", Font.PLAIN, 12));
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				NodeView.this.actionClearException();
			}
		});
		this.popupMenu.add(menuItem);

		menuItem = new JMenuItem("Cut");
		menuItem.setFont(new Font("SansSerif", Font.PLAIN, 12));
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				NodeView.this.actionCut();
			}
		});
		this.popupMenu.add(menuItem);

		menuItem = new JMenuItem("Copy");
		menuItem.setFont(new Font("SansSerif", Font.PLAIN, 12));
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				NodeView.this.actionCopy();
			}
		});
		this.popupMenu.add(menuItem);

		menuItem = new JMenuItem("Delete");
		menuItem.setFont(new Font("SansSerif", Font.PLAIN, 12));
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				NodeView.this.actionDelete();
			}
		});
		this.popupMenu.add(menuItem);

		this.popupMenu.add(new JSeparator());

		menuItem = new JMenuItem("Properties");
		menuItem.setFont(new Font("SansSerif", Font.PLAIN, 12));
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				NodeView.this.actionProperties();
			}
		});
		this.popupMenu.add(menuItem);

		// A null node skips setNode, which would otherwise fail when it registers the listener.
		if (node != null) {
			this.setNode(node);
		}
	}

	public NodeView() {
		this(null);
	}

	/**
	 * Moves the listener registration from any previous node to the new one, so events from the
	 * old node no longer reach this view; the new node must not be null.
	 */
	public void setNode(Node node) {
		if (this.node != null) {
			this.node.removeNodeListener(this);
		}

		this.node = node;
		this.node.addNodeListener(this);

		// An icon is only set when the node has an icon URL, so a previously set icon stays when
		// the new node has none.
		this.setText(node.getName());
		if (node.getIconUrl() != null) {
			this.setIcon(new ImageIcon(node.getIconUrl()));
		}

		this.updateToolTip();
		this.updatePinViews();
		this.repaint();
	}

	public Node getNode() {
		return this.node;
	}

	/**
	 * Returns null for a null pin and for a pin that has no view in the current layout.
	 */
	public PinView findPinView(Pin pin) {
		if (pin == null)
			return null;
		return this.pinViews.get(pin);
	}

	public void actionClearException() {
		this.node.clearException();
	}

	/**
	 * Exports with MOVE, so once the node is on the clipboard the handler's exportDone removes it
	 * from its network; copy passes COPY and leaves it in place.
	 */
	public void actionCut() {
		Clipboard clipboard = Toolkit.getDefaultToolkit()
				.getSystemClipboard();
		this.getTransferHandler().exportToClipboard(this, clipboard,
				TransferHandler.MOVE);
	}

	public void actionCopy() {
		Clipboard clipboard = Toolkit.getDefaultToolkit()
				.getSystemClipboard();
		this.getTransferHandler().exportToClipboard(this, clipboard,
				TransferHandler.COPY);
	}

	/**
	 * Only the network is changed here; the view itself is not removed by this method.
	 */
	public void actionDelete() {
		this.node.getNetwork().removeNode(this.node);
	}

	public void actionRename() {
		String name = JOptionPane.showInputDialog(getTopLevelAncestor(),
				"Rename Node", this.node.getName());
		// A null name means the dialog was cancelled
		if (name != null) {
			this.node.setName(name);
		}
	}

	/**
	 * Expects the node to hold an exception, since its message is read without a null check; the
	 * node's icon is used in the dialog when it has one.
	 */
	public void actionReportException() {
		Icon icon = null;

		if (this.node.getIconUrl() != null) {
			icon = new ImageIcon(this.node.getIconUrl());
		}
		JOptionPane.showMessageDialog(getTopLevelAncestor(),
				"Exception:\n" + this.node.getException().getMessage(),
				this.node.getName(), JOptionPane.ERROR_MESSAGE, icon);
	}

	/**
	 * Builds a multi-line summary of the node's name, type, description, running state, pin counts
	 * and number of configuration keys and shows it in an information dialog.
	 */
	public void actionProperties() {
		NodeClass nodeClass = this.node.getNodeClass();
		Icon icon = null;
		StringBuffer message = new StringBuffer();

		if (this.node.getIconUrl() != null) {
			icon = new ImageIcon(this.node.getIconUrl());
		}
		message.append("Name: " + this.node.getName() + "\n");
		message.append("Type: " + nodeClass.getName() + "\n");
		message.append("Description: " + this.node.getDescription() + "\n");
		message.append("Running: " + this.node.isRunning() + "\n");

		message.append("Input pins: " + this.node.getPinInputCount() + "\n");
		message.append("Output pins: " + this.node.getPinOutputCount() + "\n");

		message.append("Configuration size: "
				+ this.node.getConfiguration().getKeys().size() + "\n");

		JOptionPane.showMessageDialog(getTopLevelAncestor(),
				message.toString(), "Node Properties",
				JOptionPane.INFORMATION_MESSAGE, icon);
	}

	/**
	 * Both branches cast the top-level ancestor to TorteZaFrame, so this only works while the view
	 * sits inside such a frame.
	 */
	public void actionConfigure() {
		if (this.node.isComponent()) {
			// The top-level ancestor is expected to be a TorteZaFrame; components open as
			// components, other nodes through openNode.
			TorteZaFrame frame = (TorteZaFrame) this
					.getTopLevelAncestor();
			frame.openComponent((Component) this.node);
		} else {
			TorteZaFrame frame = (TorteZaFrame) this
					.getTopLevelAncestor();
			frame.openNode(this.node);
		}
	}

	/**
	 * Rebuilds the pin views: inputs on the left, outputs on the right,
	 * the exception pin centered at the bottom.
	 */
	private void updatePinViews() {
		// The layout is sized for the larger of the input and output pin counts, since the two
		// columns share the same height.
		int pinCount = (this.node.getPinInputCount() > this.node
				.getPinOutputCount()) ? this.node.getPinInputCount()
				: this.node.getPinOutputCount();
		int width = this.getPreferredSize().width;
		// The height grows by 60 for every five pins of the larger side; for example 7 pins gives
		// 7 / 5 + 1 = 2, so 120 pixels, while 0 to 4 pins keep 60.
		int height = (pinCount / 5 + 1) * 60;

		this.setPreferredSize(new Dimension(width, height));
		// Old pin views are removed before new ones are made, so each rebuild fully replaces the
		// children and the map.
		this.revalidate();
		this.removeAll();
		this.pinViews.clear();

		int inputIndex = 0;
		int outputIndex = 0;

		Enumeration<Pin> e = this.node.enumeratePins();
		while (e.hasMoreElements()) {
			int x = 0;
			int y = 0;
			PinView pinView;
			Pin pin = e.nextElement();

			pinView = new PinView(pin);
			// Exception pins are centred along the bottom edge, inputs run down the left edge and
			// outputs down the right edge.
			if (pin instanceof ExceptionPin) {
				x = width / 2;
				x -= pinView.getWidth() / 2;
				y = height - pinView.getHeight();
			} else if (pin instanceof InputPin) {
				inputIndex++;
				x = 0;
				// Inputs are spaced evenly by dividing the height into count + 1 gaps; with height
				// 60 and two inputs the centres fall at 20 and 40, then each is shifted up by half
				// the pin view's height to centre it.
				y = height / (this.node.getPinInputCount() + 1) * inputIndex;
				y -= pinView.getHeight() / 2;
			} else if (pin instanceof OutputPin) {
				outputIndex++;
				x = width - pinView.getWidth();
				y = height / (this.node.getPinOutputCount() + 1) * outputIndex;
				y -= pinView.getHeight() / 2;
			} else {
				// A pin of any other kind ends the rebuild here, so it and all pins enumerated
				// after it get no view.
				return;
			}

			pinView.setLocation(x, y);
			this.add(pinView);
			this.pinViews.put(pin, pinView);
		}
	}

	/**
	 * The tooltip is HTML, with the class name in bold on the first line and the description on
	 * the second; name and description are inserted without escaping.
	 */
	private void updateToolTip() {
		NodeClass nodeClass = this.node.getNodeClass();

		String name = this.node.getName();
		String description = this.node.getDescription();
		String className = nodeClass.getName();

		this.setToolTipText("<html>" + name + " <b>(" + className + ")</b>"
				+ "<br>" + description + "</html>");
	}

	public void nodeRenamed(NodeEvent e) {
		this.setText(this.node.getName());
		this.updateToolTip();
		this.repaint();
	}

	public void nodeDescriptionChanged(NodeEvent e) {
		this.updateToolTip();
		this.repaint();
	}

	/**
	 * Pin changes resize this view and move its pins, so after the rebuild the nearest NetworkView
	 * ancestor, if there is one, is repainted along with this view.
	 */
	public void nodeAddedPin(NodeEvent e) {
		this.updatePinViews();

		// Walk up to the enclosing NetworkView, if any
		Container p = this;
		// The empty loop body is intended; the condition itself steps p up one parent at a time
		// until it reaches a NetworkView or runs out of parents.
		while ((p = p.getParent()) != null
				&& !(p instanceof NetworkView))
			;
		if (p != null) {
			((NetworkView) p).repaint();
		}
		this.repaint();
	}

	public void nodeRemovedPin(NodeEvent e) {
		this.updatePinViews();

		// Walk up to the enclosing NetworkView, if any
		Container p = this;
		while ((p = p.getParent()) != null
				&& !(p instanceof NetworkView))
			;
		if (p != null) {
			((NetworkView) p).repaint();
		}
		this.repaint();
	}

	/**
	 * Started always shows the started border, even when the node holds an exception, whereas stop
	 * and exception clearing recompute the border from the node's state.
	 */
	public void nodeStarted(NodeEvent e) {
		this.setBorder(NodeView.startedBorder);
		this.repaint();
	}

	public void nodeStopped(NodeEvent e) {
		this.setBorder(this.stateBorder());
		this.repaint();
	}

	public void nodeException(NodeEvent e) {
		this.setBorder(NodeView.exceptionBorder);
		this.repaint();
	}

	public void nodeExceptionCleared(NodeEvent e) {
		this.setBorder(this.stateBorder());
		this.repaint();
	}

	/**
	 * A left double-click shows the held exception if there is one and otherwise opens the node;
	 * single left clicks do nothing here.
	 */
	public void mouseClicked(MouseEvent e) {
		if (e.getButton() == MouseEvent.BUTTON1) {
			if (e.getClickCount() == 2) {
				e.consume();
				if (this.node.hasException()) {
					this.actionReportException();
				} else {
					this.actionConfigure();
				}
			}
		}
		// A right click on any click count opens the popup menu at the pointer position.
		if (e.getButton() == MouseEvent.BUTTON3) {
			e.consume();
			this.popupMenu.show(this, e.getX(), e.getY());
		}
	}

	/**
	 * Presses are passed on only when the parent is a MouseListener, converted to the parent's
	 * coordinates so positions there are not offset by this view's location.
	 */
	public void mousePressed(MouseEvent e) {
		if (!(this.getParent() instanceof MouseListener)) {
			return;
		}
		MouseListener listener = (MouseListener) this.getParent();
		listener.mousePressed(SwingUtilities.convertMouseEvent(this, e,
				this.getParent()));
	}

	public void mouseReleased(MouseEvent e) {
		if (!(this.getParent() instanceof MouseListener)) {
			return;
		}
		MouseListener listener = (MouseListener) this.getParent();
		listener.mouseReleased(SwingUtilities.convertMouseEvent(this, e,
				this.getParent()));
	}

	/**
	 * Drags are forwarded the same way as presses and releases; plain motion, enter and exit
	 * events are ignored.
	 */
	public void mouseDragged(MouseEvent e) {
		if (!(this.getParent() instanceof MouseMotionListener)) {
			return;
		}
		MouseMotionListener listener = (MouseMotionListener) this.getParent();
		listener.mouseDragged(SwingUtilities.convertMouseEvent(this, e,
				this.getParent()));
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mouseMoved(MouseEvent e) {
	}

	/**
	 * Builds a new border from the current one rather than a fixed colour, so a focused node still
	 * shows its stopped, started or exception colour.
	 */
	public void focusGained(FocusEvent e) {
		LineBorder currentBorder = (LineBorder) this.getBorder();
		LineBorder selectedBorder = new LineBorder(currentBorder.getLineColor(),
				4, currentBorder.getRoundedCorners());

		// The focused border keeps the current colour and corners and only thickens the line to 4.
		this.setBorder(selectedBorder);

		this.repaint();
	}

	public void focusLost(FocusEvent e) {
		// The node's state may have changed while it had the focus.
		this.setBorder(this.stateBorder());
		this.repaint();
	}

	/**
	 * The border for the node's state: a held exception first, then running or stopped.
	 */
	private Border stateBorder() {
		// An exception outranks the running state, so a running node that holds an exception shows
		// the exception border.
		return this.node.hasException() ? NodeView.exceptionBorder
				: this.node.isRunning() ? NodeView.startedBorder : NodeView.stoppedBorder;
	}
	
	/**
	 * Shared transfer handler for dragging and copying node views.
	 */
	private static class NodeViewTransferHandler extends TransferHandler {
		private static final long serialVersionUID = 864352545771642161L;

		NodeViewTransferHandler() {
			super();
		}

		/**
		 * Created lazily on first use and then shared by every NodeView.
		 */
		private static NodeViewTransferHandler instance = null;

		private static NodeViewTransferHandler getInstance() {
			if (instance == null) {
				instance = new NodeViewTransferHandler();
			}
			return instance;
		}

		/*
		 * Create a draggable transferable from a NodeView.
		 */
		@Override
		public Transferable createTransferable(JComponent c) {
			// Wraps the view's node, so what is exported is the node itself and not the label.
			Node node = ((NodeView) c).getNode();
			return new NodeTransferable(node);
		}

		/*
		 * Set the transfer to happen as a copy or move
		 */
		@Override
		public int getSourceActions(JComponent c) {
			// Both copy and move are allowed; the action actually chosen decides whether
			// exportDone removes the node.
			return TransferHandler.COPY_OR_MOVE;
		}

		/*
		 * Use the node icon as the image shown while dragging
		 */
		@Override
		public Icon getVisualRepresentation(Transferable t) {
			// Reads the node back using a JVM-local flavor for the Node class, and returns null,
			// meaning no drag image, if the flavor cannot be built or the data cannot be read as a
			// node.
			DataFlavor nodeFlavor;
			Node node;

			try {
				nodeFlavor = new DataFlavor(
						DataFlavor.javaJVMLocalObjectMimeType + ";class="
								+ Node.class.getCanonicalName());
			} catch (ClassNotFoundException ex) {
				return null;
			}

			try {
				node = (Node) t.getTransferData(nodeFlavor);
				return new ImageIcon(node.getIconUrl());
			} catch (Exception ex) {
				return null;
			}
		}

		/*
		 * Remove the node from its network once a move has completed.
		 */
		@Override
		protected void exportDone(JComponent c, Transferable data, int action) {
			// The node is read back from the transferable rather than from the component, using
			// the same JVM-local flavor; any failure skips the removal.
			DataFlavor nodeFlavor;
			Node node;

			try {
				nodeFlavor = new DataFlavor(
						DataFlavor.javaJVMLocalObjectMimeType + ";class="
								+ Node.class.getCanonicalName());
			} catch (ClassNotFoundException ex) {
				return;
			}

			try {
				node = (Node) data.getTransferData(nodeFlavor);
			} catch (Exception e) {
				return;
			}

			// Only a completed move takes the node out of its network; copies and cancelled drags
			// leave it where it is.
			if (action == TransferHandler.MOVE) {
				node.getNetwork().removeNode(node);
			}
		}
	}
}
