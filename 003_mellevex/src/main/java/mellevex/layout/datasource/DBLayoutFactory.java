package mellevex.layout.datasource;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.RecordPointer;
import mellevex.util.Helper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/** the defaults of the database layouts (LayoutDescriptor): their data sources, field managers and tables,
* and the records of a layout that refer to a record
*/
public class DBLayoutFactory
{
  public static final String orderTable = IMEnvBase.getEnv("SCHEDULERORDERTBL");
  public static final String studyTable = IMEnvBase.getEnv("STUDYTBL");

  /** the fields of the tables of the layout
  */
  public static IMBaseFieldManager getDefaultFieldManager(IMSession ses, String layoutType)
  {
    return new IMBaseFieldManager(getTablesInLayout(ses, layoutType));
  }

  public static String[] getTablesInLayout(IMSession ses, String layoutType)
  {
    return LayoutDescriptor.getLD4LayoutType(layoutType).m_parents.keySet().toArray(new String[0]);
  }

  /** the layout's data source without records
  */
  public static DBLayoutDataSource getDefaultDBLDS(IMSession ses, String layoutType)
  {
    return new DBLayoutDataSource(ses, layoutType, null, null, null);
  }

  public static List<String> getFieldIDs(List<FieldPointer> fields)
  {
    List<String> ids = new ArrayList<String>();
    for (FieldPointer fp : fields)
      ids.add(fp.m_sfieldID);
    return ids;
  }

  /** the type of the saved lists of the layout: 0 (study lists) for the study worklist, else -1 (none)
  */
  public static int getListType(String layoutType)
  {
    return "pacsStudy".equals(LayoutPart.getShortLayoutType(layoutType)) ? 0 : -1;
  }

  /** the main layout types whose records (main records) refer to records of the table
  */
  public static Set<String> getLayoutTypesReferringTo(IMSession ses, String table)
  {
    Set<String> types = new HashSet<String>();
    for (String lt : LayoutDescriptor.getKnownLayoutTypes()) {
      LayoutDescriptor ld = LayoutDescriptor.getLD4LayoutType(lt);
      if (lt.equals(LayoutPart.getShortLayoutType(lt)) && !table.equals(ld.m_stable) && ld.m_parents.containsKey(table))
        types.add(lt);
    }
    return types;
  }

  /** The main records of the layout joined to the record (every table of the layout counts: descendants and masters alike).
  * @param filterConditions - colid -> filter the main records must match
  */
  public static Set<RecordPointer> getRecordsReferringTo(RecordPointer rp, String layoutType,
    boolean includeDescendants, boolean includeMasters, Properties filterConditions) throws IMException
  {
    LayoutDescriptor ld = LayoutDescriptor.getLD4LayoutType(layoutType);
    if (ld == null || !ld.m_parents.containsKey(rp.m_stable))
      throw new IMException("The layout " + layoutType + " has no table " + rp.m_stable + ".");
    DBLayoutDataSource ds = getDefaultDBLDS(null, layoutType);
    List<String> idDbNames = IMBaseFieldManager.staticGetDbName(getFieldIDs(ds.getIDField(ld.m_stable)));
    String from = rp.m_stable;
    for (String t = ld.m_parents.get(rp.m_stable); t != null; t = ld.m_parents.get(t))
      from = t + " natural join " + from;
    String sql = "select distinct " + ld.m_stable + "." + String.join("," + ld.m_stable + ".", idDbNames) + " from " + from
      + DBLayoutDataSource.whereClauseSingle(ds.getIDField(rp.m_stable), rp.m_rowID)
      + new IMBaseFieldManager(getTablesInLayout(null, layoutType)).createFilterClause(filterConditions);
    Set<RecordPointer> records = new HashSet<RecordPointer>();
    try (Statement stmt = IMEnv.getDB().createStatement()) {
      ResultSet rs = stmt.executeQuery(sql);
      while (rs.next()) {
        List<String> rowID = new ArrayList<String>();
        for (int i = 1; i <= idDbNames.size(); i++)
          rowID.add(rs.getString(i));
        records.add(new RecordPointer(ld.m_stable, rowID));
      }
    } catch (SQLException e) {
      throw new IMException(sql + ": " + Helper.throwable2String(e));
    }
    return records;
  }

  /** the list page of the layout, showing the main records joined to the record that match the filters
  */
  public static String getLinkToReferrersOf(RecordPointer rp, String layoutType, Properties filterConditions)
  {
    LayoutDescriptor ld = LayoutDescriptor.getLD4LayoutType(layoutType);
    List<FieldPointer> idFields = getDefaultDBLDS(null, layoutType).getIDField(rp.m_stable);
    StringBuilder link = new StringBuilder(ld.m_spage + "?cOp=List");
    for (int i = 0; i < idFields.size(); i++)
      link.append("&qf_" + idFields.get(i).m_sfieldID + "=" + Helper.URLEncode(rp.m_rowID.get(i)));
    for (String colid : filterConditions.stringPropertyNames())
      link.append("&qf_" + colid + "=" + Helper.URLEncode(filterConditions.getProperty(colid)));
    return link.toString();
  }
}
