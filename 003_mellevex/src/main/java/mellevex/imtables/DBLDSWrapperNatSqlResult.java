package mellevex.imtables;

import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.tables.TableDescriptor;

import java.util.List;
import java.util.Set;

/**
 * The rows of a layout's records, its tables joined by natural left joins.
 */
public class DBLDSWrapperNatSqlResult extends DBLDSWrapperSqlResult {
	/** the select mode: the id fields and the fields shown and required (the only mode) */
	public static final int SELECT_FIELDS = 2;

	public DBLDSWrapperNatSqlResult(TableDescriptor td, DBLayoutDataSource ds, int selectMode,
			boolean hideInternalRecords, boolean hideDeletedRecords) {
		super(td, ds, hideInternalRecords, hideDeletedRecords);
	}

	@Override
	protected QueryPart createSelectClause() {
		return createFullSelectClause(false);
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
