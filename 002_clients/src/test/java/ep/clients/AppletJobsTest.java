/*
 * Runs each applet end to end through AppletHost.main, passing its parameters as "name=value"
 * arguments, and then checks what it left behind. It checks the redirect printed after
 * "showDocument _self ", the files stored in the server's upload folder, zip entry names and the
 * text of result panels. The server starts once for the class on a temporary copy of the sample
 * data, and its URL is read from its own stdout line. start() resets the shared stdout buffer and
 * @After empties the upload folder, so each test only sees its own output and uploads. GUI steps
 * go to the event thread, and outcomes are polled with waitUntil.
 */
package ep.clients;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import applethost.AppletHost;
import clientsserver.ClientsServer;

// Each applet runs its job in the applet host stand-in against the clients-server stand-in on a
// loopback port, scanning with the scanner stand-in's library and sample pages. The host and the
// server report on stdout (showDocument, stored uploads), which is read here. Needs a display
// (CI runs it under Xvfb).
public class AppletJobsTest {
	/**
	 * Collects all stdout; start() clears it, so waitFor and the contains checks only match lines
	 * of the current applet run.
	 */
	static final ByteArrayOutputStream s_out = new ByteArrayOutputStream();
	/**
	 * Holds page1.jpg and page2.jpg; the tests compare stored uploads with these files by bytes or
	 * by size.
	 */
	static final File FEEDER = new File("../stubs/scanner/sample/feeder");
	/**
	 * Used as a prefix that paths such as "upload" are appended to directly.
	 */
	static String s_url;
	static File s_upload;

