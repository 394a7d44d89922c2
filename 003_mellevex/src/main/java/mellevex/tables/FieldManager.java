package mellevex.tables;

/**
 * The fields (colids) a table view can show, and the tables they come from.
 */
public abstract class FieldManager
{
	/** The main table, null if the fields come from no particular table. */
	public abstract String getTableName();

	public abstract String[] getTableNames();

	/** The VR (type) of the colid, null if the field is unknown. */
	public abstract String getVR(String colID);

	/** Only known fields can be filtered. */
	public boolean isFilterable(String colID)
	{
		return getVR(colID) != null;
	}
}
