package mellevex.imtables;

import java.util.Comparator;

/**
 * Orders colids by their names in the user interface, ignoring case.
 */
public class IMBaseFieldManagerClosure implements Comparator<String> {
	public int compare(String a, String b) {
		String na = IMBaseFieldManager.staticGetUiName(a);
		String nb = IMBaseFieldManager.staticGetUiName(b);
		int r = String.valueOf(na).compareToIgnoreCase(String.valueOf(nb));
		return (r != 0) ? r : a.compareTo(b);
	}
}
