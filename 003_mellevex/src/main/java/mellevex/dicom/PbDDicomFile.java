package mellevex.dicom;

/**
 * A DICOM object that is a voice dictation (format version (f215,1010) as the reports).
 */
public class PbDDicomFile extends DicomFile
{
    PbDDicomFile(DicomParser parser)
    {
        super(parser);
    }
}
