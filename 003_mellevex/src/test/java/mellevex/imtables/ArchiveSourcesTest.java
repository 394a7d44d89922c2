/*
 * Starts a local DICOM archive process with a temporary configuration and registers it as a QR_P
 * device in the target and device-service tables. It stores two generated DICOM files in that
 * archive and inserts two studies on this server. Then it runs ArchivesResult over both and checks
 * the merged, sorted rows and isComplete, with and without a QR_LIMIT. The helpers pick free
 * ports, build DICOM files from dump text with dump2dcm, and read an ArchivesResult into
 * space-joined strings. A second test checks that collectWithoutDotcomConfig leaves no statement
 * open.
 */
package mellevex.imtables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import mellevex.dotcom.DotcomPageTest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.tables.TableParams;
import mellevex.tables.TableParamsTest;
import mellevex.util.Helper;

import org.junit.Test;

/**
 * The archive search over the sources of this server's topology: its own studies (an enterprise archive) and
 * a DICOM archive (Debian's Orthanc) asked with a C-FIND; their rows merged, unique and sorted, within the limits.
 */
public class ArchiveSourcesTest
{
	/**
	 * Port 0 lets the system choose a free port. The socket is closed on return, so the port is
	 * only likely, not certain, to still be free when it is used.
	 */
	static int freePort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** A DICOM file of the study in dir, made with dump2dcm. */
	static File dicom(File dir, String study, String name, String modality) throws Exception
	{
		File dump = new File(dir, study + ".dump");
		// The dump lines set the SOP class and instance UID, study date, modality, patient name,
		// patient ID, study UID and series UID. The patient ID is P followed by the study UID.
		Files.writeString(dump.toPath(), "(0008,0016) UI =SecondaryCaptureImageStorage\n(0008,0018) UI [" + study + ".1]\n"
			+ "(0008,0020) DA [20240315]\n(0008,0060) CS [" + modality + "]\n(0010,0010) PN [" + name + "]\n"
			+ "(0010,0020) LO [P" + study + "]\n(0020,000d) UI [" + study + "]\n(0020,000e) UI [" + study + ".2]\n");
		File dcm = new File(dir, study + ".dcm");
		// Any exit code other than 0 fails the test here, before anything is stored.
		assertEquals(0, new ProcessBuilder("dump2dcm", "-g", dump.getPath(), dcm.getPath()).start().waitFor());
		return dcm;
	}

	static List<String> rows(ArchivesResult r, String... colIDs)
	{
		List<String> rows = new ArrayList<String>();
		// Reads the result to its end and closes it, so each ArchivesResult can be read only once.
		while (r.next()) {
			String row = "";
			for (String colID : colIDs)
				row += (row.length() > 0 ? " " : "") + r.getValue(colID);
			rows.add(row);
		}
		r.close();
		return rows;
	}

