package mellevex.util;

import java.io.File;

/**
 * A configuration read from a file (DotcomConfig): load reads it, process derives from it
 * what depends on it. A reader loads it again when the file changes.
 */
public interface Configuration
{
    /** Reads the file; false if it could not be loaded. */
    boolean load(File configFile);

    void process(File configFile);
}
