/*
 * Tests /archive/index.jsp on a server that DotcomPageTest.topology turns into its own archive.
 * The first test inserts a study, then checks its HTML row, its source column and the plain-text
 * answer written for a peer. The second starts a local HttpServer that plays a child archive and
 * checks that its rows are shown with @peer as their source. Each test removes what it created in
 * finally.
 */
package mellevex.imtables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;

import mellevex.Pages;
import mellevex.dotcom.DotcomPageTest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The archive search page of a server that is its own enterprise archive: its studies with their source,
 * and the answer a peer reads.
 */
public class ArchivePageTest
{
	@Test
	public void localStudyWithItsSourceAndThePeersAnswer() throws Exception
	{
		// nanoTime keeps the study UID and the PID unique, so the qf_PAID filter matches only this
		// row.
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
			// PNAME Page^Archive is shown as "Page, Archive", followed by New, the modality and
			// the PID.
			assertTrue(page, page.contains("<td>Page, Archive</td><td>New</td><td>CT</td><td>" + pid + "</td>"));
			// The source cell of a study held locally names this server, archtest.
			assertTrue(page, page.contains("<td>archtest</td></tr>"));
			assertTrue(page, page.contains("All studies found."));
			// cWriteFor=yes returns the text a peer reads: a completeness line, then one
			// &-separated line per study. Its values are URL-encoded (^ as %5E), and SYUI holds
			// the study UID.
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

	@Test
	public void aPeersRowsReadAsTheSourceThatSelectsThem() throws Exception
	{
		// the peer, an archive server below this one: its part of the topology and its answer
		String peer = "peer" + System.nanoTime();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// One handler answers both kinds of call. Paths under /dotcom/ get a remote configuration
		// that names the peer as self with Archive = yes; any other path gets a complete answer
		// with one row.
		server.createContext("/", exchange -> {
			byte[] answer = (exchange.getRequestURI().getPath().startsWith("/dotcom/")
				? "DotcomRemoteConfig {\n\tSelfId = " + peer + "\n\t" + peer + " mellevex.dotcom.DotcomDevice {\n\t\tSettings {\n"
					+ "\t\t\tArchive = yes\n\t\t}\n\t}\n}\n"
				: "&ISCOMPLETE=true\n&PANM=Peer%5EPat&SYUI=2.25.1\n").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		// The device file under DICOM_VAR/devices gives the peer's URL, using the port the
		// HttpServer was given.
		File cfg = new File(IMEnvBase.getEnv("DICOM_VAR") + "/devices/" + peer + ".cfg");
		cfg.getParentFile().mkdirs();
		Files.writeString(cfg.toPath(), "URL=http://127.0.0.1:" + server.getAddress().getPort() + "\n");
		try {
			// CHILD puts the peer below this server in the topology, so the archive page asks it
			// too.
			DotcomPageTest.topology("archtest", "CHILD=" + peer + "\n");
			// qf_RSRC with "@peer" selects rows by their source, and the peer's row comes back
			// showing that same source.
			String page = Pages.get("/archive/index.jsp?cFields=PANM%0ARSRC&qf_RSRC=" + URLEncoder.encode("\"@" + peer + "\"", StandardCharsets.UTF_8));
			assertTrue(page, page.contains("<td>Peer, Pat</td><td>@" + peer + "</td>"));
		} finally {
			server.stop(0);
			cfg.delete();
			DotcomPageTest.noTopology();
		}
	}
}
