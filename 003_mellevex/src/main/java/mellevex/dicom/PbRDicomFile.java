package mellevex.dicom;

/**
 * A DICOM object that is a report of the server itself (SOP class PBREPORT_SOPCLASS, format version (f215,1010)).
 */
public class PbRDicomFile extends DicomFile
{
    PbRDicomFile(DicomParser parser)
    {
        super(parser);
    }
}
