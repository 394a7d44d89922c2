/*
 * Immutable holder for a number of days, set once at construction.
 */
package ep.clients;

class SelectionMode
{
	private final int m_days;

	SelectionMode(int _days)
	{
		m_days=_days;
	}
	
	public int getDays()
	{
		return m_days;
	}
}
