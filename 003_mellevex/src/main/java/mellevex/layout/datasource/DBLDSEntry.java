package mellevex.layout.datasource;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.RecordPointer;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** the records of a layout for one main record: the main (root) record and the records of the other
* tables of the tree that belong to it, each table read when first asked for.
*/
public class DBLDSEntry
{
  /**
   * Gives the tree of tables, the main table and the id colid that records are read by.
   */
  protected DBLayoutDataSource m_dataSource;
  /** the main record's value of the data source's id colid, null for a new entry
  */
  protected String m_id;
  /** table -> its records
  */
  protected Map<String,List<DBLDSRecord>> m_records = new HashMap<String,List<DBLDSRecord>>();
  /**
   * Fields marked through setNonEditable; every other field is editable.
   */
  protected Set<FieldInstancePointer> m_nonEditable = new HashSet<FieldInstancePointer>();

  public DBLDSEntry(DBLayoutDataSource ds)
  {
    m_dataSource = ds;
  }

  public DBLayoutDataSource getDataSource()
  {
    return m_dataSource;
  }

  /** Reads the main record whose id colid is id (the entry stays new if there is none).
  */
  public void initFromDB(String id) throws SQLException
  {
    m_id = id;
    // Records of other tables are dropped, so they are read again for the new id when first asked
    // for.
    m_records.clear();
    // With a null id this stores an empty list without a query.
    m_records.put(m_dataSource.getMainTable(), readRecords(m_dataSource.getMainTable()));
  }

  /** the main record; a new one if none was read
  */
  public DBLDSRecord getRootRecord()
  {
    List<DBLDSRecord> records = getRecords(m_dataSource.getMainTable());
    // The new root record is added to the cached list. Later calls then return the same object,
    // and writeFile sees its values.
    if (records.isEmpty())
      records.add(new DBLDSRecord(m_dataSource.getMainTable(), this));
    return records.get(0);
  }

  /** the records of the table that belong to the main record (none for a table out of the tree)
  */
  public List<DBLDSRecord> getRecords(String table)
  {
    // The cache also keeps empty lists, for a new entry or a table out of the tree, so these are
    // never queried again.
    if (!m_records.containsKey(table)) {
      try {
        m_records.put(table, readRecords(table));
      } catch (SQLException e) {
        // Wrapped unchecked so that getRecords keeps a plain signature for its callers.
        throw new RuntimeException(Helper.throwable2String(e));
      }
    }
    return m_records.get(table);
  }

  /** the records of the table joined (natural join) along the tree to the main record
  */
  private List<DBLDSRecord> readRecords(String table) throws SQLException
  {
    List<DBLDSRecord> records = new ArrayList<DBLDSRecord>();
    if (m_id == null || table == null || !m_dataSource.getAllTables().contains(table))
      return records;
    String from = table;
    // With main A, B under A and C under B, table C reads from "A natural join B natural join C".
    // The joins match on every column name the tables share.
    for (String t = m_dataSource.getParentOf(table); t != null; t = m_dataSource.getParentOf(t))
      from = t + " natural join " + from;
    String main = m_dataSource.getMainTable();
    try (PreparedStatement stmt = IMEnv.getDB().prepareStatement("select " + table + ".* from " + from + " where "
      + main + "." + IMBaseFieldManager.staticGetDbName(m_dataSource.getIDColid()) + "=?")) {
      stmt.setString(1, m_id);
      ResultSet rs = stmt.executeQuery();
      while (rs.next()) {
        DBLDSRecord rec = new DBLDSRecord(table, this);
        rec.read(rs);
        records.add(rec);
      }
    }
    return records;
  }

  public DBLDSRecord getRecord(String table, List<String> rowID)
  {
    for (DBLDSRecord rec : getRecords(table))
      if (rec.m_rowID.equals(rowID))
        return rec;
    return null;
  }

  public DBLDSRecord getRecord(RecordPointer rp)
  {
    return getRecord(rp.m_stable, rp.m_rowID);
  }

  public List<FieldPointer> getIDField(String table)
  {
    return m_dataSource.getIDField(table);
  }

  /** The field of that record is shown, not edited.
  */
  public void setNonEditable(FieldInstancePointer fip)
  {
    m_nonEditable.add(fip);
  }

  public boolean isEditable(FieldInstancePointer fip)
  {
    return !m_nonEditable.contains(fip);
  }

  /** Writes the values set in the entry's records to a file TMP/entries/&lt;name&gt;.rec, as
  * "table:rowid1,rowid2..:colid=value" (an empty rowid for a new record), with the layout type and main id.
  * @return the name of the entry file
  */
  public static String writeFile(IMSession ses, DBLDSEntry entry)
  {
    IMProperties props = new IMProperties();
    // Nulls are stored as "". readFile turns an empty cID back into null.
    props.setProperty("cLayoutType", entry.m_dataSource.getLayoutType() == null ? "" : entry.m_dataSource.getLayoutType());
    props.setProperty("cID", entry.m_id == null ? "" : entry.m_id);
    for (List<DBLDSRecord> records : entry.m_records.values())
      for (DBLDSRecord rec : records)
        for (Map.Entry<String,String> e : rec.m_newValues.entrySet())
          props.setProperty(rec.m_stable + ":" + (rec.isNew() ? "" : String.join(",", rec.m_rowID)) + ":" + e.getKey(), e.getValue());
    // The name combines the current time with a counter from Helper.
    String name = "entry" + System.currentTimeMillis() + "_" + Helper.getCounter();
    File dir = new File(IMEnvBase.getEnv("TMP") + "/entries");
    dir.mkdirs();
    props.recWrite(dir + "/" + name + ".rec");
    return name;
  }

  /** The entry of a file written by writeFile (a validator's box links to it by name): its main record read
  * again, with the values set in its records (those of new records other than the main one are not kept).
  */
  public static DBLDSEntry readFile(IMSession ses, String name)
  {
    IMProperties props = new IMProperties();
    // getName keeps only the last path element, so only files directly in TMP/entries are read.
    if (!props.recRead(IMEnvBase.getEnv("TMP") + "/entries/" + new File(name).getName() + ".rec"))
      throw new RuntimeException("There is no entry " + name + ".");
    String id = props.getProperty("cID");
    DBLDSEntry entry = new DBLayoutDataSource(ses, props.getProperty("cLayoutType"), null, null, id.isEmpty() ? null : id).getEntry();
    for (String key : props.stringPropertyNames()) {
      // A limit of 3 keeps any further colons in the colid part. cLayoutType and cID have no colon
      // and are skipped.
      String[] k = key.split(":", 3);
      // An empty row id means the root record. A limit of -1 keeps empty trailing ids, so the list
      // length matches the id fields.
      DBLDSRecord rec = k.length < 3 ? null : k[1].isEmpty() ? entry.getRootRecord() : entry.getRecord(k[0], Arrays.asList(k[1].split(",", -1)));
      // The table check drops values of new records other than the main one. Rows not found (null)
      // are dropped as well.
      if (rec != null && rec.m_stable.equals(k[0]))
        rec.setValue(k[2], props.getProperty(key));
    }
    return entry;
  }
}
