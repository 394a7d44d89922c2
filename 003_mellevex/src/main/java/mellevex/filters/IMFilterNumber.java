package mellevex.filters;

import mellevex.exception.IMException;
import mellevex.util.Helper;
import mellevex.util.ValTokenizer;

import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The filter of numbers: values and ranges separated by ";" as "5;10:20;:-20" (a range is
 * "from:to", either end open, as DBValidator's ":-20"), each negated by a leading "!", all negated by
 * the checkbox. Its filter string is a select style IMFilterString, each part a value or a range.
 */
public class IMFilterNumber extends IMFilter
{
	private static final String NUMBER = "(-?\\d+(?:\\.\\d+)?)";
	private static final Pattern RANGE = Pattern.compile( NUMBER + "?\\s*:\\s*" + NUMBER + "?" );

	public IMFilterNumber( int filterMode ) { super( filterMode ); }

	public String input( String colname, String vr, String filter, Properties config )
	{
		IMFilterString fs = new IMFilterString( );
		try { fs.parseFilterString( filter ); } catch ( IMException e ) {}
		StringBuilder content = new StringBuilder( );
		for ( IMFilterStringPart fsp : fs.getFilterStringParts( ) )
			content.append( content.length( ) > 0 ? ";" : "" ).append( fsp.getContent( false, false ) );

		StringBuilder htmlCode = new StringBuilder( "\n<TR>\n  <TD class=BgContrast>&nbsp;&nbsp;" + Helper.htmlEncode( config.getProperty( "UIName" ), true ) + " </TD>\n  " );
		htmlCode.append( "<TD class=BgShadow colspan=3 nowrap>\n" );
		htmlCode.append( "<INPUT type=checkbox name=\"f" + colname + "_Negated\"" + ( fs.isNegated( ) ? " CHECKED" : "" ) + ">" + SEARCHNEGATED + "\n" );
		htmlCode.append( "<INPUT type=text name=\"f" + colname + "num\" value=\"" + Helper.htmlEncode( content.toString( ) ) + "\" onkeyup=\"submitOnEnter(event, this)\">\n" );
		htmlCode.append( "</TD>\n</TR>\n" );
		return htmlCode.toString( );
	}

	public String process( String colname, Map<String, String[]> httpServletRequestParams, Properties config )
	{
		String [] box = httpServletRequestParams.get( "f" + colname + "num" );
		IMFilterString fs = new IMFilterString( );
		fs.setNegated( httpServletRequestParams.containsKey( "f" + colname + "_Negated" ) );
		for ( ValTokenizer vtok = new ValTokenizer( box == null ? null : box[ 0 ], ';', false ); vtok.hasMoreTokens( ); )
		{
			IMFilterStringPart fsp = new IMFilterStringPart( fs );
			fsp.setContent( vtok.nextToken( ) );
			fs.addFilterStringPart( fsp );
		}
		return fs.generateFilterString( );
	}

	/** The filter as an SQL condition " AND (..)" on sqlTerm; "" for no filter. */
	public static String getSQLClause( String sqlTerm, IMFilterString fs )
	{
		if ( ! fs.isInUse( ) )
			return "";
		StringBuilder clause = new StringBuilder( );
		for ( IMFilterStringPart fsp : fs.getFilterStringParts( ) )
		{
			String content = fsp.getContent( true, false ).trim( );
			Matcher range = range( content );
			String part = null;
			if ( range != null )
				part = range.group( 1 ) == null ? sqlTerm + "<=" + range.group( 2 ) : range.group( 2 ) == null ? sqlTerm + ">=" + range.group( 1 )
					: sqlTerm + " BETWEEN " + range.group( 1 ) + " AND " + range.group( 2 );
			if ( part == null )
				part = fsp.getSQLClause( sqlTerm, false );
			else if ( fsp.isNegated( ) )
				part = "NOT " + part;
			clause.append( clause.length( ) > 0 ? " OR " : "" ).append( "(" + part + ")" );
		}
		return ( fs.isNegated( ) ? " AND NOT (" : " AND (" ) + clause + ")";
	}

	// the range "from:to" (an end open) the part's content gives, null if it gives none
	private static Matcher range( String content )
	{
		Matcher range = RANGE.matcher( content.trim( ) );
		return range.matches( ) && ( range.group( 1 ) != null || range.group( 2 ) != null ) ? range : null;
	}

	/** Whether the number lies in the range the part's content gives, as getSQLClause selects it; null if it gives none. */
	public static Boolean isInRange( String content, String number )
	{
		Matcher range = range( content );
		if ( range == null )
			return null;
		try
		{
			double n = Double.parseDouble( number.trim( ) );
			return ( range.group( 1 ) == null || n >= Double.parseDouble( range.group( 1 ) ) )
				&& ( range.group( 2 ) == null || n <= Double.parseDouble( range.group( 2 ) ) );
		}
		catch ( NumberFormatException e )
		{
			return false;
		}
	}
}
