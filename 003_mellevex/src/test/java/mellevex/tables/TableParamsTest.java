/*
 * Checks how TableParams merges request parameters with a page's defaults and writes them back as
 * links and hidden form fields, using requests faked as dynamic proxies. Two public static helpers
 * also serve other tests: session builds an IMSession from name/value pairs, and openStatements
 * counts the statements a piece of code leaves open by swapping the IMEnv connection for a
 * recording proxy.
 */
package mellevex.tables;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.layout.validator.DefaultDoctypeValidatorTest;

public class TableParamsTest
{
	static final String PAGE = "/cases/index.jsp";

	/** The session of a request with these parameters (name, value, ...). */
	public static IMSession session(String... params)
	{
		// The LinkedHashMap keeps the names in the order passed, so getParameterNames enumerates
		// them that way; the arguments must come in pairs.
		Map<String, String[]> map = new LinkedHashMap<String, String[]>();
		for (int i = 0; i < params.length; i += 2)
			map.put(params[i], new String[] { params[i + 1] });
		HttpServletRequest req = (HttpServletRequest)Proxy.newProxyInstance(TableParamsTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, m, args) -> {
			switch (m.getName()) {
			case "getParameter": return map.containsKey(args[0]) ? map.get(args[0])[0] : null;
			case "getParameterValues": return map.get(args[0]);
			case "getParameterNames": return Collections.enumeration(map.keySet());
			// getServerPort must answer a number because its int result cannot be unboxed from
			// null.
			case "getServerPort": return 80;
			default: return null;
			}
		});
		return new IMSession(req);
	}

	/** How many of the statements that run makes on the database connection it leaves open. */
	public static int openStatements(Callable<?> run) throws Exception
	{
		// The private static s_db is replaced by reflection, so every IMEnv.getDB call inside run
		// receives the proxy.
		Field db = IMEnv.class.getDeclaredField("s_db");
		db.setAccessible(true);
		Connection real = IMEnv.getDB();
		List<Statement> made = new ArrayList<Statement>();
		// Each call is forwarded to the real connection and any Statement returned is recorded;
		// unwrapping InvocationTargetException lets run see the driver's own exception.
		db.set(null, Proxy.newProxyInstance(TableParamsTest.class.getClassLoader(), new Class<?>[] { Connection.class }, (proxy, m, args) -> {
			try {
				Object r = m.invoke(real, args);
				if (r instanceof Statement)
					made.add((Statement)r);
				return r;
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}));
		try {
			run.call();
		} finally {
			// Restoring in finally keeps a throwing run from leaving the proxy behind for later
			// tests.
			db.set(null, real);
		}
		// If run made three statements and closed two, the result is 1.
		int open = 0;
		for (Statement st : made)
			open += st.isClosed() ? 0 : 1;
		return open;
	}

	@Test
	public void pageDefaultsFillWhatTheRequestLacks()
	{
		IMSession s = session("cPageSize", "50");
		TableParams tp = new TableParams(s.imRequest);
		tp.setDefaults(PAGE, s);
		// Only cPageSize is sent, so fields, sort and filter come from the defaults of
		// /cases/index.jsp, while the page size of 50 comes from the request.
		assertArrayEquals(new String[] { "DATE", "PANM", "STAT", "MODY", "DSCR", "PHRF", "PHRD", "NIMG" }, tp.getFields());
		assertArrayEquals(new String[] { "a_DATE" }, tp.getSort());
		Properties dflt = new Properties();
		dflt.setProperty("DATE", "(-24 hours)()()");
		assertEquals(dflt, tp.getFilters());
		assertEquals(1, tp.getPage());
		assertEquals(50, tp.getPageSize());
		assertEquals("&cSorts=a_DATE", tp.getPassSort());
		// The default filter is URL-encoded: parentheses as %28 and %29, the space as +.
		assertEquals("&qf_DATE=%28-24+hours%29%28%29%28%29", tp.getPassFilters());
	}

	@Test
	public void aSavedListAndTwoSortsSurviveTheLinks()
	{
		IMSession s = session("cList_0", "admin/ct", "cSorts", "a_PANM,d_DATE", "qf_MODY", "\"CT\"", "cPage", "3");
		TableParams tp = new TableParams(s.imRequest);
		tp.setDefaults(PAGE, s);
		assertArrayEquals(new String[] { "a_PANM", "d_DATE" }, tp.getSort());
		assertEquals(Collections.singletonMap("MODY", "\"CT\""), tp.getFilters());
		assertEquals(3, tp.getPage());
		TableDescriptor td = new TableDescriptor(PAGE, true, true, true, true);
		// The page link keeps only the list name and the new page.
		assertEquals("/cases/index.jsp?cList_0=admin%2Fct&cPage=4", tp.getPageLink(td, 4));
		// PANM, already the first sort and ascending, flips to d_PANM while d_DATE stays; the
		// newline between sorts becomes %0A, and its % is encoded again as %25 inside the
		// JavaScript call.
		assertEquals("JavaScript: redirPage_eSP('&cSorts=d_PANM%250Ad_DATE')", tp.getSortLinkChange("PANM", td));
		// the hidden input cSorts holds the sorts a line each
		assertArrayEquals(new String[] { "d_PANM", "d_DATE" }, new TableParams(session("cSorts", "d_PANM\nd_DATE").imRequest).getSort());
	}

	@Test
	public void requestValuesWithQuotesAreEncoded() throws Exception
	{
		TableParams tp = new TableParams(session("cFields", "PANM", "cSorts", "d_PA\"NM\na_DA'TE", "cResultID", "r\"1", "qf_PA ID", "x").imRequest);
		DefaultDoctypeValidatorTest.Page page = new DefaultDoctypeValidatorTest.Page();
		tp.printSortAsForm(page);
		tp.printResultIDAsForm(page);
		tp.printFiltersAsForm(page);
		String form = page.text.toString();
		assertTrue(form, form.contains("name=cSort value=\"PA&quot;NM\"") && form.contains("name=cResultID value=\"r&quot;1\"")
			&& form.contains("name=\"qf_PA ID\" value=\"x\"") && "&cResultID=r%221".equals(tp.getPassResultID()));
		TableDescriptor td = new TableDescriptor(PAGE, true, true, true, true);
		// The descending sort on PA"NM flips to ascending; the quote becomes %22, then %2522, and
		// the apostrophe %2527, so neither can end the JavaScript string.
		assertEquals("JavaScript: redirPage_eSP('&cSorts=a_PA%2522NM%250Aa_DA%2527TE')", tp.getSortLinkChange("PA\"NM", td));
		assertEquals("JavaScript: redirPage_eSP('&cSorts=a_MO%2527DY')", tp.getSortLinkFirst("MO'DY", td));
	}

	@Test
	public void theListsOfAnAdminCloseTheirStatement() throws Exception
	{
		// An admin with rights "A" has lists to read; only the statements left open matter here.
		IMSession s = session();
		s.regID = "admin";
		s.regRights = "A";
		assertEquals(0, openStatements(() -> TableParams.getDefaultFilters("/cases/lists.jsp", s)));
	}
}
