package mellevex.layout.datasource.pointer;

import java.util.List;
import java.util.Objects;

/** points to a record: a table and the values of its id fields (null: the table, no record)
*/
public class RecordPointer
{
  public final String m_stable;
  public final List<String> m_rowID;

  public RecordPointer(String table, List<String> rowID)
  {
    m_stable = table;
    m_rowID = rowID;
  }

  public boolean equals(Object o)
  {
    return o instanceof RecordPointer && Objects.equals(m_stable, ((RecordPointer)o).m_stable)
      && Objects.equals(m_rowID, ((RecordPointer)o).m_rowID);
  }

  public int hashCode()
  {
    return Objects.hash(m_stable, m_rowID);
  }
}
