package torteza.ide.views;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Enumeration;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import torteza.core.Connection;
import torteza.core.Network;
import torteza.core.Node;
import torteza.core.NodeTemplate;
import torteza.core.Pin;
import torteza.core.events.NetworkEvent;
import torteza.core.listeners.NetworkListener;

/**
 * The editing surface of a network: one NodeView per node at the point kept in the network's
 * NetworkLayout, a line per connection; templates and nodes are dropped or pasted onto it, nodes
 * are dragged around on it.
 */
public class NetworkView extends JPanel implements NetworkListener, MouseListener, MouseMotionListener {

	private static final long serialVersionUID = 1L;

	private static final int MARGIN = 20;

	private Network network;

	private NetworkLayout layout;

	/** Where a paste puts its node: the last point pressed on the background. */
	private Point pastePoint = new Point(MARGIN, MARGIN);

	private NodeView draggedView;

	private Point dragOffset;

	public NetworkView(Network network, Color background) {
		super(null);
		this.network = network;
		setBackground(background);
		setFocusable(true);
		setTransferHandler(NetworkViewTransferHandler.INSTANCE);
		addMouseListener(this);
		addMouseMotionListener(this);

		getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK), "paste");
		getActionMap().put("paste", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				actionPaste();
			}
		});

		// The layout travels with the network, so positions are saved and restored with the file.
		if (network.getUserData() instanceof NetworkLayout) {
			layout = (NetworkLayout) network.getUserData();
		} else {
			layout = new NetworkLayout();
			network.setUserData(layout);
		}
		network.addNetworkListener(this);
		for (Enumeration<Node> e = network.enumerateNodes(); e.hasMoreElements();)
			addNodeView(e.nextElement());
	}

	public Network getNetwork() {
		return network;
	}

	/** Adds a node of the template to the network at the given point. */
	private void addNode(NodeTemplate template, Point point) throws Exception {
		Node node = template.instantiateNode();
		layout.nodeLocations.put(node, new Point(Math.max(0, point.x), Math.max(0, point.y)));
		network.addNode(node);
	}

	/** Pastes a template or node from the clipboard at the last point pressed. */
	public void actionPaste() {
		Transferable transferable = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this);
		if (transferable != null)
			getTransferHandler().importData(new TransferHandler.TransferSupport(this, transferable));
	}

	private void addNodeView(Node node) {
		Point point = layout.nodeLocations.get(node);
		if (point == null) {
			// A node without a place (added by code) goes in rows of five.
			int index = getComponentCount();
			point = new Point(MARGIN + index % 5 * 100, MARGIN + index / 5 * 80);
			layout.nodeLocations.put(node, point);
		}
		NodeView nodeView = new NodeView(node);
		nodeView.setBounds(new Rectangle(point, nodeView.getPreferredSize()));
		add(nodeView);
		revalidate();
		repaint();
	}

	/** Returns the view of the node, or null. */
	private NodeView findNodeView(Node node) {
		for (Component c : getComponents())
			if (c instanceof NodeView && ((NodeView) c).getNode() == node)
				return (NodeView) c;
		return null;
	}

	/** Returns the view of the pin in any node view (a component's view shows its inner pins). */
	private PinView findPinView(Pin pin) {
		for (Component c : getComponents())
			if (c instanceof NodeView && ((NodeView) c).findPinView(pin) != null)
				return ((NodeView) c).findPinView(pin);
		return null;
	}

	private Point center(PinView pinView) {
		return SwingUtilities.convertPoint(pinView, pinView.getWidth() / 2, pinView.getHeight() / 2, this);
	}

	@Override
	public void doLayout() {
		// Node views keep their stored point and take their preferred size, which grows with pins.
		for (Component c : getComponents())
			if (c instanceof NodeView)
				c.setSize(c.getPreferredSize());
	}

	@Override
	public Dimension getPreferredSize() {
		int width = 0;
		int height = 0;
		for (Component c : getComponents()) {
			width = Math.max(width, c.getX() + c.getPreferredSize().width);
			height = Math.max(height, c.getY() + c.getPreferredSize().height);
		}
		return new Dimension(width + MARGIN, height + MARGIN);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		g.setColor(Color.BLACK);
		for (Enumeration<Connection> e = network.enumerateConnections(); e.hasMoreElements();) {
			Connection connection = e.nextElement();
			PinView from = findPinView(connection.getOutputPin());
			PinView to = findPinView(connection.getInputPin());
			if (from == null || to == null)
				continue;
			Point a = center(from);
			Point b = center(to);
			g.drawLine(a.x, a.y, b.x, b.y);
		}
	}

	// ---- NetworkListener

	public void networkAddedNode(NetworkEvent e) {
		addNodeView(e.getNode());
	}

	public void networkRemovedNode(NetworkEvent e) {
		NodeView nodeView = findNodeView(e.getNode());
		if (nodeView != null)
			remove(nodeView);
		layout.nodeLocations.remove(e.getNode());
		revalidate();
		repaint();
	}

	public void networkAddedConnection(NetworkEvent e) {
		repaint();
	}

	public void networkRemovedConnection(NetworkEvent e) {
		repaint();
	}

	// ---- mouse: NodeView passes its presses, releases and drags on in this view's coordinates

	public void mousePressed(MouseEvent e) {
		Component c = getComponentAt(e.getPoint());
		if (c instanceof NodeView) {
			draggedView = (NodeView) c;
			dragOffset = new Point(e.getX() - c.getX(), e.getY() - c.getY());
			c.requestFocusInWindow();
		} else {
			pastePoint = e.getPoint();
			requestFocusInWindow();
		}
	}

	public void mouseDragged(MouseEvent e) {
		if (draggedView == null)
			return;
		Point point = new Point(Math.max(0, e.getX() - dragOffset.x), Math.max(0, e.getY() - dragOffset.y));
		layout.nodeLocations.put(draggedView.getNode(), point);
		draggedView.setLocation(point);
		revalidate();
		repaint();
	}

	public void mouseReleased(MouseEvent e) {
		draggedView = null;
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mouseMoved(MouseEvent e) {
	}

	/** Returns the flavor of a local reference to an object of the class, as the transferables offer it. */
	static DataFlavor flavor(Class<?> clazz) {
		try {
			return new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=" + clazz.getCanonicalName());
		} catch (ClassNotFoundException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** Takes templates and nodes (dropped or pasted) and pins dropped next to a pin. */
	private static class NetworkViewTransferHandler extends TransferHandler {

		private static final long serialVersionUID = 1L;

		static final NetworkViewTransferHandler INSTANCE = new NetworkViewTransferHandler();

		private static final DataFlavor TEMPLATE_FLAVOR = flavor(NodeTemplate.class);

		private static final DataFlavor PIN_FLAVOR = flavor(Pin.class);

		@Override
		public boolean canImport(TransferSupport support) {
			return support.isDataFlavorSupported(TEMPLATE_FLAVOR)
					|| (support.isDrop() && support.isDataFlavorSupported(PIN_FLAVOR));
		}

		@Override
		public boolean importData(TransferSupport support) {
			if (!canImport(support))
				return false;
			NetworkView view = (NetworkView) support.getComponent();
			Point point = support.isDrop() ? support.getDropLocation().getDropPoint() : view.pastePoint;
			NodeTemplate template = null;
			try {
				if (!support.isDataFlavorSupported(TEMPLATE_FLAVOR)) {
					PinView pinView = view.pinViewNear(point);
					return pinView != null && PinView.connect(view,
							(Pin) support.getTransferable().getTransferData(PIN_FLAVOR), pinView.getPin());
				}
				template = (NodeTemplate) support.getTransferable().getTransferData(TEMPLATE_FLAVOR);
				view.addNode(template, point);
				return true;
			} catch (Throwable ex) {
				final Component owner = SwingUtilities.getWindowAncestor(view);
				final String title = template == null ? "" : template.getTemplateName();
				final String message = "Cannot add node (" + ex.getMessage() + ").";
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						JOptionPane.showMessageDialog(owner, message, title, JOptionPane.ERROR_MESSAGE);
					}
				});
				return false;
			}
		}
	}

	/** Returns the pin view within a pin's size of the point, or null; pins are small to hit. */
	private PinView pinViewNear(Point point) {
		for (Component c : getComponents())
			if (c instanceof NodeView)
				for (Component p : ((NodeView) c).getComponents())
					if (p instanceof PinView && center((PinView) p).distance(point) <= p.getWidth())
						return (PinView) p;
		return null;
	}
}
