package mellevex.dicom;

import java.util.List;

/**
 * Results of a study (SOP class Detached Results Management) with their interpretations: the items of the
 * Referenced Interpretation Sequence (4008,0050), each giving one Dcreport row. An item holds its
 * interpretation's UID (0008,1155), type (4008,0210: REPORT, AMENDMENT), Interpretation Status ID
 * (4008,0212), author, normality (f215,ba10) and BI-RADS (f215,ba11) by the columns' DICOMTAG, and its key
 * images in the Referenced Image Sequence (0008,1140). Results without interpretations give one row of type RESULTS.
 * The current item selects where the values come from: level 0 or 1 the data set, level 2 an interpretation.
 */
public class ReportDicomFile extends DicomFile
{
    List<DicomItem> m_interpretations;
    int             m_level = 0;
    int             m_item  = 0;

    ReportDicomFile(DicomParser parser)
    {
        super(parser);
        m_interpretations = parser.getDataset().getItems(0x4008, 0x0050);
    }

    /**
     * The study status (IMTypest) of an Interpretation Status ID: RECORDED 40 (dictated), TRANSCRIBED 60
     * (preliminary), APPROVED 100 (final); a number stands for itself; 0 for any other.
     */
    public static int convertStatusId(String statusId)
    {
        String[] ids = {"RECORDED", "TRANSCRIBED", "APPROVED"};
        int[]    sts = {40, 60, 100};
        for (int i = 0; statusId != null && i < ids.length; i++)
            if (ids[i].equalsIgnoreCase(statusId.trim()))
                return sts[i];
        try {
            return Integer.parseInt(statusId.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** The status of the first interpretation of type REPORT, 0 if there is none. */
    public int getReportStatus()
    {
        for (DicomItem item : m_interpretations)
            if ("REPORT".equals(getValue(item, "ITYPE")))
                return convertStatusId(getValue(item, "ISTATUS"));
        return 0;
    }

    public int getNumberOfInterpretations()
    {
        return m_interpretations.size();
    }

    /** Selects the level; returns the level selected before. */
    public int setCurrentItem(int level)
    {
        int previous = m_level;
        m_level = level;
        return previous;
    }

    /** Selects the level and the interpretation (its index) of level 2. */
    public void setCurrentItem(int level, int item)
    {
        m_level = level;
        m_item  = item;
    }

    /** The key images of the current interpretation. */
    public int getNumOfKeyImages()
    {
        DicomItem item = getInterpretation();
        return (item == null) ? 0 : item.getItems(0x0008, 0x1140).size();
    }

    private DicomItem getInterpretation()
    {
        return (m_level == 2 && m_item < m_interpretations.size()) ? m_interpretations.get(m_item) : null;
    }

    /**
     * At level 2 a column takes the interpretation's element, else the data set's. RESIUID is the results'
     * SOP Instance UID; the row of results without interpretations has type RESULTS and their UID.
     */
    public String getValueForDbName(String dbName)
    {
        if (m_level == 2) {
            DicomItem item = getInterpretation();
            if ("RESIUID".equals(dbName) || (item == null && "INTSOPIUID".equals(dbName)))
                return super.getValueForDbName("SOPIUID");
            if (item == null && "ITYPE".equals(dbName))
                return "RESULTS";
            String value = (item == null) ? null : getValue(item, dbName);
            if (value != null)
                return ("ISTATUS".equals(dbName)) ? String.valueOf(convertStatusId(value)) : value;
        }
        return super.getValueForDbName(dbName);
    }
}
