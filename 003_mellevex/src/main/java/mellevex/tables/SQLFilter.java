package mellevex.tables;

/**
 * Turns the filters of colids into SQL.
 */
public interface SQLFilter
{
	/** The database column(s) of a colid, comma separated, null if unknown. */
	String getDbName(String colID);

	/** The clause " AND ..." selecting the rows of column dbname matching the filter of colID. */
	String getFilterAndClauseDB(String filtervalue, String colID, String dbname);
}
