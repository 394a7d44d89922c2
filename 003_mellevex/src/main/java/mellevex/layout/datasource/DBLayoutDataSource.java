package mellevex.layout.datasource;

import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.Helper;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** the records of one layout in the database: a tree of tables under the main table, and the entry
* (DBLDSEntry) holding the records of one main record.
*/
public class DBLayoutDataSource extends LayoutDataSource
{
  protected String m_layoutType;
  protected String m_idColid;
  /** table -> its parent in the tree, the main table first (parent null)
  */
  protected Map<String,String> m_parents = new LinkedHashMap<String,String>();
  protected DBLDSEntry m_entry;

  /** The records of the layout (without a known layout type: of the table) whose main record has
  * idValue in idColid (null: the main table's id field); no records (a new entry) if idValue is null.
  */
  public DBLayoutDataSource(IMSession ses, String layoutType, String table, String idColid, String idValue)
  {
    m_session = ses;
    m_layoutType = layoutType;
    m_idColid = idColid;
    LayoutDescriptor ld = layoutType == null ? null : LayoutDescriptor.getLD4LayoutType(layoutType);
    // Without a layout descriptor the tree is the one table, as main table.
    if (ld == null)
      addTable(table, null);
    else
      for (Map.Entry<String,String> e : ld.m_parents.entrySet())
        addTable(e.getKey(), e.getValue());
    m_entry = new DBLDSEntry(this);
    if (idValue != null) {
      try {
        m_entry.initFromDB(idValue);
      } catch (SQLException e) {
        throw new RuntimeException(Helper.throwable2String(e));
      }
    }
  }

  /** Adds the table to the tree, below parent (null: as main table). Its records are read when first asked for.
  */
  public void addTable(String table, String parent)
  {
    // Re-adding a table replaces its parent but keeps its place in the order. Records already
    // cached for it are not read again.
    m_parents.put(table, parent);
  }

  public DBLDSEntry getEntry()
  {
    return m_entry;
  }

  public String getLayoutType()
  {
    return m_layoutType;
  }

  public String getMainTable()
  {
    return m_parents.keySet().iterator().next();
  }

  /** the colid the main record is found by
  */
  public String getIDColid()
  {
    // Defaults to the main table's first id field. The main table needs at least one id field for
    // this call.
    return m_idColid != null ? m_idColid : getIDField(getMainTable()).get(0).m_sfieldID;
  }

  public String getParentOf(String table)
  {
    return m_parents.get(table);
  }

  public Set<String> getAllTables()
  {
    return m_parents.keySet();
  }

  /** the table as it is named in a from clause
  */
  public String getTableSqlform(String table)
  {
    return table;
  }

  /** the first table of the tree holding the colid, null if none
  */
  public String getTableFor(String colid)
  {
    Set<String> tables = IMBaseFieldManager.staticGetTableNames(colid);
    // Tree order, so a colid held by several tables goes to the earliest added one.
    for (String table : m_parents.keySet())
      if (tables.contains(table))
        return table;
    return null;
  }

  public List<FieldPointer> getIDField(String table)
  {
    List<FieldPointer> fields = new ArrayList<FieldPointer>();
    List<String> colids = IMBaseFieldManager.IDFIELDS.get(table);
    // A table without id fields gives an empty list.
    for (int i = 0; colids != null && i < colids.size(); i++)
      fields.add(new FieldPointer(table, colids.get(i)));
    return fields;
  }

  public String getValue(String colid)
  {
    return getValue(new FieldPointer(getTableFor(colid), colid));
  }

  /** the current value of the field in its first record (in the record pointed to, for a field instance);
  * for an aggregate field COUNT, MIN or MAX of the values of all its records
  */
  public String getValue(FieldPointer fp)
  {
    // The pointer's source table is used only if it is in the tree; otherwise the first table
    // holding the colid is used.
    String table = fp.m_source != null && m_parents.containsKey(fp.m_source.m_stable) ? fp.m_source.m_stable : getTableFor(fp.m_sfieldID);
    List<DBLDSRecord> records = fp instanceof FieldInstancePointer
      ? Collections.singletonList(m_entry.getRecord(table, ((FieldInstancePointer)fp).m_rowIDs))
      : m_entry.getRecords(table);
    List<String> values = new ArrayList<String>();
    for (DBLDSRecord rec : records)
      if (rec != null && rec.getCurrentValue(fp.m_sfieldID, null) != null)
        values.add(rec.getCurrentValue(fp.m_sfieldID, null));
    // COUNT counts only non-null values, so it can be 0.
    if ("COUNT".equals(fp.m_sAggregateFunction))
      return String.valueOf(values.size());
    if (values.isEmpty())
      return null;
    // the values of a number field by their value (those that are no number, and text, by their characters)
    boolean text = IMBaseFieldManager.staticIsChar(fp.m_sfieldID);
    Comparator<String> order = (a, b) -> {
      try {
        // Numbers "9" and "10" give 9 < 10, where as strings "10" < "9". A pair where either value
        // is not a number compares as strings.
        return text ? a.compareTo(b) : new BigDecimal(a.trim()).compareTo(new BigDecimal(b.trim()));
      } catch (NumberFormatException e) {
        return a.compareTo(b);
      }
    };
    if ("MIN".equals(fp.m_sAggregateFunction))
      return Collections.min(values, order);
    if ("MAX".equals(fp.m_sAggregateFunction))
      return Collections.max(values, order);
    // Without an aggregate, the first non-null value is returned.
    return values.get(0);
  }

  /** " WHERE table.column='value' AND ..." for the id fields and their values
  */
  public static String whereClauseSingle(List<FieldPointer> idFields, List<String> idValues)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < idFields.size(); i++)
      sb.append(i == 0 ? " WHERE " : " AND ").append(idFields.get(i).m_source.m_stable).append('.')
        .append(IMBaseFieldManager.staticGetDbName(idFields.get(i).m_sfieldID))
        .append("='").append(Helper.sqlEncode(idValues.get(i))).append('\'');
    return sb.toString();
  }
}
