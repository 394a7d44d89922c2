package mellevex.filters;

import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The filter of dates and times (VR DA, TM, DT). Its filter string is "(period)(from)(to)":
 * a period from now ("-24 hours", "-7 days": see Helper.addTimes) and/or the first and last
 * date or time, e.g. "(-24 hours)()()" or "()(20240101)(20240131)".
 */
public class IMFilterDate extends IMFilter
{
	private static final Pattern DATEFILTER = Pattern.compile( "\\((.*)\\)\\((.*)\\)\\((.*)\\)" );
	private static final String [] BOXES = { "period", "from", "to" };

	public IMFilterDate( int filterMode ) { super( filterMode ); }

	public static boolean isDateFilter( String filter )
	{
		return filter != null && DATEFILTER.matcher( filter ).matches( );
	}

	public String input( String colname, String vr, String filter, Properties config )
	{
		Matcher m = DATEFILTER.matcher( filter == null ? "" : filter );
		boolean isDate = m.matches( );
		StringBuilder htmlCode = new StringBuilder( "\n<TR>\n  <TD class=BgContrast>&nbsp;&nbsp;" + Helper.htmlEncode( config.getProperty( "UIName" ), true ) + " </TD>\n  " );
		htmlCode.append( "<TD class=BgShadow colspan=3 nowrap>\n" );
		for ( int i = 0; i < BOXES.length; i++ )
		{
			htmlCode.append( LocalizedMessage.getSimpleMessage( "MELLEVEX_IMFILTERDATE_" + BOXES[ i ].toUpperCase( ) ) );
			htmlCode.append( " <INPUT type=text name=\"f" + colname + BOXES[ i ] + "\" value=\"" + ( isDate ? Helper.htmlEncode( m.group( i + 1 ) ) : "" ) + "\" onkeyup=\"submitOnEnter(event, this)\">&nbsp;\n" );
		}
		htmlCode.append( "</TD>\n</TR>\n" );
		return htmlCode.toString( );
	}

	public String process( String colname, Map<String, String[]> httpServletRequestParams, Properties config )
	{
		StringBuilder filter = new StringBuilder( );
		for ( int i = 0; i < BOXES.length; i++ )
		{
			String [] box = httpServletRequestParams.get( "f" + colname + BOXES[ i ] );
			filter.append( '(' ).append( box == null ? "" : box[ 0 ].trim( ) ).append( ')' );
		}
		return "()()()".equals( filter.toString( ) ) ? "" : filter.toString( );
	}

	/**
	 * The date filter as an SQL condition " AND .." on sqlTerm, a column of VR vr holding
	 * yyyyMMdd (DA), HHmmss (TM) or yyyyMMddHHmmss (DT).
	 */
	public static String getSQLClause( String sqlTerm, String filter, String vr )
	{
		Matcher m = DATEFILTER.matcher( filter );
		m.matches( );
		StringBuilder clause = new StringBuilder( );
		if ( m.group( 1 ).trim( ).length( ) > 0 )
		{
			String now = Helper.calcDayTimeStr( new GregorianCalendar( ) );
			String then = Helper.addTimes( now, m.group( 1 ) );
			boolean isPast = then.compareTo( now ) < 0;
			clause.append( bound( sqlTerm, ">=", part( isPast ? then : now, vr ) ) );
			clause.append( bound( sqlTerm, "<=", part( isPast ? now : then, vr ) ) );
		}
		clause.append( bound( sqlTerm, ">=", m.group( 2 ).replaceAll( "[^0-9]", "" ) ) );
		clause.append( bound( sqlTerm, "<=", m.group( 3 ).replaceAll( "[^0-9]", "" ) ) );
		return clause.toString( );
	}

	/** The date filter as the range "from-to" of a DICOM query key of VR vr (a period's bounds, else from and to). */
	public static String getQRRange( String filter, String vr )
	{
		Matcher m = DATEFILTER.matcher( filter );
		m.matches( );
		if ( m.group( 1 ).trim( ).length( ) == 0 )
			return m.group( 2 ).replaceAll( "[^0-9]", "" ) + "-" + m.group( 3 ).replaceAll( "[^0-9]", "" );
		String now = Helper.calcDayTimeStr( new GregorianCalendar( ) );
		String then = Helper.addTimes( now, m.group( 1 ) );
		return then.compareTo( now ) < 0 ? part( then, vr ) + "-" + part( now, vr ) : part( now, vr ) + "-" + part( then, vr );
	}

	// the part of yyyyMMddHHmmss a column of that VR holds
	private static String part( String dateTime, String vr )
	{
		return "DA".equals( vr ) ? dateTime.substring( 0, 8 ) : "TM".equals( vr ) ? dateTime.substring( 8 ) : dateTime;
	}

	// compares the column's first digits with a bound; no bound gives ""
	private static String bound( String sqlTerm, String op, String digits )
	{
		if ( digits.length( ) == 0 )
			return "";
		return " AND LEFT(" + sqlTerm + "," + digits.length( ) + ")" + op + "'" + digits + "'";
	}
}
