package mellevex.layout.validator;

import mellevex.layout.datasource.DBLDSRecord;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;

import java.util.ArrayList;
import java.util.List;

/**
 * Goes through records of the validated entry: next() moves to the next one,
 * getValue/setValue read and set its fields.
 */
public class RecordIterator {

  private final List<DBLDSRecord> m_records;
  private final String m_table;
  private int m_pos = -1;

  /** the records given (parent: the record they belong to, unused here) */
  public RecordIterator(Validator v, DBLDSRecord parent, List<DBLDSRecord> records) {
    m_records = records;
    m_table = records.isEmpty() || records.get(0) == null ? null : records.get(0).m_stable;
  }

  /** the entry's records of the table that belong to parent (have its id values; null: all) */
  public RecordIterator(Validator v, DBLDSRecord parent, String table) {
    m_records = new ArrayList<DBLDSRecord>();
    m_table = table;
    for (DBLDSRecord rec : ((DBLayoutDataSource)v.getDataSource()).getEntry().getRecords(table))
      if (parent == null || belongsTo(rec, parent))
        m_records.add(rec);
  }

  private static boolean belongsTo(DBLDSRecord rec, DBLDSRecord parent) {
    for (FieldPointer fp : parent.m_IDfields) {
      String value = rec.getCurrentValue(fp.m_sfieldID, null);
      if (value != null && !value.equals(parent.getCurrentValue(fp.m_sfieldID, null)))
        return false;
    }
    return true;
  }

  public boolean next() {
    return ++m_pos < m_records.size();
  }

  public String getValue(String colid) {
    return m_records.get(m_pos).getCurrentValue(colid, null);
  }

  public void setValue(String colid, String value) {
    m_records.get(m_pos).setValue(colid, value);
  }

  public String getTable() {
    return m_table;
  }
}
