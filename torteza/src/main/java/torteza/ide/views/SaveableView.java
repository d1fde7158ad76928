package torteza.ide.views;

import torteza.core.Saveable;

/**
 * A window whose graph, component or node can be saved.
 */
public interface SaveableView {

	/** Returns what this window saves. */
	Saveable getSaveable();

	/** Returns true if the window may close, asking to save changes where needed. */
	boolean isCloseOk();

	/** Saves, asking for a file; returns true if it was saved. */
	boolean save();
}
