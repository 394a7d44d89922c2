package mellevex.filters;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.IMStringTokenizer;
import mellevex.util.ValTokenizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * This class is the new filter for the person names.
 */

public class IMFilterPersonName extends IMFilter
{
	private static Properties ID2NAME_MAP = new Properties( );
	
	static
	{
		ID2NAME_MAP.put( "pr", "Pref" );
		ID2NAME_MAP.put( "fr", "First" );
		ID2NAME_MAP.put( "mi", "Middle" );
		ID2NAME_MAP.put( "la", "Last" );
		ID2NAME_MAP.put( "su", "Suf" );
	}
		
	/**
	 * PART_ID_LIST is the on-screen order. DBPART_ID_LIST is the stored piece order and swaps
	 * indices 0 and 3: getNamePartId(0) is "pr", getNamePartIdDB(0) is "la".
	 */
	private static String [] PART_ID_LIST = new String [] { "pr", "fr", "mi", "la", "su" };
	private static String [] DBPART_ID_LIST = new String [] { "la", "fr", "mi", "pr", "su" };

	public static String getNamePartId( int partInt )
	{
		if ( partInt >= PART_ID_LIST.length ||
			 partInt < 0 )
			throw new RuntimeException( "IMFilterPersonName.getNamePartId called with invalid parameter: " + partInt );

		return PART_ID_LIST[ partInt ];
	}

	public static String getNamePartIdDB( int partInt )
	{
		// The bound is checked against PART_ID_LIST. Both lists have five entries.
		if ( partInt >= PART_ID_LIST.length ||
			 partInt < 0 )
			throw new RuntimeException( "IMFilterPersonName.getNamePartIdDB called with invalid parameter: " + partInt );

		return DBPART_ID_LIST[ partInt ];
	}
	
	public static String getNamePartName( int partInt )
	{
		// Example: getNamePartName(3) gives "Last", while getNamePartNameDB(3) gives "Pref".
		return ID2NAME_MAP.getProperty( getNamePartId( partInt ) );
	}

	public static String getNamePartNameDB( int partInt )
	{
		return ID2NAME_MAP.getProperty( getNamePartIdDB( partInt ) );
	}
	
	/**
	 * The legacy filter.
	 */
	
	private final IMFilter m_legacyFilter;

	/**
	 * This flag, if TRUE (read once from the config file at instance creation time)
	 * tells whether the old "legacy" filter should be used instead of the new personName filter.
	 * If the "UsePersonNameFilter" property is not defined in the GUI CONF, the legacy filter will be used
	 */
	
	private final boolean m_buseLegacy;

	/**
	 * This flag, if TRUE (read once from the config file at instance creation time)
	 * tells whether all preferences should be displayed right away, or only
	 * they should be displayed only if some data is present for them.
	 */
	
	private final boolean m_buseFullForm;

	
	public IMFilterPersonName( int filterMode )
	{
		super( filterMode );
		
		m_legacyFilter = IMType.getTypeFor( "" ).getFilter( filterMode );

		// Both flags come from the same property. "false" or a missing property sets legacy,
		// "true" sets full form, and any other value sets neither.
		m_buseLegacy = "false".equals( IMEnv.getConfigProperty( IMEnv.GUI_CONF, "UsePersonNameFilter", "false" ) );
		m_buseFullForm = "true".equals( IMEnv.getConfigProperty( IMEnv.GUI_CONF, "UsePersonNameFilter", "false" ) );
	}


	/**
	 * Constructs the necessary HTML code for the display of person name search
	 * using the pnfilter format, mainly.
	 *
	 * @param colname is the column name it is for..
	 * @param filter the current filter string
	 * @param filterMode the current filter mode.
	 *
	 * @return the HTML code for the box.
	 */
	
