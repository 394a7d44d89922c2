/*
 * Turns form parameters into filter strings with the IMFilter classes, then hands each string to
 * the IMType of its column to get an SQL clause. It runs that clause against a few literal values
 * to see which ones survive. selected builds its rows as a UNION ALL of one-column SELECTs, so no
 * table or stored data is needed. form wraps each name/value pair in a one-element array, the way
 * a request parameter map holds values.
 */
package mellevex.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import mellevex.imsession.IMEnv;
import mellevex.types.IMType;

import org.junit.Test;

/**
 * The filter forms give filter strings, and the types turn them into SQL: each clause is run
 * in MariaDB over a few values to see which of them it selects.
 */
public class FilterFormsTest
{
	/** The values of column col that " WHERE 1=1" + clause keeps. */
	public static List<String> selected( String col, String clause, String... values ) throws Exception
	{
		// Each value becomes SELECT 'v' AS col. Backslashes are doubled before quotes are escaped;
		// in the opposite order, the backslash added before a quote would be doubled as well. For
		// example, MR\US becomes 'MR\\US'.
		StringBuilder rows = new StringBuilder( );
		for ( String v : values )
			rows.append( rows.length( ) > 0 ? " UNION ALL " : "" ).append( "SELECT '" + v.replace( "\\", "\\\\" ).replace( "'", "\\'" ) + "' AS " + col );
		List<String> kept = new ArrayList<String>( );
		// The clause from filterSQLClauseAND is appended after WHERE 1=1, so an empty clause keeps
		// every row. values must not be empty, since FROM () is not a valid subquery.
		try ( Statement st = IMEnv.getDB( ).createStatement( );
			  ResultSet rs = st.executeQuery( "SELECT " + col + " FROM (" + rows + ") t WHERE 1=1" + clause ) )
		{
			while ( rs.next( ) )
				kept.add( rs.getString( 1 ) );
		}
		return kept;
	}

	static Map<String, String[]> form( String... namesAndValues )
	{
		Map<String, String[]> params = new HashMap<String, String[]>( );
		// Each name gets a one-element array; several values for one name have to be put in by
		// hand, as the select test does.
		for ( int i = 0; i < namesAndValues.length; i += 2 )
			params.put( namesAndValues[ i ], new String[] { namesAndValues[ i + 1 ] } );
		return params;
	}

	@Test
	public void searchStartsWith( ) throws Exception
	{
		// With fDSCRsrcCB_1 on, "CT;Abd" becomes two quoted terms. The clause keeps CT head and
		// Abdomen but not Head CT, where CT is not at the start.
		String filter = new IMFilterSearch( 0 ).process( "DSCR", form( "fDSCRsrcCB_1", "on", "fDSCRsrc", "CT;Abd" ), new Properties( ) );
		assertEquals( "<searchfilter^>\"CT\";\"Abd\"</searchfilter>", filter );
		String sql = IMType.getTypeFor( "LO" ).filterSQLClauseAND( "DSCR", filter );
		assertEquals( List.of( "CT head", "Abdomen" ), selected( "DSCR", sql, "CT head", "Abdomen", "Head CT" ) );
	}

	@Test
	public void emptySearchIsNoFilter( ) throws Exception
	{
		// An empty search filter restricts nothing, so the single value stays.
		String sql = IMType.getTypeFor( "LO" ).filterSQLClauseAND( "DSCR", "<searchfilter^></searchfilter>" );
		assertEquals( List.of( "CT head" ), selected( "DSCR", sql, "CT head" ) );
		IMFilterStringPart part = new IMFilterStringPart( new IMFilterString( ) );
		part.parseFilterStringPart( "" );
		assertFalse( part.isFalse( ) );
		assertTrue( part.isRestrictive( ) );
	}

	@Test
	public void negatedSearchContains( ) throws Exception
	{
		// With fDSCRsrcCB_2 and _Negated on, any value containing head is dropped, Head CT
		// included despite its capital H, so only Abdomen remains.
		String filter = new IMFilterSearch( 0 ).process( "DSCR", form( "fDSCRsrcCB_2", "on", "fDSCR_Negated", "on", "fDSCRsrc", "head" ), new Properties( ) );
		String sql = IMType.getTypeFor( "LO" ).filterSQLClauseAND( "DSCR", filter );
		assertEquals( List.of( "Abdomen" ), selected( "DSCR", sql, "CT head", "Abdomen", "Head CT" ) );
	}

