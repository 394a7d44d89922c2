package mellevex.dicom;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A parsed DICOM object and the values of the database columns it gives: a column (DBNAME) takes the
 * element named by its DICOMTAG in the field metadata (FIELDSTBL); SIZE, RCVDATE and RCVTIME (when the
 * file was received) come from the file. createDicomFile returns the subclass for the kind of object.
 */
public class DicomFile
{
    /**
     * SOP class UIDs that createDicomFile checks before its status and Rows tests.
     */
    static final String RESULTS_SOPCLASS      = "1.2.840.10008.3.1.2.5.1";         // Detached Results Management
    static final String AUDIO_SOPCLASS        = "1.2.840.10008.5.1.4.1.1.9.4.1";   // Basic Voice Audio Waveform
    static final String PRESENTATION_SOPCLASS = "1.2.840.10008.5.1.4.1.1.11.1";    // Grayscale Softcopy Presentation State
    static final String PDF_SOPCLASS          = "1.2.840.10008.5.1.4.1.1.104.1";   // Encapsulated PDF

    /**
     * Filled once by getTags and shared by all instances. It stays null after a failed read, so
     * the next call queries again.
     */
    private static Map<String, int[]> s_tags = null;    // DBNAME -> {group, element}

    DicomParser m_parser;

    DicomFile(DicomParser parser)
    {
        m_parser = parser;
    }

    /**
     * The object by its SOP class: the server's reports (PBREPORT_SOPCLASS) PbR, results with
     * interpretations Report, voice dictations PbD, presentation states (markup) PbM, PDF or scanned
     * documents Document; an object of negative status (f215,ba02) is an order, one with rows an image.
     */
    public static DicomFile createDicomFile(DicomParser parser)
    {
        DicomItem ds       = parser.getDataset();
        // The "" default keeps the equals checks below from meeting null. An object without a SOP
        // Class UID falls through to the status and Rows tests.
        String    sopClass = ds.getElementValue(0x0008, 0x0016, "");

        // The order of the checks decides the type. SOP class tests come first, so a PDF with a
        // negative status is still a Document. Rows is tested last, so only objects of no listed
        // class become images.
        if (sopClass.equals(IMEnvBase.getEnv("PBREPORT_SOPCLASS")))
            return new PbRDicomFile(parser);
        if (sopClass.equals(RESULTS_SOPCLASS))
            return new ReportDicomFile(parser);
        if (sopClass.equals(AUDIO_SOPCLASS))
            return new PbDDicomFile(parser);
        if (sopClass.equals(PRESENTATION_SOPCLASS))
            return new PbMDicomFile(parser);
        // A missing (0008,0014) value is the argument of equals, not its receiver.
        if (sopClass.equals(PDF_SOPCLASS) || RegisterDicomFile.DocScanCreatorUID.equals(ds.getElementValue(0x0008, 0x0014)))
            return new DocumentDicomFile(parser);
        // The "" default lets startsWith run on an object without this element.
        if (ds.getElementValue(0xf215, 0xba02, "").startsWith("-"))
            return new OrderDicomFile(parser);
        if (ds.getElementValue(0x0028, 0x0010) != null)
            return new ImageDicomFile(parser);
        return new DicomFile(parser);
    }

    public DicomParser getDicomParser()
    {
        return m_parser;
    }

    /** Removes what parsing left in the output directory. */
    public void cleanup()
    {
        Helper.removeDirectoryRecursively(m_parser.getOutputDirectory());
    }

