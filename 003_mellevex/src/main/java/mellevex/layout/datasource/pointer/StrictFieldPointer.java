package mellevex.layout.datasource.pointer;

import java.util.Objects;

/** a field pointer that equals another only if they name the same aggregate function too
*/
public class StrictFieldPointer extends FieldPointer
{
  public StrictFieldPointer(FieldPointer fp)
  {
    super(fp);
  }

  public boolean equals(Object o)
  {
    return super.equals(o) && o instanceof StrictFieldPointer
      && Objects.equals(m_sAggregateFunction, ((StrictFieldPointer)o).m_sAggregateFunction);
  }

  public int hashCode()
  {
    return Objects.hash(super.hashCode(), m_sAggregateFunction);
  }
}
