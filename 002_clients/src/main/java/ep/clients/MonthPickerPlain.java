/*
 * Swing panel drawing a one-line month selector in five cells: year back, month back, the month
 * and year label, month forward and year forward. The year cells are blank and ignore presses
 * unless year sensitivity is on. paintComponent measures the cell widths from the header font and
 * stores them, and getOverButton maps a mouse x to a cell from those stored widths, so hit testing
 * follows the last paint. A press in a step cell calls roll, which moves the given Calendar, fires
 * a MonthChangeEvent to the ChangeListeners and repaints.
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
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MonthPickerPlain extends JPanel implements MonthPicker {
	private static final long serialVersionUID = 1L;
	private static final Font DEFAULTHEADERFONT = new Font("Arial", Font.BOLD,
			12);
	private static final Color DEFAULTBACKGROUNDCOLOR = new Color(144, 172, 248);
	private static final Color DEFAULTFOREGROUNDCOLOR = new Color(0, 0, 0);
	private Color m_backgroundColor;
	private Color m_foregroundColor;
	private Font m_headerFont;
	private FontMetrics m_headerFM;
	private final String[] m_months = new String[12];
	private Calendar m_calendar;
	private Dimension m_prefDimension;
	private int m_iminHeight;
	private int m_iminWidth;
	int m_ioverButton; // -1=none, 1=year back, 2=month back, 3=label, 4=month forward, 5=year forward
	private int m_ipadding;
	private int m_ibuttonWidth;
	private int m_ilabelButtonWidth;
	private boolean m_byearSensitive;

	/**
	 * Gates the two outer cells: when false they draw blanks and presses there do nothing.
	 */
	boolean isYearSensitive() {
		return m_byearSensitive;
	}

	public MonthPickerPlain(Calendar calendar, Locale locale) {
		this(calendar, locale, false);
	}

	/**
	 * Button widths start at -1 and are only set by paintComponent, so hit testing before the
	 * first paint works from those placeholder widths.
	 */
	public MonthPickerPlain(Calendar calendar, Locale locale,
			boolean yearSensitive) {
		m_calendar = calendar;
		m_byearSensitive = yearSensitive;
		setBorder(BorderFactory.createLineBorder(Color.black));
		setLocale(locale);
		m_ipadding = 2;
		m_ibuttonWidth = -1;
		m_ilabelButtonWidth = -1;
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent mouseevent) {
				// Cell 3 and any other value fall to default and change nothing; the year cells
				// step by twelve months.
				m_ioverButton = getOverButton(mouseevent.getPoint().x);
				switch (m_ioverButton) {
				case 1:
					if (MonthPickerPlain.this.isYearSensitive()) {
						MonthPickerPlain.this.roll(-12);
					}
					break;
				case 2:
					MonthPickerPlain.this.roll(-1);
					break;
				case 4:
					MonthPickerPlain.this.roll(1);
					break;
				case 5:
					if (MonthPickerPlain.this.isYearSensitive()) {
						MonthPickerPlain.this.roll(12);
					}
					break;
				default:
					break;
				}
			}

			public void mouseExited(MouseEvent mouseevent) {
				m_ioverButton = -1;
				repaint();
			}
		});
		addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent mouseevent) {
				m_ioverButton = getOverButton(mouseevent.getPoint().x);
				repaint();
			}
		});
	}

	/**
	 * Wraps values from -12 upward into 0..11, so -1 gives 11 (December) and 13 gives 1
	 * (February).
	 */
	public String getMonthName(int month) {
		int index = (12 + month) % 12;
		return m_months[index];
	}

	/**
	 * Calendar.add carries into the year, so rolling 1 from December gives January of the next
	 * year. Listeners get the new values before the repaint.
	 */
	public void roll(int step) {
		m_calendar.add(Calendar.MONTH, step);
		firePickerStateChanged(new MonthChangeEvent(this, getYear(),
				getMonth()));
		repaint();
	}

	/**
	 * Each threshold sums the cells from the left, and each cell is its width plus twice the
	 * padding. With button width 20, label width 198 and padding 2, x up to 24 is cell 1, up to 48
	 * is cell 2, up to 250 is cell 3, up to 274 is cell 4, and beyond that is cell 5.
	 */
	int getOverButton(int x) {
		if (x <= m_ibuttonWidth + 2 * m_ipadding) {
			return 1; // ^
		}
		if (x <= 2 * m_ibuttonWidth + 4 * m_ipadding) {
			return 2; // -
		}
		if (x <= 2 * m_ibuttonWidth + m_ilabelButtonWidth + 6 * m_ipadding) {
			return 3; // main
		}
		if (x <= 3 * m_ibuttonWidth + m_ilabelButtonWidth + 8 * m_ipadding) {
			return 4; // +
		}
		return 5; // ^
	}

	void changeCalendar(GregorianCalendar calendar, Locale locale) {
		m_calendar = calendar;
		setLocale(locale);
		repaint();
	}

	/**
	 * Indexes by the Calendar month constants, which run 0 to 11, so m_months[getMonth()] is the
	 * current name.
	 */
	private void fillMonthes(Locale locale) {
		m_months[Calendar.JANUARY] = "January";
		m_months[Calendar.FEBRUARY] = "February";
		m_months[Calendar.MARCH] = "March";
		m_months[Calendar.APRIL] = "April";
		m_months[Calendar.MAY] = "May";
		m_months[Calendar.JUNE] = "June";
		m_months[Calendar.JULY] = "July";
		m_months[Calendar.AUGUST] = "August";
		m_months[Calendar.SEPTEMBER] = "September";
		m_months[Calendar.OCTOBER] = "October";
		m_months[Calendar.NOVEMBER] = "November";
		m_months[Calendar.DECEMBER] = "December";
	}

	public void addMonthPickerStateListener(ChangeListener l) {
		listenerList.add(ChangeListener.class, l);
	}

	public void removeMonthStateListener(ChangeListener l) {
		listenerList.remove(ChangeListener.class, l);
	}

	/**
	 * Walks the class/listener pairs from the end, so the listener added last is told first.
	 */
	public void firePickerStateChanged(ChangeEvent changeEvent) {
		Object[] changeListeners = listenerList.getListenerList();
		for (int i = changeListeners.length - 2; i >= 0; i -= 2) {
			if (changeListeners[i] == ChangeListener.class) {
				((ChangeListener) changeListeners[i + 1])
						.stateChanged(changeEvent);
			}
		}
	}

	public int getMonth() {
		return m_calendar.get(Calendar.MONTH);
	}

	public int getYear() {
		return m_calendar.get(Calendar.YEAR);
	}

	/**
	 * Only repaints; unlike roll it fires no MonthChangeEvent.
	 */
	public void setDisplayMonth(int year, int month) {
		// from day 1, as a day 31 rolls a shorter month over into the next
		m_calendar.set(Calendar.DATE, 1);
		m_calendar.set(Calendar.MONTH, month);
		m_calendar.set(Calendar.YEAR, year);
		repaint();
	}

	protected Font getHeaderFont() {
		return m_headerFont == null ? DEFAULTHEADERFONT : m_headerFont;
	}

	protected Color getBackgroundColor() {
		return m_backgroundColor == null ? DEFAULTBACKGROUNDCOLOR
				: m_backgroundColor;
	}

	protected Color getForegroundColor() {
		return m_foregroundColor == null ? DEFAULTFOREGROUNDCOLOR
				: m_foregroundColor;
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (!isOpaque()) {
			setOpaque(true);
		}
		Graphics2D graphics2d = (Graphics2D) g;
		Font headerFont = getHeaderFont();
		m_headerFM = graphics2d.getFontMetrics(headerFont);
		int width = getWidth();
		int height = getHeight();
		Insets insets = getInsets();
		// Button cells are as wide as the string ww, and the label takes what is left after the
		// insets, four buttons and ten paddings (two per cell). For width 300, insets 1, button 20
		// and padding 2, this is 300-2-80-20 = 198.
		m_ibuttonWidth = m_headerFM.stringWidth("ww");
		m_ilabelButtonWidth = width - insets.left - insets.right - 4
				* m_ibuttonWidth - 10 * m_ipadding;
		graphics2d.setColor(getBackgroundColor());
		graphics2d.fillRect(0, 0, width, height);
		graphics2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		graphics2d.setColor(getForegroundColor());
		graphics2d.setFont(headerFont);
		int month = m_calendar.get(Calendar.MONTH);
		int year = m_calendar.get(Calendar.YEAR);
		// Each cell's text is centred by adding half the cell's free space to its left edge, then
		// x moves past the cell and its two paddings.
		int x = insets.left + m_ipadding;
		int y = insets.top + m_headerFM.getAscent() + m_ipadding;
		graphics2d.drawString(isYearSensitive() ? "<<" : "  ", x
				+ (m_ibuttonWidth - m_headerFM.stringWidth("<<")) / 2, y);
		x += m_ibuttonWidth + m_ipadding * 2;
		graphics2d.drawString(" <", x
				+ (m_ibuttonWidth - m_headerFM.stringWidth(" <")) / 2, y);
		x += m_ibuttonWidth + m_ipadding * 2;
		String label = m_months[month] + ", " + year;
		graphics2d.drawString(label, x
				+ (m_ilabelButtonWidth - m_headerFM.stringWidth(label)) / 2, y);
		x += m_ilabelButtonWidth + m_ipadding * 2;
		graphics2d.drawString("> ", x
				+ (m_ibuttonWidth - m_headerFM.stringWidth("> ")) / 2, y);
		x += m_ibuttonWidth + m_ipadding * 2;
		graphics2d.drawString(isYearSensitive() ? ">>" : "  ", x
				+ (m_ibuttonWidth - m_headerFM.stringWidth(">>")) / 2, y);
	}

	/**
	 * Counts characters, not pixels: September gives 9, plus 6 is 15, which getPreferredSize
	 * multiplies by the width of w.
	 */
	private int maxMonthWidth() {
		int width = 0;
		for (int i = 0; i < m_months.length; i++) {
			width = Math.max(width, m_months[i].length());
		}
		return width + 6;
	}

	@Override
	public void setLocale(Locale locale) {
		super.setLocale(locale);
		fillMonthes(locale);
	}

	@Override
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	@Override
	public Dimension getPreferredSize() {
		// The int fields start at 0 and the Dimension at null, so the size is measured on the
		// first call and the cached object is returned afterwards.
		if (m_iminWidth == -1 || m_iminHeight == -1 || m_prefDimension == null) {
			Insets insets = getInsets();
			FontMetrics fontMetrics = getGraphics().getFontMetrics();
			m_iminWidth = fontMetrics.stringWidth("w") * maxMonthWidth()
					+ fontMetrics.stringWidth("ww") * 4 + insets.left
					+ insets.right;
			m_iminHeight = fontMetrics.getAscent() + 2 + insets.top
					+ insets.bottom;
			m_prefDimension = new Dimension(m_iminWidth + m_ipadding * 10,
					m_iminHeight + m_ipadding * 2);
		}
		return m_prefDimension;
	}
}
