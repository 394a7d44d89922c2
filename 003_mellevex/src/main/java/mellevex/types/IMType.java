package mellevex.types;

import mellevex.exception.IMException;
import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterDBSelect;
import mellevex.filters.IMFilterDate;
import mellevex.filters.IMFilterNumber;
import mellevex.filters.IMFilterSearch;
import mellevex.filters.IMFilterSearchSelect;
import mellevex.filters.IMFilterString;
import mellevex.filters.IMFilterStringPart;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.ConfigFileResult;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.tables.Result;
import mellevex.types.enumeration.IMTypeBRDS;
import mellevex.types.enumeration.IMTypePPRE;
import mellevex.types.enumeration.IMTypeRSRC;
import mellevex.types.enumeration.IMTypeSTAT;
import mellevex.types.enumeration.IMTypest;
import mellevex.types.flag.IMTypeFlag;
import mellevex.types.string.IMTypePN;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.LocalizedMessage;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

/**
 * The type of a column: how its values are displayed, edited and filtered.
 * This base class handles plain strings; the type of a column is chosen by its colid,
 * else by its VR (getTypeFor).
 */
public class IMType {
	/** types whose values are lists separated by backslashes ("CT\MR"): a strict filter also matches one element */
	public static final Set<String> STRING_ARRAY_TYPES = new HashSet<String>();
	static {
		STRING_ARRAY_TYPES.add( "class mellevex.types.IMType" );
	}

	static final List<String> DATE_VRS = Arrays.asList( "DA", "TM", "DT" );
	static final List<String> NUMBER_VRS = Arrays.asList( "IS", "DS", "UL", "US", "SL", "SS", "FL", "FD" );
	// settings of single fields: <colid>.<key> (optLimit, defaultSearchFilterMode)
	static final String FIELDCONF = "/fieldconf.rec";

	protected String m_vr = "";

	public IMType() {}

	protected IMType( String vr ) {
		m_vr = vr;
	}

	public static IMType getTypeFor( String colid, String vr ) {
		if( "STAT".equals(colid) ) return new IMTypeSTAT();
		if( "BRDS".equals(colid) ) return new IMTypeBRDS();
		if( "PPRE".equals(colid) ) return new IMTypePPRE();
		if( "RSRC".equals(colid) ) return new IMTypeRSRC();
		return getTypeFor( vr );
	}

	public static IMType getTypeFor( String vr ) {
		if( "st".equals(vr) ) return new IMTypest();
		if( "PN".equals(vr) ) return new IMTypePN();
		if( "fl".equals(vr) ) return new IMTypeFlag();
		return new IMType( vr == null ? "" : vr );
	}

	public static IMType getTypeForColid( String colid ) {
		return getTypeFor( colid, IMBaseFieldManager.staticGetVR(colid) );
	}

	public static String getFieldConfProperty( String colid, String key, String def ) {
		return IMEnv.getConfigProperty( IMEnvBase.getEnv("CONF") + FIELDCONF, colid + "." + key, def );
	}

	public static String getFieldConfProperty( String colid, String key ) {
		return getFieldConfProperty( colid, key, null );
	}

	/** The filters (colid -> filter string) of a list file; its keys starting with "c" are settings of the list. */
	public static Properties getSingleFilterProperties( String file ) {
		IMProperties list = new IMProperties();
		list.recRead( file );
		Properties filters = new Properties();
		for( String key : list.stringPropertyNames() ){
			if( !key.startsWith("c") )
				filters.setProperty( key, list.getProperty(key) );
		}
		return filters;
	}

	/** " AND .." for the filters of a list file. */
	public static String createFilterClause( String file, IMBaseFieldManager fm ) {
		return fm.createFilterClause( getSingleFilterProperties(file) );
	}

	/** { " AND .." for the filters of a list file, the tables of the filtered columns separated by ";" } */
	public static String[] createFilterClauseWithTables( String file ) {
		Properties filters = getSingleFilterProperties( file );
		Set<String> tables = new TreeSet<String>();
		for( String colid : filters.stringPropertyNames() )
			tables.addAll( IMBaseFieldManager.staticGetTableNames(colid) );
		return new String[]{ IMBaseFieldManager.DEFAULTFIELDMANAGER.createFilterClause(filters),
				String.join( ";", tables ) };
	}

	/** The value of a column of the current row, null if it is null or missing. */
	public static String getValueFromRS( ResultSet rs, String dbName ) {
		try{
			return rs.getString( dbName );
		}catch( SQLException e ){
			return null;
		}
	}

