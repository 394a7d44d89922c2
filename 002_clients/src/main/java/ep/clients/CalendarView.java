/*
 * Draws a one-month calendar as a Swing component: a header row of weekday names, six week rows of
 * day numbers, and a bottom line showing today. resetCalendar fills the 6×7 m_days grid from the
 * shared calendar, which sits on the first day of the displayed month, and marks days of the
 * neighbouring months with the m_imagicMonth offset. paintComponent decodes and draws those values
 * and computes the cell sizes that the mouse handlers later use to turn pixels back into cells.
 * Clicks go through setSelectedDate, which for a neighbouring-month cell rolls the attached
 * MonthPicker, rebuilds the grid and notifies DateSelectionListeners. A MonthChangeEvent from the
 * picker arrives through stateChanged and only changes the displayed month.
 */
package ep.clients;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

public class CalendarView extends JComponent implements ChangeListener{

	private static final long serialVersionUID = 1L;

	/**
	 * Selection modes affect painting only: WEEK_7 shades the full row holding the selected day,
	 * WEEK_5 a five-cell band in that row, and ONE_DAY adds nothing beyond the selected cell
	 * itself.
	 */
	public static final SelectionMode ONE_DAY = new SelectionMode(1);
	public static final SelectionMode WEEK_5 = new SelectionMode(5);
	public static final SelectionMode WEEK_7 = new SelectionMode(7);
	
	private static final Font DEFAULTHEADERFONT = new Font("Arial", Font.BOLD, 12);
	private static final Font DEFAULTDATESFONT = new Font("Arial", Font.BOLD, 12);
	private static final Font DEFAULTTODAYFONT = new Font("Arial", Font.BOLD, 12);
	private static final Color DEFAULTTODAYCOLOR = Color.RED;
	/**
	 * Translucent (alpha 102 of 255), so the hover fill and the week band can be laid over numbers
	 * already drawn without hiding them.
	 */
	private static final Color DEFAULTOVERDAYBACKGROUNDCOLOR = new Color(204, 204, 204, 102);
	private static final Color DEFAULTSELECTEDWEEKBACKGROUNDCOLOR = new Color(174, 202, 255, 102);
	private static final Color DEFAULTSELECTEDDAYBACKGROUNDCOLOR = new Color(144, 172, 248);
	private static final Color DEFAULTSELECTEDDAYBORDERCOLOR = new Color(120, 150, 220);
	
