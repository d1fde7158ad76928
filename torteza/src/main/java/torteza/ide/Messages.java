/*
 * Looks up user interface texts in the torteza.ide.messages bundle, which is loaded once when the
 * class initializes.
 */
package torteza.ide;

import java.io.UnsupportedEncodingException;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages
{
	private static final String BUNDLE_NAME = "torteza.ide.messages";
	
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
	
	private Messages()
	{
	}
	
	public static String getString(String key)
	{
		String value;
		try
		{
			value = RESOURCE_BUNDLE.getString(key);
		}
		catch (MissingResourceException e)
		{
			// A missing key yields the key between exclamation marks, for example "!menu.open!",
			// so gaps show in the interface instead of throwing.
			return '!' + key + '!';
		}
		try
		{
			// Properties bundles are read as ISO-8859-1. Turning the text back into those bytes
			// and decoding them as UTF-8 recovers UTF-8 text, so the two bytes read as "Ã©" become
			// "é".
			return new String(value.getBytes("ISO-8859-1"),"UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return value;
		}
	}
}
