package mellevex.dotcom;

import java.io.IOException;
import java.io.Writer;

/**
 * A device of the dotcom topology, named by its id (its field name in the .jcfg file).
 */
public abstract class Device extends DCSerializableObject {
  public String getId() {
    return m_dcName;
  }

  /** Writes what the device is, for the printed configuration. */
  public abstract void print( Writer out ) throws IOException;
}
