package mellevex.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

/**
 * The store state of a study: how the server keeps it. Named attributes, one row
 * (STUDY, ATTR, VAL) each of the table STORESTATETBL:
 * ProcessMode (Process|Deleted), Retrieved and FromQR (yes|no), Folder, Derived (yes|no),
 * Source (the source study of a derived one), DontEdit and DontDelete (yes|no).
 * modify takes them as command-line options, the attribute name in lower case:
 * "--processmode Deleted".
 */
public class StoreState
{
    /** modify changes only a study that has a state. */
    public static final int MODE_EXISTING = 0;
    /** modify creates the state if the study has none. */
    public static final int MODE_CREATE   = 1;

    /**
     * The option names modify accepts. A name is matched without regard to case, and it is stored
     * in the spelling given here.
     */
    private static final String[] ATTRS = {"ProcessMode", "Retrieved", "FromQR", "Folder", "Derived", "Source",
                                           "DontEdit", "DontDelete"};

    String     m_study;
    int        m_mode  = MODE_EXISTING;
    Properties m_attrs = new Properties();

    public StoreState(String study)
    {
        m_study = study;
    }

    /** Reads the study's attributes. */
    public void load() throws IMException
    {
        // The rows go into a fresh Properties that replaces m_attrs only at the end, so a failed
        // read keeps the earlier values. Rows with a null VAL are skipped and read as unset.
        Properties attrs = new Properties();
        try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(
                 "SELECT ATTR, VAL FROM " + IMEnvBase.getEnv("STORESTATETBL") + " WHERE STUDY=?")) {
            stmt.setString(1, m_study);
            ResultSet rs = stmt.executeQuery();
            while (rs.next())
                if (rs.getString(2) != null)
                    attrs.setProperty(rs.getString(1), rs.getString(2));
            rs.close();
        } catch (SQLException e) {
            throw new IMException("Cannot read the store state of " + m_study + ": " + e.getMessage());
        }
        m_attrs = attrs;
    }

    public String getAttribute(String name)
    {
        return m_attrs.getProperty(name);
    }

    public String getAttribute(String name, String def)
    {
        return m_attrs.getProperty(name, def);
    }

    /**
     * The source study of a derived study. For a study that is not derived: the study itself
     * if selfIfSource, else null.
     */
    public String getSourceStudy(boolean selfIfSource)
    {
        String source = getAttribute("Source");
        // Derived must be exactly "yes", and Source must be non-empty. Otherwise the study counts
        // as its own source.
        if ("yes".equals(getAttribute("Derived")) && source != null && source.length() > 0)
            return source;
        return selfIfSource ? m_study : null;
    }

    public void setMode(int mode)
    {
        m_mode = mode;
    }

    /** Sets attributes given as option/value pairs ("--dontedit", "no", ...) in the store. */
    public void modify(Vector<String> args) throws IMException
    {
        // An odd count is refused before anything is written.
        if (args.size() % 2 != 0)
            throw new IMException("StoreState.modify: an option without value in " + args);
        String table = IMEnvBase.getEnv("STORESTATETBL");
        try {
            // In any mode but MODE_CREATE, a study without rows is refused, and nothing is
            // written.
            if (m_mode != MODE_CREATE) {
                boolean exists;
                try (PreparedStatement stmt = IMEnv.getDB().prepareStatement("SELECT 1 FROM " + table + " WHERE STUDY=?")) {
                    stmt.setString(1, m_study);
                    exists = stmt.executeQuery().next();
                }
                if (!exists)
                    throw new IMException("Study " + m_study + " has no store state");
            }
            // Each pair is its own REPLACE, with no transaction. An unknown option or an SQL error
            // part way leaves the earlier pairs stored, both in the table and in m_attrs.
            for (int i = 0; i < args.size(); i += 2) {
                String attr = attributeOf(args.get(i));
                try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(
                    "REPLACE INTO " + table + " (STUDY, ATTR, VAL) VALUES (?, ?, ?)")) {
                    stmt.setString(1, m_study);
                    stmt.setString(2, attr);
                    stmt.setString(3, args.get(i + 1));
                    stmt.executeUpdate();
                }
                // Set only after the row is written, so m_attrs never holds a value the table
                // lacks.
                m_attrs.setProperty(attr, args.get(i + 1));
            }
        } catch (SQLException e) {
            throw new IMException("Cannot change the store state of " + m_study + ": " + e.getMessage());
        }
    }

    private static String attributeOf(String option) throws IMException
    {
        for (String attr : ATTRS)
            if (option.equalsIgnoreCase("--" + attr))
                return attr;
        throw new IMException("StoreState: unknown option " + option);
    }
}
