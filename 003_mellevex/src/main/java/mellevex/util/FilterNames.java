package mellevex.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the names of a folder ending with a suffix (for File.listFiles).
 * Mode FILES_ONLY (2) accepts regular files only; mode 0 any entry.
 */
public class FilterNames implements FilenameFilter
{
    public static final int FILES_ONLY = 2;

    String m_suffix;
    int    m_mode;

    public FilterNames(String suffix, int mode)
    {
        m_suffix = suffix;
        m_mode   = mode;
    }

    public boolean accept(File dir, String name)
    {
        return name.endsWith(m_suffix) && ((m_mode & FILES_ONLY) == 0 || new File(dir, name).isFile());
    }
}
