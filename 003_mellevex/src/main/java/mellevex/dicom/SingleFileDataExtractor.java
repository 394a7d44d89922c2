/*
 * Answers DataExtractor's value lookups from one DicomFile: a column's database name goes to the
 * file's own mapping, and a group and element number go to the parsed dataset.
 */
package mellevex.dicom;

import mellevex.util.StoreState;

/**
 * The column values given by one DICOM object (see DataExtractor).
 */
public class SingleFileDataExtractor extends DataExtractor
{
    DicomFile m_file;

    public SingleFileDataExtractor(DicomFile file, StoreState storestate)
    {
        super(storestate);
        m_file = file;
    }

    String getFileValue(String dbName)
    {
        return m_file.getValueForDbName(dbName);
    }

    String getElementValue(int group, int element)
    {
        return m_file.getDicomParser().getDataset().getElementValue(group, element);
    }
}
