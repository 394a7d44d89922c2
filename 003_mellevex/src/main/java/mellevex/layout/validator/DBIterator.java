package mellevex.layout.validator;

import mellevex.imsession.IMEnv;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Goes through the rows of database tables (joined by their common columns)
 * that match filters (colid -> filter string).
 */
public class DBIterator {

  private ResultSet m_rs;

  public DBIterator(String[] tables, Properties filters) {
    String query = "select * from " + String.join(" natural join ", tables) + " where 1=1"
      + IMBaseFieldManager.DEFAULTFIELDMANAGER.createFilterClause(filters);
    try {
      Statement stmt = IMEnv.getDB().createStatement();
      stmt.closeOnCompletion();
      m_rs = stmt.executeQuery(query);
    } catch (SQLException e) {
      throw new RuntimeException(query + ": " + Helper.throwable2String(e));
    }
  }

  public boolean next() {
    try {
      return m_rs.next();
    } catch (SQLException e) {
      throw new RuntimeException(Helper.throwable2String(e));
    }
  }

  public String getValue(String colid) {
    return IMType.getValueFromRS(m_rs, IMBaseFieldManager.staticGetDbName(colid));
  }
}
