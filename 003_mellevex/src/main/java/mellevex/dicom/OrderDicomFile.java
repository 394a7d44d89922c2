package mellevex.dicom;

/**
 * A DICOM object that is an order: the object of a study that is scheduled, not yet acquired (negative status).
 */
public class OrderDicomFile extends DicomFile
{
    OrderDicomFile(DicomParser parser)
    {
        super(parser);
    }
}
