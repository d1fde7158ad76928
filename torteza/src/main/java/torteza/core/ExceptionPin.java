/*
 * An output pin named Exception that carries String values.
 */
package torteza.core;

public class ExceptionPin extends OutputPin {
    
    private static final long serialVersionUID = -6648681283791453144L;
    
    public ExceptionPin() {
        super("Exception", String.class);
    }
}
