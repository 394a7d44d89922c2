package mellevex.layout.validator;

import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;

import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

/**
 * A DBIterator over tables of a layout's data source, each joined through
 * the tables above it in the data source's tree up to its main table.
 */
public class MTDBIterator extends DBIterator {

  public MTDBIterator(LayoutDataSource ds, String[] tables, Properties filters) {
    super(withParents((DBLayoutDataSource)ds, tables), filters);
  }

  private static String[] withParents(DBLayoutDataSource ds, String[] tables) {
    Set<String> all = new LinkedHashSet<String>();
    for (String table : tables)
      for (String t = table; t != null && all.add(t); t = ds.getParentOf(t));
    return all.toArray(new String[0]);
  }
}
