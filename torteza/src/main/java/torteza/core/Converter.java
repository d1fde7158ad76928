package torteza.core;

import torteza.core.exceptions.ConverterException;

public abstract class Converter {

    Plugin plugin = null;

    public Plugin getPlugin() {
        return this.plugin;
    }

    public boolean canTransform(Class<?> classFrom, Class<?> classTo) {

        // Check if we convert from the correct class
        if (!getFrom().isAssignableFrom(classFrom)) {
            return false;
        }

        // Check if we convert to the correct class
        if (!classTo.isAssignableFrom(getTo())) {
            return false;
        }

        return true;
    }

    // Tells if this converter is better than another
    public boolean isBetterThan(Converter other) {
        return other.getFrom().isAssignableFrom(getFrom());
    }
    
    public abstract Class<?> getFrom();

    public abstract Class<?> getTo();

    public abstract Object convert(Object o) throws ConverterException;

}
