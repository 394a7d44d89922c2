package mellevex.dcprocessing;

import mellevex.dicom.RegisterDicomFile;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Takes out of the database what is obsolete of a study.
 */
public class StudyRemover
{
    /**
     * Applies the study's obsolescence info (&lt;study folder&gt;/.info/obsinfo.rec, see ObsolescenceInfo):
     * an obsolete study loses its records; otherwise the records of its invalidated objects go and the
     * study's counts are computed again.
     */
    public static void postObsolete(String study) throws SQLException
    {
        IMProperties info = new IMProperties();
        info.recRead(RepositoryHandler.getLocation(RepositoryHandler.DATA, study) + "/.info/obsinfo.rec");

        if ("yes".equals(info.getProperty("Obsolete"))) {
            delete("DELETE FROM " + IMEnvBase.getEnv("OBJECTTBL") + " WHERE STYIUID=?", study, null);
            delete("DELETE FROM " + IMEnvBase.getEnv("REPORTTBL") + " WHERE SRCSTUDY=?", study, null);
            delete("DELETE FROM " + IMEnvBase.getEnv("STUDYTBL") + " WHERE STYIUID=?", study, null);
            ReferenceCounter.removeReference("STUDYDB", study, "database");
            return;
        }
        String invalidated = info.getProperty("Invalidated");
        if (invalidated == null)
            return;
        for (String file : invalidated.split("\n")) {
            delete("DELETE FROM " + IMEnvBase.getEnv("OBJECTTBL") + " WHERE STYIUID=? AND FNAME=?", study, file.trim());
            ReferenceCounter.removeReference("OBJECTFILE", study + "/" + file.trim(), "database");
        }
        RegisterDicomFile.updateStudyOnObjectTable(study);
    }

    private static void delete(String sql, String study, String file) throws SQLException
    {
        try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(sql)) {
            stmt.setString(1, study);
            if (file != null)
                stmt.setString(2, file);
            stmt.executeUpdate();
        }
    }
}
