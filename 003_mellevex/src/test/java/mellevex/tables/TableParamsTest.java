package mellevex.tables;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import mellevex.imsession.IMSession;

public class TableParamsTest
{
	static final String PAGE = "/cases/index.jsp";

	/** The session of a request with these parameters (name, value, ...). */
	public static IMSession session(String... params)
	{
		Map<String, String[]> map = new LinkedHashMap<String, String[]>();
		for (int i = 0; i < params.length; i += 2)
			map.put(params[i], new String[] { params[i + 1] });
		HttpServletRequest req = (HttpServletRequest)Proxy.newProxyInstance(TableParamsTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, m, args) -> {
			switch (m.getName()) {
			case "getParameter": return map.containsKey(args[0]) ? map.get(args[0])[0] : null;
			case "getParameterValues": return map.get(args[0]);
			case "getParameterNames": return Collections.enumeration(map.keySet());
			case "getServerPort": return 80;
			default: return null;
			}
		});
		return new IMSession(req);
	}

	@Test
	public void pageDefaultsFillWhatTheRequestLacks()
	{
		IMSession s = session("cPageSize", "50");
		TableParams tp = new TableParams(s.imRequest);
		tp.setDefaults(PAGE, s);
		assertArrayEquals(new String[] { "DATE", "PANM", "STAT", "MODY", "DSCR", "PHRF", "PHRD", "NIMG" }, tp.getFields());
		assertArrayEquals(new String[] { "a_DATE" }, tp.getSort());
		Properties dflt = new Properties();
		dflt.setProperty("DATE", "(-24 hours)()()");
		assertEquals(dflt, tp.getFilters());
		assertEquals(1, tp.getPage());
		assertEquals(50, tp.getPageSize());
		assertEquals("&cSorts=a_DATE", tp.getPassSort());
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
		assertEquals("/cases/index.jsp?cList_0=admin%2Fct&cPage=4", tp.getPageLink(td, 4));
		assertEquals("JavaScript: redirPage_eSP('&cSorts=d_PANM%250Ad_DATE')", tp.getSortLinkChange("PANM", td));
		// the hidden input cSorts holds the sorts a line each
		assertArrayEquals(new String[] { "d_PANM", "d_DATE" }, new TableParams(session("cSorts", "d_PANM\nd_DATE").imRequest).getSort());
	}
}
