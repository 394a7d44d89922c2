package mellevex.dotcom;

import java.io.File;

import mellevex.util.Configuration;

/**
 * Keeps the DotcomConfig read from a file, and reads it again when the file changed.
 */
public class DotcomConfigReader {
  File m_file;
  long m_loadedStamp = -1;
  Configuration m_config;

  public DotcomConfigReader( String path ) {
    m_file = new File( path );
  }

  /**
   * Loads the file if it changed since the last load (a missing file is collected once); a failed load keeps
   * the last configuration. A collect saving the file loads it again from within (to hand it on).
   */
  public synchronized void checkAndLoad() {
    long stamp = m_file.lastModified();
    if ( stamp == m_loadedStamp )
      return;
    DotcomConfig config = new DotcomConfig();
    if ( config.load( m_file ) )
      m_config = config;
    m_loadedStamp = m_file.lastModified();
  }

  public Configuration getConfiguration() {
    return m_config;
  }
}