    /**
     * The value of a database column, null if the object has none. MAINST is 0 when the object gives
     * none, NOOFFRAMES 1 for an image without Number of Frames.
     */
    public String getValueForDbName(String dbName)
    {
        // File.length and lastModified give 0 for a file that no longer exists.
        File file = new File(m_parser.getFileName());
        if ("SIZE".equals(dbName))
            return String.valueOf(file.length());
        if ("RCVDATE".equals(dbName))
            return new SimpleDateFormat("yyyyMMdd").format(new Date(file.lastModified()));
        if ("RCVTIME".equals(dbName))
            return new SimpleDateFormat("HHmmss").format(new Date(file.lastModified()));
        // MINSOPIUID takes the object's own SOPIUID through that column's DICOMTAG.
        if ("MINSOPIUID".equals(dbName))
            return getValueForDbName("SOPIUID");
        String value = getValue(m_parser.getDataset(), dbName);
        if (value == null && "MAINST".equals(dbName))
            return "0";
        // NOOFFRAMES becomes 1 only when Rows (0028,0010) is present, so a non-image stays without
        // it.
        if (value == null && "NOOFFRAMES".equals(dbName) && m_parser.getDataset().getElementValue(0x0028, 0x0010) != null)
            return "1";
        return value;
    }

    /** The element of the item that the column's DICOMTAG names. */
    static String getValue(DicomItem item, String dbName)
    {
        int[] tag = getTags().get(dbName);
        // A column without a tag-shaped DICOMTAG gives null.
        return (tag == null) ? null : item.getElementValue(tag[0], tag[1]);
    }

    /** The values of all columns the object gives, by DBNAME. */
    public Properties toProperties()
    {
        Properties p = new Properties();
        // Only columns with a DICOMTAG are listed, so SIZE, RCVDATE and RCVTIME appear only if
        // FIELDSTBL gives them one.
        for (String dbName : getTags().keySet()) {
            String value = getValueForDbName(dbName);
            if (value != null)
                p.setProperty(dbName, value);
        }
        return p;
    }

    /**
     * Synchronized so that concurrent first calls load the map once.
     */
    private static synchronized Map<String, int[]> getTags()
    {
        if (s_tags == null) {
            Map<String, int[]> tags = new HashMap<String, int[]>();
            try (Statement stmt = IMEnv.getDB().createStatement()) {
                // The LIKE keeps only values shaped as 4 characters, a comma and 4 characters. For
                // example "0010,0020" gives {0x0010, 0x0020}. A non-hex digit throws
                // NumberFormatException out of this method.
                ResultSet rs = stmt.executeQuery("SELECT DBNAME, DICOMTAG FROM " + IMEnvBase.getEnv("FIELDSTBL")
                                                 + " WHERE DICOMTAG LIKE '____,____'");
                while (rs.next()) {
                    String tag = rs.getString("DICOMTAG");
                    tags.put(rs.getString("DBNAME"), new int[] {Integer.parseInt(tag.substring(0, 4), 16),
                                                                Integer.parseInt(tag.substring(5), 16)});
                }
            } catch (SQLException e) {
                Helper.ERRORLOG("DicomFile.getTags", Helper.throwable2String(e));
                // On failure the partial map is returned but not cached.
                return tags;
            }
            // Published only after every row has been read, so other callers never see a
            // half-filled map.
            s_tags = tags;
        }
        return s_tags;
    }

    /** Moves the processed copy that parsing left in tmpDir to the study's PROCESSED folder as &lt;file&gt;.ima. */
    static void moveTemp2Processed(String study, String file, File tmpDir)
    {
        String processed = RepositoryHandler.getLocation(RepositoryHandler.PROCESSED, study);
        File   copy      = new File(tmpDir, new File(file).getName());
        try {
            // With no PROCESSED location, or no copy in tmpDir, nothing is moved.
            if (processed != null && copy.exists()) {
                new File(processed).mkdirs();
                Helper.renameTo(copy, new File(processed, copy.getName() + ".ima"));
            }
        } catch (IOException e) {
            Helper.ERRORLOG("DicomFile.moveTemp2Processed", study + "/" + file + ": " + e);
        }
        // tmpDir is removed in every case, even after a failed rename.
        Helper.removeDirectoryRecursively(tmpDir.getPath());
    }
}
