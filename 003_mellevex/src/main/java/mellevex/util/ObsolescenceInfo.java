package mellevex.util;

import java.io.File;

/**
 * What of a study is obsolete, from the .rec file &lt;study folder&gt;/.info/obsinfo.rec
 * (the DICOM processing writes it as &lt;object&gt;.obsinfo and registration moves it there):
 * Obsolete=yes when the whole study is nuked or obsoleted, one Invalidated=&lt;file name&gt;
 * line per invalidated DICOM object of the study.
 */
public class ObsolescenceInfo
{
    public static boolean isDicomFileObsolete(String study, String path)
    {
        IMProperties info = new IMProperties();
        if (!info.recRead(RepositoryHandler.getLocation(RepositoryHandler.DATA, study) + "/.info/obsinfo.rec"))
            return false;
        if ("yes".equals(info.getProperty("Obsolete")))
            return true;
        String invalidated = info.getProperty("Invalidated");
        if (invalidated == null)
            return false;
        String name = new File(path).getName();
        for (String f : invalidated.split("\n"))
            if (f.trim().equals(name))
                return true;
        return false;
    }
}
