package torteza.core;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Element;

import torteza.core.exceptions.ConverterException;
import torteza.core.exceptions.PluginException;

public class ConverterManager {

    private static Hashtable<Class<?>, HashSet<Converter>> converters = new Hashtable<Class<?>, HashSet<Converter>>();

    public static Converter loadConverter(Element element)
            throws PluginException {

        // Check element
        if (element == null) {
            throw new IllegalArgumentException();
        }

        // Load converter class
        String clazzName;
        try {
            clazzName = element.getAttribute("class");
        } catch (Exception e) {
            throw new PluginException("Missing class attribute.");
        }
        Class<? extends Converter> clazz;
        try {
            clazz = PluginManager
                    .getGlobalClassLoader().loadClass(clazzName).asSubclass(
                            Converter.class);
        } catch (Exception e) {
            throw new PluginException("Cannot find converter: " + clazzName
                    + " (" + e.getMessage() + ").");
        }

        // Load converter
        Converter converter;
        try {
            converter = clazz.newInstance();
        } catch (Throwable e) {
            throw new PluginException("Cannot load converter: "
                    + clazz.getSimpleName() + " (" + e.getMessage() + ").");
        }

        // Add the converter to our list
        addConverter(converter);

        return converter;
    }

    public static void addConverter(Converter converter) {
        HashSet<Converter> converterSet = converters.get(converter.getTo());
        if (converterSet == null) {
            converterSet = new HashSet<Converter>();
            converters.put(converter.getTo(), converterSet);
        }
        converterSet.add(converter);
    }

    public static int getConverterCount() {
        int size = 0;
        Enumeration<HashSet<Converter>> e = converters.elements();
        while (e.hasMoreElements()) {
            size += e.nextElement().size();
        }
        return size;
    }

    public static Enumeration<Converter> enumerateConverters() {
        Vector<Converter> vector = new Vector<Converter>();
        Enumeration<HashSet<Converter>> e = converters.elements();
        while (e.hasMoreElements()) {
            HashSet<Converter> converterSet = e.nextElement();
            Iterator<Converter> i = converterSet.iterator();
            while (i.hasNext()) {
                vector.add(i.next());
            }
        }
        return vector.elements();
    }

    public static Converter findConverter(Class<?> from, Class<?> to) {
        HashSet<Converter> converterSet = converters.get(to);
        Converter bestConverter = null;

        // If there are no adequate converters at all, then we're done
        if (converterSet == null) {
            return null;
        }

        // Loop through each converter for the to-destination
        Iterator<Converter> i = converterSet.iterator();
        while (i.hasNext()) {
            Converter converter = i.next();

            // Check if the converter can transform from the proper data
            // types
            if (!converter.canTransform(from, to)) {
                continue;
            }

            // If there is no best converter or this converter is better than
            // the best converter, then set it as the best converter
            if (bestConverter == null || converter.isBetterThan(bestConverter)) {
                bestConverter = converter;
            }
        }

        return bestConverter;
    }

    public static boolean canConvert(Class<?> from, Class<?> to) {

        // Can convert if the from-type is assignable to the to-type
        if (to.isAssignableFrom(from)) {
            return true;
        }

        // Can convert if an appropriate converter exists
        if (findConverter(from, to) != null) {
            return true;
        }

        return false;
    }

    @SuppressWarnings( { "unchecked" })
    public static <T> T convert(Object object, Class<T> to)
            throws ConverterException {

        // If object is null, return null
        if (object == null) {
            return null;
        }

        // If the object is of the correct type already, then return the
        // object
        if (to.isAssignableFrom(object.getClass())) {
            return (T) object;
        }

        // Find an appropriate converter; if none exists, then throw a
        // ConverterException
        Converter dataConverter = findConverter(object.getClass(), to);
        if (dataConverter == null) {
            throw new ConverterException("Cannot convert from "
                    + object.getClass().getSimpleName() + " to "
                    + to.getSimpleName() + ".");
        }

        // Convert and return the data
        return (T) dataConverter.convert(object);
    }

}
