package mellevex.imtables;

/**
 * Fields of the PACS orders (table "Orders" in Dctables).
 */
public class OrderFieldManager extends IMBaseFieldManager {

	public OrderFieldManager() {
		// The manager covers the single table Orders, nothing else.
		super(new String[] { "Orders" });
	}
}
