package mellevex.imtables;

/**
 * Fields of the users' study folders (table "UsersFolders" in Dctables).
 */
public class UserFolderFieldManager extends IMBaseFieldManager {

	public UserFolderFieldManager() {
		super(new String[] { "UsersFolders" });
	}
}