	/**
	 * Non-leap month lengths indexed by the zero-based Calendar.MONTH; resetCalendar adds the leap
	 * day for February and for the month before March.
	 */
	private static final int[] DAYS_IN_MONTH = new int[]{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
	
	/**
	 * Indexed from Sunday at 0, so a DAY_OF_WEEK value minus one selects a name.
	 */
	private final String[] m_localeWeekdays = new String[7];
	
	// -- Today
	int m_itodayDay;
	int m_itodayMonth;
	int m_itodayYear;
	
	// -- Displayed data
	int m_idisplayMonth;
	int m_idisplayYear;
	
	// -- Selection
	int m_iselectedDay;
	int m_iselectedMonth;
	int m_iselectedYear;
	/**
	 * Raw stored value of the cell under the mouse, or -1 for none; because it is compared with
	 * encoded cell values, a leading or trailing day highlights only its own cell.
	 */
	int m_ioverDay;
	
	/**
	 * Marks neighbouring-month days in m_days: day d of the previous month is stored as -(d+32)
	 * and day d of the next month as d+32. Only values 1..31 belong to the displayed month, and 0
	 * means an empty cell.
	 */
	int m_imagicMonth = 32;
	
	SelectionMode m_selectionMode;
	
	/**
	 * Six week rows of seven cells, 42 in all; resetCalendar clears the grid and then sets every
	 * cell again.
	 */
	int[][] m_days = new int [][]{{0, 0, 0, 0, 0, 0, 0},
								  {0, 0, 0, 0, 0, 0, 0},
								  {0, 0, 0, 0, 0, 0, 0},
								  {0, 0, 0, 0, 0, 0, 0},
								  {0, 0, 0, 0, 0, 0, 0},
								  {0, 0, 0, 0, 0, 0, 0}
								 };

	protected EventListenerList m_listenerList = new EventListenerList();
	
	private Font m_headerFont;
	private Font m_datesFont;
	private Font m_todayFont;
	private FontMetrics m_headerFM;
	private FontMetrics m_datesFM;
	private FontMetrics m_todayFM;
	private GregorianCalendar m_calendar;
	private int m_iminHeight;
	private int m_iminWidth;
	private Dimension m_minDimension;
	private Dimension m_prefDimension;
	/**
	 * Must be set through setPicker before any click on a neighbouring-month day or on the today
	 * line, because both paths call it.
	 */
	MonthPicker m_picker;
	private final Insets m_insets = new Insets(3, 3, 3, 3);
	
	/**
	 * Cell width, cell height and header height in pixels, set by the last paintComponent; getCell
	 * and getRow divide by them, so hit testing depends on a prior paint.
	 */
	int m_icwidth;
	int m_icheight;
	int m_ihheight;
	
	/**
	 * Today is read once from the given calendar and is never refreshed. resetCalendar then moves
	 * that same calendar object to day 1 of the current month, and the component keeps it as its
	 * grid state.
	 */
	public CalendarView(GregorianCalendar calendar, Locale jlocale) {
		setBorder(BorderFactory.createLineBorder(Color.black));
		m_calendar = calendar;
		m_itodayDay = calendar.get(Calendar.DATE);
		m_itodayMonth = calendar.get(Calendar.MONTH);
		m_itodayYear = calendar.get(Calendar.YEAR);
		m_iselectedDay = m_itodayDay;
		m_iselectedMonth = m_itodayMonth;
		m_iselectedYear = m_itodayYear;
		m_selectionMode = ONE_DAY;
		m_iminHeight = -1;
		m_iminWidth = -1;
		
		fillWeekdays(jlocale);
		resetCalendar(m_itodayYear, m_itodayMonth);
		
		addMouseListener(new MouseAdapter() {

			public void mousePressed(MouseEvent me) {
				// A click on a filled grid cell passes the cell's raw, possibly encoded, value to
				// setSelectedDate, which decodes it. Row 6 is the today line below the grid: it
				// moves the picker back to today's month and selects today.
				int icell = getCell(me.getX());
				int irow = getRow(me.getY());
				if (irow >= 0 && irow < m_days.length 
				 && icell >= 0 && icell < m_days[0].length) {
					if(m_days[irow][icell]!=0) {
						setSelectedDate(m_idisplayYear, m_idisplayMonth, m_days[irow][icell]);
					}
				}
				if(irow==6) {
					m_picker.setDisplayMonth(m_itodayYear, m_itodayMonth);
					setSelectedDate(m_itodayYear, m_itodayMonth, m_itodayDay);
				}
			}
			
			@Override
			public void mouseExited(MouseEvent me) {
				m_ioverDay = -1;
				repaint();
			}
		});
		
		addMouseMotionListener(new MouseMotionAdapter() {
			
			@Override
			public void mouseMoved(MouseEvent me) {
				int icell = getCell(me.getX());
				int irow = getRow(me.getY());
				// Reset on every move so that leaving the grid clears the highlight; the hand
				// cursor marks every date cell and the whole today line.
				m_ioverDay = -1;
				Cursor c = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
				if (irow >= 0 && irow < m_days.length) {
					if(icell >= 0 && icell < m_days[0].length) {
						if(m_days[irow][icell]!=0) {
							m_ioverDay = m_days[irow][icell];
							c = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
						}
					}
				}
				if(irow==6) {
					c = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
				}
				setCursor(c);
				repaint();
			}
		});
	}
	
	void setSelectionMode(SelectionMode selectionMode) {
		m_selectionMode = selectionMode;
		repaint();
	}
	
	void setPicker(MonthPicker picker) {
		m_picker = picker;
	}
	
	/**
	 * Swaps in a calendar, possibly with a different first weekday, while keeping the displayed
	 * month; the locale only refreshes the weekday names.
	 */
	void changeCalendar(GregorianCalendar cal, Locale jlocale) {
		m_calendar = cal;
		// the grid of the displayed month again, from its first day and the new first weekday
		m_calendar.set(m_idisplayYear, m_idisplayMonth, 1);
		resetCalendar();
		setLocale(jlocale);
		repaint();
	}
	
	@Override
	public void setLocale(Locale jlocale) {
		super.setLocale(jlocale);
		fillWeekdays(jlocale);
	}
	
	private void fillWeekdays(Locale jlocale) {
		m_localeWeekdays[0]="Sun";
		m_localeWeekdays[1]="Mon";
		m_localeWeekdays[2]="Tue";
		m_localeWeekdays[3]="Wed";
		m_localeWeekdays[4]="Thu";
		m_localeWeekdays[5]="Fri";
		m_localeWeekdays[6]="Sat";
	}
	
	public CalendarView(GregorianCalendar calendar) {
		this(calendar, Locale.getDefault());
	}
	
	/**
	 * Maps an x pixel to a column 0..6 measured from the left inset, or to -1 outside the grid.
	 * With 40-pixel cells, x=90 becomes 87, and 87/40 gives column 2.
	 */
	int getCell(int x) {
		x -= m_insets.left;
		if(x>=0) {
			int icolumn = x/m_icwidth;
			if(icolumn >=0 && icolumn<m_days[0].length) {
				return icolumn;
			}
		}
		return -1;
	}
	
	/**
	 * Maps a y pixel below the header row to 0..6, where 0..5 index m_days and 6 is the today
	 * line; points above the first row or past the seventh give -1.
	 */
	int getRow(int y) {
		y -= m_insets.top;
		y -= m_ihheight;
		if(y>=0) {
			int irow = y/m_icheight;
			if(irow >=0 && irow<m_days.length+1) {
				return irow;
			}
		}
		return -1;
	}
	
	@Override
	public Dimension getMinimumSize() {
		if (m_iminWidth == -1 || m_iminHeight == -1 || m_minDimension == null) {
			Insets in = getInsets();
			FontMetrics datesFM = getGraphics().getFontMetrics();
		    m_iminWidth = (datesFM.stringWidth("www.")+2)*7+in.left+in.right;
		    m_iminHeight = (datesFM.getAscent()+2)*8+in.top+in.bottom;
			m_minDimension = new Dimension(m_iminWidth, m_iminHeight);
		}
		return m_minDimension;
	}

	@Override
	public Dimension getPreferredSize() {
		// Overwrites the shared width and height using 4 pixels of row padding, then adds 12
		// pixels in each direction; the result is cached in its own field.
		if (m_iminWidth == -1 || m_iminHeight == -1 || m_prefDimension == null) {
			Insets in = getInsets();
			FontMetrics datesFM = getGraphics().getFontMetrics();
		    m_iminWidth = (datesFM.stringWidth("www.")+2)*7+in.left+in.right;
		    m_iminHeight = (datesFM.getAscent()+4)*8+in.top+in.bottom;
			m_prefDimension = new Dimension(m_iminWidth+12, m_iminHeight+12);
		}
		return m_prefDimension;
	}

	@Override
	protected void paintComponent(Graphics g) {
		if(!isOpaque()) {
			setOpaque(true);
		}

		Graphics2D graph2D = (Graphics2D) g;
		Font headerFont = getHeaderFont();
		Font datesFont = getDatesFont();
		Font todayFont = getTodayFont();
		m_headerFM = graph2D.getFontMetrics(headerFont);
	    m_datesFM = graph2D.getFontMetrics(datesFont);
	    m_todayFM = graph2D.getFontMetrics(todayFont);
	    
		int iwidth = getWidth();
		int iheight = getHeight();
	    
		RenderingHints renderHints = new RenderingHints(RenderingHints.KEY_ALPHA_INTERPOLATION,
	    		RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		renderHints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		graph2D.setRenderingHints(renderHints);
		graph2D.setColor(Color.WHITE);
		graph2D.fillRect(0, 0, iwidth, iheight);
		
		// Seven equal columns and eight equal rows (header, six weeks, today line); integer
		// division leaves any remainder unused at the right and bottom.
		m_icwidth = (iwidth-m_insets.left-m_insets.right)/7;
		m_icheight = (iheight-m_insets.top-m_insets.bottom)/8;
		m_ihheight = m_icheight;
		
	    graph2D.setColor(DEFAULTSELECTEDDAYBACKGROUNDCOLOR);
	    graph2D.fillRect(0, 0, iwidth-1, m_insets.top+m_icheight-1);
		graph2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
			    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	    
		graph2D.setColor(Color.BLACK);
		graph2D.setFont(headerFont);
		// Column i shows name (i + first - 1) % 7. With Monday first (2), column 0 shows index 1
		// and column 6 wraps to index 0, Sunday.
		int ifdoff = m_calendar.getFirstDayOfWeek();
		for (int i = 0; i < m_localeWeekdays.length; i++) {
			int iday = (i+ifdoff-1)%7;
			graph2D.drawString(m_localeWeekdays[iday], m_insets.left +m_icwidth * i
					+ (m_icwidth - m_headerFM.stringWidth(m_localeWeekdays[iday])) / 2, m_insets.top
					+ m_headerFM.getAscent());
		}
		graph2D.setColor(Color.BLACK);
		graph2D.setFont(datesFont);

		// Grid row i is painted one cell below the header, at top + cellHeight*(i+1).
		for (int i = 0; i < m_days.length; i++) {
			boolean bhaveSelected = false;
			for (int j = 0; j < m_days[i].length; j++) {
				// Only values 1..31 are days of the displayed month; only these can be drawn as
				// selected or as today.
				if(m_days[i][j]>0 && m_days[i][j]<m_imagicMonth) {
					String sday = String.valueOf(m_days[i][j]);
					int stringwidth = m_todayFM.stringWidth(sday);
					if(isSelected(m_days[i][j])){
						bhaveSelected = true;
						graph2D.setColor(DEFAULTSELECTEDDAYBACKGROUNDCOLOR);
						g.fillRect(m_insets.left+m_icwidth*j, m_insets.top+m_icheight*(i+1), m_icwidth, m_icheight);
						graph2D.setColor(DEFAULTSELECTEDDAYBORDERCOLOR);
						g.drawRect(m_insets.left+m_icwidth*j, m_insets.top+m_icheight*(i+1), m_icwidth-1, m_icheight-1);
						graph2D.setColor(Color.BLACK);
					}
					if(isToday(m_days[i][j])) {
						graph2D.setColor(DEFAULTTODAYCOLOR);
						graph2D.setFont(todayFont);
						graph2D.drawString(sday, m_insets.left +m_icwidth*j+((m_icwidth-stringwidth)/2), m_insets.top+m_icheight*(i+1)+m_todayFM.getAscent()+(m_icheight-m_todayFM.getHeight())/2);
						graph2D.setColor(Color.BLACK);
						graph2D.setFont(datesFont);
					}
					else {
						graph2D.setColor(Color.BLACK);
						graph2D.drawString(sday, m_insets.left +m_icwidth*j+((m_icwidth-stringwidth)/2), m_insets.top+m_icheight*(i+1)+m_datesFM.getAscent()+(m_icheight-m_datesFM.getHeight())/2);
					}
				}
				else {
					// Decodes a neighbouring-month value back to its day number: -61 gives 61-32 =
					// 29, and 35 gives 3. The number is drawn in light gray.
					String sday = m_days[i][j]<0 ?-1*m_days[i][j]-m_imagicMonth+"" : m_days[i][j]-m_imagicMonth+"";
					graph2D.setColor(Color.LIGHT_GRAY);
					graph2D.drawString(sday, m_insets.left+m_icwidth*j+(m_icwidth-m_todayFM.stringWidth(sday))/2,
							   m_insets.top+m_icheight*(i+1)+m_datesFM.getAscent()+(m_icheight-m_datesFM.getHeight())/2);
				}
				// Drawn after the number, so the translucent hover fill covers the whole cell
				// including its text.
				if(isMouseOverDay(m_days[i][j])) {
					graph2D.setColor(DEFAULTOVERDAYBACKGROUNDCOLOR);
					g.fillRect(m_insets.left+m_icwidth*j, m_insets.top+m_icheight*(i+1), m_icwidth, m_icheight);
					graph2D.setColor(Color.BLACK);
					g.drawRect(m_insets.left+m_icwidth*j, m_insets.top+m_icheight*(i+1), m_icwidth-1, m_icheight-1);
				}
			}
			// The week band is laid over the row after all its cells, and only when the row holds
			// the selected day.
			if(bhaveSelected) {
				graph2D.setColor(DEFAULTSELECTEDWEEKBACKGROUNDCOLOR);
				if(m_selectionMode.equals(WEEK_7)) {
					g.fillRect(0, m_insets.top+m_icheight*(i+1), iwidth, m_icheight);
				}
				else if(m_selectionMode.equals(WEEK_5)) {
					// With Monday first (2), the five cells start at column 0; otherwise they
					// start at column 1, which is Monday when Sunday is first.
					g.fillRect((ifdoff==2?0:1)*m_icwidth, m_insets.top+m_icheight*(i+1), 5*m_icwidth, m_icheight);
				}
				graph2D.setColor(Color.BLACK);
			}
		}
		// Today's date, formatted by Helper, is centred in the eighth row, the one getRow reports
		// as 6.
		String today=Helper.formatHumanReadableDate(m_itodayYear, m_itodayMonth, m_itodayDay);
		graph2D.setColor(DEFAULTTODAYCOLOR);
		graph2D.setFont(todayFont);
		graph2D.drawString(today, m_insets.left+(iwidth-m_todayFM.stringWidth(today))/2,
							m_insets.top+m_icheight*7+m_todayFM.getAscent()+(m_icheight-m_todayFM.getHeight())/2);
	
	}

//	-- checks if date is part of today
	private boolean isToday(int day) {
		
		// Called only for displayed-month values; today is marked only while its month and year
		// are the ones on screen.
		if(m_itodayDay!=day) return false;
		if(m_itodayMonth!=m_idisplayMonth) return false;
		if(m_itodayYear!=m_idisplayYear) return false;
		return true;
	}
	
//	-- checks if date is part of selection
	private boolean isSelected(int day) {
		
		// The selection is likewise marked only while its month and year are displayed.
		if(m_iselectedDay!=day) return false;
		if(m_iselectedMonth!=m_idisplayMonth) return false;
		if(m_iselectedYear!=m_idisplayYear) return false;
		return true;
	}
	

	private boolean isMouseOverDay(int day) {
		
		if(m_ioverDay!=day) return false;
		return true;
	}
	
//	-- after date selection
	public void setSelectedDate(int year, int month, int day) {
		// A value of 1..31 is a day of the given month. Any other value is decoded with
		// m_imagicMonth, and the picker rolls back for a negative value or forward otherwise. The
		// picker's month and year then become the selection, and the arguments are not used. In
		// both cases the grid is rebuilt for the selected month, listeners are notified and the
		// view repaints.
		if(day>0 && day<m_imagicMonth) {
			m_iselectedDay = day;
			m_iselectedMonth = month;
			m_iselectedYear = year;
		}
		else {
			m_iselectedDay = day<0 ?-1*day-m_imagicMonth : day-m_imagicMonth;
			// Keeps the hover highlight on the newly selected cell of the rolled month until the
			// mouse moves again.
			m_ioverDay = m_iselectedDay;
			if(day<0) {
				m_picker.roll(-1);
			}
			else {
				m_picker.roll(1);
			}
			m_iselectedMonth = m_picker.getMonth();
			m_iselectedYear = m_picker.getYear();
		}
		
		resetCalendar(m_iselectedYear, m_iselectedMonth);
		fireDateChanged(new DateSelectionEvent(this, m_iselectedYear, m_iselectedMonth, m_iselectedDay));
		repaint();
	}
	
	private void resetCalendar(int iyear, int imonth) {
		// resetCalendar() reads the weekday of the calendar's current date, so the calendar is
		// moved to day 1 whenever the displayed month or year changes.
		if(m_idisplayMonth!=imonth || m_idisplayYear!=iyear) {
			m_calendar.set(iyear, imonth, 1);
			m_idisplayMonth = imonth;
			m_idisplayYear = iyear;
		}
		resetCalendar();
	}
	
//	-- after display date change
	private void resetCalendar() {

		for (int i = 0; i < m_days.length; i++) {
			Arrays.fill(m_days[i], 0);
		}
		
		// Number of leading previous-month cells: the weekday of day 1 counted from the first day
		// of the week. Day 1 on a Friday (6) with Sunday first (1) gives (6-1+7)%7 = 5.
		int iwcomp = (m_calendar.get(Calendar.DAY_OF_WEEK)-m_calendar.getFirstDayOfWeek()+7)%7;
		int imdays = DAYS_IN_MONTH[m_idisplayMonth];
		int imprevdays = DAYS_IN_MONTH[(m_idisplayMonth-1+12)%12];
		// The leap test uses the calendar's own year, which is the displayed year because the
		// calendar sits on that month's first day.
		if(m_calendar.isLeapYear(m_calendar.get(Calendar.YEAR)) && m_idisplayMonth==Calendar.MARCH) {
			imprevdays++;
		}
		if(m_calendar.isLeapYear(m_calendar.get(Calendar.YEAR)) && m_idisplayMonth==Calendar.FEBRUARY) {
			imdays++;
		}
		int irow=0;
		int icol=0;
		for(int i=0; i<iwcomp; i++) {
			// Leading cells count up to the last day of the previous month, stored negative. With
			// 29 previous days and 5 leading cells, columns 0..4 hold -57..-61, which decode to
			// days 25..29.
			m_days[irow][i]=-1*(imprevdays-iwcomp+i+1)+-1*m_imagicMonth;
			icol++;
		}
		for (int i = 1; i <= imdays; i++) {
			m_days[irow][icol] = i;
			// Moves to the next row after every seventh filled cell, counting the leading cells.
			if((iwcomp+i)%7==0) {
				irow++;
				icol=0;
			}
			else {
				icol++;
			}
		}
		// Trailing next-month days fill the remaining cells, so exactly 42 cells are set; the last
		// one advances irow to 6, after which nothing more is written.
		for(int i=1; i <=42-imdays-iwcomp; i++) {
			m_days[irow][icol]=i+m_imagicMonth;
			if((iwcomp+imdays+i)%7==0) {
				irow++;
				icol=0;
			}
			else {
				icol++;
			}
		}
		
	}
	
//	-- callback for picker change
	@Override
	public void stateChanged(ChangeEvent me) {
		// Only a MonthChangeEvent moves the displayed month; the selection stays as it is and no
		// listener is notified.
		if(me instanceof MonthChangeEvent) {
			MonthChangeEvent monthChange = (MonthChangeEvent) me;
			resetCalendar(monthChange.getYear(), monthChange.getMonth());
			repaint();
		}
	}
	
	/**
	 * Short names indexed by the Calendar.DAY_OF_WEEK constants 1..7, always in US English.
	 */
	protected static String[] getWeekdays() {
		return new DateFormatSymbols(Locale.US).getShortWeekdays();
	}

	/**
	 * Each font getter falls back to its default while the field is null, so passing null to a
	 * setter restores the default.
	 */
	public Font getDatesFont() {
		return m_datesFont == null ? DEFAULTDATESFONT : m_datesFont;
	}

	public void setDatesFont(Font datesFont) {
		this.m_datesFont = datesFont;
		repaint();
	}
	
	public Font getTodayFont() {
		return m_todayFont == null ? DEFAULTTODAYFONT : m_todayFont;
	}

	public void setTodayFont(Font todayFont) {
		this.m_todayFont = todayFont;
		repaint();
	}

	public Font getHeaderFont() {
		return m_headerFont == null ? DEFAULTHEADERFONT : m_headerFont;
	}

	public void setHeaderFont(Font headerFont) {
		this.m_headerFont = headerFont;
		repaint();
	}

	public static Font getDefaultDatesFont() {
		return DEFAULTDATESFONT;
	}

	public static Font getDefaultHeaderFont() {
		return DEFAULTHEADERFONT;
	}
	
	public static Font getDefaultTodayFont() {
		return DEFAULTTODAYFONT;
	}
	
	public void addDateSelectionListener(DateSelectionListener listener) {
		m_listenerList.add(DateSelectionListener.class, listener);
	}
	
	public void removeDateSelectionListener(DateSelectionListener listener) {
		m_listenerList.remove(DateSelectionListener.class, listener);
	}
	
	public void fireDateChanged(DateSelectionEvent dse) {
		// EventListenerList stores class and listener pairs; walking backwards from the last pair
		// notifies the most recently added listener first.
		Object[] listeners = m_listenerList.getListenerList();
		
		for(int i=listeners.length-2; i>=0; i-=2) {
			if(listeners[i] == DateSelectionListener.class) {
				((DateSelectionListener) listeners[i+1]).dateSelected(dse);
			}
		}
	}
	
	@Override
	public String toString() {

		return "["+this.getClass()+" ] "+m_iselectedYear+"/"+m_iselectedMonth+"/"+m_iselectedDay;
	}
	
	public int getSelectedDay() {
		return m_iselectedDay;
	}
	
	public int getSelectedMonth() {
		return m_iselectedMonth;
	}
	
	public int getSelectedYear() {
		return m_iselectedYear;
	}
	
}
