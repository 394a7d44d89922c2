package mellevex.imtables;

import mellevex.imsession.IMSession;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.tables.TableDescriptor;

/**
 * The studies of the worklist (layout type pacsStudy), with the fields, filters, sorts and page
 * of its table parameters.
 */
public class WorklistResult extends DBLDSWrapperNatSqlResult {
	public static final String LAYOUTTYPE = "pacsStudy";
	public static final String INDEXPAGE = "/cases/index.jsp";

	public WorklistResult(IMSession session, TableDescriptor td, boolean hideInternalRecords,
			boolean hideDeletedRecords) {
		super(td, DBLayoutFactory.getDefaultDBLDS(session, LAYOUTTYPE), SELECT_FIELDS, hideInternalRecords,
				hideDeletedRecords);
	}

	/** The studies of a view of the worklist page, deleted ones hidden. */
	public WorklistResult(IMSession session, WorklistTableParams params) {
		this(session, createDescriptor(session, params), true, true);
	}

	private static TableDescriptor createDescriptor(IMSession session, WorklistTableParams params) {
		TableDescriptor td = new TableDescriptor(INDEXPAGE, true, true, true, true);
		td.setFieldManager(IMBaseFieldManager.createFieldManager(session, INDEXPAGE, null));
		td.setTableParams(params);
		return td;
	}
}
