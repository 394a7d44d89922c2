/*
 * Contract for a month selector that shows a year and month, steps by a signed month count and
 * notifies ChangeListeners of each change.
 */
package ep.clients;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public interface MonthPicker {
	void setDisplayMonth(int year, int month);

	void roll(int step);

	String getMonthName(int month);

	int getMonth();

	int getYear();

	// EventListenerList operations:
	void addMonthPickerStateListener(ChangeListener l);

	void removeMonthStateListener(ChangeListener l);

	void firePickerStateChanged(ChangeEvent changeEvent);
}
