package mellevex.imtables;

import mellevex.tables.FieldManager;
import mellevex.tables.Limited;
import mellevex.tables.Result;
import mellevex.tables.TableParams;
import mellevex.util.Helper;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows of one archive source, at most the limit: a subclass reads them all (fetch)
 * when the first row is asked for. A row lacking RSRC has the source's name as RSRC.
 */
public abstract class LimitedResult implements Result, Limited
{
	protected FieldManager m_fieldManager;
	protected TableParams m_tableParams;
	protected String[] m_requiredFields;
	protected int m_limit;
	/** the RSRC of the rows */
	protected String m_source;
	protected List<Map<String, String>> m_rows;
	protected boolean m_isComplete = true;
	int m_row = -1;

	public LimitedResult(FieldManager fieldManager, TableParams tableParams, String[] requiredFields, int limit,
		String source)
	{
		m_fieldManager = fieldManager;
		m_tableParams = tableParams;
		m_requiredFields = requiredFields;
		m_limit = limit;
		m_source = source;
	}

	/** Fills m_rows with at most m_limit rows, clearing m_isComplete if there were more. */
	protected abstract void fetch() throws Exception;

	private List<Map<String, String>> rows()
	{
		if (m_rows == null) {
			m_rows = new ArrayList<Map<String, String>>();
			try {
				fetch();
			} catch (Exception e) {
				m_isComplete = false;
				Helper.ERRORLOG(getClass().getSimpleName(), m_source + ": " + Helper.throwable2String(e));
			}
		}
		return m_rows;
	}

	/** A row to fill, added to the rows; null (and the result incomplete) once the limit is reached. */
	protected Map<String, String> addRow()
	{
		if (m_limit >= 0 && m_rows.size() >= m_limit) {
			m_isComplete = false;
			return null;
		}
		Map<String, String> row = new HashMap<String, String>();
		m_rows.add(row);
		return row;
	}

	/** the current row, null before the first */
	Map<String, String> getRow()
	{
		return (m_row >= 0 && m_row < rows().size()) ? m_rows.get(m_row) : null;
	}

	public boolean next()
	{
		return ++m_row < rows().size();
	}

	public String getValue(String colID)
	{
		Map<String, String> row = getRow();
		if (row == null)
			return null;
		String value = row.get(colID);
		return (value == null && "RSRC".equals(colID)) ? m_source : value;
	}

	public String getRecordSource()
	{
		return m_source;
	}

	public String[] getIDFields()
	{
		return new String[] { "SYUI" };
	}

	/** true once the rows are read if no row was left out */
	public boolean isComplete()
	{
		rows();
		return m_isComplete;
	}

	public int getLimit()
	{
		return m_limit;
	}

	/** Writes the fields of the table parameters in the format of ArchivesResult.writeFor. */
	public void writeFor(Writer out) throws IOException
	{
		out.write("&ISCOMPLETE=" + isComplete() + "\n");
		while (next()) {
			for (String colID : m_tableParams.getFields())
				out.write("&" + colID + "=" + Helper.URLEncode(getValue(colID)));
			out.write("\n");
		}
	}

	public void close()
	{
		m_rows = null;
		m_row = -1;
	}
}
