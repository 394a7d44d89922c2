package mellevex.tables;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import java.io.IOException;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The rows of a table view read from the database: a subclass builds the select and
 * count queries (createQuery), which run when the first row is asked for.
 */
public abstract class SQLResult implements Result
{
	protected SQLFilter m_sqlFilter;
	protected TableParams m_tableParams;
	protected TableDescriptor m_descriptor;
	/** fields read besides those shown */
	protected String[] m_requiredFields;

	protected String m_selectQuery;
	protected String m_countQuery;
	protected Statement m_stmt;
	protected ResultSet m_rs;

	public SQLResult(FieldManager fieldManager, TableParams tableParams, String[] requiredFields)
	{
		m_sqlFilter = (SQLFilter)fieldManager;
		m_tableParams = tableParams;
		m_requiredFields = requiredFields;
	}

	/** Sets m_selectQuery and m_countQuery. */
	protected abstract void createQuery();

	/** Runs the select query. */
	protected void execute()
	{
		createQuery();
		try {
			m_stmt = IMEnv.getDB().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			m_rs = m_stmt.executeQuery(m_selectQuery);
		} catch (SQLException e) {
			Helper.ERRORLOG("SQLResult", "the query " + m_selectQuery + " caused " + Helper.throwable2String(e));
		}
	}

	public boolean next()
	{
		if (m_rs == null && m_stmt == null)
			execute();
		return nextRow();
	}

	protected boolean nextRow()
	{
		try {
			return m_rs != null && m_rs.next();
		} catch (SQLException e) {
			Helper.ERRORLOG("SQLResult.nextRow", Helper.throwable2String(e));
			return false;
		}
	}

	/** Goes back before the first row. */
	public void reset()
	{
		try {
			if (m_rs != null)
				m_rs.beforeFirst();
		} catch (SQLException e) {
			Helper.ERRORLOG("SQLResult.reset", Helper.throwable2String(e));
		}
	}

	/** The number of rows of all pages. */
	public int getNumOfRecords()
	{
		if (m_countQuery == null)
			createQuery();
		try (Statement st = IMEnv.getDB().createStatement(); ResultSet rs = st.executeQuery(m_countQuery)) {
			return rs.next() ? rs.getInt("NUMOFREC") : 0;
		} catch (SQLException e) {
			Helper.ERRORLOG("SQLResult", "the query " + m_countQuery + " caused " + Helper.throwable2String(e));
			return 0;
		}
	}

	public String getValue(String colID)
	{
		return getFieldValue(colID, null);
	}

	/** The value of the colid's column(s) in the current row (several joined by "_"), notFound if null. */
	protected String getFieldValue(String fieldID, String notFound)
	{
		String dbName = m_sqlFilter.getDbName(fieldID);
		if (dbName == null || m_rs == null)
			return notFound;
		String value = null;
		try {
			for (StringTokenizer st = new StringTokenizer(dbName, ","); st.hasMoreTokens(); ) {
				String v = m_rs.getString(st.nextToken());
				if (v != null)
					value = (value == null) ? v : value + "_" + v;
			}
		} catch (SQLException e) {
			Helper.DEBUG("SQLResult.getFieldValue", fieldID + ": " + e);
		}
		return (value == null) ? notFound : value;
	}

	public String getRecordSource()
	{
		return "LOCAL";
	}

	/** " limit offset,count" of the page asked for, empty without page size. */
	protected String createLimitClause()
	{
		int size = m_tableParams.getPageSize();
		if (size <= 0)
			return "";
		return " limit " + (Math.max(m_tableParams.getPage() - 1, 0) * (long)size) + "," + size;
	}

	/** The sorts, followed (unless extra ordering is off) by the id fields, so that pages keep their order. */
	protected String[] getSortWithExtras(String[] sort)
	{
		List<String> sorts = new ArrayList<String>(Arrays.asList(sort));
		if (m_tableParams.isExtraOrderingEnabled()) {
			for (String id : getIDFields()) {
				if (!sorts.contains("a_" + id) && !sorts.contains("d_" + id))
					sorts.add("a_" + id);
			}
		}
		return sorts.toArray(new String[sorts.size()]);
	}

	public void writeFor(Writer out) throws IOException
	{
		String[] fields = m_tableParams.getFields();
		while (next()) {
			for (int i = 0; i < fields.length; i++)
				out.write("&" + fields[i] + "=" + Helper.URLEncode(getValue(fields[i])));
			out.write("\n");
		}
	}

	public void close()
	{
		try {
			if (m_stmt != null)
				m_stmt.close();
		} catch (SQLException e) {
		}
		m_rs = null;
	}
}