	private String personNameBox( String colname, String filter, int filterMode )
	{
		if ( filter == null )
			filter = "";

		// for dummies: start with an empty guy
		IMFilterPNString fpnString = new IMFilterPNString( );

		// the heuristic of first parsing as a normal filter, then as a quoted phrase is only used
		// when the constructor recevies something which does not have the formal PNFilter tags.
		// This can be either a normal (rare) fitler or a plain string.
		
		try
		{
			// A string that fails to parse is retried as a quoted phrase. If both parses fail, the
			// box shows whatever parts were parsed before the error.
			fpnString.parseFilterString( filter );
		}
		catch ( IMException iex )
		{
			// could be a not-strict filter string
			try { fpnString.parseFilterString( "\"" + filter + "\"" ); } catch ( IMException iex2 ) {}
		}


		String onFocusPart = " onFocus='activatedFilter(\"" + colname + "\", true)'" +
			" onkeyup=\"submitOnEnter(event, this)\"";

		StringBuffer htmlCode = new StringBuffer( 4096 );

		htmlCode.append( "<table border=0>\n" );
		htmlCode.append( "<tr><td nowrap>\n" );
		
		int strictnessFlag = fpnString.m_globalStrictness;
				
		// Only a tagged filter keeps its strictness. -1 matches no checkbox index, so none is
		// checked.
		if ( ! IMFilterPNString.isFilterPNStyle( filter ) )
			strictnessFlag = -1;
		
		htmlCode.append( IMFilterSearch.getSearchCBPart( colname, strictnessFlag, fpnString.m_isGloballyNegated ) );

		// Step 1: do we use the "pragmatic" display or the full form?

		boolean use_full_form =  ( m_buseFullForm ) ||
			( fpnString.isRestrictive( 2 ) || fpnString.isRestrictive( 3 ) || fpnString.isRestrictive( 4 ) );

		// Step 2: display name parts

		for ( int i = 0; i < 5; i++ )
		{
			htmlCode.append( "</td><td nowrap>" );

			String namePartName = ID2NAME_MAP.getProperty( PART_ID_LIST[ i ] );
			// Prefix, middle and suffix are shown as boxes only in full form. Otherwise they
			// become hidden fields.
			boolean hasTwoBoxes = ( i == 0 ) || ( i == 2 ) || ( i == 4 );
			
			StringBuffer content = new StringBuffer( "" );
			
			int newi = i;
			
			// This maps on-screen index i to the stored piece by swapping 0 and 3, the same swap
			// as between PART_ID_LIST and DBPART_ID_LIST.
			if ( i == 0 )
				newi = 3;
			else if ( i == 3 )
				newi = 0;
			
			IMFilterStringPart [] fsps = fpnString.getFilterStringParts( newi );
			for ( int j = 0; j < fsps.length; j++ )
			{
				if ( content.length( ) > 0 )
					content.append( ";" );
				content.append( fsps[ j ].getContent( false, false ) );
			}

			String contentString = Helper.htmlEncode( content.toString( ) );
			
			if ( ! hasTwoBoxes || use_full_form )
			{
				String textBoxLength = ( ! hasTwoBoxes ) ? " size=\"12\"" :
					( ( i == 2 ) ? " size=\"3\"" : " size=\"3\" maxlength=\"4\"" );

				htmlCode.append( namePartName + ":<br>" );
				// Fields are named "f<colname>pn<id>". process reads them by id in DBPART_ID_LIST
				// order, so stored piece i is la, fr, mi, pr, su.
				htmlCode.append("<INPUT type=text name=\"f" + colname + "pn" + PART_ID_LIST[ i ] + "\" " +
								"value=\"" + contentString + "\"" + onFocusPart + textBoxLength +
							">&nbsp;\n");

			}
			else
			{
				// we do this with a hidden field. here.
				htmlCode.append("<INPUT type=hidden name=\"f" + colname + "pn" + PART_ID_LIST[ i ] + "\" " +
								"value=\"*\">&nbsp;\n" );
			}
		}

		htmlCode.append( "</td></tr></table>\n" );

		return htmlCode.toString( );
	}


	public boolean isLegacy( String filter )
	{
		// The legacy filter is used for null when the config selects legacy, and for any non-null
		// string without pnfilter tags.
		return ( ( filter == null && m_buseLegacy ) || ( filter != null && ! IMFilterPNString.isFilterPNStyle( filter ) ) );
	}
	

	/**
	 * The main interface-compliant field provided by this class.
	 */
	
