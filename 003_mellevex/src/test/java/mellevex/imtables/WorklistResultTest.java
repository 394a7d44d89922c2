/*
 * Drives WorklistResult directly against five studies that share a run-specific UID prefix.
 * names() restricts each query to that prefix and then reads PANM row by row. The tests cover
 * filtering, sorting, paging and hidden deleted rows. They also cover the urgent-first order,
 * loading one record without leaving a statement open, and compound lists read from files in a
 * per-run user's filter directory. Setup and teardown run once for the class; teardown also
 * removes that user's directory.
 */
package mellevex.imtables;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.tables.TableParamsTest;
import mellevex.util.Helper;

public class WorklistResultTest {
	/**
	 * The time part gives each run its own UIDs. The like clauses in names() and deleteStudies
	 * match only these rows.
	 */
	static final String PREFIX = "1.2.826.0.1." + System.currentTimeMillis() + ".";
	static final String USER = "wlt" + System.currentTimeMillis();

	@BeforeClass
	public static void insertStudies() throws Exception {
		// name, modality, priority, status, deleted
		Object[][] rows = { { "A^One", "CT", 0, 0, "no" }, { "B^Two", "CT", 10, 100, "no" },
				{ "C^Three", "CT", 0, 0, "yes" }, { "D^Four", "MR", 0, 0, "no" }, { "E^Five", "CT", 10, 0, "no" } };
		// Columns 3 to 7 take the row values in order through setObject, so each array must follow
		// PNAME, MODALITY, PRIORST, MAINST, Dcstudy_D.
		PreparedStatement ps = IMEnv.getDB().prepareStatement(
				"insert into Dcstudy (STYIUID, SRCSTUDY, PNAME, MODALITY, PRIORST, MAINST, Dcstudy_D) values (?,?,?,?,?,?,?)");
		for (int i = 0; i < rows.length; i++) {
			ps.setString(1, PREFIX + i);
			ps.setString(2, PREFIX + i);
			for (int j = 0; j < rows[i].length; j++)
				ps.setObject(j + 3, rows[i][j]);
			ps.executeUpdate();
		}
	}

	@AfterClass
	public static void deleteStudies() throws Exception {
		IMEnv.getDB().createStatement().executeUpdate("delete from Dcstudy where STYIUID like '" + PREFIX + "%'");
		Helper.removeDirectoryRecursively(IMEnvBase.getEnv("USERS_DATA") + "/" + USER);
	}

	/** The names of the rows of a view of the test's studies. */
	static List<String> names(WorklistResult result) {
		// The restriction is added before the first next(), which keeps other studies in the table
		// out of the result.
		result.addToWhereClause(new QueryPart(" AND STYIUID like '" + PREFIX + "%'"));
		List<String> names = new ArrayList<String>();
		while (result.next())
			names.add(result.getValue("PANM"));
		return names;
	}

	static WorklistTableParams params(String sort) {
		// setFieldsDirectly and setSortsDirectly fill the params without a request; an a_ sort is
		// ascending and d_ descending, as the tests' expected orders show.
		WorklistTableParams params = new WorklistTableParams(new IMSession(null), null, false, false);
		params.setFieldsDirectly(new String[] { "PANM", "MODY" });
		params.setSortsDirectly(new String[] { sort });
		return params;
	}

	@Test
	public void filterSortAndPageSelectTheRowsAndHideDeletedOnes() {
		// The non-deleted CT rows are A, B and E; descending they read E, B, A. Page 2 of size 2
		// therefore holds only A, while the count stays 3.
		WorklistTableParams params = params("d_PANM");
		Properties filters = new Properties();
		filters.setProperty("MODY", "\"CT\"");
		params.setFiltersDirectly(filters);
		// Turned off, so only the name sort decides the order here.
		params.setDefaultPriorityFirst("false");
		params.setPageSize(2);
		params.setPageDirectly(2);
		WorklistResult result = new WorklistResult(new IMSession(null), params);
		assertEquals(Arrays.asList("A^One"), names(result));
		// The count covers every matching row, not just the page shown.
		assertEquals(3, result.getNumOfRecords());
	}

	@Test
	public void aRecordIsFilledAndItsQueryClosed() throws Exception {
		WorklistResult result = new WorklistResult(new IMSession(null), params("a_PANM"));
		// openStatements returns the number of statements left open by the callable; zero means
		// fillRecord closed its query.
		assertEquals(0, TableParamsTest.openStatements(() -> {
			result.fillRecord(Arrays.asList(PREFIX + "1"), true);
			return null;
		}));
		// m_actRecord maps a field to an array of values. UID PREFIX1 is the second row, B^Two.
		assertEquals("[B^Two]", Arrays.toString(result.m_actRecord.get("PANM")));
	}

	@Test
	public void urgentUnreadStudiesComeFirst() {
		WorklistResult result = new WorklistResult(new IMSession(null), params("a_PANM"));
		// E^Five has priority 10 and status 0 and leads. B^Two also has priority 10 but status
		// 100, so it stays in name order. C^Three is deleted and absent.
		assertEquals(Arrays.asList("E^Five", "A^One", "B^Two", "D^Four"), names(result));
	}

	@Test
	public void aCompoundListShowsTheStudiesOfAnyOfItsLists() {
		String dir = IMEnvBase.getEnv("USERS_DATA") + "/" + USER + "/filters/";
		new File(dir).mkdirs();
		// Each .rec file holds filter lines in the same quoted form as the qf_ parameters.
		Helper.writeTextFile(dir + "mr.rec", "MODY=\"MR\"\n");
		Helper.writeTextFile(dir + "first.rec", "SYUI=\"" + PREFIX + "0\"\n");
		// both.rec names the lists mr and first. The result unites them: D^Four through MR and
		// A^One through UID 0.
		Helper.writeTextFile(dir + "both.rec", "cCompoundLists=mr\ncCompoundLists=first\n");
		WorklistTableParams params = new WorklistTableParams(USER, "both", false);
		params.setFieldsDirectly(new String[] { "PANM" });
		params.setSortsDirectly(new String[] { "a_PANM" });
		assertEquals(Arrays.asList("A^One", "D^Four"), names(new WorklistResult(new IMSession(null), params)));
	}
}
