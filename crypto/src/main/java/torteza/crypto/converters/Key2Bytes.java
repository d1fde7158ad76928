/*
 * Turns a Key into the bytes of its standard encoding. getFrom and getTo name Key and byte[] as
 * the two types this conversion joins.
 */
package torteza.crypto.converters;

import java.security.Key;

import torteza.core.Converter;
import torteza.core.exceptions.ConverterException;

public class Key2Bytes extends Converter
{

    public Key2Bytes()
    {
    }

    @Override
    public byte[] convert(Object object)
        throws ConverterException
    {
        Key key = (Key)object;
        // Key.getEncoded returns null for a key that has no encoding.
        return key.getEncoded();
    }

    public Class<?> getTo()
    {
        return byte[].class;
    }

    public Class<?> getFrom()
    {
        return Key.class;
    }
}
