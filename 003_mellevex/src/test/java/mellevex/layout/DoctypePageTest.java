/*
 * Posts the document type form over HTTP with invalid values and checks the error page. It then
 * follows the page's edit link back to a form holding the entered values, completes the entry and
 * saves it. Finally it edits the saved row again. The id is derived from nanoTime, and finally
 * deletes that row whatever happens.
 */
package mellevex.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import mellevex.Pages;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

/** The document type form saves what DefaultDoctypeValidator lets through, new or changed; its error box leads back to the values entered. */
public class DoctypePageTest
{
	@Test
	public void anEmptyNameIsAnErrorThenTheCompletedEntryIsSaved() throws Exception
	{
		int id = 300000 + (int)(System.nanoTime() % 600000);
		Statement st = IMEnv.getDB().createStatement();
		String doctype = IMEnvBase.getEnv("DOCTYPETBL");
		try {
			// Each field is sent as a qo_ and qe_ pair. For a new entry the qo_ side is empty and
			// qe_ carries the entered value.
			String page = Pages.post("/imadmin/doctype.jsp", "cOp=Save&cBack=%2Fimadmin%2Fdoctypes.jsp&qo_DTUI=&qe_DTUI=" + id
				+ "&qo_DTNA=&qe_DTNA=&qo_DTBE=&qe_DTBE=Lab+result");
			assertTrue(page, page.contains("Errors") && page.contains("The field \"Document type\" must not be empty."));
			// A non-numeric id is refused with its own message.
			String number = Pages.post("/imadmin/doctype.jsp", "cOp=Save&qo_DTUI=&qe_DTUI=x7&qo_DTNA=&qe_DTNA=Lab");
			assertTrue(number, number.contains("The field \"Document type ID\" must be a number."));
			// Neither failed save may leave a row behind.
			ResultSet rs = st.executeQuery("SELECT count(*) FROM " + doctype + " WHERE DTUI=" + id);
			rs.next();
			assertEquals(0, rs.getInt(1));

			// Edit: the form again, with the values entered
			String edit = page.replaceAll("(?s).*document.location.href='[^']*?(/imadmin/doctype.jsp[^']*)'.*", "$1");
			page = Pages.get(edit);
			assertTrue(page, page.contains("name='qe_DTUI' value='" + id + "'") && page.contains("name='qe_DTBE' value='Lab result'"));
			// cEntryName names the entry held by the server. Posting it with only DTNA keeps the
			// DTUI and DTBE entered before.
			String entry = page.replaceAll("(?s).*name=cEntryName value=\"([^\"]*)\".*", "$1");
			page = Pages.post("/imadmin/doctype.jsp", "cOp=Save&cEntryName=" + entry + "&cBack="
				+ Helper.URLEncode("/imadmin/doctypes.jsp?qf_DTUI=" + id) + "&qo_DTNA=&qe_DTNA=Lab+" + id);
			// After the save the page shows the cBack list, filtered on the id, with both the name
			// and the description.
			assertTrue(page, page.contains(">Lab " + id + "</a>") && page.contains(">Lab result</a>"));

			// the saved type edited again: what changed is saved, the rest kept
			Pages.post("/imadmin/doctype.jsp", "cOp=Save&cDTUI=" + id + "&qo_DTBE=Lab+result&qe_DTBE=Lab+report");
			rs = st.executeQuery("SELECT DTNA, DTBE FROM " + doctype + " WHERE DTUI=" + id);
			rs.next();
			// DTNA still has the name saved before; only DTBE changed.
			assertEquals("Lab " + id + " Lab report", rs.getString(1) + " " + rs.getString(2));
		} finally {
			st.executeUpdate("DELETE FROM " + doctype + " WHERE DTUI=" + id);
		}
	}
}
