package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Helpers of the administration pages.
 */
public class IMAdminToolbox
{
    /** The group (ACCESSTBL AGROUP) of the user, or null if he has none or is unknown. */
    public static String getUserGroup(String regID)
    {
        try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(
                "SELECT AGROUP FROM " + IMEnvBase.getEnv("ACCESSTBL") + " WHERE ID=?")) {
            stmt.setString(1, regID);
            ResultSet rs = stmt.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        } catch (SQLException e) {
            Helper.ERRORLOG("IMAdminToolbox.getUserGroup", Helper.throwable2String(e));
            return null;
        }
    }
}
