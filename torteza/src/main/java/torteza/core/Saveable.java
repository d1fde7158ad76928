package torteza.core;

/**
 * Something the IDE and CoreUtil can save to a file of its own.
 */
public interface Saveable extends Modifyable {

	/**
	 * Returns the name that stands for this object when it is saved.
	 */
	String getSaveName();
}
