package mellevex.dicom;

/**
 * A DICOM object that is an image (an object with pixel rows).
 */
public class ImageDicomFile extends DicomFile
{
    ImageDicomFile(DicomParser parser)
    {
        super(parser);
    }
}
