package mellevex.util;

import mellevex.imsession.IMEnvBase;

/**
 * Where a study's files lie: DATA its DICOM objects, PROCESSED the images made from them,
 * CACHE the thumbnails. Each is the study's folder under the settings key of its kind.
 */
public class RepositoryHandler
{
    public static final int DATA      = 0;
    public static final int PROCESSED = 1;
    public static final int CACHE     = 2;

    private static final String[] KEYS = {"DICOM_DATA", "DICOM_PROCESSED", "DICOM_CACHE"};

    /** The study's folder of that kind, null if the kind has no folder set. */
    public static String getLocation(int kind, String study)
    {
        String root = IMEnvBase.getEnv(KEYS[kind]);
        return (root == null) ? null : root + "/" + study;
    }
}
