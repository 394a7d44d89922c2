package mellevex.dcprocessing;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.StudyToolbox;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Matches a newly received study with the order it was made for.
 */
public class AutoCorrection
{
    /**
     * Looks for the waiting order (a study of negative status) with the new study's patient ID (PID) and
     * accession number (ACCNO). If there is one, the study takes the order's patient name, the order is
     * completed (status 0) and the RIS told so.
     * @param study the new study's values by DBNAME (STYIUID, PID, ACCNO, ...)
     * @return true if an order matched
     */
    public static boolean correctStudy(Properties study) throws SQLException
    {
        String accNo = study.getProperty("ACCNO", "");
        if (accNo.length() == 0)
            return false;

        String table = IMEnvBase.getEnv("STUDYTBL");
        String order;
        String pname;
        try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(
                 "SELECT STYIUID, PNAME FROM " + table + " WHERE ACCNO=? AND PID=? AND MAINST<0 AND STYIUID<>?")) {
            stmt.setString(1, accNo);
            stmt.setString(2, study.getProperty("PID", ""));
            stmt.setString(3, study.getProperty("STYIUID", ""));
            ResultSet rs = stmt.executeQuery();
            if (!rs.next())
                return false;
            order = rs.getString("STYIUID");
            pname = rs.getString("PNAME");
        }
        try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(
                 "UPDATE " + table + " SET PNAME=? WHERE STYIUID=?")) {
            stmt.setString(1, pname);
            stmt.setString(2, study.getProperty("STYIUID", ""));
            stmt.executeUpdate();
        }
        try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(
                 "UPDATE " + table + " SET MAINST=0 WHERE STYIUID=?")) {
            stmt.setString(1, order);
            stmt.executeUpdate();
        }
        StudyToolbox.sendOrderUpdateToRIS(order, true);
        return true;
    }
}
