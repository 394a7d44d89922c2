/*
 * Checks the worklist page over HTTP against three studies inserted under a patient id that is new
 * on every run. The class setup inserts the rows once. The class teardown deletes them, along with
 * the list file that the save test writes. VIEW shows name and modality, sorted by name
 * descending, two rows per page, filtered on that patient id. The first test pages through the
 * view. The second saves a filtered view as a list and opens it again.
 */
package mellevex.imtables;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.PreparedStatement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import mellevex.Pages;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

/** The worklist page /cases/index.jsp over studies of one patient id. */
public class WorklistPageTest {
	/**
	 * The time suffix keeps this run's patient id apart from earlier runs, so the qf_PAID filter
	 * only sees rows inserted here.
	 */
	static final String PID = "wlp" + System.currentTimeMillis();
	/**
	 * The two fields are joined by an encoded newline (%0A), and the filter value is wrapped in
	 * encoded double quotes (%22).
	 */
	static final String VIEW = "/cases/index.jsp?cFields=PANM%0AMODY&cSorts=d_PANM&cPageSize=2&qf_PAID=%22" + PID + "%22";
	/**
	 * This is where the list saved as PID for the admin user is expected to land; deleteStudies
	 * removes it.
	 */
	static final File LIST = new File(IMEnvBase.getEnv("USERS_DATA") + "/admin/filters/" + PID + ".rec");

	@BeforeClass
	public static void insertStudies() throws Exception {
		// The names are inserted out of order, so only the d_PANM sort can put C and B on page one
		// and A on page two.
		insertStudies(PID, new String[][] { { "B^Pat", "CT" }, { "C^Pat", "MR" }, { "A^Pat", "CT" } });
	}

	/** Source studies of patient id pid, one per row {name, modality}. */
	public static void insertStudies(String pid, String[][] rows) throws Exception {
		PreparedStatement ps = IMEnv.getDB().prepareStatement(
				"insert into Dcstudy (STYIUID, SRCSTUDY, PNAME, PID, MODALITY) values (?,?,?,?,?)");
		// Row i gets the study uid pid.i in both STYIUID and SRCSTUDY, for example pid.0, pid.1
		// and pid.2 for three rows.
		for (int i = 0; i < rows.length; i++) {
			ps.setString(1, pid + "." + i);
			ps.setString(2, pid + "." + i);
			ps.setString(3, rows[i][0]);
			ps.setString(4, pid);
			ps.setString(5, rows[i][1]);
			ps.executeUpdate();
		}
	}

	@AfterClass
	public static void deleteStudies() throws Exception {
		// File.delete just returns false when the list was never written, so teardown also works
		// if the save test failed early.
		IMEnv.getDB().createStatement().executeUpdate("delete from Dcstudy where PID='" + PID + "'");
		LIST.delete();
	}

	@Test
	public void showsTheRowsSortedAndPaged() throws Exception {
		String page = Pages.get(VIEW);
		// (?s) lets .* cross lines: C comes before B, the total reads 3 studies, and a link leads
		// to page 2.
		assertTrue(page, page.matches("(?s).*C, Pat.*B, Pat.*3 studies.*redirPage_eP\\('/cases/index.jsp\\?cPage=2'\\).*"));
		assertFalse(page, page.contains("A, Pat"));
		// With two rows per page, the third row, A, is the only one on page 2.
		page = Pages.get(VIEW + "&cPage=2");
		assertTrue(page, page.contains("A, Pat") && !page.contains("B, Pat"));
	}

	@Test
	public void theViewSavedAsAListShowsItsStudies() throws Exception {
		// The CT filter leaves B and A. The regex keeps only the body of the form that posts to
		// lists.jsp, whose hidden inputs carry the current view.
		String form = Pages.get(VIEW + "&qf_MODY=%22CT%22").replaceAll("(?s).*action=\"/cases/lists.jsp\">(.*?)</form>.*", "$1");
		String save = "cCmd=Save";
		// Each hidden input becomes name=value after cCmd=Save. Its value is HTML-decoded from the
		// page, then URL-encoded for the post.
		for (String input : form.split("\n"))
			if (input.startsWith("<input type=hidden"))
				save += "&" + input.replaceAll(".*name=\"?(\\w+)\"? value=\"([^\"]*)\".*", "$1") + "="
					+ Helper.URLEncode(Helper.htmlDecode(input.replaceAll(".*value=\"([^\"]*)\".*", "$1")));
		// A name containing a slash is refused.
		assertTrue(Pages.post("/cases/lists.jsp", save + "&cName=a%2Fb").contains("not a list name"));
		// The name is sent with + (space) on both sides, yet it is opened below as admin/PID.
		Pages.post("/cases/lists.jsp", save + "&cName=+" + PID + "+");
		// The saved list keeps the CT filter, so C, an MR study, is left out.
		String page = Pages.get("/cases/index.jsp?cList_0=admin/" + PID);
		assertTrue(page, page.contains("B, Pat") && page.contains("A, Pat") && !page.contains("C, Pat"));
	}
}
