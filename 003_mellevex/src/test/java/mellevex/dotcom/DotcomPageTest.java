/*
 * Drives the dotcom JSP pages through Pages. topology writes this server's id and settings under
 * $CONF and posts a collect to /dotcom/index.jsp; noTopology deletes those files again and resets
 * the static CONFIG_READER. The tests check the printed tree, the remote configuration a hub
 * fetches, a file that is handed on and deleted, and study rows that a child syncs. Tests that
 * call topology run noTopology in finally, because the files under $CONF and the static reader
 * stay after the test ends.
 */
package mellevex.dotcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;

import mellevex.Pages;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import org.junit.Test;

/**
 * The dotcom page (this server's topology, collected again) and the remote configuration a hub reads.
 */
public class DotcomPageTest
{
	/** Makes this server, with these settings ($CONF/dotcom.rec), a topology of its own through the dotcom page. */
	public static String topology(String selfId, String settings) throws Exception
	{
		// mkdirs creates CONF if it is missing; Files.writeString fails when the parent directory
		// does not exist.
		File conf = new File(IMEnvBase.getEnv("CONF"));
		conf.mkdirs();
		Files.writeString(new File(conf, "serverid.cfg").toPath(), "SELF_SERVER_ID=" + selfId + "\n");
		Files.writeString(new File(conf, "dotcom.rec").toPath(), settings);
		// cCollect=yes makes the page collect the topology again from the files just written, and
		// the returned HTML is used for the assertions.
		return Pages.post("/dotcom/index.jsp", "cCollect=yes");
	}

	/** Removes the topology's files; this server has none again. */
	public static void noTopology()
	{
		for (String name : new String[] { "serverid.cfg", "dotcom.rec", "dotcom.jcfg" })
			new File(IMEnvBase.getEnv("CONF"), name).delete();
		// messageFlow.cfg lives under IFACE_VAR rather than CONF and is removed along with the
		// topology files.
		new File(IMEnvBase.getEnv("IFACE_VAR"), "messageFlow.cfg").delete();
		DotcomConfig.CONFIG_READER = new DotcomConfigReader(DotcomConfig.DOTCOM_CONFIG_FILE); // forgets the last one
	}

	@Test
	public void pagesPrintTheTopologyAndTheRemoteConfiguration() throws Exception
	{
		try {
			String page = topology("dotcomtest", "Archive=yes\nHL7_TOGGLE=on\n");
			assertTrue(page, page.contains("Self ID: dotcomtest\n"));
			assertTrue(page, page.contains("\tHL7_TOGGLE=on\n"));
			assertTrue(page, page.contains("Tree:\ndotcomtest (self)\n"));
			String remote = Pages.get("/dotcom/remoteconfig.jsp?cHub=http%3A%2F%2F127.0.0.1%3A1");
			assertTrue(remote, remote.startsWith("DotcomRemoteConfig {\n\tSelfId = dotcomtest\n\tdotcomtest mellevex.dotcom.DotcomDevice {"));
			assertTrue(remote, remote.contains("Archive = yes"));
			// ghost is named as a CHILD but has no device entry, so the page reports that it
			// cannot ask it and prints null where its address would be.
			page = topology("dotcomtest", "CHILD=ghost\n");
			assertTrue(page, page.contains("<p><b>cannot ask the child server ghost at null</b></p>"));
		} finally {
			noTopology();
		}
	}

	@Test
	public void collectingWithoutAServerIdSaysSo() throws Exception
	{
		try {
			new File(IMEnvBase.getEnv("CONF")).mkdirs();
			// A serverid.cfg holding only a newline has no SELF_SERVER_ID line, so collecting
			// cannot find the self id.
			Files.writeString(new File(IMEnvBase.getEnv("CONF"), "serverid.cfg").toPath(), "\n");
			String page = Pages.post("/dotcom/index.jsp", "cCollect=yes");
			assertTrue(page, page.contains("<p><b>Could not determine self server ID"));
		} finally {
			noTopology();
		}
	}

	@Test
	public void aFileHandedOnIsWrittenUnderTheRootThenDeleted() throws Exception
	{
		File file = new File(IMEnvBase.getEnv("MELLEVEX_ROOT"), "users/rftest/filters/a.rec");
		// cFile is a URL-encoded path relative to MELLEVEX_ROOT; the octet-stream body is stored
		// there exactly as it was sent.
		Pages.post("/dotcom/receivefile.jsp?cFile=users%2Frftest%2Ffilters%2Fa.rec", "PAID=\"1\"\n", "application/octet-stream");
		assertEquals("PAID=\"1\"\n", Files.readString(file.toPath()));
		// The same path with cDelete=yes and an empty body removes the file.
		Pages.post("/dotcom/receivefile.jsp?cFile=users%2Frftest%2Ffilters%2Fa.rec&cDelete=yes", "", "application/octet-stream");
		assertFalse(file.exists());
		// file.getParentFile().getParent() is users/rftest, the directory tree the upload created.
		Helper.removeDirectoryRecursively(file.getParentFile().getParent());
	}

	@Test
	public void aChildsStudyRowsReplaceThoseWithTheSameKeys() throws Exception
	{
		// nanoTime makes the study UID unique for each run. rows ends with NUMOFOBJ= so that each
		// post can append its own count.
		String study = "2.25." + System.nanoTime(), rows = "&STYIUID=" + study + "&SRCSTUDY=" + study + "&PNAME=Sync%5EPat&NUMOFOBJ=";
		String object = "\n&FNAME=a&SOPIUID=" + study + ".1&STYIUID=" + study + "\n";
		try {
			// The first post sends one study row with NUMOFOBJ=1, then one object row on the line
			// after the newline.
			Pages.post("/dotcom/syncstudy.jsp?cStudy=" + study, rows + "1" + object, "text/plain; charset=UTF-8");
			Pages.post("/dotcom/syncstudy.jsp?cStudy=" + study, rows + "2" + object, "text/plain; charset=UTF-8");
			// The second post must replace the first, not add to it: the expected result is one
			// study row, PNAME decoded from %5E, NUMOFOBJ 2 and still one object, giving "Sync^Pat
			// 2 1".
			ResultSet rs = IMEnv.getDB().createStatement().executeQuery("select PNAME, NUMOFOBJ, (select count(*) from "
				+ IMEnvBase.getEnv("OBJECTTBL") + " where STYIUID='" + study + "') from " + IMEnvBase.getEnv("STUDYTBL")
				+ " where STYIUID='" + study + "'");
			assertTrue(rs.next());
			assertEquals("Sync^Pat 2 1", rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
			assertFalse(rs.next());
		} finally {
			// Both tables are cleared for this study even when an assertion fails.
			for (String table : new String[] { "STUDYTBL", "OBJECTTBL" })
				IMEnv.getDB().createStatement().executeUpdate("delete from " + IMEnvBase.getEnv(table) + " where STYIUID='" + study + "'");
		}
	}
}