	//---- display --------------------------------------------------------------------------

	/** The filter string as the user reads it (HTML). */
	public String displayFilter( String filter ) {
		IMFilterString fs = parse( new IMFilterString(), filter );
		StringBuilder sb = new StringBuilder();
		for( IMFilterStringPart part : fs.getFilterStringParts() ){
			if( sb.length() > 0 ) sb.append( ' ' ).append( LocalizedMessage.getSimpleMessage("MELLEVEX_IMFILTER_OR") ).append( ' ' );
			sb.append( displayText(part.getContent(false, true)) );
		}
		return Helper.htmlEncode( (fs.isNegated() ? LocalizedMessage.getSimpleMessage("MELLEVEX_IMFILTER_SEARCHNEGATED") + " " : "") + sb );
	}

	/** The value in the form the user types it. */
	public String displayProcessable( String value ) {
		return value;
	}

	/** The value in the form it is stored. */
	public String canonize( String value ) {
		return value;
	}

	public String displayText( String value ) {
		if( value == null ) return "";
		if( value.matches("\\d{8}.*") && (m_vr.equals("DA") || m_vr.equals("DT")) ){
			String time = value.substring( 8 );
			return value.substring(0, 4) + "-" + value.substring(4, 6) + "-" + value.substring(6, 8)
				+ (time.length() > 0 ? " " + displayTime(time) : "");
		}
		return m_vr.equals("TM") ? displayTime( value ) : value;
	}

	// HHmmss[.f] as HH:mm:ss
	private static String displayTime( String time ) {
		if( !time.matches("\\d{4,6}(\\..*)?") ) return time;
		return time.substring(0, 2) + ":" + time.substring(2, 4) + (time.length() > 4 && time.charAt(4) != '.' ? ":" + time.substring(4, 6) : "");
	}

	public String displayFieldText( String value, String colID, Result oResult, Properties professionProp ) {
		return displayText( value );
	}

	public String displayField( String value, String colID, Result oResult, Properties professionProp, IMSession imSess ) {
		return Helper.htmlEncode( displayFieldText(value, colID, oResult, professionProp) );
	}

	//---- filters --------------------------------------------------------------------------

	public IMFilter getFilter( int mode ) {
		if( DATE_VRS.contains(m_vr) ) return new IMFilterDate( mode );
		if( NUMBER_VRS.contains(m_vr) ) return new IMFilterNumber( mode );
		if( "CS".equals(m_vr) ) return new IMFilterDBSelect( mode );
		if( "UI".equals(m_vr) || "LT".equals(m_vr) ) return new IMFilterSearch( mode );
		return new IMFilterSearchSelect( mode );
	}

	/** The strictness (IMFilterString.STRICT, STARTSWITH, LIKE) a new search filter starts with. */
	public int getDefaultSearchFilterMode() {
		return IMFilterString.STARTSWITH;
	}

	/** The filter string as an SQL condition " AND (..)" on fieldName; "" for no filter. */
	public String filterSQLClauseAND( String fieldName, String value ) {
		if( value == null || value.length() == 0 ) return "";
		if( DATE_VRS.contains(m_vr) && IMFilterDate.isDateFilter(value) )
			return IMFilterDate.getSQLClause( fieldName, value, m_vr );
		IMFilterString fs = parse( new IMFilterString(), value );
		if( NUMBER_VRS.contains(m_vr) ) return IMFilterNumber.getSQLClause( fieldName, fs );
		return fs.getSQLClause( fieldName, isStringArray() );
	}

	/** Parses filter into fs; a filter string that does not parse is taken as one quoted value. */
	protected static <T extends IMFilterString> T parse( T fs, String filter ) {
		try{
			fs.parseFilterString( filter );
		}catch( IMException e ){
			try{
				fs.parseFilterString( "\"" + Helper.protect(filter) + "\"" );
			}catch( IMException e2 ){}
		}
		return fs;
	}

	boolean isStringArray() {
		return STRING_ARRAY_TYPES.contains( getClass().toString() );
	}

