/*
 * Checks the worklist field types through IMType and the default field manager: BI-RADS code
 * cumulation and filtering, pregnancy-status input conversion and display, study-status change
 * detection and filtering, and status links. Requests and study results are dynamic proxies.
 * Filters are checked by passing the generated clause and sample column values to
 * FilterFormsTest.selected and comparing which values come back.
 */
package mellevex.types;

import static mellevex.filters.FilterFormsTest.selected;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.tables.Result;
import mellevex.types.enumeration.IMTypeBRDS;

import org.junit.Test;

/**
 * The types of the study worklist: BI-RADS codes, pregnancy status, study status.
 */
public class TypesTest
{
	// a request with these parameters (name -> values)
	static HttpServletRequest request( Map<String, String[]> params )
	{
		// Every call is answered from the map by its first argument: getParameterValues gets the
		// array, any other method the first element, or null for an unknown name.
		return (HttpServletRequest) Proxy.newProxyInstance( TypesTest.class.getClassLoader( ), new Class[] { HttpServletRequest.class },
			( proxy, method, args ) -> {
				String [] v = params.get( args[ 0 ] );
				return "getParameterValues".equals( method.getName( ) ) ? v : v == null ? null : v[ 0 ];
			} );
	}

	@Test
	public void biradsCummulatesReportsIntoCodes( )
	{
		// Reports "4A", "0", "x" yield "4A\", "0_\" and "-_\" joined in order; the unknown "x" and
		// a null list both give "-_\" alone.
		assertEquals( "4A\\0_\\-_\\", IMTypeBRDS.cummulate( Arrays.asList( "4A", "0", "x" ) ) );
		assertEquals( "-_\\", IMTypeBRDS.cummulate( Arrays.asList( "x" ) ) );
		assertEquals( "-_\\", IMTypeBRDS.cummulate( null ) );
		// displayFieldText turns the stored form back into semicolon-separated codes, e.g.
		// "4A;0;-".
		assertEquals( "4A;0;-", new IMTypeBRDS( ).displayFieldText( "4A\\0_\\-_\\", "BRDS", null, null ) );
	}

	@Test
	public void biradsFilterUsesTheCodes( ) throws Exception
	{
		IMType brds = IMType.getTypeFor( "BRDS", "CS" );
		String [] studies = { "4A\\", "1_\\0_\\", "1_\\", "-_\\", "-_\\2_\\" };
		assertEquals( List.of( "4A\\", "1_\\0_\\" ), selected( "SBIRADS", brds.filterSQLClauseAND( "SBIRADS", "\"4A\";\"0\"" ), studies ) );
		// "empty" selects both values that hold "-_\", yet its negation still keeps "-_\2_\",
		// which also carries the code 2.
		assertEquals( List.of( "-_\\", "-_\\2_\\" ), selected( "SBIRADS", brds.filterSQLClauseAND( "SBIRADS", "\"empty\"" ), studies ) );
		assertEquals( List.of( "4A\\", "1_\\0_\\", "1_\\", "-_\\2_\\" ), selected( "SBIRADS", brds.filterSQLClauseAND( "SBIRADS", "!\"empty\"" ), studies ) );
	}

	@Test
	public void pregnancyConversion( ) throws Exception
	{
		IMType ppre = IMType.getTypeFor( "PPRE", "CS" );
		// qe_ holds the new value and qo_ the old one: 3 against 4 is a change and returns "3", 4
		// against 4 returns null, and "*" returns null.
		assertEquals( "3", ppre.convertInputField( request( Map.of( "qe_PPRE", new String[] { "3" }, "qo_PPRE", new String[] { "4" } ) ), "PPRE" ) );
		assertNull( ppre.convertInputField( request( Map.of( "qe_PPRE", new String[] { "4" }, "qo_PPRE", new String[] { "4" } ) ), "PPRE" ) );
		assertNull( ppre.convertInputField( request( Map.of( "qe_PPRE", new String[] { "*" } ) ), "PPRE" ) );
		// An empty stored value converts to "4", while displayText of an empty value gives
		// "unknown".
		assertEquals( "4", ppre.convertSQL( "" ) );
		assertEquals( "possibly", ppre.displayText( "2" ) );
		assertEquals( "unknown", ppre.displayText( "" ) );
		assertEquals( "-t \"(0010,21C0)\" -r US -v \"2\"\n", ppre.createModFileTag( "0010,21C0", "CS", "2" ) );
		// a new record has no value yet: the default is selected
		assertTrue( ppre.inputField( "PPRE", null, new Properties( ), IMBaseFieldManager.DEFAULTFIELDMANAGER, false, null ).contains( "name='qo_PPRE' value='4'" ) );
	}

	@Test
	public void anUnchangedStatusIsNoNewValue( ) throws Exception
	{
		IMBaseFieldManager fm = IMBaseFieldManager.DEFAULTFIELDMANAGER;
		// The same qe_/qo_ rule holds for status through the field manager: 60 against 60 yields
		// null, 100 against 60 yields "100".
		assertNull( fm.convertInputField( request( Map.of( "qe_STAT", new String[] { "60" }, "qo_STAT", new String[] { "60" } ) ), "STAT" ) );
		assertEquals( "100", fm.convertInputField( request( Map.of( "qe_STAT", new String[] { "100" }, "qo_STAT", new String[] { "60" } ) ), "STAT" ) );
	}

	@Test
	public void finalStatusAlsoMatchesAmended( ) throws Exception
	{
		IMType stat = IMType.getTypeFor( "STAT", "st" );
		String [] studies = { "20", "60", "100", "101" };
		// Filtering on 100 also selects 101, and the negation !"100" drops both.
		assertEquals( List.of( "100", "101" ), selected( "MAINST", stat.filterSQLClauseAND( "MAINST", "100" ), studies ) );
		assertEquals( List.of( "20", "100", "101" ), selected( "MAINST", stat.filterSQLClauseAND( "MAINST", "\"20\";\"100\"" ), studies ) );
		assertEquals( List.of( "20", "60" ), selected( "MAINST", stat.filterSQLClauseAND( "MAINST", "!\"100\"" ), studies ) );
		assertEquals( "Final", stat.displayText( "100" ) );
	}

	@Test
	public void statusLinksCarryTheStudyEncoded( ) throws Exception
	{
		// getRecordSource answers "LOCAL" and every other call answers "1.2\"3", so the quote
		// tests the encoding of the study id in the link.
		Result study = (Result) Proxy.newProxyInstance( TypesTest.class.getClassLoader( ), new Class[] { Result.class },
			( proxy, method, args ) -> "getRecordSource".equals( method.getName( ) ) ? "LOCAL" : "1.2\"3" );
		Properties props = new Properties( );
		props.setProperty( "Fields", "&cPage=1" );
		IMType stat = IMType.getTypeFor( "STAT", "st" );
		String link = stat.displayField( "60", "STAT", study, props, new IMSession( null ) );
		// With Fields set, the id's quote is encoded once as %22 and a cBack parameter follows.
		assertTrue( link, link.contains( "/cases/reportview.jsp?cGr=1.2%223&cBack=" ) );
		props.setProperty( "BackParams", "" );
		link = stat.displayField( "60", "STAT", study, props, new IMSession( null ) );
		// Once BackParams is present, even empty, the link ends inside a JavaScript call, so the
		// quote is encoded twice as %2522.
		assertTrue( link, link.contains( "/cases/reportview.jsp?cGr=1.2%25223')" ) );
	}
}
