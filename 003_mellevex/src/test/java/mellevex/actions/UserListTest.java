/*
 * Tests UserList, a user's saved filter lists kept as .rec files under USERS_DATA/<user>/filters,
 * against Dcstudy rows. It checks the SQL clause of a compound list, renaming and deleting with
 * their effect on compound lists, the backup of a deleted system filter, and the queueing of list
 * actions. Class setup makes the filter folder and three studies of one patient (MR, CT, US). Each
 * test writes its own list files, and class cleanup removes the rows by patient and the whole user
 * folder. ID is the start time in milliseconds, so runs don't share rows.
 */
package mellevex.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.io.File;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import mellevex.exception.IMGeneralException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.tables.TableParamsTest;
import mellevex.util.Helper;

public class UserListTest {
	static final String ID = "t" + System.currentTimeMillis();
	static final String USER = "user-" + ID;
	static final String FOLDER = IMEnvBase.getEnv("USERS_DATA") + "/" + USER + "/filters";

	@BeforeClass
	public static void insertStudies() throws Exception {
		new File(FOLDER).mkdirs();
		insertStudy("1", "MR");
		insertStudy("2", "CT");
		insertStudy("3", "US");
	}

	/** A study of the test patient ID. */
	static void insertStudy(String n, String modality) throws Exception {
		PreparedStatement ps = IMEnv.getDB().prepareStatement(
				"insert into Dcstudy (STYIUID, SRCSTUDY, PID, MODALITY) values (?,?,?,?)");
		ps.setString(1, ID + "." + n);
		ps.setString(2, ID + "." + n);
		ps.setString(3, ID);
		ps.setString(4, modality);
		ps.executeUpdate();
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		IMEnv.getDB().createStatement().executeUpdate("delete from Dcstudy where PID='" + ID + "'");
		Helper.removeDirectoryRecursively(IMEnvBase.getEnv("USERS_DATA") + "/" + USER);
	}

	/** Writes the list file name.rec of the test user. */
	static void writeList(String name, String text) {
		Helper.writeTextFile(FOLDER + "/" + name + ".rec", text);
	}

	static UserList list(String user, String name) {
		UserList ul = new UserList();
		ul.setUser(user);
		ul.setList(name);
		return ul;
	}

	/** The clause without its leading " AND ". */
	static String inner(String clause) {
		// Drops the five characters of " AND ", so a clause can be nested in the expected text.
		return clause.substring(5);
	}

	@Test
	public void aCompoundListMatchesAnyMemberAndItsOwnFilters() throws Exception {
		writeList("mr", "MODY=\"MR\"\n");
		writeList("ct", "MODY=\"CT\"\n");
		writeList("patient", "PAID=\"" + ID + "\"\n");
		// mrct names mr and ct as members and adds its own patient filter; the expected clause is
		// " AND ((mr) OR (ct)) AND patient".
		writeList("mrct", "cCompoundLists=mr\ncCompoundLists=ct\nPAID=\"" + ID + "\"\n");
		String mr = list(USER, "mr").getFilterClause();
		assertTrue(mr, mr.startsWith(" AND ") && mr.contains("MODALITY"));
		assertEquals(" AND ((" + inner(mr) + ") OR (" + inner(list(USER, "ct").getFilterClause()) + ")) AND "
				+ inner(list(USER, "patient").getFilterClause()), list(USER, "mrct").getFilterClause());
		// the worklist rows of the list
		UserList mrct = list(USER, "mrct");
		// Studies 1 (MR) and 2 (CT) each match one member, 3 (US) matches neither, and the plain
		// mr list rejects the CT study.
		assertTrue(mrct.isMatching(ID + ".1"));
		assertTrue(mrct.isMatching(ID + ".2"));
		assertFalse(mrct.isMatching(ID + ".3"));
		assertFalse(list(USER, "mr").isMatching(ID + ".2"));
	}

