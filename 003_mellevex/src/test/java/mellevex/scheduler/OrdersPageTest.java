/*
 * Seeds a patient, a procedure and three orders tied to both, whose accession numbers share a
 * prefix unique to the run. It then filters the orders page to those three and checks their order,
 * the patient name and the order links. The finally block deletes the orders by prefix, then the
 * patient and procedure by name.
 */
package mellevex.scheduler;

import static org.junit.Assert.assertTrue;

import java.sql.Statement;

import org.junit.Test;

import mellevex.Pages;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

/** The orders page lists the orders with their patients, sorted by the page's defaults, each row opening its order. */
public class OrdersPageTest
{
	@Test
	public void ordersAreListedSortedByStatusThenNewestFirst() throws Exception
	{
		// nanoTime modulo 100000000 keeps the prefix short, e.g. "T12345678_", while still
		// differing between runs.
		String an = "T" + System.nanoTime() % 100000000 + "_";
		Statement st = IMEnv.getDB().createStatement();
		String patients = IMEnvBase.getEnv("SCHEDULERPATIENTTBL"), procedures = IMEnvBase.getEnv("SCHEDULERPROCEDURETBL"),
			orders = IMEnvBase.getEnv("SCHEDULERORDERTBL");
		st.executeUpdate("INSERT INTO " + patients + " (PATNAME) VALUES ('Listed^" + an + "')");
		st.executeUpdate("INSERT INTO " + procedures + " (PROCNAME) VALUES ('" + an + "')");
		try {
			// accession number, status, modified
			String[][] rows = { { "a", "10", "2025-03-01 08:00:00" }, { "b", "0", "2025-03-02 08:00:00" }, { "c", "0", "2025-03-03 08:00:00" } };
			// INSERT ... SELECT takes PATIENTID and PROCEDUREID from the rows just seeded, so
			// their ids never need reading back.
			for (String[] r : rows)
				st.executeUpdate("INSERT INTO " + orders + " (PATIENTID, PROCEDUREID, ACCESSIONNO, ORDERSTATUS, ORDERMODIFIED) SELECT PATIENTID, PROCEDUREID, '"
					+ an + r[0] + "', " + r[1] + ", '" + r[2] + "' FROM " + patients + ", " + procedures
					+ " WHERE PATNAME='Listed^" + an + "' AND PROCNAME='" + an + "'");
			// The filter lists the three accession numbers, each quoted and separated by
			// semicolons.
			String page = Pages.get("/scheduler/orders.jsp?qf_0ZAN=" + Helper.URLEncode("\"" + an + "a\";\"" + an + "b\";\"" + an + "c\""));
			int c = page.indexOf(">" + an + "c</a>"), b = page.indexOf(">" + an + "b</a>"), a = page.indexOf(">" + an + "a</a>");
			// Orders b and c have status 0 and come before a's 10; of those two, c was modified
			// later, so newest first puts it ahead, giving c, b, a. The check c > 0 also proves c
			// was found.
			assertTrue(page, c > 0 && c < b && b < a);
			// The stored name "Listed^" plus prefix is shown as "Listed, " plus prefix.
			assertTrue(page, page.contains("Listed, " + an));
			assertTrue(page, page.contains("<a href=\"/scheduler/order.jsp?id="));
		} finally {
			st.executeUpdate("DELETE FROM " + orders + " WHERE ACCESSIONNO LIKE '" + an + "%'");
			st.executeUpdate("DELETE FROM " + patients + " WHERE PATNAME='Listed^" + an + "'");
			st.executeUpdate("DELETE FROM " + procedures + " WHERE PROCNAME='" + an + "'");
		}
	}
}
