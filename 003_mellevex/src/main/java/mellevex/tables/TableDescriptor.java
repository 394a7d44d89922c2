package mellevex.tables;

import mellevex.imtables.IMBaseFieldManager;

/**
 * One table view of a page: its field manager, parameters, edit pages and rows.
 */
public class TableDescriptor
{
	protected String m_indexPage;

	protected IMBaseFieldManager m_fieldManager;
	protected TableParams m_tableParams;
	protected TableProperties m_tableProperties = new TableProperties();

	/**
	 * The flags (sortable, filterable, pageable, editable) say what the page offers; the pages
	 * draw their links themselves, so none is kept.
	 * @param indexPage the page showing the table
	 */
	public TableDescriptor(String indexPage, boolean sortable, boolean filterable, boolean pageable, boolean editable)
	{
		m_indexPage = indexPage;
	}

	public String getIndexPage()
	{
		return m_indexPage;
	}

	/** The fields shown: those of the table parameters. */
	public String[] getFields()
	{
		return (m_tableParams == null) ? null : m_tableParams.getFields();
	}

	/** The levels offered on the page editing the sorts. */
	public int getSortDepth()
	{
		return 3;
	}

	public IMBaseFieldManager getFieldManager()
	{
		return m_fieldManager;
	}

	public void setFieldManager(IMBaseFieldManager fm)
	{
		m_fieldManager = fm;
	}

	public TableParams getTableParams()
	{
		return m_tableParams;
	}

	public void setTableParams(TableParams tp)
	{
		m_tableParams = tp;
	}

	public TableProperties getTableProperties()
	{
		return m_tableProperties;
	}

	public void setTableProperties(TableProperties tp)
	{
		m_tableProperties = tp;
	}

	/** The result shown; no part of this build reads it back. */
	public void setResult(Result r)
	{
	}
}