	/** Whether the value passes the filter string, as filterSQLClauseAND would select it. */
	public boolean isMatching( String filter, String value, boolean caseSensitive ) {
		if( DATE_VRS.contains(m_vr) && IMFilterDate.isDateFilter(filter) )
			return IMFilterDate.isMatching( filter, value, m_vr );
		IMFilterString fs = parse( new IMFilterString(), filter );
		if( !fs.isInUse() ) return true;
		if( value == null ) value = "";
		String[] elements = isStringArray() ? value.split( "\\\\" ) : new String[0];
		boolean matches = false;
		for( IMFilterStringPart part : fs.getFilterStringParts() ){
			String content = part.getContent( false, true );
			Pattern p = wildcard2Regexp( part.isNegated() ? content.substring(1) : content, caseSensitive );
			Boolean inRange = NUMBER_VRS.contains(m_vr) ? IMFilterNumber.isInRange( part.getContent(true, false), value ) : null;
			boolean m = inRange != null ? inRange : p.matcher( value ).matches();
			for( String element : elements )
				m = m || p.matcher( element ).matches();
			matches = matches || (m != part.isNegated());
		}
		return matches != fs.isNegated();
	}

	// * and ? are wildcards, a backslash protects the next character
	private static Pattern wildcard2Regexp( String pattern, boolean caseSensitive ) {
		StringBuilder re = new StringBuilder();
		for( int i = 0; i < pattern.length(); i++ ){
			char c = pattern.charAt( i );
			if( c == '*' ) re.append( ".*" );
			else if( c == '?' ) re.append( '.' );
			else{
				if( c == '\\' && i + 1 < pattern.length() ) c = pattern.charAt( ++i );
				re.append( Pattern.quote(String.valueOf(c)) );
			}
		}
		return Pattern.compile( re.toString(), caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE );
	}

	//---- editing --------------------------------------------------------------------------

	/** The input of the field in an edit form: qe_&lt;colid&gt; with the old value in qo_&lt;colid&gt;. */
	public String inputField( String colID, String value, Properties oProps, IMBaseFieldManager fMngr,
			boolean summaryVisibleField, IMSession imSess ) throws IOException {
		String v = Helper.htmlEncode( value );
		return "<INPUT type=hidden name='qo_" + colID + "' value='" + v + "'>"
			+ "<INPUT type=text name='qe_" + colID + "' value='" + v + "'>\n";
	}

	/** The value the edit form gives for the field, null if it is unchanged. */
	public String convertInputField( HttpServletRequest req, String colID ) throws IMException {
		String value = convertNewValue( req, colID );
		return (value == null || value.equals(req.getParameter("qo_" + colID))) ? null : value;
	}

	/** The value the edit form gives for the field; text that is no number in a number field is refused. */
	public String convertNewValue( HttpServletRequest req, String colID ) throws IMException {
		String value = req.getParameter( "qe_" + colID );
		if( value != null && value.trim().length() > 0 && NUMBER_VRS.contains(m_vr) && !value.trim().matches("[-+]?\\d*\\.?\\d+([eE][-+]?\\d+)?") )
			throw new IMException( "The field \"" + IMBaseFieldManager.staticGetUiName(colID) + "\" must be a number." );
		return value;
	}

	/** The input choosing a value for the field, named name. */
	public String selectField( String colID, String name, String table, IMBaseFieldManager fMngr ) throws IOException {
		return "<INPUT type=text name=\"" + Helper.htmlEncode( name ) + "\">";
	}

	/** Prints the input choosing a value for the field, named by its colid. */
	public void printSelectField( JspWriter out, String colID, ConfigFileResult conf ) throws IOException {
		out.println( selectField(colID, colID, null, null) );
	}

	/** "DBNAME='value'" for an UPDATE; an empty value of a non-text column is NULL. */
	public String createUpdateClause( String colID, String value, IMBaseFieldManager fMngr ) {
		boolean isNull = value == null || (value.length() == 0 && !fMngr.isChar(colID));
		return fMngr.getDbName( colID ) + "=" + (isNull ? "NULL" : "'" + Helper.sqlEncode(value) + "'");
	}

	/** The line of a modification file setting the field's DICOM tag to value. */
	public String createModFileEntry( String colID, String value, IMBaseFieldManager fMngr ) {
		return createModFileTag( fMngr.getDicomTag(colID), fMngr.getVR(colID), value );
	}

	/** The line of a modification file setting the field's custom field to value. */
	public String createCustomFieldModEntry( String colID, String value, IMBaseFieldManager fMngr ) {
		return createModFileTag( fMngr.getCustomField(colID), fMngr.getVR(colID), value );
	}

	/** -t "(tag)" -r VR -v "value" */
	protected String createModFileTag( String tagName, String vr, String fldValue ) {
		if( tagName == null || fldValue == null ) return "";
		return "-t \"(" + tagName + ")\" -r " + vr + " -v \"" + Helper.protect(fldValue) + "\"\n";
	}

	/** The value to store for a value read from a DICOM object. */
	public String convertSQL( String value ) {
		return value;
	}
}
