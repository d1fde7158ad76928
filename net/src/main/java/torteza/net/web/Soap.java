/*
 * Declares a class with no members, no state and no behaviour.
 */
package torteza.net.web;

public class Soap {
}
