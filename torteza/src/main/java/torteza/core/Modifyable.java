/*
 * Contract for objects that track a modified flag and can clear it.
 */
package torteza.core;

public interface Modifyable { boolean isModified();

  void resetModified();
}