	@Test
	public void renamingAMemberKeepsItsCompoundListAndDeletingItIsRefused() throws Exception {
		writeList("a", "MODY=\"MR\"\n");
		writeList("b", "cCompoundLists=a\n");
		// rename returns each file it touched: the old and new list files and b, whose member
		// reference becomes a2.
		List<String> changed = list(USER, "a").rename("a2", null);
		assertEquals(Arrays.asList(FOLDER + "/a.rec", FOLDER + "/a2.rec", FOLDER + "/b.rec"), changed);
		assertEquals("cCompoundLists=a2", Helper.readTextFile(FOLDER + "/b.rec"));
		// While b still names a2, deleting a2 must throw IMGeneralException; once b is gone, the
		// delete reports only a2's file.
		try {
			list(USER, "a2").delete(null, false);
			throw new AssertionError("deleted a member of a compound list");
		} catch (IMGeneralException e) {
		}
		list(USER, "b").delete(null, false);
		assertEquals(Arrays.asList(FOLDER + "/a2.rec"), list(USER, "a2").delete(null, false));
		assertFalse(new File(FOLDER + "/a2.rec").exists());
	}

	@Test
	public void deletingTheArchiveFilterKeepsABackup() throws Exception {
		UserList archive = list("@system", ".archive");
		File file = new File(archive.getListFileName());
		// Skipped where an archive filter already exists, so a real one is never overwritten or
		// deleted.
		assumeFalse(file.exists());
		file.getParentFile().mkdirs();
		Helper.writeTextFile(file.getPath(), "MODY=\"MR\"\n");
		IMSession admin = new IMSession(null);
		admin.regID = USER;
		// With the backup flag, delete returns a .deleted.rec file that starts with a line naming
		// the session's regID and keeps the filter text.
		List<String> changed = archive.delete(admin, true);
		assertFalse(file.exists());
		String backup = Helper.readTextFile(changed.get(0));
		new File(changed.get(0)).delete();
		assertTrue(changed.get(0), changed.get(0).endsWith(".deleted.rec"));
		assertTrue(backup, backup.startsWith("# this filter was deleted by " + USER + " at "));
		assertTrue(backup, backup.endsWith("\nMODY=\"MR\""));
	}

	@Test
	public void anActionSkipsTheStudiesInTheListUnlessAppliedToThem() throws Exception {
		String queue = IMEnvBase.getEnv("USERS_DATA") + "/" + USER + "/actions/LAPF.add";
		writeList("mine", "PAID=\"" + ID + "\"\nMODY=\"US\"\ncActions=Prefetch\n");
		UserList ul = new UserList();
		ul.setListUserRights("P");
		ul.setUser(USER);
		ul.setList("mine");
		assertEquals(Arrays.asList("Prefetch"), ul.getEnabledActionsNameList());
		String[] form = { "qf_PAID", "\"" + ID + "\"", "qf_MODY", "\"US\"", "cActions", "Prefetch" };
		IMSession s = TableParamsTest.session(form);
		// With only studies 1 to 3 present, this call queues nothing, so LAPF.add is not written.
		ul.updateActions(s.imRequest, s);
		assertEquals(null, Helper.readTextFile(queue));
		insertStudy("4", "US");
		String[] applied = Arrays.copyOf(form, form.length + 2);
		applied[form.length] = "ActionApplyPrefetch";
		applied[form.length + 1] = "Yes";
		s = TableParamsTest.session(applied);
		// With ActionApplyPrefetch=Yes after study 4 exists, the queue holds exactly ID.4, not the
		// older US study 3.
		ul.updateActions(s.imRequest, s);
		assertEquals(ID + ".4", Helper.readTextFile(queue));
	}

	@Test(expected = RuntimeException.class)
	public void anActionStateThatCannotBeWrittenIsReported() throws Exception {
		writeList("blocked", "PAID=\"" + ID + "\"\ncActions=Prefetch\n");
		// A non-empty directory named blocked.LAPF.state must make updateActions throw a
		// RuntimeException.
		new File(FOLDER + "/blocked.LAPF.state/in-the-way").mkdirs();
		UserList ul = list(USER, "blocked");
		ul.setListUserRights("P");
		IMSession s = TableParamsTest.session("qf_PAID", "\"" + ID + "\"", "cActions", "Prefetch");
		ul.updateActions(s.imRequest, s);
	}
}
