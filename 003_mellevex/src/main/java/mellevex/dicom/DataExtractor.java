package mellevex.dicom;

import mellevex.util.StoreState;

/**
 * The values of the database columns (by DBNAME) for the records of a study made from its DICOM objects:
 * the objects' values, the source study (SRCSTUDY) from the study's store state, and the study's date and time.
 */
public abstract class DataExtractor
{
    private static final int[][] DATE_TIME_TAGS = {{0x0020, 0x0030}, {0x0021, 0x0031}, {0x0022, 0x0032}, {0x0023, 0x0033}};

    StoreState m_storestate;
    String     m_date = null;
    String     m_time = null;

    DataExtractor(StoreState storestate)
    {
        m_storestate = storestate;
    }

    /** The value the objects give for the column. */
    abstract String getFileValue(String dbName);

    /** The value of an element in the objects. */
    abstract String getElementValue(int group, int element);

    /**
     * The study date and time (STYDATE, STYTIME): those of the study, else of the series, the acquisition
     * or the content (0008,0020/0030 ... 0023/0033), else when the object was received.
     */
    public void calcTheDateTime()
    {
        for (int[] t : DATE_TIME_TAGS) {
            String date = getElementValue(0x0008, t[0]);
            if (date != null && date.length() > 0) {
                m_date = date;
                m_time = getElementValue(0x0008, t[1]);
                return;
            }
        }
        m_date = getFileValue("RCVDATE");
        m_time = getFileValue("RCVTIME");
    }

    public String getValueForDbName(String dbName)
    {
        if ("SRCSTUDY".equals(dbName))
            return m_storestate.getSourceStudy(true);
        if ("STYDATE".equals(dbName) && m_date != null)
            return m_date;
        if ("STYTIME".equals(dbName) && m_date != null)
            return m_time;
        return getFileValue(dbName);
    }
}
