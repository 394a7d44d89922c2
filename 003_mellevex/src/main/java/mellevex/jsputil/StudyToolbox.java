package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Helpers of the study pages and of registration.
 */
public class StudyToolbox
{
    /** True if the study is an order whose examination is not done: its status (MAINST) is negative. */
    public static boolean isOrder(String study)
    {
        try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(
                 "SELECT MAINST FROM " + IMEnvBase.getEnv("STUDYTBL") + " WHERE STYIUID=?")) {
            stmt.setString(1, study);
            ResultSet rs = stmt.executeQuery();
            return rs.next() && rs.getInt("MAINST") < 0;
        } catch (SQLException e) {
            Helper.ERRORLOG("StudyToolbox.isOrder", study + ": " + e);
            return false;
        }
    }

    /** A final study that got a new object is amended: status 100 becomes 101. */
    public static void adjustChangedState(String study) throws SQLException
    {
        try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(
                 "UPDATE " + IMEnvBase.getEnv("STUDYTBL") + " SET MAINST=101 WHERE STYIUID=? AND MAINST=100")) {
            stmt.setString(1, study);
            stmt.executeUpdate();
        }
    }

    /**
     * Hands the RIS interface an order update of the study: a message file in $IFACE_VAR/outgoing
     * with the study's UID, patient ID, accession number and whether the examination is completed.
     */
    public static void sendOrderUpdateToRIS(String study, boolean completed)
    {
        IMProperties msg = new IMProperties();
        msg.setProperty("STYIUID", study);
        msg.setProperty("COMPLETED", completed ? "yes" : "no");
        try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(
                 "SELECT PID, ACCNO FROM " + IMEnvBase.getEnv("STUDYTBL") + " WHERE STYIUID=?")) {
            stmt.setString(1, study);
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                msg.setProperty("PID", String.valueOf(rs.getString("PID")));
                msg.setProperty("ACCNO", String.valueOf(rs.getString("ACCNO")));
            }
        } catch (SQLException e) {
            Helper.ERRORLOG("StudyToolbox.sendOrderUpdateToRIS", study + ": " + e);
        }
        File dir = new File(IMEnvBase.getEnv("IFACE_VAR"), "outgoing");
        dir.mkdirs();
        msg.recWrite(new File(dir, "orderupdate." + System.currentTimeMillis() + "." + Helper.getCounter() + ".rec").getPath());
    }

    /** The folder of the study's DICOM objects. */
    public static String getStudyDir(String study)
    {
        return RepositoryHandler.getLocation(RepositoryHandler.DATA, study);
    }
}
