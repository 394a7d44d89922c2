package mellevex.imtables;

/**
 * Fields of the operation log (table "Logs" in Dctables).
 */
public class IMLogsFieldManager extends IMBaseFieldManager {

	public IMLogsFieldManager() {
		super(new String[] { "Logs" });
	}
}
