package mellevex.filters;

import mellevex.types.IMType;
import mellevex.util.LocalizedMessage;

import java.util.Map;
import java.util.Properties;

/**
 * Abstract class (conceptually) from which all filters should dereive.
 */

public class IMFilter {

	final static protected String SEARCHNEGATED = LocalizedMessage.getSimpleMessage("MELLEVEX_IMFILTER_SEARCHNEGATED");
	/**
	 * These three arrays are indexed alike. The index is also the number in the "srcCB_<i>"
	 * checkbox name and the value later passed to setStrict: 0 is "is", 1 is "starts with", 2 is
	 * "contains".
	 */
	final static public String [] CBNAMES = new String[ 3 ];
	final static public String [] CBNEGATEDNAMES = new String[ 3 ];
	final static public String [] CBSIGNS = new String[ 3 ];
	static {
		CBNAMES[ 0 ] = LocalizedMessage.getSimpleMessage( "MELLEVEX_IMFILTER_SEARCHIS" );
		CBNAMES[ 1 ] = LocalizedMessage.getSimpleMessage( "MELLEVEX_IMFILTER_SEARCHSTARTSWITH" );
		CBNAMES[ 2 ] = LocalizedMessage.getSimpleMessage( "MELLEVEX_IMFILTER_SEARCHCONTAINS" );

		CBNEGATEDNAMES[ 0 ] = LocalizedMessage.getSimpleMessage( "MELLEVEX_IMFILTER_SEARCHISNOT" );
		CBNEGATEDNAMES[ 1 ] = LocalizedMessage.getSimpleMessage( "MELLEVEX_IMFILTER_SEARCHNOTSTARTSWITH" );
		CBNEGATEDNAMES[ 2 ] = LocalizedMessage.getSimpleMessage( "MELLEVEX_IMFILTER_SEARCHNOTCONTAINS" );

		// The signs match the strictness flags that IMFilterPNString writes: no sign for strict,
		// "^" for starts-with, "~" for contains.
		CBSIGNS[ 0 ] = "";
		CBSIGNS[ 1 ] = "^";
		CBSIGNS[ 2 ] = "~";
	}


	protected static String getCBonFocusPart( String colid )
	{
		return " onfocus='toggledFilter(\"" + colid + "\", this)'";
	}
	
	protected static String getRegisterFilterScript( String colid )
	{
		// The type's default mode is used unless the field config has a "defaultSearchFilterMode"
		// that parses as an integer. A missing or non-numeric value throws inside the try and the
		// type's default is kept.
		int filterMode = IMType.getTypeForColid( colid ).getDefaultSearchFilterMode();
		
		try
		{
			filterMode = Integer.parseInt( IMType.getFieldConfProperty( colid, "defaultSearchFilterMode", null ) );
		}
		catch( Throwable t )
		{
		}
		
		return "<SCRIPT language=\"JavaScript\">" + "registerFilterCBHandler( \"" + colid + "\", " + filterMode + " );" + "</SCRIPT>\n";
	}

	/**
	 * Holds the filter mode (this is most important for different
	 * SQL clauses.
	 */
	
	protected int m_filterMode;


	/**
	 * The possible values for the filter mode.
	 */
	
	static public final int FILTER_MODE_NORMAL = 0;
	static public final int FILTER_MODE_QR = -20;
	
	
	/**
	 * This is the constructor. We maintain the filter mode.
	 */
	
	public IMFilter( int filterMode )
	{
		m_filterMode = filterMode;
	}
	
	
	/**
	 * Generates and returns a string consisting of the HTML input elementsx
	 * for this filter type.
	 *
	 * @param colname the column with which the filter is associated.
	 * @param vr the VR of the column, whose type displays the options
	 * @param filter the string which will be displayed in the UI.
	 * @param config the config properties associated with the filter. This include UIName, OptionsCounter, and Options
	 *
	 * @return the generated HTML code.
	 */
	
	public String input( String colname, String vr, String filter, Properties config )
	{
		// Every concrete filter must override input. Calling the base version always throws.
		throw new RuntimeException( "this shouldn't have happened :[" );
	}



	/**
	 * Given the colname of the filter, obtains from a request (HTTPServletRequest.getParameterMap() of the servlet
	 * context) the filter string.
	 *
	 * @param colname the column name for which we seek the filter.
	 * @param httpServletRequestParams the parameter map obtained from a servlet request like this: request.getParameterMap()
	 * @param config the config properties
	 *
	 * @return the newly formed filter string for this column. However, this is done by taking into consideration
	 * the instance variable of this class.
	 */

	public String process( String colname, Map<String, String[]> httpServletRequestParams, Properties config )
	{
		// Every concrete filter must override process. Calling the base version always throws.
		throw new RuntimeException( "this shouldn't have happened :[" );
	}
	
}
