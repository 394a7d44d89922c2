package mellevex.imtables;

import mellevex.actions.UserList;
import mellevex.imsession.IMSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fields of the lists page (table "UsersLists" in Dctables): owner (LUSR), name (LLST)
 * and studies (LITM) of a user list, and the field (FID) of each list action the user
 * may use.
 */
public class UserListFieldManager extends IMBaseFieldManager {

	public static final String[] LIST_FIELDS = { "LUSR", "LLST", "LITM" };

	/** ul: a list set to the rights of the user */
	public UserListFieldManager(IMSession s, UserList ul) {
		super(new String[] { "UsersLists" });
		m_fieldDescriptors.keySet().retainAll(getFields(ul));
	}

	public static String[] getFields(IMSession session) {
		UserList ul = new UserList();
		ul.setListUserRights(session.regRights);
		List<String> fields = getFields(ul);
		return fields.toArray(new String[fields.size()]);
	}

	private static List<String> getFields(UserList ul) {
		List<String> fields = new ArrayList<String>(Arrays.asList(LIST_FIELDS));
		fields.addAll(Arrays.asList(ul.getActionsFIDarray()));
		return fields;
	}
}
