/*
 * Reads local studies for the archive search. fetch builds one SQL select from the required fields
 * and the table parameters' filters and sorts, then turns each result row into a map through
 * addRow. Only colids the field manager places in STUDYTBL are selected, sorted on or copied.
 */
package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.tables.TableParams;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.StringJoiner;

/**
 * The studies of this server's database (STUDYTBL, the source studies not deleted) matching
 * the filters, in the order of the sorts, at most the limit.
 */
public class LimitedSQLResult extends LimitedResult
{
	public LimitedSQLResult(ArchivesFieldManager fieldManager, TableParams tableParams, String[] requiredFields,
		int limit, String src)
	{
		super(fieldManager, tableParams, requiredFields, limit, src);
	}

	protected void fetch() throws Exception
	{
		IMBaseFieldManager fm = (IMBaseFieldManager)m_fieldManager;
		String table = IMEnvBase.getEnv("STUDYTBL");
		StringJoiner columns = new StringJoiner(", ");
		for (String colID : m_requiredFields)
			if (fm.isInTable(colID, table))
				columns.add(fm.getDbName(colID));
		StringBuilder sql = new StringBuilder("select ").append(columns).append(" from ").append(table).append(" where ").append(table).append("_D != 'yes' and SRCSTUDY=STYIUID");
		sql.append(fm.createFilterClause(m_tableParams.getFilters(), table));
		String order = "";
		// Sort entries carry a two-character prefix that is cut off; "d_X" sorts on X descending.
		for (String sort : m_tableParams.getSort() == null ? new String[0] : m_tableParams.getSort())
			if (fm.isInTable(sort.substring(2), table))
				order += ", " + fm.getDbName(sort.substring(2)) + (sort.startsWith("d_") ? " desc" : "");
		// Each term was added with a leading ", ", so substring(2) drops the first separator.
		if (order.length() > 0)
			sql.append(" order by ").append(order.substring(2));
		// One row over the limit is asked for. With limit 10, the 11th row makes addRow return
		// null and mark the result incomplete.
		if (m_limit >= 0)
			sql.append(" limit ").append(m_limit + 1);
		// The statement and result set are closed here, but not the shared connection from getDB.
		try (Statement stmt = IMEnv.getDB().createStatement(); ResultSet rs = stmt.executeQuery(sql.toString())) {
			while (rs.next()) {
				Map<String, String> row = addRow();
				if (row == null)
					break;
				for (String colID : m_requiredFields)
					if (fm.isInTable(colID, table))
						row.put(colID, rs.getString(fm.getDbName(colID)));
			}
		}
	}
}
