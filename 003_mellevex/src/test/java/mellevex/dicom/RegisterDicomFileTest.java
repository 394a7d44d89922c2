/*
 * Registers DICOM objects through cases.Dcreg.register and checks the rows it leaves in Dcobject,
 * Dcstudy, Dcreport and Refcount. Each test takes a fresh study UID from newStudy and has dump2dcm
 * write objects into the study's DATA folder. It registers them with -f file and -s study (-r to
 * register again) and reads the results through query. After each test, every recorded study loses
 * its rows in five tables and its DATA and PROCESSED folders. The herelo program is copied into
 * DCVIEWER_HOME once for the class.
 */
package mellevex.dicom;

import static org.junit.Assert.assertEquals;

import cases.Dcreg;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Registration of DICOM objects made with dcmtk's dump2dcm, through the start class cases.Dcreg,
 * into the database of the settings; herelo is the stand-in stubs/herelo.
 */
public class RegisterDicomFileTest
{
    /**
     * SOP class UID that image writes into each picture; errorCodes uses it too.
     */
    static final String SC = "1.2.840.10008.5.1.4.1.1.7";

    /**
     * Studies of the current test, including ones added directly, so removeStudies can clear them
     * after it.
     */
    List<String> m_studies = new ArrayList<String>();

    @BeforeClass
    public static void installHerelo() throws Exception
    {
        File herelo = new File(IMEnvBase.getEnv("DCVIEWER_HOME"), "herelo");
        herelo.getParentFile().mkdirs();
        // Copied from the stubs folder, replacing any earlier copy, and marked executable before
        // any test runs.
        Files.copy(new File("../stubs/herelo/herelo").toPath(), herelo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        herelo.setExecutable(true);
    }

    @After
    public void removeStudies() throws Exception
    {
        for (String study : m_studies) {
            for (String sql : new String[] {"DELETE FROM Dcstudy WHERE STYIUID=?", "DELETE FROM Dcobject WHERE STYIUID=?",
                                            "DELETE FROM Dcreport WHERE SRCSTUDY=?", "DELETE FROM Refcount WHERE RKEY LIKE CONCAT(?, '%')",
                                            "DELETE FROM Storestate WHERE STUDY=?"}) {
                PreparedStatement stmt = IMEnv.getDB().prepareStatement(sql);
                stmt.setString(1, study);
                stmt.executeUpdate();
                stmt.close();
            }
            Helper.removeDirectoryRecursively(RepositoryHandler.getLocation(RepositoryHandler.DATA, study));
            Helper.removeDirectoryRecursively(RepositoryHandler.getLocation(RepositoryHandler.PROCESSED, study));
        }
    }

    String newStudy()
    {
        // 2.25. followed by nanoTime gives a fresh UID; the DATA folder is made now so dump2dcm
        // can write into it.
        String study = "2.25." + System.nanoTime();
        m_studies.add(study);
        new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, study)).mkdirs();
        return study;
    }

    /** Writes &lt;DATA&gt;/study/file with dump2dcm from the dump lines. */
    static File dicom(String study, String file, String... lines) throws Exception
    {
        File dump = File.createTempFile("dcreg", ".dump");
        // The lines become a temporary dump; dump2dcm -q must exit with 0, else the assertion
        // stops the test before any registration.
        Files.write(dump.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        File dcm = new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, study), file);
        assertEquals(0, new ProcessBuilder("dump2dcm", "-q", dump.getPath(), dcm.getPath()).inheritIO().start().waitFor());
        dump.delete();
        return dcm;
    }

    /** A 2x2 secondary capture image. */
    static File image(String study, String file, String series, String sop, String modality) throws Exception
    {
        // Rows and Columns 2, 8 bits stored with high bit 7, unsigned, one sample, and four pixel
        // bytes; expected Dcobject rows read IROWS and ICOLUMNS 2 and NOOFFRAMES 1.
        return dicom(study, file, "(0008,0016) UI [" + SC + "]", "(0008,0018) UI [" + sop + "]", "(0008,0060) CS [" + modality + "]",
                     "(0010,0010) PN [Doe^Jane]", "(0010,0020) LO [P1]", "(0020,000d) UI [" + study + "]",
                     "(0020,000e) UI [" + series + "]", "(0028,0002) US 1", "(0028,0004) CS [MONOCHROME2]",
                     "(0028,0010) US 2", "(0028,0011) US 2", "(0028,0100) US 8", "(0028,0101) US 8",
                     "(0028,0102) US 7", "(0028,0103) US 0", "(7fe0,0010) OB 00\\40\\80\\ff");
    }

    static String query(String sql, String arg) throws Exception
    {
        PreparedStatement stmt = IMEnv.getDB().prepareStatement(sql);
        stmt.setString(1, arg);
        ResultSet rs = stmt.executeQuery();
        StringBuilder sb = new StringBuilder();
        // Each value of each row is preceded by | except the first, so rows run on in one string
        // and no rows give "".
        while (rs.next())
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                sb.append(sb.length() == 0 ? "" : "|").append(rs.getString(i));
        stmt.close();
        return sb.toString();
    }

    static final String COUNTS = "SELECT NUMOFOBJ, NUMOFIMG, NUMOFSER, SUMSIZE, MODALITY, MINSOPIUID FROM Dcstudy WHERE STYIUID=?";

    @Test
    public void imagesOfTwoSeriesMakeANewStudy() throws Exception
    {
        String s = newStudy();
        // size sums the three file lengths, the expected SUMSIZE; the objects fall into two
        // series, s.1 and s.2.
        long size = image(s, "a1", s + ".1", s + ".1.2", "CT").length() + image(s, "a2", s + ".1", s + ".1.1", "CT").length()
                  + image(s, "b1", s + ".2", s + ".2.1", "MR").length();
        for (String f : new String[] {"a1", "a2", "b1"})
            assertEquals(0, Dcreg.register(new String[] {"-f", f, "-s", s}));

        // Rows come back in registration order, by DcobjectID.
        assertEquals("a1|" + s + ".1.2|CT|2|2|1|a2|" + s + ".1.1|CT|2|2|1|b1|" + s + ".2.1|MR|2|2|1",
                     query("SELECT FNAME, SOPIUID, OMODALITY, IROWS, ICOLUMNS, NOOFFRAMES FROM Dcobject WHERE STYIUID=? ORDER BY DcobjectID", s));
        // Three objects, three images, two series, both modalities, and s.1.1 as the lowest of the
        // SOP UIDs s.1.2, s.1.1 and s.2.1.
        assertEquals("3|3|2|" + size + "|MR\\CT|" + s + ".1.1", query(COUNTS, s));
        // With images only, MAINST stays 0; the report test expects 60.
        assertEquals(s + "|Doe^Jane|P1|0", query("SELECT SRCSTUDY, PNAME, PID, MAINST FROM Dcstudy WHERE STYIUID=?", s));
    }

    @Test
    public void aNameIsReadInTheCharacterSetOfTheDataSet() throws Exception
    {
        String s = newStudy();
        // ISO_IR 192 declares UTF-8, so the umlauts must come back from PNAME unchanged.
        dicom(s, "u", "(0008,0005) CS [ISO_IR 192]", "(0008,0016) UI [" + SC + "]", "(0008,0018) UI [" + s + ".1]",
              "(0010,0010) PN [M\u00fcller^J\u00fcrgen]", "(0020,000d) UI [" + s + "]");
        assertEquals(0, Dcreg.register(new String[] {"-f", "u", "-s", s}));
        assertEquals("M\u00fcller^J\u00fcrgen", query("SELECT PNAME FROM Dcstudy WHERE STYIUID=?", s));
    }

    @Test
    public void aFileNameWithAQuoteIsRegisteredAndRegisteredAgain() throws Exception
    {
        String s = newStudy();
        image(s, "o'b", s + ".1", s + ".1.1", "CT");
        // First registration and re-registration with -r must leave one row; a second row would
        // make the result o'b|o'b.
        assertEquals(0, Dcreg.register(new String[] {"-f", "o'b", "-s", s}));
        assertEquals(0, Dcreg.register(new String[] {"-f", "o'b", "-s", s, "-r"}));
        assertEquals("o'b", query("SELECT FNAME FROM Dcobject WHERE STYIUID=?", s));

        String q = s + ".2'3";      // a study whose UID and folder have a quote
        m_studies.add(q);
        new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, q)).mkdirs();
        StoreState state = new StoreState(q);
        // MODE_CREATE is needed because modify refuses a study that has no store state yet; its
        // Folder O'Neil is expected in Dcstudy's FOLDER.
        state.setMode(StoreState.MODE_CREATE);
        state.modify(new Vector<String>(Arrays.asList("--folder", "O'Neil")));
        image(q, "a", q + ".1", q + ".1.1", "CT");
        assertEquals(0, Dcreg.register(new String[] {"-f", "a", "-s", q}));
        assertEquals(0, Dcreg.register(new String[] {"-f", "a", "-s", q, "-r"}));
        assertEquals("a", query("SELECT FNAME FROM Dcobject WHERE STYIUID=?", q));
        assertEquals(q + "|O'Neil|1|" + q + ".1.1|CT",
                     query("SELECT SRCSTUDY, FOLDER, NUMOFOBJ, MINSOPIUID, MODALITY FROM Dcstudy WHERE STYIUID=?", q));
    }

    @Test
    public void reRegisteringUpdatesTheObject() throws Exception
    {
        String s = newStudy();
        File a = image(s, "a", s + ".1", s + ".1.1", "CT");
        assertEquals(0, Dcreg.register(new String[] {"-f", "a", "-s", s}));
        // dcmodify -nb changes the modality to MR in place without a backup; -r must then update
        // the single row, and the study counts follow.
        assertEquals(0, new ProcessBuilder("dcmodify", "-nb", "-m", "(0008,0060)=MR", a.getPath()).inheritIO().start().waitFor());

        assertEquals(0, Dcreg.register(new String[] {"-f", "a", "-s", s, "-r"}));
        assertEquals("1|MR", query("SELECT COUNT(*), MAX(OMODALITY) FROM Dcobject WHERE STYIUID=?", s));
        assertEquals("1|1|1|" + a.length() + "|MR|" + s + ".1.1", query(COUNTS, s));
    }

    @Test
    public void aReportSetsTheStudyStatus() throws Exception
    {
        String s = newStudy();
        image(s, "a", s + ".1", s + ".1.1", "CT");
        assertEquals(0, Dcreg.register(new String[] {"-f", "a", "-s", s}));
        // A results object with two interpretation items: REPORT, APPROVED, NORMAL, referencing
        // s.1.1 and s.1.2, and AMENDMENT, TRANSCRIBED, ABNORMAL, 4A, referencing s.1.1 only.
        dicom(s, "r", "(0008,0016) UI [" + DicomFile.RESULTS_SOPCLASS + "]", "(0008,0018) UI [" + s + ".9.1]",
              "(0008,0023) DA [20240316]", "(0008,0033) TM [1015]", "(0020,000d) UI [" + s + "]",
              "(4008,0050) SQ (Sequence with undefined length)",
              "  (fffe,e000) na (Item with undefined length)",
              "    (0008,1155) UI [" + s + ".9.1.1]", "    (4008,0210) CS [REPORT]", "    (4008,0212) CS [APPROVED]",
              "    (4008,010c) PN [House^Greg]", "    (f215,ba10) CS [NORMAL]", "    (f215,ba11) CS [2]",
              "    (0008,1140) SQ (Sequence with undefined length)",
              "      (fffe,e000) na (Item with undefined length)", "        (0008,1155) UI [" + s + ".1.1]",
              "      (fffe,e00d) na (ItemDelimitationItem)",
              "      (fffe,e000) na (Item with undefined length)", "        (0008,1155) UI [" + s + ".1.2]",
              "      (fffe,e00d) na (ItemDelimitationItem)",
              "    (fffe,e0dd) na (SequenceDelimitationItem)",
              "  (fffe,e00d) na (ItemDelimitationItem)",
              "  (fffe,e000) na (Item with undefined length)",
              "    (0008,1155) UI [" + s + ".9.1.2]", "    (4008,0210) CS [AMENDMENT]", "    (4008,0212) CS [TRANSCRIBED]",
              "    (f215,ba10) CS [ABNORMAL]", "    (f215,ba11) CS [4A]",
              "    (0008,1140) SQ (Sequence with undefined length)",
              "      (fffe,e000) na (Item with undefined length)", "        (0008,1155) UI [" + s + ".1.1]",
              "      (fffe,e00d) na (ItemDelimitationItem)",
              "    (fffe,e0dd) na (SequenceDelimitationItem)",
              "  (fffe,e00d) na (ItemDelimitationItem)",
              "(fffe,e0dd) na (SequenceDelimitationItem)");
        assertEquals(0, Dcreg.register(new String[] {"-f", "r", "-s", s}));

        // One Dcreport row per item, ordered by item UID: APPROVED is expected as ISTATUS 100 and
        // TRANSCRIBED as 60, IKEYIMAGE 2 and 1 match each item's referenced images, and both rows
        // carry the results object's UID.
        assertEquals("REPORT|100|NORMAL|2|2|" + s + ".9.1|AMENDMENT|60|ABNORMAL|4A|1|" + s + ".9.1",
                     query("SELECT ITYPE, ISTATUS, INORMALST, RBIRADS, IKEYIMAGE, RESIUID FROM Dcreport WHERE SRCSTUDY=? ORDER BY INTSOPIUID", s));
        // On the study: MAINST 60, REPORTST 100, NORMALST 1, both BI-RADS values in SBIRADS,
        // KEYIMAGES 3, and REPDATE taken from the object's (0008,0023).
        assertEquals("60|100|1|2_\\4A\\|3|20240316",
                     query("SELECT MAINST, REPORTST, NORMALST, SBIRADS, KEYIMAGES, REPDATE FROM Dcstudy WHERE STYIUID=?", s));
    }

    @Test
    public void errorCodes() throws Exception
    {
        String s = newStudy();
        // -1 for a file that doesn't exist; -5 for an object holding only SOP class and instance
        // UIDs, with no Dcobject row left.
        assertEquals(-1, Dcreg.register(new String[] {"-f", "missing", "-s", s}));
        dicom(s, "x", "(0008,0016) UI [" + SC + "]", "(0008,0018) UI [" + s + ".1.1]");
        assertEquals(-5, Dcreg.register(new String[] {"-f", "x", "-s", s}));
        assertEquals("", query("SELECT * FROM Dcobject WHERE STYIUID=?", s));
    }

    @Test
    public void startDcregLeavesTheRegistrationToAChildTask() throws Exception
    {
        String s = newStudy();
        image(s, "a", s + ".1", s + ".1.1", "CT");
        // startDcreg returns after handing the work to a child task: the object is already
        // referenced by owner dcreg while its Dcobject row may still be missing.
        RegisterDicomFile.startDcreg(new IMScriptContext(new IMScriptContext.JobInfo("admin", "test")), s, "a", "admin",
                                     false, null, false, null);
        assertEquals("dcreg", query("SELECT OWNER FROM Refcount WHERE RKEY=?", s + "/a"));

        String sql = "SELECT FNAME FROM Dcobject WHERE STYIUID=?";
        // Up to 600 polls 100 ms apart, about 60 s, for the child task to write the row.
        for (int i = 0; i < 600 && query(sql, s).length() == 0; i++)
            Thread.sleep(100);
        assertEquals("a", query(sql, s));
        // Then up to about 10 s for the dcreg reference to go, leaving only the one of owner
        // database.
        for (int i = 0; i < 100 && query("SELECT OWNER FROM Refcount WHERE RKEY=? ORDER BY OWNER", s + "/a").contains("dcreg"); i++)
            Thread.sleep(100);
        assertEquals("database", query("SELECT OWNER FROM Refcount WHERE RKEY=? ORDER BY OWNER", s + "/a"));
    }
}
