package mellevex.dicom;

import mellevex.util.StoreState;

/**
 * The column values given by several DICOM objects (see DataExtractor): each value from the first
 * object, in the order given, that has one.
 */
public class MultiFileDataExtractor extends DataExtractor
{
    DicomFile[] m_files;

    public MultiFileDataExtractor(DicomFile[] files, StoreState storestate)
    {
        super(storestate);
        m_files = files;
    }

    String getFileValue(String dbName)
    {
        for (DicomFile file : m_files) {
            String value = file.getValueForDbName(dbName);
            if (value != null)
                return value;
        }
        return null;
    }

    String getElementValue(int group, int element)
    {
        for (DicomFile file : m_files) {
            String value = file.getDicomParser().getDataset().getElementValue(group, element);
            if (value != null)
                return value;
        }
        return null;
    }
}
