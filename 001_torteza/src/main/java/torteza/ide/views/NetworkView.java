package torteza.ide.views;

import java.awt.Color;

import javax.swing.JPanel;

import torteza.core.Network;

/**
 * SKELETON - to be completed.
 */
public class NetworkView extends JPanel {

	private static final long serialVersionUID = 1L;

	private Network network;

	public NetworkView(Network network, Color background) {
		super(null);
		this.network = network;
		setBackground(background);
	}
}
