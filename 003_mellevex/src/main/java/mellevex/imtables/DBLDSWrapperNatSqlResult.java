package mellevex.imtables;

import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.tables.TableDescriptor;

import java.util.List;
import java.util.Set;

/**
 * The rows of a layout's records, its tables joined by natural left joins.
 */
public class DBLDSWrapperNatSqlResult extends DBLDSWrapperSqlResult {
	/** select modes: the id fields only, or also the fields shown and required */
	public static final int SELECT_IDS = 1;
	public static final int SELECT_FIELDS = 2;

	protected final int m_selectMode;

	public DBLDSWrapperNatSqlResult(TableDescriptor td, DBLayoutDataSource ds, int selectMode,
			boolean hideInternalRecords, boolean hideDeletedRecords) {
		super(td, ds, hideInternalRecords, hideDeletedRecords);
		m_selectMode = selectMode;
	}

	@Override
	protected QueryPart createSelectClause() {
		return (m_selectMode == SELECT_FIELDS) ? createFullSelectClause(false) : super.createSelectClause();
	}

	@Override
	protected String createFromClause(List<Set<String>> tableLevels) {
		return createNaturalFromClause(tableLevels, m_dataSource);
	}

	@Override
	protected String[] getFieldValues(String fieldID) {
		String value = getSuperFieldValue(fieldID, null);
		return (value == null) ? new String[0] : new String[] { value };
	}
}
