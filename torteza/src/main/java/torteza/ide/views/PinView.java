package torteza.ide.views;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import torteza.core.Connection;
import torteza.core.ExceptionPin;
import torteza.core.InputPin;
import torteza.core.Network;
import torteza.core.OutputPin;
import torteza.core.Pin;
import torteza.core.events.PinEvent;
import torteza.core.listeners.PinListener;
import torteza.ide.transferables.PinTransferable;

/**
 * A pin of a node: a small square (input), circle (output) or diamond (exception), grey while
 * closed, green while open and orange while it holds data. Dragging it onto another pin joins
 * an output to an input.
 */
public class PinView extends JComponent implements PinListener {

	private static final long serialVersionUID = 1L;

	private static final int SIZE = 10;

	private Pin pin;

	private boolean data;

	private MouseEvent firstMouseEvent;

	public PinView() {
		setSize(SIZE, SIZE);
		setPreferredSize(new Dimension(SIZE, SIZE));
		setTransferHandler(PinViewTransferHandler.INSTANCE);
		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				firstMouseEvent = e;
				e.consume();
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				firstMouseEvent = null;
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				// One drag per press, started from the press that began the gesture.
				if (firstMouseEvent != null && pin != null) {
					getTransferHandler().exportAsDrag(PinView.this, firstMouseEvent, TransferHandler.COPY);
					firstMouseEvent = null;
				}
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	public PinView(Pin pin) {
		this();
		setPin(pin);
	}

	public void setPin(Pin pin) {
		if (this.pin != null)
			this.pin.removePinListener(this);
		this.pin = pin;
		pin.addPinListener(this);
		data = false;
		updateToolTip();
		repaint();
	}

	public Pin getPin() {
		return pin;
	}

	private void updateToolTip() {
		setToolTipText(pin.getName() + " (" + pin.getObjectClass().getName() + ")");
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (pin == null)
			return;
		int w = getWidth() - 1;
		int h = getHeight() - 1;
		g.setColor(!pin.isOpen() ? Color.LIGHT_GRAY : data ? Color.ORANGE : Color.GREEN);
		int[] xs = { w / 2, w, w / 2, 0 };
		int[] ys = { 0, h / 2, h, h / 2 };
		if (pin instanceof ExceptionPin)
			g.fillPolygon(xs, ys, 4);
		else if (pin instanceof OutputPin)
			g.fillOval(0, 0, w, h);
		else
			g.fillRect(0, 0, w, h);
		g.setColor(pin instanceof ExceptionPin ? Color.RED : Color.BLACK);
		if (pin instanceof ExceptionPin)
			g.drawPolygon(xs, ys, 4);
		else if (pin instanceof OutputPin)
			g.drawOval(0, 0, w, h);
		else
			g.drawRect(0, 0, w, h);
	}

	/**
	 * Joins an output pin with an input pin, given in either order. A pair the network refuses
	 * (two inputs or outputs, one node, a pin already connected, pins of unrelated networks) is
	 * reported in a message shown after the drop has ended; returns whether they were joined.
	 */
	static boolean connect(Component parent, Pin from, Pin to) {
		if (from instanceof InputPin) {
			Pin pin = from;
			from = to;
			to = pin;
		}
		String refusal = null;
		if (!(from instanceof OutputPin) || !(to instanceof InputPin))
			refusal = "An output pin can only be connected to an input pin.";
		else
			try {
				Network.addConnection(new Connection((OutputPin) from, (InputPin) to));
				if (!from.isConnected())
					refusal = "The pins are not in one network.";
			} catch (IllegalArgumentException ex) {
				refusal = "The pins are already connected or belong to the same node.";
			}
		if (refusal == null)
			return true;
		final String message = "Cannot connect " + from + " to " + to + ": " + refusal;
		final Component owner = SwingUtilities.getWindowAncestor(parent);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(owner, message, "Connect", JOptionPane.WARNING_MESSAGE);
			}
		});
		return false;
	}

	public void pinRenamed(PinEvent e) {
		updateToolTip();
	}

	public void pinObjectClassChanged(PinEvent e) {
		updateToolTip();
	}

	public void pinOpened(PinEvent e) {
		data = false;
		repaint();
	}

	public void pinClosed(PinEvent e) {
		data = false;
		repaint();
	}

	public void pinEmpty(PinEvent e) {
		data = false;
		repaint();
	}

	public void pinData(PinEvent e) {
		data = true;
		repaint();
	}

	/** Drags a pin's view and takes a pin dropped on it. */
	private static class PinViewTransferHandler extends TransferHandler {

		private static final long serialVersionUID = 1L;

		static final PinViewTransferHandler INSTANCE = new PinViewTransferHandler();

		static final DataFlavor PIN_FLAVOR = NetworkView.flavor(Pin.class);

		@Override
		protected Transferable createTransferable(JComponent c) {
			return new PinTransferable((PinView) c);
		}

		@Override
		public int getSourceActions(JComponent c) {
			return COPY;
		}

		@Override
		public boolean canImport(TransferSupport support) {
			return support.isDataFlavorSupported(PIN_FLAVOR) && ((PinView) support.getComponent()).getPin() != null;
		}

		@Override
		public boolean importData(TransferSupport support) {
			if (!canImport(support))
				return false;
			PinView target = (PinView) support.getComponent();
			try {
				return connect(target, (Pin) support.getTransferable().getTransferData(PIN_FLAVOR), target.getPin());
			} catch (Exception ex) {
				return false;
			}
		}
	}
}
