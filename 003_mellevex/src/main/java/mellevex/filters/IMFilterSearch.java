package mellevex.filters;

import mellevex.exception.IMException;
import mellevex.util.Helper;
import mellevex.util.ValTokenizer;

import java.util.Map;
import java.util.Properties;

/**
 * This class is the new filter for the business-related search.
 */

public class IMFilterSearch extends IMFilter
{
	public IMFilterSearch( int filterMode ) { super( filterMode ); }

	/**
	 * The checkbox names "f<col>_Negated" and "f<col>srcCB_<i>" must match the keys that process
	 * looks up.
	 */
	static String getSearchCBPart( String colname, int strictnessFlag, boolean globallyNegate )
	{
		StringBuilder htmlCode = new StringBuilder( "<span class=" + ( globallyNegate ? "negatedFilterCB" : "FilterCB" ) + ">" );

		htmlCode.append( "<INPUT type=checkbox name=\"f" + colname + "_Negated\"" + ( globallyNegate ? " CHECKED" : "" ) + " onclick='toggledFilterNegation( this )' onkeyup='toggledFilterNegation( this )'>" + SEARCHNEGATED );
		htmlCode.append( "<br>\n" );

		for ( int i = 0; i < CBNAMES.length; i++ )
		{
			// Only the box whose index equals strictnessFlag is checked. -1 checks none.
			htmlCode.append( "<INPUT type=checkbox name=\"f" + colname + "srcCB_" + i + "\" id=\"f" + colname + "srcCB_" + i + "\" " + ( strictnessFlag == i? " checked" : "" ) + getCBonFocusPart( colname ) + "><span class='normal'>" + CBNAMES[ i ] + "</span><span class='negated'>" + CBNEGATEDNAMES[ i ] + "</span>" );
		}

		htmlCode.append( "</span>" );
		
		return htmlCode.toString( );
	}
	
	/**
	 * Constructs the necessary HTML code for the display of the search box.
	 *
	 * @param colname is the column name it is for..
	 * @param filter the current filter string
	 * @param filterMode the current filter mode.
	 *
	 * @return the HTML code for the box.
	 */
	
	static String searchBox( String colname, String filter, int filterMode )
	{
		if ( filter == null )
			filter = "";

		// for dummies: start with an empty guy
		IMFilterString fString = new IMFilterString( );

		// the heuristic of first parsing as a normal filter, then as a quoted phrase.
		
		try
		{
			// A string that fails to parse is retried as a quoted phrase. If both parses fail, the
			// box shows whatever parts were parsed before the error.
			fString.parseFilterString( filter );
		}
		catch ( IMException iex )
		{
			// could be a not-strict filter string
			try { fString.parseFilterString( "\"" + filter + "\"" ); } catch ( IMException iex2 ) {}
		}


		String onFocusPart = " onFocus='activatedFilter(\"" + colname + "\", true)'" +
			" onkeyup=\"submitOnEnter(event, this)\"";

		StringBuffer htmlCode = new StringBuffer( 4096 );

		htmlCode.append( "<table border=0>\n" );
		htmlCode.append( "<tr><td nowrap>\n" );
		
		int strictnessFlag = fString.m_globalStrictness;
				
		// Strictness is shown only for a non-empty search-style filter. Otherwise no box is
		// checked.
		if ( ! IMFilterString.isFilterSearchStyle( filter ) || filter == null || "".equals( filter ) )
			strictnessFlag = -1;
		
		htmlCode.append( getSearchCBPart( colname, strictnessFlag, fString.m_isGloballyNegated ) );

		htmlCode.append( "</td><td nowrap>\n" );
		
		String cont = "";
		StringBuffer content = new StringBuffer( "" );
		IMFilterStringPart [] fsps = fString.getFilterStringParts( );
		for ( int j = 0; j < fsps.length; j++ )
		{
			// Parts are joined with ';', which is the separator process splits on, so the text
			// round-trips.
			if ( j > 0 )
				content.append( ";" );
			content.append( fsps[ j ].getContent( false, false ) );
		}
		if ( content.length( ) > 0 )
			cont = Helper.htmlEncode( content.toString( ) );
		
		htmlCode.append( "<INPUT type=text name=\"f" + colname + "src\" value=\"" + cont + "\"" + onFocusPart + ">\n" );
		htmlCode.append( "</td></tr></table>\n" );
		return htmlCode.toString( );
	}


	/**
	 * The main interface-compliant field provided by this class.
	 */
	
	public String input( String colname, String vr, String filter, Properties config )
	{
		String uiName = Helper.htmlEncode( config.getProperty( "UIName" ), true );

		StringBuilder htmlCode = new StringBuilder( );

		htmlCode.append( "\n<TR>\n  " );		

		htmlCode.append( "<TD class=BgContrast>&nbsp;&nbsp;" + uiName + " </TD>\n  ");
		htmlCode.append( "<TD class=BgShadow colspan=3 nowrap>\n  " + searchBox( colname, filter, m_filterMode ) + getRegisterFilterScript( colname ) + "</TD>\n</TR>\n" );
		
		return htmlCode.toString( );
	}

	
	/**
	 * The main interface-compliant fucntionality of this class. This is where the filter string
	 * gets told which colname to filter.
	 *
	 * @param colname the column anem for which we retrieve the filter string.
	 * @param httpServletRequestParams is a map which is the result of the getParameterMap method in the servlet context.
	 *
	 * @return the newly formed filter string as obtained from the GUI.
	 */
	
	public String process( String colname, Map<String, String[]> httpServletRequestParams, Properties config )
	{		

		int defaultStrictness = -1;
		for ( int i = 0; i < CBNAMES.length; i++ )
			if ( httpServletRequestParams.containsKey( "f" + colname + "srcCB_" + i ) )
			{
				defaultStrictness = i;
				break;
			}
		
		// With no strictness box checked, the result is an empty filter, and the negation flag and
		// text are ignored.
		if ( defaultStrictness == -1 )
			return "";
		
		IMFilterString fs = new IMFilterString( );

		// Search style is set before any part is added.
		fs.setSelectStyle( false );	// it's a search filter!
		fs.setNegated( httpServletRequestParams.containsKey( "f" + colname + "_Negated" ) );
		fs.setStrict( defaultStrictness );
		
		String src = httpServletRequestParams.get( "f" + colname + "src" )[ 0 ];

		if ( src == null )
			src = "";

		// Each ';'-separated token becomes one filter part.
		ValTokenizer vtok = new ValTokenizer( src, ';', false );

		while ( vtok.hasMoreTokens( ) )
		{
			String s = vtok.nextToken( );

			IMFilterStringPart fsp = new IMFilterStringPart( fs );

			fsp.setContent( s );
			
			fs.addFilterStringPart( fsp );

			Helper.DEBUG( "IMFilterSearch.process", "adding fsp " + s );
		}


		return fs.generateFilterString( );
	}
	
	
}
