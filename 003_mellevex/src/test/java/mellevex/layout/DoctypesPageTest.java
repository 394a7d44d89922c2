/*
 * Inserts two document types with consecutive ids, then requests the list sorted by id descending
 * and filtered on both ids. It checks their order, the count line, a column header, each row's
 * edit link and the edit form it opens. The rows are deleted in finally.
 */
package mellevex.layout;

import static org.junit.Assert.assertTrue;

import java.sql.Statement;

import org.junit.Test;

import mellevex.Pages;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

/** The document types page lists the document types under the page's view, each row opening its form. */
public class DoctypesPageTest
{
	@Test
	public void documentTypesAreListedSortedEachOpeningItsForm() throws Exception
	{
		int id = 300000 + (int)(System.nanoTime() % 600000);
		Statement st = IMEnv.getDB().createStatement();
		String doctype = IMEnvBase.getEnv("DOCTYPETBL");
		st.executeUpdate("INSERT INTO " + doctype + " (DTUI, DTNA, DTBE) VALUES (" + id + ", 'Listed " + id + "', 'first'), ("
			+ (id + 1) + ", 'Listed " + (id + 1) + "', 'second')");
		try {
			// %3B is an encoded semicolon, which joins the two ids as alternatives in one filter.
			String page = Pages.get("/imadmin/doctypes.jsp?cSorts=d_DTUI&qf_DTUI=" + id + "%3B" + (id + 1));
			// With the descending sort, id+1 must appear first; second > 0 also proves that it
			// appeared at all.
			int second = page.indexOf(">Listed " + (id + 1) + "</a>"), first = page.indexOf(">Listed " + id + "</a>");
			assertTrue(page, second > 0 && second < first && page.contains(">first</a>"));
			assertTrue(page, page.contains("2 document types.") && page.contains(">Attribute 1</a>"));
			// Each row links to cOp=Edit with its own id and a cBack leading back to the list.
			assertTrue(page, page.contains("<a href=\"/imadmin/doctypes.jsp?cOp=Edit&cDTUI=" + id + "&cBack="));
			assertTrue(Pages.get("/imadmin/doctypes.jsp?cOp=Edit&cDTUI=" + id).contains("name='qe_DTNA' value='Listed " + id + "'"));
		} finally {
			st.executeUpdate("DELETE FROM " + doctype + " WHERE DTUI IN (" + id + "," + (id + 1) + ")");
		}
	}
}
