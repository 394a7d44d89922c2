package mellevex.tables;

import mellevex.imtables.IMBaseFieldManager;

/**
 * One table view of a page: its field manager, parameters, edit pages and rows,
 * and what the page offers on it.
 */
public class TableDescriptor
{
	/** levels offered on the page editing the sorts */
	public static final int SORT_DEPTH = 3;

	protected String m_indexPage;
	public final boolean m_bSortable;
	public final boolean m_bFilterable;
	public final boolean m_bPageable;
	public final boolean m_bEditable;

	protected IMBaseFieldManager m_fieldManager;
	protected TableParams m_tableParams;
	protected TableProperties m_tableProperties = new TableProperties();
	protected Result m_result;

	/**
	 * @param indexPage the page showing the table
	 * @param sortable the headers link to sorts
	 * @param filterable the page links to the filter page
	 * @param pageable the rows are shown page by page
	 * @param editable the page links to the pages editing fields and sorts
	 */
	public TableDescriptor(String indexPage, boolean sortable, boolean filterable, boolean pageable, boolean editable)
	{
		m_indexPage = indexPage;
		m_bSortable = sortable;
		m_bFilterable = filterable;
		m_bPageable = pageable;
		m_bEditable = editable;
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

	public int getSortDepth()
	{
		return SORT_DEPTH;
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

	public Result getResult()
	{
		return m_result;
	}

	public void setResult(Result r)
	{
		m_result = r;
	}
}
