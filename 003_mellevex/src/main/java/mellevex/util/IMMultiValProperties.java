package mellevex.util;

/**
 * .rec properties (see IMProperties) read and set as arrays of values.
 */
public class IMMultiValProperties extends IMProperties
{
    /** The values of a key, null if it is not set. */
    public String[] getPropertyArray(String key)
    {
        String val = getProperty(key);
        return (val == null) ? null : val.split("\n", -1);
    }

    public void setPropertyArray(String key, String[] values)
    {
        setProperty(key, String.join("\n", values));
    }
}
