/*
 * Inserts two studies under a PID unique to this run, once for the whole class. It opens the
 * worklist filter page with a fixed view, posts filled-in forms and checks which patient names the
 * list shows. A second test checks that building the name filter input of a page without layout
 * leaves no statement open. VIEW sets the fields, the sort and a qf_PAID filter on that PID, so
 * only these studies are listed.
 */
package mellevex.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import mellevex.Pages;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.WorklistPageTest;
import mellevex.tables.TableParamsTest;

/** The filter page of the worklist: its forms, and the list it returns to when they are submitted. */
public class FilterPageTest {
	/**
	 * currentTimeMillis ties the PID, and with it the delete in deleteStudies, to this run's rows.
	 */
	static final String PID = "flp" + System.currentTimeMillis();
	static final String VIEW = "cFields=PANM%0AMODY%0ABRDS&cSorts=a_PANM&qf_PAID=%22" + PID
			+ "%22&cIndexPage=%2Fcases%2Findex.jsp&cMainTable=Dcstudy";

	@BeforeClass
	public static void insertStudies() throws Exception {
		WorklistPageTest.insertStudies(PID, new String[][] { { "Doe^Ann", "CT" }, { "Roe^Bob", "MR" } });
	}

	@AfterClass
	public static void deleteStudies() throws Exception {
		IMEnv.getDB().createStatement().executeUpdate("delete from Dcstudy where PID='" + PID + "'");
	}

	@Test
	public void theSubmittedFormsFilterTheList() throws Exception {
		String form = Pages.get("/cases/filter.jsp?" + VIEW);
		// The form holds the name box fPANMsrcCB_1 and an MR option among the modality choices.
		assertTrue(form, form.contains("name=\"fPANMsrcCB_1\"") && form.contains("<OPTION value=\"MR\">"));
		// An empty name search with the modality select set to MR keeps Roe and drops Doe.
		String list = Pages.post("/cases/filter.jsp", VIEW + "&fPANMsrc=&fMODYselCB=on&fMODYsel=MR");
		assertTrue(list, list.contains("Roe, Bob") && !list.contains("Doe, Ann"));
		// A name box with CB_1 on and the text Do keeps Doe, Ann and drops Roe, Bob.
		list = Pages.post("/cases/filter.jsp", VIEW + "&fPANMsrcCB_1=on&fPANMsrc=Do");
		assertTrue(list, list.contains("Doe, Ann") && !list.contains("Roe, Bob"));
		// studies without a report have no BI-RADS: not 4A
		list = Pages.post("/cases/filter.jsp", VIEW + "&fPANMsrc=&fBRDSsel=4A&fBRDSselNOT=on");
		assertTrue(list, list.contains("Doe, Ann") && list.contains("Roe, Bob"));
	}

	@Test
	public void aNameFilterOfAPageWithoutLayoutClosesTheQueryOfItsValues() throws Exception {
		IMSession s = TableParamsTest.session("cIndexPage", "/qc/index.jsp");
		IMBaseFieldManager fm = IMBaseFieldManager.createFieldManager(s, "/qc/index.jsp", "Dcstudy");
		String[] form = new String[1];
		// openStatements counts the statements the lambda leaves open. The one-element array lets
		// the lambda hand the HTML back for the next assertion.
		assertEquals(0, TableParamsTest.openStatements(() -> form[0] = fm.inputFilter(s, "PANM", null, new Properties())));
		assertTrue(form[0], form[0].contains("name=\"fPANMsrc\""));
	}
}
