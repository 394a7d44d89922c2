package mellevex.imtables;

/**
 * Fields of the saved lists of the other list types (table "UserFilterLists" in Dctables).
 */
public class UserFilterListFieldManager extends IMBaseFieldManager {

	public UserFilterListFieldManager() {
		super(new String[] { "UserFilterLists" });
	}
}
