package mellevex.imtables;

/**
 * The scheduling modes of the order form's top cell (parameter cOrderScheduleMode).
 */
public class OrderScheduleModeTopCell {
	/** the order is not being scheduled */
	public static final String SCH_NONE = "none";
}
