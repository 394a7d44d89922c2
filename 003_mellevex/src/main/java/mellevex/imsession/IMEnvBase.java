package mellevex.imsession;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings of the installation: a key is taken from the process environment first,
 * else from the settings file shipped in the module (mellevex.properties on the class path).
 * A value may name other keys as ${KEY} (settings, environment, or a Java system property).
 */
public class IMEnvBase
{
    public static final String SETTINGS_FILE = "/mellevex.properties";

    private static Properties s_settings;

    public static String getEnv(String key)
    {
        String value = System.getenv(key);
        if (value == null)
            value = getSettings().getProperty(key);
        if (value == null)
            return null;
        // substitute ${KEY} references
        int start;
        while ((start = value.indexOf("${")) >= 0) {
            int end = value.indexOf('}', start);
            if (end < 0)
                break;
            String name = value.substring(start + 2, end);
            String sub = getEnv(name);
            if (sub == null)
                sub = System.getProperty(name, "");
            value = value.substring(0, start) + sub + value.substring(end + 1);
        }
        return value;
    }

    private static synchronized Properties getSettings()
    {
        if (s_settings == null) {
            Properties settings = new Properties();
            try (InputStream in = IMEnvBase.class.getResourceAsStream(SETTINGS_FILE)) {
                if (in != null)
                    settings.load(in);
            } catch (IOException e) {
                System.err.println("IMEnvBase: cannot read " + SETTINGS_FILE + ": " + e);
            }
            s_settings = settings;
        }
        return s_settings;
    }
}
