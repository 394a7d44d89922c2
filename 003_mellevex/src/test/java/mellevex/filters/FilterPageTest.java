package mellevex.filters;

import static org.junit.Assert.assertTrue;

import java.sql.PreparedStatement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import mellevex.Pages;
import mellevex.imsession.IMEnv;

/** The filter page of the worklist: its forms, and the list it returns to when they are submitted. */
public class FilterPageTest {
	static final String PID = "flp" + System.currentTimeMillis();
	static final String VIEW = "cFields=PANM%0AMODY&cSorts=a_PANM&qf_PAID=%22" + PID
			+ "%22&cIndexPage=%2Fcases%2Findex.jsp&cMainTable=Dcstudy";

	@BeforeClass
	public static void insertStudies() throws Exception {
		PreparedStatement ps = IMEnv.getDB().prepareStatement(
				"insert into Dcstudy (STYIUID, SRCSTUDY, PNAME, PID, MODALITY) values (?,?,?,?,?)");
		String[][] rows = { { "Doe^Ann", "CT" }, { "Roe^Bob", "MR" } };
		for (int i = 0; i < rows.length; i++) {
			ps.setString(1, PID + "." + i);
			ps.setString(2, PID + "." + i);
			ps.setString(3, rows[i][0]);
			ps.setString(4, PID);
			ps.setString(5, rows[i][1]);
			ps.executeUpdate();
		}
	}

	@AfterClass
	public static void deleteStudies() throws Exception {
		IMEnv.getDB().createStatement().executeUpdate("delete from Dcstudy where PID='" + PID + "'");
	}

	@Test
	public void theSubmittedFormsFilterTheList() throws Exception {
		String form = Pages.get("/cases/filter.jsp?" + VIEW);
		assertTrue(form, form.contains("name=\"fPANMsrcCB_1\"") && form.contains("<OPTION value=\"MR\">"));
		String list = Pages.post("/cases/filter.jsp", VIEW + "&fMODYselCB=on&fMODYsel=MR");
		assertTrue(list, list.contains("Roe, Bob") && !list.contains("Doe, Ann"));
		list = Pages.post("/cases/filter.jsp", VIEW + "&fPANMsrcCB_1=on&fPANMpnla=Do&fPANMpnfr=");
		assertTrue(list, list.contains("Doe, Ann") && !list.contains("Roe, Bob"));
	}
}
