package ep.clients;

import java.awt.BorderLayout;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Date field: the chosen date (empty or not) above a MonthPickerPlain and a CalendarView, which share
 * one calendar. A month change of the picker turns the view's page; a day picked in the view
 * becomes the value. The internal date is YYYYMMDD, or "" when empty.
 */
public class JCalendarField extends JPanel implements DateSelectionListener {

	private static final long serialVersionUID = 1L;

	JTextField m_textField = new JTextField(12);
	MonthPickerPlain m_picker;
	CalendarView m_view;

	boolean m_empty = true;

	public JCalendarField() {
		super(new BorderLayout());
		GregorianCalendar calendar = new GregorianCalendar();
		m_view = new CalendarView(calendar);
		m_picker = new MonthPickerPlain(calendar, Locale.getDefault());
		m_view.setPicker(m_picker);
		m_picker.addMonthPickerStateListener(m_view);
		m_view.addDateSelectionListener(this);

		m_textField.setEditable(false);
		add(m_textField, BorderLayout.NORTH);
		add(m_picker, BorderLayout.CENTER);
		add(m_view, BorderLayout.SOUTH);
	}

	public void dateSelected(DateSelectionEvent e) {
		m_empty = false;
		m_textField.setText(Helper.formatHumanReadableDate(e.getYear(), e.getMonth(), e.getDay()));
	}

	// month0: 0 = January
	public void setValue(int year, int month0, int day) {
		m_picker.setDisplayMonth(year, month0);
		m_view.setSelectedDate(year, month0, day);
	}

	// YYYYMMDD; a shorter value (e.g. "") empties the field
	public void setValue(String internalDate) {
		if (internalDate == null || internalDate.length() < 8) {
			setEmpty();
			return;
		}
		setValue(Integer.parseInt(internalDate.substring(0, 4)), Integer.parseInt(internalDate.substring(4, 6)) - 1,
			Integer.parseInt(internalDate.substring(6, 8)));
	}

	public void setEmpty() {
		m_empty = true;
		m_textField.setText("");
	}

	public String getInternalDate() {
		if (m_empty)
			return "";
		return m_view.getSelectedYear() + Helper.fillToLength2(m_view.getSelectedMonth() + 1)
			+ Helper.fillToLength2(m_view.getSelectedDay());
	}
}
