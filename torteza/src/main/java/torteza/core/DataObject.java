/*
 * Wraps one value, compares wrappers by that value, and converts it on demand through
 * ConverterManager.
 */
package torteza.core;

import java.util.Objects;

import torteza.core.exceptions.ConverterException;

public class DataObject {

    private Object object;

    public DataObject(Object object) {
        this.object = object;
    }

    public boolean equals(Object other) {
        try {
            // A non-DataObject argument throws ClassCastException and yields false; two wrappers
            // of null are equal.
            return other != null && Objects.equals(this.object, ((DataObject) other).object);
        } catch (ClassCastException e) {
            return false;
        }
    }

    public Object get() {
        return this.object;
    }

    public <T> T as(Class<T> to) throws ConverterException {
        return ConverterManager.convert(this.object, to);
    }
}
