package mellevex.util;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

/**
 * Counts who holds on to a thing (a DICOM object file "OBJECTFILE" &lt;study&gt;/&lt;file&gt;,
 * a study's records "STUDYDB" &lt;study&gt;): one row (RTYPE, RKEY, OWNER, NUM) of the table
 * REFERENCETBL per owner. A thing nobody refers to has no row. Failures are logged, not thrown.
 */
public class ReferenceCounter
{
    /** Makes sure the owner refers to the thing (once: repeating it changes nothing). */
    public static void createReference(String type, String key, String owner)
    {
        update("INSERT INTO " + table() + " (RTYPE, RKEY, OWNER, NUM) VALUES (?, ?, ?, 1)"
               + " ON DUPLICATE KEY UPDATE NUM=NUM", type, key, owner);
    }

    /** Adds one reference of the owner. */
    public static void addReference(String type, String key, String owner)
    {
        update("INSERT INTO " + table() + " (RTYPE, RKEY, OWNER, NUM) VALUES (?, ?, ?, 1)"
               + " ON DUPLICATE KEY UPDATE NUM=NUM+1", type, key, owner);
    }

    /** Removes one reference of the owner; at none the row goes. */
    public static void removeReference(String type, String key, String owner)
    {
        update("UPDATE " + table() + " SET NUM=NUM-1 WHERE RTYPE=? AND RKEY=? AND OWNER=?", type, key, owner);
        update("DELETE FROM " + table() + " WHERE RTYPE=? AND RKEY=? AND OWNER=? AND NUM<=0", type, key, owner);
    }

    private static String table()
    {
        return IMEnvBase.getEnv("REFERENCETBL");
    }

    private static void update(String sql, String type, String key, String owner)
    {
        try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(sql)) {
            stmt.setString(1, type);
            stmt.setString(2, key);
            stmt.setString(3, owner);
            stmt.executeUpdate();
        } catch (SQLException e) {
            Helper.ERRORLOG("ReferenceCounter", type + " " + key + " " + owner + ": " + e);
        }
    }
}
