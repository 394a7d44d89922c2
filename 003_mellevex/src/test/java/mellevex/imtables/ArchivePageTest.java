package mellevex.imtables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;

import mellevex.Pages;
import mellevex.dotcom.DotcomPageTest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import org.junit.Test;

/**
 * The archive search page of a server that is its own enterprise archive: its studies with their source,
 * and the answer a peer reads.
 */
public class ArchivePageTest
{
	@Test
	public void localStudyWithItsSourceAndThePeersAnswer() throws Exception
	{
		String study = "2.25." + System.nanoTime(), pid = "AP" + System.nanoTime();
		try (PreparedStatement stmt = IMEnv.getDB().prepareStatement("insert into " + IMEnvBase.getEnv("STUDYTBL")
			+ " (STYIUID, SRCSTUDY, STYDATE, PNAME, PID, MODALITY) values (?, ?, '20240301', 'Page^Archive', ?, 'CT')")) {
			stmt.setString(1, study);
			stmt.setString(2, study);
			stmt.setString(3, pid);
			stmt.executeUpdate();
		}
		try {
			DotcomPageTest.topology("archtest", "NO_DELETE=true\nArchive=no\n");
			String filter = "&qf_PAID=" + URLEncoder.encode("\"" + pid + "\"", StandardCharsets.UTF_8);
			String page = Pages.get("/archive/index.jsp?cPageSize=5" + filter);
			assertTrue(page, page.contains("<td>Page, Archive</td><td>New</td><td>CT</td><td>" + pid + "</td>"));
			assertTrue(page, page.contains("<td>archtest</td></tr>"));
			assertTrue(page, page.contains("All studies found."));
			assertEquals("&ISCOMPLETE=true\n&PANM=Page%5EArchive&PAID=" + pid + "&SYUI=" + study + "\n",
				Pages.get("/archive/index.jsp?cWriteFor=yes&cPeer=otherhub&cFields=PANM%0APAID%0ARSRC" + filter));
		} finally {
			DotcomPageTest.noTopology();
			try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(
				"delete from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?")) {
				stmt.setString(1, study);
				stmt.executeUpdate();
			}
		}
	}
}
