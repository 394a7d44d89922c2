package ep.clients;

import static org.junit.Assert.assertEquals;

import java.awt.event.MouseEvent;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JCalendarFieldTest {

	private Locale m_locale;
	private JCalendarField m_field;

	@Before
	public void setUp() {
		// weeks start on Sunday
		m_locale = Locale.getDefault();
		// The default locale is JVM-wide, so it is put back in tearDown.
		Locale.setDefault(Locale.US);
		m_field = new JCalendarField();
	}

	@After
	public void tearDown() {
		Locale.setDefault(m_locale);
	}

	// presses on a cell of the view, painted with cells of 30x20 pixels under a header row (row 6 = "today")
	private void click(int row, int col) {
		CalendarView view = m_field.m_view;
		view.m_icwidth = 30;
		view.m_icheight = 20;
		view.m_ihheight = 20;
		// Aims at the centre of the cell, past a 3-pixel offset and the 20-pixel header. For
		// example, row 0, column 5 is (168, 33).
		view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, 0, 3 + col * 30 + 15, 3 + 20 + row * 20 + 10,
			1, false, MouseEvent.BUTTON1));
	}

	@Test
	public void monthPageShowsNeighbourDaysThatSelectTheirMonth() {
		m_field.setValue("20240315");
		assertEquals("20240315", m_field.getInternalDate());
		// March 1st 2024 is a Friday
		click(0, 5);
		assertEquals("20240301", m_field.getInternalDate());
		// the grey day before it is February 29th (leap year)
		click(0, 4);
		assertEquals("20240229", m_field.getInternalDate());
		// Months are zero-based: the page turned to February.
		assertEquals(1, m_field.m_picker.getMonth());

		m_field.setValue(2024, 2, 15);
		// the last cell: March 31st is a Sunday, so April 6th
		click(5, 6);
		assertEquals("20240406", m_field.getInternalDate());
	}

	// on January 31st, February is picked; a calendar of weeks from Monday on the 20th is handed over
	@Test
	public void pickerAndViewKeepTheMonthOfAnyCalendar() {
		MonthPickerPlain picker = new MonthPickerPlain(new GregorianCalendar(2024, 0, 31), Locale.US);
		// February has no 31st, yet the picked month stays 1 and does not roll over into March.
		picker.setDisplayMonth(2024, 1);
		assertEquals(1, picker.getMonth());

		CalendarView view = new CalendarView(new GregorianCalendar(2024, 2, 15));
		GregorianCalendar monday = new GregorianCalendar(2024, 2, 20);
		monday.setFirstDayOfWeek(Calendar.MONDAY);
		view.changeCalendar(monday, Locale.US);
		// March 1st 2024, a Friday, is the fifth day of the first week
		assertEquals(1, view.m_days[0][4]);
	}

	@Test
	public void pickerTurnsThePageAndTodayRowSelectsToday() {
		m_field.setValue("20240315");
		m_field.m_picker.roll(1);
		// April 1st 2024 is a Monday
		click(0, 1);
		assertEquals("20240401", m_field.getInternalDate());

		// The today row ignores the shown month.
		click(6, 3);
		assertEquals(Helper.calcDayStr(new GregorianCalendar()), m_field.getInternalDate());

		// An empty value clears the date.
		m_field.setValue("");
		assertEquals("", m_field.getInternalDate());
	}
}