	public String input( String colname, String vr, String filter, Properties config )
	{
		if ( isLegacy( filter ) )
			return m_legacyFilter.input( colname, vr, filter, config );

		String uiName = Helper.htmlEncode( config.getProperty( "UIName" ), true );

		StringBuffer htmlCode = new StringBuffer( "\n<TR>\n" );
		
		htmlCode.append( "<TD class=BgContrast>&nbsp;&nbsp;" + uiName + " </TD>\n  ");
	
		// With an options counter, the search cell loses its colspan and an "or" cell plus a
		// select box are added.
		boolean hasCounter = config.containsKey( "OptionsCounter" );
		
		htmlCode.append( "<TD class=BgShadow " + ( hasCounter ? "" : "colspan=3 " ) + "nowrap>\n  " + getRegisterFilterScript( colname ) );
		
		htmlCode.append( personNameBox( colname, filter, m_filterMode ) + "</TD>\n" );
		
		if ( hasCounter )
		{
			htmlCode.append( "<td align=\"center\" class=BgLight width=\"20\"><i>or</i></td>\n" );
			
			List useful = null;

			// Only an untagged filter preselects options. The first option gets "!" if the filter
			// is negated. If parsing fails, the raw string is split on ';'.
			if ( filter != null && ! IMFilterPNString.isFilterPNStyle( filter ) )
			{
				useful = new ArrayList( );
				
				IMFilterString fs = new IMFilterString( );
				
				try
				{
					fs.parseFilterString( filter );
					IMFilterStringPart [] fsps = fs.getFilterStringParts( );

					if ( fsps.length > 0 )
					{
						useful.add( ( fs.isNegated( ) ? "!" : "" ) + fsps[ 0 ].getContent( true, false ) );
						
						for ( int i = 1; i < fsps.length; i++ )
							useful.add( fsps[ i ].getContent( true, false ) );
					}
				}
				catch ( IMException iex )
				{
					IMStringTokenizer tok = new IMStringTokenizer( filter, ';' );

					while ( tok.hasMoreTokens( ) )
					{
						useful.add( tok.nextToken( ) );
					}
				}


			}
			

			String counter = config.getProperty( "OptionsCounter" );
			int optionsCnt = 0;

					

			try
			{
				// A missing or non-numeric counter leaves zero options.
				optionsCnt = Integer.parseInt( counter );
			}
			catch ( Throwable t )
			{
			}

			
			String [] options = new String [ optionsCnt ];

			for ( int i = 0; i < options.length; i++ )
			{
				// Options are read as Option_0 to Option_<count-1>, and a missing one becomes "".
				options[ i ] = config.getProperty( "Option_" + String.valueOf( i ), "" );
			}
		

			htmlCode.append( "<td class=BgShadow>" + IMFilterSelect.selectBox( colname, vr, options, useful ) + "</td>" );
		}
			
		htmlCode.append( "</TR>\n" );
		
		return htmlCode.toString( );
	}

	
	/**
	 * The main interface-compliant fucntionality of this class. This is where the filter string
	 * gets told which colname to filter. Since the filter is a person name filter, we distinguish on
	 * whether we have parameters for the person name or not.
	 *
	 * @param colname the column anem for which we retrieve the filter string.
	 * @param params is a map which is the result of the getParameterMap method in the servlet context.
	 *
	 * @return the newly formed filter string as obtained from the GUI.
	 */
	
	public String process( String colname, Map<String, String[]> params, Properties config )
	{
		// if the person name parameters are missing, the legacy filter handles the request.

		if ( ! params.containsKey( "f" + colname + "pn" + DBPART_ID_LIST[ 0 ] ) )
			return m_legacyFilter.process( colname, params, config );

		int defaultStrictness = -1;
		// The lowest-numbered checked strictness box wins.
		for ( int i = 0; i < CBNAMES.length; i++ )
		{
			if ( params.containsKey( "f" + colname + "srcCB_" + i ) )
			{
				defaultStrictness = i;
				break;
			}
		}
		
		// No strictness box checked means select style, which is handled entirely by
		// IMFilterSelect.process2.
		if ( defaultStrictness == -1 )
		{
			Helper.DEBUG( "IMFilterPersonName.process", "select style, redirecting to IMFilterSelect" );
			String result = IMFilterSelect.process2( colname, params, config );
			Helper.DEBUG( "IMFilterPersonName.process", "returning " + result );
			return result;
		}
		
		Helper.DEBUG( "IMFilterPersonName.process", "search style" );
		
		IMFilterPNString fpnString = new IMFilterPNString( );

		// see if any or all is negated
		fpnString.setNegated( params.containsKey( "f" + colname + "_Negated" ) );

		fpnString.setStrict( defaultStrictness );

		for ( int i = 0; i < 5; i++ )
		{
			String pnKey = "f" + colname + "pn" + DBPART_ID_LIST[ i ];
			String pnValues = params.get( pnKey )[ 0 ];

			// Each ';'-separated value becomes one part of stored piece i.
			ValTokenizer vtok = new ValTokenizer( pnValues, ';', false );

			while ( vtok.hasMoreTokens( ) )
			{
				String pnPartValue = vtok.nextToken( );
				IMFilterStringPart fsp = new IMFilterStringPart( fpnString );
				fsp.setContent( pnPartValue );
				
				fpnString.addFilterStringPart( i, fsp );
			}
		}
		
		return fpnString.generateFilterString( );
	}

}