	/**
	 * One folder for the whole class, removed after the last test.
	 */
	@ClassRule
	public static TemporaryFolder s_tmp = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		// Comes first so that a headless run skips the class before stdout is redirected or the
		// server started.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// Autoflush makes each printed line reach the buffer at once, where the polling loops can
		// see it.
		System.setOut(new PrintStream(s_out, true));
		File data = s_tmp.newFolder("data");
		new File(data, "files").mkdir();
		// files/archive.zip here is what the downloader tests fetch as s_url +
		// "files/archive.zip".
		for (String name : new String[] { "doctypes.txt", "demographics.txt", "files/archive.zip" })
			Files.copy(new File("../stubs/clients-server/sample", name).toPath(), new File(data, name).toPath());
		s_upload = new File(data, "upload");
		ClientsServer.main(new String[] { "0", data.getPath(), "../stubs/scanner/target/libscanner.so" });
		String line = waitFor("clients-server on ");
		// waitFor returns the text after "clients-server on "; the URL is its first word.
		s_url = line.substring(0, line.indexOf(' '));
		// Set once for the JVM, so every later Scanner test gets the same feeder folder.
		System.setProperty("scanner.feeder", FEEDER.getPath());
	}

	@After
	public void clear() {
		// Stored files are deleted so that counts such as list().length == 2 and listFiles()[0]
		// start from an empty folder.
		closeWindows();
		for (File f : s_upload.listFiles())
			f.delete();
	}

	static void closeWindows() {
		for (Window w : Window.getWindows())
			w.dispose();
	}

	@Test
	public void scannerFastModeUploadsEachPageThenRedirects() throws Exception {
		start(Scanner.class, "scanmode=fast", "dllurl=" + s_url + "driver", "UploadURL=" + s_url + "upload", "redirectAtEnd=true",
			"redirURL=" + s_url + "done?x=1", "id=7");
		// The redirect is waited for first; the stored pages are compared only after it has
		// appeared.
		assertEquals(s_url + "done?x=1", waitFor("showDocument _self "));
		// Byte equality shows fast mode stores each feeder page unchanged, named by its index.
		assertArrayEquals(bytes(new File(FEEDER, "page1.jpg")), bytes(new File(s_upload, "eRadScanTest_0.jpg")));
		assertArrayEquals(bytes(new File(FEEDER, "page2.jpg")), bytes(new File(s_upload, "eRadScanTest_1.jpg")));
		// the page goes as the file part only, not also as a field holding its local path
		assertFalse(s_out.toString().contains("userfile="));
	}

	@Test
	public void scannerSourceAndDefaultsModesEndOnTheClosePage() throws Exception {
		// Both modes share one test; start() closes the previous window and clears the buffer, so
		// the second waitFor cannot match the first mode's line.
		for (String mode : new String[] { "source", "defaults" }) {
			start(Scanner.class, "scanmode=" + mode, "dllurl=" + s_url + "driver", "redirectAtEnd=true",
				"closeURL=" + s_url + "close?m=" + mode);
			assertEquals(s_url + "close?m=" + mode, waitFor("showDocument _self "));
		}
	}

	// edit a page, name the document (the name is taken: choose another), Done uploads and redirects
	@Test
	public void scannerNormalModeEditsNamesAndUploads() throws Exception {
		// A stored letter.jpg makes "letter" a taken name, so the dialog is answered a second time
		// with "letter2".
		Files.write(new File(s_upload, "letter.jpg").toPath(), new byte[1]);
		final Scanner scanner = start(Scanner.class, "scanmode=normal", "dllurl=" + s_url + "driver",
			"UploadURL=" + s_url + "upload", "doctypeURL=" + s_url + "doctypes", "demogURL=" + s_url + "demographics",
			"checkexistURL=" + s_url + "checkexist?id=7", "nameNeeded=yes", "ModalityList=XC", "redirectAtEnd=true",
			"redirURL=" + s_url + "done");
		// Commands are sent only once the pages are loaded and the buttons are enabled.
		waitUntil(() -> scanner.m_images != null && !scanner.m_noButtons);
		command(scanner, "command_rotate90");
		command(scanner, "command_done");
		for (String name : new String[] { "letter", "letter2" }) {
			// Looked up again each round, because find only returns a dialog that is showing.
			final FilenameDialog dlg = waitUntil(() -> find(null, FilenameDialog.class));
			SwingUtilities.invokeAndWait(() -> {
				dlg.m_filenameField.setText(name);
				// Fires the field's action listeners as pressing Enter would.
				dlg.m_filenameField.postActionEvent();
			});
		}
		assertEquals(s_url + "done", waitFor("showDocument _self "));
		// A 90 degree turn swaps the sides, so the stored width must equal the feeder page's
		// height.
		assertEquals(ImageIO.read(new File(FEEDER, "page1.jpg")).getHeight(),
			ImageIO.read(new File(s_upload, "letter2.jpg")).getWidth());
		assertTrue(s_out.toString().contains("savename=letter2.jpg"));
		assertTrue(s_out.toString().contains("cDocType=Report"));
	}

	// test mode loads the pages left in tmpdir; the default doctype is an Image one, edited in its property dialog
	@Test
	public void scannerTestModeUploadsTheDefaultImageDoctypeWithItsProperties() throws Exception {
		// %0A is an encoded line feed between XC and CR. The scheduled time 101500 is kept, while
		// the dialog below replaces the date.
		final Scanner scanner = startTestMode("UploadURL=" + s_url + "upload",
			"ImageUploadURL=" + s_url + "upload?image", "doctypeURL=" + s_url + "doctypes", "cDoctypeDefault=Photo",
			"ModalityList=XC%0ACR", "cScheduledDate=20240315", "cScheduledTime=101500", "PACSorder=true",
			"redirectAtEnd=true", "closeURL=" + s_url + "close?x=1");
		command(scanner, "command_props");
		final PropertyDialog dlg = waitUntil(() -> find(null, PropertyDialog.class));
		SwingUtilities.invokeAndWait(() -> {
			find(dlg, JComboBox.class).setSelectedItem("CR");
			// month0 2 is March, so the study date sent becomes 20240322.
			find(dlg, JCalendarField.class).setValue(2024, 2, 22);
			dlg.m_okButton.doClick();
		});
		command(scanner, "command_done");
		// The redirect keeps the close URL's own query and appends "&cIsImage=yes".
		assertEquals(s_url + "close?x=1&cIsImage=yes", waitFor("showDocument _self "));
		String log = s_out.toString();
		// The number of split pieces minus one counts the matches: both pages are posted to the
		// image URL. The backslashes escape the regex "?".
		assertEquals(2, log.split("POST /upload\\?image").length - 1);
		for (String field : new String[] { "cIsImage=true", "cModality=CR", "cStudyDate=20240322", "cStudyTime=101500",
			"cDocType=Photo" })
			assertTrue(field, log.contains(field));
	}

	// OK with hour 25 is refused; the dialog closed then leaves the default study time
	@Test
	public void scannerTestModeKeepsThePropertiesOfARefusedDialog() throws Exception {
		final Scanner scanner = startTestMode("doctypeURL=" + s_url + "doctypes", "cDoctypeDefault=Photo",
			"cScheduledTime=101500");
		command(scanner, "command_props");
		final PropertyDialog dlg = waitUntil(() -> find(null, PropertyDialog.class));
		SwingUtilities.invokeAndWait(() -> {
			((JTextField) find(dlg, JCalendarField.class).getParent().getComponent(3)).setText("25");
			dlg.m_okButton.doClick();
			// Hides the dialog after the refused OK, as closing it would.
			dlg.setVisible(false);
		});
		// the dialog's caller goes on once the event of the close is done
		SwingUtilities.invokeAndWait(() -> { });
		assertFalse(dlg.isOK());
		// The refused values are dropped, so the study time stays at cScheduledTime.
		assertEquals("101500", scanner.m_studyTime);
	}

	// Save, Scan More, Save: the second upload sends page 1 and page 2 again
	@Test
	public void scannerTestModeSavesTwiceEachPageOnce() throws Exception {
		saveScanMoreSave(startTestMode("UploadURL=" + s_url + "upload", "saveButton=yes"), null);
		// The second save's names get the "1_" prefix; the TreeSet sorts the names so the check
		// does not depend on listing order.
		assertEquals("[1_eRadScanTest_0.jpg, 1_eRadScanTest_1.jpg, eRadScanTest_0.jpg, eRadScanTest_1.jpg]",
			new java.util.TreeSet<String>(java.util.Arrays.asList(s_upload.list())).toString());
	}

	// a letter saved after a photo goes to UploadURL without the photo's image fields
	@Test
	public void scannerTestModeLetterAfterPhotoIsNoImage() throws Exception {
		// Switching to the Report doctype between the saves makes the second pair go out without
		// image fields.
		saveScanMoreSave(startTestMode("UploadURL=" + s_url + "upload", "ImageUploadURL=" + s_url + "upload?image",
			"doctypeURL=" + s_url + "doctypes", "cDoctypeDefault=Photo", "ModalityList=XC", "saveButton=yes"), "DOCUMENT_TYPES_Report");
		String[] posts = s_out.toString().split("POST ");
		// Five pieces are the text before the first "POST " plus four posts. The first two must be
		// image posts, and the last two must not be both.
		assertEquals(5, posts.length);
		for (int i = 1; i < 5; i++)
			assertEquals(posts[i], i < 3, posts[i].startsWith("/upload?image") && posts[i].contains("cIsImage=true"));
	}

	static Scanner startTestMode(String... params) throws Exception {
		String tmp = System.getProperty("java.io.tmpdir");
		// Copies over any leftovers in tmpdir, so every run starts from the same two pages.
		for (int i = 0; i < 2; i++)
			Files.copy(new File(FEEDER, "page" + (i + 1) + ".jpg").toPath(), new File(tmp, "eRadScanTest_" + i + ".jpg").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		String[] args = new String[params.length + 1];
		args[0] = "scanmode=test";
		System.arraycopy(params, 0, args, 1, params.length);
		final Scanner scanner = start(Scanner.class, args);
		waitUntil(() -> scanner.m_images != null && !scanner.m_noButtons);
		return scanner;
	}

	// saves the pages, scans them again, gives the command between (if any), saves again
	static void saveScanMoreSave(final Scanner scanner, String between) throws Exception {
		command(scanner, "command_save");
		// The first save counts as done when two files are stored and the pages are cleared.
		waitUntil(() -> s_upload.list().length == 2 && scanner.m_images == null);
		command(scanner, "command_scan");
		waitUntil(() -> scanner.m_images != null && !scanner.m_noButtons);
		if (between != null)
			command(scanner, between);
		command(scanner, "command_save");
		// Four files means the second save added two more.
		waitUntil(() -> s_upload.list().length == 4 && scanner.m_images == null);
	}

	@Test
	public void studyUploaderZipsDicomdirAndTheListedFiles() throws Exception {
		File study = study();
		start(StudyUploader.class, "studydir=" + study, "uploadurl=" + s_url + "upload", "redirecturl=" + s_url + "next?x=1",
			"context=c1", "filenames=" + URLEncoder.encode("images/im1\nIMAGES/IM2", "UTF-8"), "studyuids=1.2%3B1.3",
			"targethub=Zürich");
		assertEquals(s_url + "next?x=1&cContext=c1", waitFor("showDocument _self "));
		// The upload folder was emptied, so the only stored file is this zip; its names come out
		// upper case and without IM3.
		assertEquals("[DICOMDIR, IMAGES/IM1, IMAGES/IM2]", entries(s_upload.listFiles()[0]).toString());
		assertTrue(s_out.toString().contains("cTargetHUB=Zürich"));
	}

	// a listed folder cannot be zipped: the applet shows the error
	@Test
	public void studyUploaderShowsAFailedCompression() throws Exception {
		// IMAGES is a folder, which the zip step cannot take as a file.
		start(StudyUploader.class, "studydir=" + study(), "uploadurl=" + s_url + "upload", "filenames=IMAGES");
		assertEquals("ERROR", result());
	}

	@Test
	public void fileUploaderSendsADicomdirOrTheChosenFilesZipped() throws Exception {
		File study = study();
		File images = new File(study, "IMAGES");
		File[][] choices = { { new File(study, "DICOMDIR") }, { new File(images, "IM1"), new File(images, "IM2") } };
		// %s is replaced by the stored name taken from the actual redirect. cStudydir is the
		// encoded study folder for DICOMDIR, or the IMAGES folder plus cFilesOnly=true for single
		// files.
		String[] redirects = { "&cTempName=DICOMDIR&cStudydir=" + URLEncoder.encode(study.getPath(), "UTF-8"),
			"&cTempName=%s&cStudydir=" + URLEncoder.encode(images.getPath(), "UTF-8") + "&cFilesOnly=true" };
		for (int i = 0; i < 2; i++) {
			FileUploader uploader = start(FileUploader.class, "uploadurl=" + s_url + "upload",
				"uploadurlfiles=" + s_url + "upload", "redirecturl=" + s_url + "study?x=1");
			// invokeLater leaves the test thread free to find and approve the chooser that the
			// applet opens.
			SwingUtilities.invokeLater(() -> uploader.actionPerformed(null));
			choose(choices[i]);
			String redirect = waitFor("showDocument _self ");
			// The offset 10 is the length of "cTempName=".
			String stored = redirect.substring(redirect.indexOf("cTempName=") + 10, redirect.indexOf("&cStudydir"));
			assertEquals(s_url + "study?x=1" + redirects[i].replace("%s", stored), redirect);
			if (i == 1)
				assertEquals("[IM1, IM2]", entries(new File(s_upload, stored)).toString());
		}
	}

	@Test
	public void fileDownloaderSavesOrExtractsThenCallsBack() throws Exception {
		File target = s_tmp.newFolder("download");
		new File(target, "extracted").mkdir();
		for (String mode : new String[] { "SAVE", "EXTRACT" }) {
			FileDownloader downloader = start(FileDownloader.class, "fileurl=" + s_url + "files/archive.zip",
				"filename=archive.zip", "mode=" + mode, "donecallback=downloaded");
			command(downloader, "start");
			choose(new File(target, "SAVE".equals(mode) ? "saved.zip" : "extracted"));
			// The done callback "downloaded" is shown as a javascript: URL.
			assertEquals("javascript:downloaded()", waitFor("showDocument _self "));
		}
		// Entry order follows the sample archive: study/a.txt comes before b.txt.
		assertEquals("[study/a.txt, b.txt]", entries(new File(target, "saved.zip")).toString());
		assertTrue(new File(target, "extracted/study/a.txt").isFile());
	}

	// the file cannot be moved to the chosen name (no such folder): no "Saved"
	@Test
	public void fileDownloaderShowsAFailedSave() throws Exception {
		command(start(FileDownloader.class, "fileurl=" + s_url + "files/archive.zip", "filename=archive.zip", "mode=SAVE"), "start");
		// The parent folder "none" does not exist.
		choose(new File(s_tmp.getRoot(), "none/saved.zip"));
		assertEquals("ERROR", result());
	}

	// the file selection is canceled while the download still waits for the server
	@Test
	public void fileDownloaderCanceledDuringTheDownloadOffersRestart() throws Exception {
		// Listens with a backlog of one but is never read from, so the download keeps waiting
		// while the chooser is canceled.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			command(start(FileDownloader.class, "fileurl=http://127.0.0.1:" + silent.getLocalPort() + "/a.zip", "mode=SAVE"),
				"start");
			final JFileChooser chooser = waitUntil(() -> find(null, JFileChooser.class));
			SwingUtilities.invokeAndWait(() -> chooser.cancelSelection());
			assertEquals("Canceled", result());
		}
	}

	// an entry named ../up.txt is not written beside the chosen folder: the extraction fails
	@Test
	public void fileDownloaderExtractsNothingOutsideTheChosenFolder() throws Exception {
		File target = s_tmp.newFolder();
		new File(target, "x").mkdir();
		// Written into the server's files folder next to archive.zip; both entries are empty, and
		// the first one points one level up.
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(new File(s_upload, "../files/up.zip")))) {
			zos.putNextEntry(new ZipEntry("../up.txt"));
			zos.putNextEntry(new ZipEntry("in.txt"));
		}
		command(start(FileDownloader.class, "fileurl=" + s_url + "files/up.zip", "filename=up.zip", "mode=EXTRACT"), "start");
		choose(new File(target, "x"));
		assertEquals("Extracting up.zip FAILED", result());
		assertFalse(new File(target, "up.txt").exists());
		// The refused entry does not stop the later in.txt from being extracted.
		assertTrue(new File(target, "x/in.txt").isFile());
	}

	static <T> T start(Class<T> applet, String... params) throws Exception {
		// Closes the windows and clears the buffer before launching, so that find and waitFor only
		// see this applet.
		closeWindows();
		s_out.reset();
		String[] args = new String[params.length + 1];
		args[0] = applet.getName();
		System.arraycopy(params, 0, args, 1, params.length);
		AppletHost.main(args);
		// Polls until a showing component of the applet's class exists, then returns it so tests
		// can reach its fields.
		return waitUntil(() -> find(null, applet));
	}

	static void command(final ActionListener applet, String command) {
		// Runs on the event thread and returns at once; callers wait for results by polling.
		SwingUtilities.invokeLater(() -> applet.actionPerformed(new ActionEvent(applet, 0, command)));
	}

	// approves the shown file chooser with these files
	static void choose(File... files) throws Exception {
		final JFileChooser chooser = waitUntil(() -> find(null, JFileChooser.class));
		SwingUtilities.invokeAndWait(() -> {
			// Multi-selection choosers get all files; the others get only the first file.
			if (chooser.isMultiSelectionEnabled())
				chooser.setSelectedFiles(files);
			else
				chooser.setSelectedFile(files[0]);
			chooser.approveSelection();
		});
	}

	// a showing component of this type under root, or in any window if root is null
	static <T> T find(Component root, Class<T> type) {
		// With no root, every showing window is searched depth first, and the first match wins.
		if (root == null) {
			for (Window w : Window.getWindows()) {
				T found = w.isShowing() ? find(w, type) : null;
				if (found != null)
					return found;
			}
			return null;
		}
		if (type.isInstance(root) && root.isShowing())
			return type.cast(root);
		// Non-container components have no children and end the search on their branch.
		for (Component c : root instanceof Container ? ((Container) root).getComponents() : new Component[0]) {
			T found = find(c, type);
			if (found != null)
				return found;
		}
		return null;
	}

	// the text of the shown result panel
	static String result() throws Exception {
		// The message is the first component of the panel's m_content.
		return ((JLabel) waitUntil(() -> find(null, ResultPanel.class)).m_content.getComponent(0)).getText();
	}

	static <T> T waitUntil(Callable<T> condition) throws Exception {
		// 300 tries 100 ms apart give about 30 seconds.
		for (int i = 0; i < 300; i++) {
			T result = condition.call();
			// Both null and Boolean.FALSE mean "not yet", so one loop serves lookups and boolean
			// conditions alike.
			if (result != null && !Boolean.FALSE.equals(result))
				return result;
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	// the rest of the first stdout line since the last start that begins with prefix
	static String waitFor(String prefix) throws Exception {
		return waitUntil(() -> {
			// trim drops a trailing "\r" that a line ending of "\r\n" leaves after the split on
			// "\n".
			for (String line : s_out.toString().split("\n"))
				if (line.startsWith(prefix))
					return line.substring(prefix.length()).trim();
			return null;
		});
	}

	static File study() throws Exception {
		File study = s_tmp.newFolder();
		new File(study, "IMAGES").mkdir();
		// Each file holds its own name. IM3 exists so the tests can show that only the listed
		// files are zipped.
		for (String name : new String[] { "DICOMDIR", "IMAGES/IM1", "IMAGES/IM2", "IMAGES/IM3" })
			Files.write(new File(study, name).toPath(), name.getBytes(StandardCharsets.US_ASCII));
		return study;
	}

	static List<String> entries(File zip) throws Exception {
		List<String> names = new ArrayList<String>();
		try (ZipFile zf = new ZipFile(zip)) {
			// Names are returned in the zip's entry order, which the string comparisons rely on.
			for (ZipEntry e : java.util.Collections.list(zf.entries()))
				names.add(e.getName());
		}
		return names;
	}

	static byte[] bytes(File file) throws Exception {
		return Files.readAllBytes(file.toPath());
	}
}
