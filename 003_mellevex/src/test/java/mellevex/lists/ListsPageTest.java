/*
 * Drives the lists page end to end against the database and the list files. It seeds one study and
 * a saved list whose filter matches it, then saves actions, renames and deletes through the page,
 * checking the rendered row and the files on disk after each step. The study row is removed in the
 * finally block whatever the outcome.
 */
package mellevex.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import mellevex.Pages;
import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

/** /cases/lists.jsp: the lists of the signed-in admin, their actions, rename and delete. */
public class ListsPageTest {
	/**
	 * The timestamp suffix keeps the study, patient and list name apart from those of earlier
	 * runs.
	 */
	static final String ID = "lp" + System.currentTimeMillis();

	@Test
	public void theRowsOfTheListsAreSwitchedRenamedAndDeleted() throws Exception {
		IMEnv.getDB().createStatement().executeUpdate(
				"insert into Dcstudy (STYIUID, SRCSTUDY, PID, MODALITY) values ('" + ID + "','" + ID + "','" + ID + "','CT')");
		String file = new ListDescriptor(0, "admin", ID).getFileName();
		new File(file).getParentFile().mkdirs();
		// The list holds one filter line on PAID, so it matches only the seeded study, which the
		// row's count cell of 1 confirms.
		Helper.writeTextFile(file, "PAID=\"" + ID + "\"\n");
		try {
			String page = Pages.get("/cases/lists.jsp");
			assertTrue(page, page.contains("<td>admin</td><td><a href=\"/cases/index.jsp?cList_0=admin%2F" + ID + "\">"
					+ ID + "</a></td><td>1</td>"));
			// the form carries the list's filter; Notify switched on
			String list = "&cOwner=admin&cName=" + ID + "&qf_PAID=%22" + ID + "%22";
			Pages.post("/cases/lists.jsp", "cCmd=Save+actions&cActions=Notify" + list);
			// Saving actions appends a cActions line after the filter the form carried back.
			assertEquals("PAID=\"" + ID + "\"\ncActions=Notify", Helper.readTextFile(file));
			page = Pages.post("/cases/lists.jsp", "cCmd=Rename&cNewName=" + ID + "b" + list);
			assertTrue(page, page.contains("cList_0=admin%2F" + ID + "b\""));
			// Renaming moves the list to a new file, so the old file must be gone.
			assertFalse(new File(file).exists());
			page = Pages.post("/cases/lists.jsp", "cCmd=Delete&cOwner=admin&cName=" + ID + "b");
			assertFalse(page, page.contains(ID));
			// Names starting with ID cover both the original and the renamed "b" file, so zero
			// means neither survived.
			assertEquals(0, new File(file).getParentFile().list((d, n) -> n.startsWith(ID)).length);
		} finally {
			IMEnv.getDB().createStatement().executeUpdate("delete from Dcstudy where PID='" + ID + "'");
		}
	}
}
