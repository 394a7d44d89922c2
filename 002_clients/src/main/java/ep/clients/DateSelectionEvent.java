/*
 * Immutable event, with the view as its source, that CalendarView passes to each registered
 * DateSelectionListener; it carries the year, month and day exactly as given.
 */
package ep.clients;

import java.util.EventObject;

public class DateSelectionEvent extends EventObject{

	private static final long serialVersionUID = 1L;
	private int m_iday;
	private int m_imonth;
	private int m_iyear;
	
	public int getDay() {
		return m_iday;
	}
	
	public int getMonth() {
		return m_imonth;
	}
	
	public int getYear() {
		return m_iyear;
	}
	
	public DateSelectionEvent(Object object, int iyear, int imonth, int iday) {
		super(object);
		m_iday = iday;
		m_imonth = imonth;
		m_iyear = iyear;
	}
	
	@Override
	public String toString() {
		
		return super.toString()+" : "+m_iyear+"/"+m_imonth+"/"+m_iday;
	}
}
