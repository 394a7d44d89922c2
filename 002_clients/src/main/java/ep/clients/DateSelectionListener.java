package ep.clients;

import java.util.EventListener;

/**
 * This interface allows other classes to register to receive notifications when
 * dates are selected using the calendar
 *
 */
public interface DateSelectionListener extends EventListener {
  
  /**
   * This method indicates that a date has been selected using the calendar.
   * 
   * @param e the calendar event.
   */
  void dateSelected(DateSelectionEvent e);
  
}
