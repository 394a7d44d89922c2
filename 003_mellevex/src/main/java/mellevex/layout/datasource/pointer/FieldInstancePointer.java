package mellevex.layout.datasource.pointer;

import java.util.List;

/** points to a field of one record: table, the values of its id fields, colid
*/
public class FieldInstancePointer extends FieldPointer
{
  public final List<String> m_rowIDs;

  public FieldInstancePointer(String table, List<String> rowID, String colid)
  {
    super(table, colid);
    m_source = new RecordPointer(table, rowID);
    m_rowIDs = rowID;
  }
}
