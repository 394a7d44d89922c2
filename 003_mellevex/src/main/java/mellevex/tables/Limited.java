package mellevex.tables;

/**
 * A result that stops after a number of rows.
 */
public interface Limited
{
	/** false if rows were left out because of the limit */
	boolean isComplete();

	/** The highest number of rows, -1 for none. */
	int getLimit();
}
