package mellevex.dicom;

/**
 * A DICOM object that is markup of images: a presentation state.
 */
public class PbMDicomFile extends DicomFile
{
    PbMDicomFile(DicomParser parser)
    {
        super(parser);
    }
}