	@Test
	public void negatedSelectMatchesElementsOfMultipleValues( ) throws Exception
	{
		Map<String, String[]> params = form( "fMODYselNOT", "on" );
		params.put( "fMODYsel", new String[] { "CT", "MR" } );
		// process2 quotes each selected value, joins them with ; and puts ! in front when
		// fMODYselNOT is on.
		String filter = IMFilterSelect.process2( "MODY", params, new Properties( ) );
		assertEquals( "!\"CT\";\"MR\"", filter );
		String sql = IMType.getTypeFor( "MODY", "CS" ).filterSQLClauseAND( "MODALITY", filter );
		// The negated CS clause drops a value equal to CT or MR, or one whose backslash-separated
		// parts include either. MR\US is dropped, while CTX stays because it is not equal to CT.
		assertEquals( List.of( "US", "CTX" ), selected( "MODALITY", sql, "CT", "US", "MR\\US", "CTX" ) );
	}

	@Test
	public void personNameParts( ) throws Exception
	{
		// The PN type supplies its own filter. Its five pn inputs become the ^-separated parts of
		// the pnfilter, in form order, and empty inputs stay empty.
		IMFilter f = IMType.getTypeFor( "PN" ).getFilter( 0 );
		String filter = f.process( "PANM", form( "fPANMsrcCB_1", "on", "fPANMpnla", "Do", "fPANMpnfr", "J", "fPANMpnmi", "",
			"fPANMpnpr", "", "fPANMpnsu", "" ), new Properties( ) );
		assertEquals( "<pnfilter^>\"Do\"^\"J\"^^^</pnfilter>", filter );
		String sql = IMType.getTypeFor( "PN" ).filterSQLClauseAND( "PNAME", filter );
		String [] names = { "Doe^John^^^", "Doe^Mary", "Dow^Jim^A^Dr^", "Smith^John^^^", "O'Do^Jo" };
		// Each part is matched at its start: Doe and Dow begin with Do, and John and Jim begin
		// with J. Doe^Mary fails on its second part, and Smith^John fails on its first.
		assertEquals( List.of( "Doe^John^^^", "Dow^Jim^A^Dr^" ), selected( "PNAME", sql, names ) );

		// A negated last name containing an apostrophe drops only O'Do^Jo, so the quote reaches
		// the SQL escaped and the query still runs.
		filter = f.process( "PANM", form( "fPANMsrcCB_0", "on", "fPANM_Negated", "on", "fPANMpnla", "O'Do", "fPANMpnfr", "",
			"fPANMpnmi", "", "fPANMpnpr", "", "fPANMpnsu", "" ), new Properties( ) );
		sql = IMType.getTypeFor( "PN" ).filterSQLClauseAND( "PNAME", filter );
		assertEquals( List.of( "Doe^John^^^", "Doe^Mary", "Dow^Jim^A^Dr^", "Smith^John^^^" ), selected( "PNAME", sql, names ) );
	}

	@Test
	public void datePeriodFromNow( ) throws Exception
	{
		// The filter has three parenthesised parts: the period first, then two empty bounds.
		String filter = new IMFilterDate( 0 ).process( "DATE", form( "fDATEperiod", "-24 hours", "fDATEfrom", "" ), new Properties( ) );
		assertEquals( "(-24 hours)()()", filter );
		long day = 24L * 3600 * 1000, now = System.currentTimeMillis( );
		SimpleDateFormat da = new SimpleDateFormat( "yyyyMMdd" );
		String today = da.format( new Date( now ) ), yesterday = da.format( new Date( now - day ) );
		String sql = IMType.getTypeFor( "DA" ).filterSQLClauseAND( "STYDATE", filter );
		// Going back 24 hours from now reaches into yesterday's date, so today and yesterday pass,
		// while two days back and two days ahead do not.
		assertEquals( List.of( today, yesterday ),
			selected( "STYDATE", sql, today, yesterday, da.format( new Date( now - 2 * day ) ), da.format( new Date( now + 2 * day ) ) ) );
		// With no period, the second and third parts are the from and to bounds. Both are
		// inclusive and accepted with or without dashes, so only 20240502 and 20240503 are kept.
		sql = IMType.getTypeFor( "DA" ).filterSQLClauseAND( "STYDATE", "()(2024-05-02)(20240503)" );
		assertEquals( List.of( "20240502", "20240503" ), selected( "STYDATE", sql, "20240501", "20240502", "20240503", "20240504" ) );
	}

	@Test
	public void numberRanges( ) throws Exception
	{
		// "2:4; 7;:-20" gives the range 2 to 4, the single value 7 and an open range up to -20.
		// Bounds are inclusive: 2 and 4 are kept, 5 is not, -30 is kept and -5 is not.
		String filter = new IMFilterNumber( 0 ).process( "NIMG", form( "fNIMGnum", "2:4; 7;:-20" ), new Properties( ) );
		String sql = IMType.getTypeFor( "IS" ).filterSQLClauseAND( "NUMOFIMG", filter );
		assertEquals( List.of( "-30", "2", "4", "7" ), selected( "NUMOFIMG", sql, "-30", "-5", "1", "2", "4", "5", "7", "100", "101" ) );
	}
}
