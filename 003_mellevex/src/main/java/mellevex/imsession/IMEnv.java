package mellevex.imsession;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import mellevex.util.IMProperties;
import mellevex.util.Syslog;

/**
 * The environment of the server: the database connection made from the settings
 * (DB_URL, DB_USER, DB_PASSWORD), the debug log and the values of the configuration (.rec) files.
 */
public class IMEnv extends IMEnvBase
{
    /** the configuration file of the user interface */
    public static final String GUI_CONF = getEnv("CONF") + "/gui.conf";

    private static Connection s_db;

    /** The one connection to the database, opened again when it was closed. */
    public static synchronized Connection getDB() throws SQLException
    {
        if (s_db == null || s_db.isClosed()) {
            String password = getEnv("DB_PASSWORD");
            s_db = DriverManager.getConnection(getEnv("DB_URL"), getEnv("DB_USER"),
                password == null ? "" : password);
        }
        return s_db;
    }

    public static void debugLog(String message)
    {
        Syslog.debugLog("mellevex", message);
    }

    /** The value of key in the configuration file, or def when the file or the key is missing. */
    public static String getConfigProperty(String file, String key, String def)
    {
        String value = getConfigProperty(file, key);
        return value == null ? def : value;
    }

    public static String getConfigProperty(String file, String key)
    {
        return IMProperties.readValueFromFile(file, key);
    }

    /** The value of key in the first of the files that holds it, or null. */
    public static String getConfigProperty(String[] files, String key)
    {
        for (int i = 0; i < files.length; i++) {
            String value = getConfigProperty(files[i], key);
            if (value != null)
                return value;
        }
        return null;
    }
}
