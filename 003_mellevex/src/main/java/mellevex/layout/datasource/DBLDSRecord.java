package mellevex.layout.datasource;

import mellevex.imsession.IMEnv;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.pointer.FieldPointer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** one record of a table: its values as read from the database (old) and as set since (new).
* m_rowID holds the values of its id fields in the database, null ones for a record not saved yet.
*/
public class DBLDSRecord
{
  public final String m_stable;
  public List<String> m_rowID;
  public final List<FieldPointer> m_IDfields;
  /**
   * Same order as m_IDfields: the column name of each id field.
   */
  public final List<String> m_IDfieldDbName = new ArrayList<String>();
  protected Map<String,String> m_oldValues = new HashMap<String,String>();
  protected Map<String,String> m_newValues = new LinkedHashMap<String,String>();

  public DBLDSRecord(String table, DBLDSEntry entry)
  {
    m_stable = table;
    m_IDfields = entry.getIDField(table);
    for (FieldPointer fp : m_IDfields)
      m_IDfieldDbName.add(IMBaseFieldManager.staticGetDbName(fp.m_sfieldID));
    // One null per id field until the record is read or saved.
    m_rowID = new ArrayList<String>(Collections.nCopies(m_IDfields.size(), (String)null));
  }

  /** true if the record is not read from the database
  */
  public boolean isNew()
  {
    // read stores even null column values, so a read record is never new, unless its row held none
    // of the table's colids.
    return m_oldValues.isEmpty();
  }

  /** Reads the record whose id fields have the values of rowID.
  * @param addToEntry - not used: the record stays out of its entry's records, as every caller wants
  */
  public void initFromDB(List<String> rowID, boolean addToEntry) throws SQLException
  {
    StringBuilder where = new StringBuilder();
    for (String dbName : m_IDfieldDbName)
      where.append(where.length() == 0 ? " where " : " and ").append(dbName).append("=?");
    try (PreparedStatement stmt = IMEnv.getDB().prepareStatement("select * from " + m_stable + where)) {
      for (int i = 0; i < rowID.size(); i++)
        stmt.setString(i + 1, rowID.get(i));
      ResultSet rs = stmt.executeQuery();
      // Only the first row is taken. If none matches, the record stays unchanged and new.
      if (rs.next())
        read(rs);
    }
  }

  /** Takes the values of the row: a colid of the table by its column.
  */
  void read(ResultSet rs) throws SQLException
  {
    ResultSetMetaData meta = rs.getMetaData();
    Set<String> columns = new HashSet<String>();
    for (int i = 1; i <= meta.getColumnCount(); i++)
      columns.add(meta.getColumnLabel(i).toUpperCase());
    for (String colid : IMBaseFieldManager.getColidSet(m_stable)) {
      String dbName = IMBaseFieldManager.staticGetDbName(colid);
      if (dbName != null && columns.contains(dbName.toUpperCase()))
        m_oldValues.put(colid, rs.getString(dbName));
    }
    // Values set before the read are dropped, and the row id now comes from the values read.
    m_newValues.clear();
    m_rowID = getIDValues();
  }

  private List<String> getIDValues()
  {
    List<String> ids = new ArrayList<String>();
    for (FieldPointer fp : m_IDfields)
      ids.add(getCurrentValue(fp.m_sfieldID, null));
    return ids;
  }

  /** the value set, else the value read, else dflt
  */
  public String getCurrentValue(String colid, String dflt)
  {
    // containsKey, so a value set to null hides the value read.
    if (m_newValues.containsKey(colid))
      return m_newValues.get(colid);
    return getOldValue(colid, dflt);
  }

  /** the value read from the database, else dflt
  */
  public String getOldValue(String colid, String dflt)
  {
    String value = m_oldValues.get(colid);
    return value == null ? dflt : value;
  }

  /** Sets the value to be saved.
  */
  public void setValue(String colid, String value)
  {
    m_newValues.put(colid, value);
  }

  /** Saves the values set: updates the record, or inserts it if new (taking the id the database gives).
  */
  public void saveToDB(DBLayoutDataSource ds) throws SQLException
  {
    // Nothing to save also guarantees at least one column below.
    if (m_newValues.isEmpty())
      return;
    List<String> colids = new ArrayList<String>(m_newValues.keySet());
    StringBuilder sql = new StringBuilder();
    for (String colid : colids)
      sql.append(sql.length() == 0 ? "" : ",").append(IMBaseFieldManager.staticGetDbName(colid)).append(isNew() ? "" : "=?");
    if (isNew())
      sql.insert(0, "insert into " + m_stable + " (").append(") values (?" + ",?".repeat(colids.size() - 1) + ")");
    else
      sql.insert(0, "update " + m_stable + " set ").append(DBLayoutDataSource.whereClauseSingle(m_IDfields, m_rowID));
    PreparedStatement stmt = IMEnv.getDB().prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
    for (int i = 0; i < colids.size(); i++)
      stmt.setString(i + 1, m_newValues.get(colids.get(i)));
    stmt.executeUpdate();
    ResultSet keys = stmt.getGeneratedKeys();
    // isNew is still true here because m_oldValues is filled only below. A generated key is kept
    // only for a single id field the caller did not set.
    if (isNew() && keys.next() && m_IDfields.size() == 1 && !m_newValues.containsKey(m_IDfields.get(0).m_sfieldID))
      m_newValues.put(m_IDfields.get(0).m_sfieldID, keys.getString(1));
    stmt.close();
    // Old values are filled before new ones are cleared. The record is then no longer new, and the
    // row id comes from the merged values.
    m_oldValues.putAll(m_newValues);
    m_newValues.clear();
    m_rowID = getIDValues();
  }
}
