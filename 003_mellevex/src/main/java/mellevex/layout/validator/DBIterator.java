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
    // "where 1=1" gives the filter clause a condition to follow. Tables are joined on their common
    // column names.
    String query = "select * from " + String.join(" natural join ", tables) + " where 1=1"
      + IMBaseFieldManager.DEFAULTFIELDMANAGER.createFilterClause(filters);
    try {
      Statement stmt = IMEnv.getDB().createStatement();
      // The statement closes when its result set closes, so close() frees both.
      stmt.closeOnCompletion();
      m_rs = stmt.executeQuery(query);
    } catch (SQLException e) {
      throw new RuntimeException(query + ": " + Helper.throwable2String(e));
    }
  }

  /** the next row; past the last one the rows are closed */
  public boolean next() {
    try {
      if (m_rs.next())
        return true;
      // After the last row the iterator is closed, so callers need not call close() themselves.
      close();
      return false;
    } catch (SQLException e) {
      throw new RuntimeException(Helper.throwable2String(e));
    }
  }

  /** Closes the rows (and their statement), for an iterator left before its end. */
  public void close() {
    try {
      m_rs.close();
    } catch (SQLException e) {
      throw new RuntimeException(Helper.throwable2String(e));
    }
  }

  public String getValue(String colid) {
    return IMType.getValueFromRS(m_rs, IMBaseFieldManager.staticGetDbName(colid));
  }
}
