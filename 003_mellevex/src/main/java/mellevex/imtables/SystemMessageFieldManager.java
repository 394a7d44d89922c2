package mellevex.imtables;

/**
 * Fields of the system messages to users (table "SystemMessages" in Dctables).
 */
public class SystemMessageFieldManager extends IMBaseFieldManager {

	public SystemMessageFieldManager() {
		// The manager covers the single table SystemMessages, nothing else.
		super(new String[] { "SystemMessages" });
	}
}
