package mellevex.dotcom;

/**
 * A .jcfg serialization that cannot be read: bad syntax, a missing field or an unknown class.
 */
public class DCException extends Exception {
  /**
   * Carries only the message; no cause is kept.
   */
  public DCException( String message ) {
    super( message );
  }
}
