/*
 * Change event that carries the year and the 0-based Calendar month a picker moved to;
 * MonthPickerPlain.roll sends one after each step.
 */
package ep.clients;

import javax.swing.event.ChangeEvent;

public class MonthChangeEvent extends ChangeEvent {
	private static final long serialVersionUID = 1L;
	private int m_imonth, m_iyear;

	public MonthChangeEvent(Object sender, int year, int month) {
		super(sender);
		m_imonth = month;
		m_iyear = year;
	}

	public int getMonth() {
		return m_imonth;
	}

	public int getYear() {
		return m_iyear;
	}
}