	@Test
	public void ownStudiesAndADicomArchiveMergedWithinTheLimits() throws Exception
	{
		File dir = Files.createTempDirectory("orthanc").toFile();
		String base = "2.25." + System.nanoTime(), device = "qrtest" + System.currentTimeMillis();
		int port = freePort();
		// Storage and index both go under dir/db, so everything is removed with dir. Find and
		// store are allowed for any caller, and the HTTP port is another free port.
		Files.writeString(new File(dir, "orthanc.json").toPath(), "{ \"StorageDirectory\": \"" + dir + "/db\", \"IndexDirectory\": \""
			+ dir + "/db\", \"DicomAet\": \"TESTARCH\", \"DicomPort\": " + port + ", \"HttpPort\": " + freePort()
			+ ", \"DicomAlwaysAllowFind\": true, \"DicomAlwaysAllowStore\": true, \"Plugins\": [] }");
		Process scp = new ProcessBuilder("Orthanc", new File(dir, "orthanc.json").getPath()).redirectErrorStream(true)
			.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// The target row ties the AE title TESTARCH to the archive's host and DICOM port. Together
		// with the QR_P row below, this makes the device a source the archive search queries.
		PreparedStatement stmt = IMEnv.getDB().prepareStatement("insert into " + IMEnvBase.getEnv("TARGETTBL")
			+ " (ID, AE, HOST, PORT) values (?, 'TESTARCH', '127.0.0.1', ?)");
		stmt.setString(1, device);
		stmt.setInt(2, port);
		stmt.executeUpdate();
		IMEnv.getDB().createStatement().executeUpdate("insert into " + IMEnvBase.getEnv("DEVSERVTBL")
			+ " (DEVICE, SERVICE) values ('" + device + "', 'QR_P')");
		// this server holds the first study too, and one of its own
		IMEnv.getDB().createStatement().executeUpdate("insert into " + IMEnvBase.getEnv("STUDYTBL")
			+ " (STYIUID, SRCSTUDY, STYDATE, PNAME, PID, MODALITY, NUMOFOBJ) values ('" + base + ".1', '" + base + ".1', '20240315', 'Doe^John', 'P"
			+ base + ".1', 'MR', 1), ('" + base + ".3', '" + base + ".3', '20240316', 'Moe^Ann', 'P" + base + ".3', 'CT', 4)");
		File limits = new File(IMEnvBase.getEnv("DICOM_VAR") + "/devices/" + device + ".cfg");
		try {
			// Waits up to 100 tries of 100 ms each for the archive to accept connections; if it
			// never does, storescu is run anyway.
			for (int i = 0; i < 100; i++)
				try (Socket s = new Socket("127.0.0.1", port)) {
					break;
				} catch (Exception e) {
					Thread.sleep(100);
				}
			// Stores base.1 (Doe^John, also held locally) and base.2 (Roe^Jane, held only by the
			// archive).
			assertEquals(0, new ProcessBuilder("storescu", "-aec", "TESTARCH", "127.0.0.1", "" + port,
				dicom(dir, base + ".1", "Doe^John", "MR").getPath(), dicom(dir, base + ".2", "Roe^Jane", "US").getPath())
				.start().waitFor());
			DotcomPageTest.topology("archtest", "NO_DELETE=true\nArchive=no\n");

			TableParams tp = new TableParams();
			tp.setFields(new String[] { "PANM", "MODY", "NOBJ", "RSRC" });
			tp.setSort(new String[] { "a_PANM" });
			Properties filters = new Properties();
			// The PID pattern "P" + base + "*" matches the patients of all three studies and none
			// from other runs.
			filters.setProperty("PAID", "\"P" + base + "*\"");
			filters.setProperty("DATE", "()(20240301)()"); // asked as the range 20240301-
			tp.setFilters(filters);
			ArchivesFieldManager fm = new ArchivesFieldManager(ArchivesFieldManager.MODE.EP_ARCHIVES,
				ArchivesFieldManager.ISSUER.LOCAL);
			ArchivesResult result = new ArchivesResult(fm, tp, null, true);
			// Doe^John appears once, though both places hold the study, with this server as its
			// source. Roe^Jane comes from the device, shown as device@archtest. The rows are
			// sorted by name.
			assertEquals(List.of("Doe^John MR 1 archtest", "Moe^Ann CT 4 archtest", "Roe^Jane US 1 " + device + "@archtest"),
				rows(result, "PANM", "MODY", "NOBJ", "RSRC"));
			assertTrue(result.isComplete());

			// The device holds two matching studies, more than QR_LIMIT=1 allows, and the new
			// result is not complete.
			Files.writeString(limits.toPath(), "QR_LIMIT=1\n");
			tp.setResultID(null);
			assertFalse(new ArchivesResult(fm, tp, null, true).isComplete());
		} finally {
			// The archive process is stopped before its directory is removed below.
			scp.destroy();
			DotcomPageTest.noTopology();
			limits.delete();
			Helper.removeDirectoryRecursively(dir.getPath());
			// The like pattern removes both inserted studies by their PID prefix.
			IMEnv.getDB().createStatement().executeUpdate("delete from " + IMEnvBase.getEnv("STUDYTBL") + " where PID like 'P" + base + "%'");
			for (String sql : new String[] { "delete from " + IMEnvBase.getEnv("TARGETTBL") + " where ID=?",
					"delete from " + IMEnvBase.getEnv("DEVSERVTBL") + " where DEVICE=?" }) {
				stmt = IMEnv.getDB().prepareStatement(sql);
				stmt.setString(1, device);
				stmt.executeUpdate();
			}
		}
	}

	@Test
	public void withoutATopologyTheDevicesAreAskedAndTheirQueriesClosed() throws Exception
	{
		TableParams tp = new TableParams();
		tp.setFields(new String[] { "PANM", "RSRC" });
		ArchivesResult result = new ArchivesResult(new ArchivesFieldManager(ArchivesFieldManager.MODE.QR_ARCHIVES,
			ArchivesFieldManager.ISSUER.LOCAL), tp, null, true);
		// No topology is set up in this test; no statement may be left open after the collect.
		assertEquals(0, TableParamsTest.openStatements(() -> result.collectWithoutDotcomConfig()));
	}
}
