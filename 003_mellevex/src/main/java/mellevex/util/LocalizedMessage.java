package mellevex.util;

import java.text.Format;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts shown to the user, read from the bundle mellevex/messages.properties.
 */
public class LocalizedMessage
{
    public static final String BUNDLE = "mellevex.messages";

    static ResourceBundle getBundle()
    {
        return ResourceBundle.getBundle(BUNDLE, Locale.ROOT);
    }

    /** The text of a key; a key the bundle lacks is returned as it is. */
    public static String getSimpleMessage(String key)
    {
        try {
            return getBundle().getString(key);
        } catch (MissingResourceException e) {
            Helper.DEBUG("LocalizedMessage", "missing key " + key);
            return key;
        }
    }

    /** The label of a field ("FIELD_&lt;colid&gt;"); throws MissingResourceException if the bundle lacks it. */
    public static String getLocalFieldName(String key)
    {
        return getBundle().getString(key);
    }

    /**
     * The key's text as a MessageFormat pattern filled with args; formats[i], if not null, formats
     * argument i. With encodeArgs the arguments are HTML-encoded first.
     */
    public static String getCompoundMessage(String key, Format[] formats, Object[] args, boolean encodeArgs)
    {
        MessageFormat mf = new MessageFormat(getSimpleMessage(key), Locale.ROOT);
        Object[] a = args.clone();
        for (int i = 0; i < a.length; i++) {
            if (formats != null && i < formats.length && formats[i] != null)
                mf.setFormatByArgumentIndex(i, formats[i]);
            if (encodeArgs && a[i] instanceof String)
                a[i] = Helper.htmlEncode((String)a[i]);
        }
        return mf.format(a);
    }
}
