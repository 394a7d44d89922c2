package mellevex.imtables;

import mellevex.imsession.IMSession;
import mellevex.lists.ListDescriptor;
import mellevex.tables.TableParams;
import mellevex.types.IMType;

import java.io.File;
import java.util.List;
import java.util.Properties;

/**
 * The view of the study worklist: the table parameters, the user list it shows (its filters,
 * and the member lists of a compound list, any of which a study may match) and whether
 * urgent unread studies come first.
 */
public class WorklistTableParams extends TableParams {
	protected List<ListDescriptor> m_compoundLists;
	/** "true" or "false", null while not set */
	protected String m_priorityFirst;

	/**
	 * The view a page request asks for. The saved list it names (cList_0) is shown to a registered
	 * viewer if it is his, his profile's or the system's, or if he is an admin.
	 */
	public WorklistTableParams(IMSession session, String profileUser, boolean admin, boolean registered) {
		super(session.imRequest, session.imRequest != null);
		String owner = m_listDesc.getListOwner();
		if (registered && m_listDesc.isStateSaved() && m_listDesc.getListType() == 0 && (admin || "@system".equals(owner)
				|| owner.equals(session.regID) || owner.equals(profileUser))) {
			loadList();
		}
	}

	/** The saved study list of a user. */
	public WorklistTableParams(String user, String list, boolean priorityFirst) {
		m_listDesc = new ListDescriptor(0, user, list);
		m_priorityFirst = String.valueOf(priorityFirst);
		loadList();
	}

	/** Takes the filters and member lists of the saved list m_listDesc. */
	protected void loadList() {
		String fn = m_listDesc.getFileName();
		if (fn == null || !new File(fn).exists())
			return;
		setDefaultFilters(IMType.getSingleFilterProperties(fn));
		if (m_listDesc.isStateCompound())
			m_compoundLists = m_listDesc.getCompLists();
	}

	public List<ListDescriptor> getCompoundLists() {
		return m_compoundLists;
	}

	public void setFieldsDirectly(String[] fields) {
		m_fields = fields;
	}

	public void setFiltersDirectly(Properties filters) {
		m_filters = filters;
	}

	/** null: no sorting */
	public void setSortsDirectly(String[] sorts) {
		m_sort = sorts;
	}

	public void setDefaultPriorityFirst(String priorityFirst) {
		if (m_priorityFirst == null)
			m_priorityFirst = priorityFirst;
	}

	public boolean isPriorityFirst() {
		return !"false".equals(m_priorityFirst);
	}
}
