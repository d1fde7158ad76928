package se.datadosen.component;

import java.awt.FlowLayout;

/**
 * STAND-IN - skeleton, to be completed.
 */
public class RiverLayout extends FlowLayout {
	private static final long serialVersionUID = 1L;
}
