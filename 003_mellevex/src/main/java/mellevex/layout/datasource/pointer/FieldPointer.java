package mellevex.layout.datasource.pointer;

import mellevex.layout.LayoutPart;
import mellevex.layout.LayoutRoot;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.layout.datasource.LayoutDescriptor;

import java.util.Objects;

/** points to a field: a colid in a source (a table, or the section of a profile).
* Two pointers to the same field are equal whatever aggregate function they name.
*/
public class FieldPointer
{
  /** the table of the field (a profile section for a profile value), null if not known
  */
  public RecordPointer m_source;
  public String m_sfieldID;
  /** the aggregate function over the field's records, e.g. COUNT for "COUNT(colid)", else null
  */
  public String m_sAggregateFunction;

  /** @param id - [FUNCTION(][table.]colid[)]; without a table, the table of the colid in the layout of lp
  */
  public FieldPointer(LayoutPart lp, String id)
  {
    int open = id.indexOf('(');
    if (open > 0 && id.endsWith(")")) {
      m_sAggregateFunction = id.substring(0, open).toUpperCase();
      id = id.substring(open + 1, id.length() - 1);
    }
    int dot = id.indexOf('.');
    m_sfieldID = id.substring(dot + 1);
    String table = dot < 0 ? null : id.substring(0, dot);
    LayoutRoot root = lp == null ? null : lp.getRoot();
    if (table == null && root != null && LayoutDescriptor.getKnownLayoutTypes().contains(root.getFullLayoutType()))
      table = DBLayoutFactory.getDefaultDBLDS(null, root.getFullLayoutType()).getTableFor(m_sfieldID);
    m_source = table == null ? null : new RecordPointer(table, null);
  }

  public FieldPointer(String table, String colid)
  {
    m_source = new RecordPointer(table, null);
    m_sfieldID = colid;
  }

  protected FieldPointer(FieldPointer fp)
  {
    m_source = fp.m_source;
    m_sfieldID = fp.m_sfieldID;
    m_sAggregateFunction = fp.m_sAggregateFunction;
  }

  public boolean equals(Object o)
  {
    return o instanceof FieldPointer && Objects.equals(m_source, ((FieldPointer)o).m_source)
      && Objects.equals(m_sfieldID, ((FieldPointer)o).m_sfieldID);
  }

  public int hashCode()
  {
    return Objects.hash(m_source, m_sfieldID);
  }
}
