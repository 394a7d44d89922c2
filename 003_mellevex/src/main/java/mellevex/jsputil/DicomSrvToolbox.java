package mellevex.jsputil;

import mellevex.util.Helper;

/**
 * Helpers of the DICOM server pages.
 */
public class DicomSrvToolbox
{
    /** Now, as the server writes dates in its files and logs. */
    public static String getCurrentDate()
    {
        return Helper.getTimeDate();
    }
}
