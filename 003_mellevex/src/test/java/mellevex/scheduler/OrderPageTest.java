/*
 * Inserts an order row directly, reads back the ORDERID the database gave it, and places an empty
 * attachment file where AttachmentManager files that order's uploads. It then fetches the order
 * page with that id and without one. The order row and its attachment folder are removed in the
 * finally block.
 */
package mellevex.scheduler;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import mellevex.Pages;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.AttachmentManager;
import mellevex.util.Helper;

/** The order form shows a saved order with its upload buttons and attachments, a new order without them. */
public class OrderPageTest
{
	@Test
	public void savedOrderShowsItsAttachmentAreaNewOrderDoesNot() throws Exception
	{
		Statement st = IMEnv.getDB().createStatement();
		String orders = IMEnvBase.getEnv("SCHEDULERORDERTBL");
		// RETURN_GENERATED_KEYS lets the test learn the assigned id, which both the page URL and
		// the attachment path need.
		st.executeUpdate("INSERT INTO " + orders + " (ORDERSTATUS, SCHSTART) VALUES (10, '20250310090000')", Statement.RETURN_GENERATED_KEYS);
		ResultSet keys = st.getGeneratedKeys();
		keys.next();
		String id = keys.getString(1);
		try {
			File scan = new File(AttachmentManager.makeFileName("order", id, "generic/referral.jpg"));
			scan.getParentFile().mkdirs();
			// An empty file is enough, since only its name is expected on the page.
			scan.createNewFile();
			String saved = Pages.get("/scheduler/order.jsp?id=" + id);
			assertTrue(saved, saved.contains("<INPUT type=text name='qe_0ZSS' value='20250310090000'>"));
			assertTrue(saved, saved.contains("/scheduler/browseupload.jsp?type=order&id=" + id + "&cGeneric=yes"));
			assertTrue(saved, saved.contains("<td>referral.jpg<BR>"));
			String created = Pages.get("/scheduler/order.jsp");
			// Without an id the page renders the marker and no browseupload link at all.
			assertTrue(created, created.contains("<!--non-visible...-->"));
			assertFalse(created, created.contains("browseupload"));
		} finally {
			st.executeUpdate("DELETE FROM " + orders + " WHERE ORDERID=" + id);
			Helper.removeDirectoryRecursively(AttachmentManager.getDirRoot() + "/order/" + id);
		}
	}
}
