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
import java.util.Map;
import java.util.Properties;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.tables.Result;
import mellevex.tables.TableParams;
import mellevex.util.Helper;

import org.junit.Test;

/**
 * The sources of the archive search: their merge, and a DICOM archive (dcmtk's dcmqrscp) asked with a C-FIND.
 */
public class ArchiveSourcesTest
{
	/** a source of the given rows: SYUI, PANM pairs */
	static LimitedResult source(String name, int limit, String... rows)
	{
		return new LimitedResult(null, null, null, limit, name) {
			protected void fetch()
			{
				for (int i = 0; i < rows.length; i += 2) {
					Map<String, String> row = addRow();
					if (row == null)
						return;
					row.put("SYUI", rows[i]);
					row.put("PANM", rows[i + 1]);
				}
			}
		};
	}

	static List<String> rows(Result r, String... colIDs)
	{
		List<String> rows = new ArrayList<String>();
		while (r.next()) {
			String row = "";
			for (String colID : colIDs)
				row += (row.length() > 0 ? " " : "") + r.getValue(colID);
			rows.add(row);
		}
		return rows;
	}

	@Test
	public void mergeOfTwoSourcesIsUniqueSortedAndCompleteOnlyWithinTheLimits()
	{
		TableParams tp = new TableParams();
		tp.setSort(new String[] { "a_PANM" });
		String[] local = { "1.1", "Bb", "1.2", "Aa", "1.3", "Cc" };
		String[] qr = { "1.2", "Zz", "1.4", "Ab" };
		LimitedMergeResult merge = new LimitedMergeResult(
			new Result[] { source("srv", 2, local), source("pacs@srv", -1, qr) }, null, tp, new String[] { "SYUI" });
		assertEquals(List.of("1.2 Aa srv", "1.4 Ab pacs@srv", "1.1 Bb srv"), rows(merge, "SYUI", "PANM", "RSRC"));
		assertFalse(merge.isComplete());
		merge = new LimitedMergeResult(
			new Result[] { source("srv", 3, local), source("pacs@srv", 2, qr) }, null, tp, new String[] { "SYUI" });
		assertEquals(4, rows(merge, "SYUI").size());
		assertTrue(merge.isComplete());
	}

	static void dicom(File dir, String study, String name) throws Exception
	{
		File dump = new File(dir, study + ".dump");
		Files.writeString(dump.toPath(), "(0008,0016) UI =SecondaryCaptureImageStorage\n(0008,0018) UI [" + study + ".1]\n"
			+ "(0008,0020) DA [20240315]\n(0010,0010) PN [" + name + "]\n(0010,0020) LO [P" + study + "]\n"
			+ "(0020,000d) UI [" + study + "]\n(0020,000e) UI [" + study + ".2]\n");
		File dcm = new File(dir, "db/" + study + ".dcm");
		assertEquals(0, new ProcessBuilder("dump2dcm", "-g", dump.getPath(), dcm.getPath()).start().waitFor());
		assertEquals(0, new ProcessBuilder("dcmqridx", new File(dir, "db").getPath(), dcm.getPath()).start().waitFor());
	}

	@Test
	public void qrResultFindsTheStudiesOfADicomArchive() throws Exception
	{
		File dir = Files.createTempDirectory("qrscp").toFile();
		new File(dir, "db").mkdir();
		dicom(dir, "1.2.826.0.1.1", "Doe^John");
		dicom(dir, "1.2.826.0.1.2", "Roe^Jane");
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File cfg = new File(dir, "dcmqrscp.cfg");
		Files.writeString(cfg.toPath(), "NetworkTCPPort = " + port + "\nMaxPDUSize = 16384\nMaxAssociations = 4\n"
			+ "HostTable BEGIN\nHostTable END\nVendorTable BEGIN\nVendorTable END\n"
			+ "AETable BEGIN\nTESTARCH " + dir + "/db RW (10, 100mb) ANY\nAETable END\n");
		Process scp = new ProcessBuilder("dcmqrscp", "-c", cfg.getPath(), "" + port).redirectErrorStream(true)
			.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		String device = "qrtest" + System.currentTimeMillis();
		try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(
			"insert into " + IMEnvBase.getEnv("TARGETTBL") + " (ID, AE, HOST, PORT) values (?, 'TESTARCH', '127.0.0.1', ?)")) {
			stmt.setString(1, device);
			stmt.setInt(2, port);
			stmt.executeUpdate();
		}
		try {
			for (int i = 0; i < 50; i++)
				try (Socket s = new Socket("127.0.0.1", port)) {
					break;
				} catch (Exception e) {
					Thread.sleep(100);
				}
			TableParams tp = new TableParams();
			tp.setFields(new String[] { "PANM", "PAID", "DATE" });
			Properties filters = new Properties();
			filters.setProperty("PANM", "\"Doe*\"");
			filters.setProperty("DATE", "()(20240301)()"); // asked as the range 20240301-
			tp.setFilters(filters);
			QRResult qr = new QRResult(new ArchivesFieldManager(ArchivesFieldManager.MODE.QR_ARCHIVES,
				ArchivesFieldManager.ISSUER.LOCAL), tp, null, device, 10);
			qr.setCleanupOnClose(true);
			assertEquals(List.of("1.2.826.0.1.1 Doe^John P1.2.826.0.1.1 20240315"), rows(qr, "SYUI", "PANM", "PAID", "DATE"));
			assertTrue(qr.isComplete());
			qr.close();
		} finally {
			scp.destroy();
			Helper.removeDirectoryRecursively(dir.getPath());
			try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(
				"delete from " + IMEnvBase.getEnv("TARGETTBL") + " where ID=?")) {
				stmt.setString(1, device);
				stmt.executeUpdate();
			}
		}
	}
}
