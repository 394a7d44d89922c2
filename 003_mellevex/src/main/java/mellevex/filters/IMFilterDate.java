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
		String [] bounds = bounds( filter, vr );
		StringBuilder clause = new StringBuilder( );
		for ( int i = 0; i < bounds.length; i++ )
			clause.append( bound( sqlTerm, i % 2 == 0 ? ">=" : "<=", bounds[ i ] ) );
		return clause.toString( );
	}

	/** Whether value, of a column of VR vr, lies within the date filter, as getSQLClause selects it. */
	public static boolean isMatching( String filter, String value, String vr )
	{
		String [] bounds = bounds( filter, vr );
		for ( int i = 0; i < bounds.length; i++ )
		{
			if ( bounds[ i ].length( ) == 0 )
				continue;
			if ( value == null )
				return false;
			int c = value.substring( 0, Math.min( value.length( ), bounds[ i ].length( ) ) ).compareTo( bounds[ i ] );
			if ( i % 2 == 0 ? c < 0 : c > 0 )
				return false;
		}
		return true;
	}

	/** The date filter as the range "from-to" of a DICOM query key of VR vr (a period's bounds, else from and to). */
	public static String getQRRange( String filter, String vr )
	{
		String [] bounds = bounds( filter, vr );
		return bounds[ 0 ].length( ) > 0 ? bounds[ 0 ] + "-" + bounds[ 1 ] : bounds[ 2 ] + "-" + bounds[ 3 ];
	}

	// the first and last value the filter lets through: { period's first, period's last, from, to }, "" for none
	private static String [] bounds( String filter, String vr )
	{
		Matcher m = DATEFILTER.matcher( filter );
		m.matches( );
		String [] bounds = { "", "", m.group( 2 ).replaceAll( "[^0-9]", "" ), m.group( 3 ).replaceAll( "[^0-9]", "" ) };
		if ( m.group( 1 ).trim( ).length( ) > 0 )
		{
			String now = Helper.calcDayTimeStr( new GregorianCalendar( ) );
			String then = Helper.addTimes( now, m.group( 1 ) );
			boolean isPast = then.compareTo( now ) < 0;
			bounds[ 0 ] = part( isPast ? then : now, vr );
			bounds[ 1 ] = part( isPast ? now : then, vr );
		}
		return bounds;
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
