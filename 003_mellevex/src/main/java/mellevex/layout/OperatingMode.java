package mellevex.layout;

/** The mode a layout is shown in. A mode may be a kind of another one (viewer editing is editing).
*/
public class OperatingMode
{
  public static final OperatingMode EDITING = new OperatingMode(null);
  public static final OperatingMode XMLEDITING = new OperatingMode(null);
  public static final OperatingMode VIEWEREDITING = new OperatingMode(EDITING);
  public static final OperatingMode BATCHAPPROVING = new OperatingMode(null);
  public static final OperatingMode FAXFRIENDLY = new OperatingMode(null);

  private final OperatingMode m_kindOf;

  private OperatingMode(OperatingMode kindOf)
  {
    m_kindOf = kindOf;
  }

  /** true if this is the mode, or a kind of it */
  public boolean equals(OperatingMode mode)
  {
    return equalsStrict(mode) || (m_kindOf != null && m_kindOf.equals(mode));
  }

  /** true only for the very same mode */
  public boolean equalsStrict(OperatingMode mode)
  {
    return this == mode;
  }
}
