package mellevex.dicom;

/**
 * A DICOM object that is a document attached to a study: an encapsulated PDF or a scanned page.
 */
public class DocumentDicomFile extends DicomFile
{
    DocumentDicomFile(DicomParser parser)
    {
        super(parser);
    }
}
