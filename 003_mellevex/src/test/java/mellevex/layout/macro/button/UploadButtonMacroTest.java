/*
 * Tests UploadButtonMacro on a schOrder layout. Before each test an order row is inserted and its
 * generated id kept. After it, the user's document type grants, the order and its attachment
 * directory are removed. macro() parses one macro from its attributes, html() renders it for the
 * order under a given user id and mode, and attach() creates empty files in the order's attachment
 * directory. The tests cover required properties, the generic list filtered by document type
 * grants and by mode, and a single named attachment.
 */
package mellevex.layout.macro.button;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.AttachmentManager;
import mellevex.layout.LayoutRoot;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.tables.TableParamsTest;
import mellevex.util.Helper;

/** The scan and upload buttons and the attachments of an order. */
public class UploadButtonMacroTest
{
	Statement m_st;
	String m_order;
	/**
	 * JUnit 4 creates a new instance for each test, so every test gets its own user name.
	 */
	String m_user = "ubm" + System.nanoTime();

	@Before
	public void anOrder() throws Exception
	{
		m_st = IMEnv.getDB().createStatement();
		// The generated key is the new order's ORDERID, which every path and query below uses.
		m_st.executeUpdate("INSERT INTO " + DBLayoutFactory.orderTable + " (ORDERSTATUS) VALUES (10)", Statement.RETURN_GENERATED_KEYS);
		ResultSet keys = m_st.getGeneratedKeys();
		keys.next();
		m_order = keys.getString(1);
	}

	@After
	public void removeIt() throws Exception
	{
		// Grants made by a test are found by the user name in DUNA.
		m_st.executeUpdate("DELETE FROM " + IMEnvBase.getEnv("DOCTYPEUSERTBL") + " WHERE DUNA='" + m_user + "'");
		m_st.executeUpdate("DELETE FROM " + DBLayoutFactory.orderTable + " WHERE ORDERID=" + m_order);
		Helper.removeDirectoryRecursively(AttachmentManager.getDirRoot() + "/order/" + m_order);
	}

	static UploadButtonMacro macro(String attributes) throws IMException
	{
		LayoutRoot root = new LayoutRoot();
		root.parseXML("", new BufferedReader(new StringReader("<layout type=\"schOrder\">\n"
				+ "<uploadbuttonmacro id=\"u\" " + attributes + "/>\n</layout>")));
		return (UploadButtonMacro)root.getDescendant("u");
	}

	/** the macro's HTML for the order, seen by the user */
	String html(String attributes, OperatingMode mode, String user) throws IMException
	{
		IMSession ses = TableParamsTest.session();
		ses.regID = user;
		// The data source is loaded on this test's order id.
		return macro(attributes).getHtml("", mode, new DBLayoutDataSource(ses, "schOrder", null, null, m_order), null);
	}

	File attach(String name) throws Exception
	{
		// The parent is created because the order's attachment directory does not exist until a
		// file is attached.
		File f = new File(AttachmentManager.makeFileName("order", m_order, name));
		f.getParentFile().mkdirs();
		f.createNewFile();
		return f;
	}

	@Test
	public void eachRequiredPropertyIsChecked() throws Exception
	{
		// Each pair is a set of attributes with one property missing or wrong, and the part of the
		// message expected for it.
		String[][] wrong = {
			{ "scantype=\"order\" generic=\"yes\"", "\"printtype\" missing" },
			{ "printtype=\"fax\" scantype=\"order\" generic=\"yes\"", "Illegal value of property \"printtype\": \"fax\"" },
			{ "printtype=\"client\" generic=\"yes\"", "\"scantype\" missing" },
			{ "printtype=\"client\" scantype=\"order\" source=\"scan\"", "\"scanname\" missing" },
			{ "printtype=\"client\" scantype=\"order\" scanname=\"referral\"", "\"source\" missing" } };
		for (String[] w : wrong) {
			try {
				macro(w[0]);
				fail(w[0]);
			} catch (IMException e) {
				assertTrue(e.getMessage(), e.getMessage().contains(w[1]));
			}
		}
		// &amp; is an XML-escaped ampersand, so printtype reads client&server, which is accepted.
		macro("printtype=\"client&amp;server\" scantype=\"order\" scanname=\"referral.jpg\" source=\"scan\"");
	}

	@Test
	public void genericListShowsWhatTheUserMaySee() throws Exception
	{
		attach("generic/referral.jpg");
		attach("generic/consent.pdf");
		// .doctypes maps an attachment's file name to a document type name; here consent.pdf gets
		// Consent.
		Files.write(new File(AttachmentManager.makeFileName("order", m_order, "generic/.doctypes")).toPath(), "consent.pdf=Consent\n".getBytes());
		// Grants m_user the Consent type at the SCHEDULERORDER location.
		m_st.executeUpdate("INSERT INTO " + IMEnvBase.getEnv("DOCTYPEUSERTBL") + " (DTUI, DUNA, DULO) "
				+ "SELECT DTUI, '" + m_user + "', 'SCHEDULERORDER' FROM " + IMEnvBase.getEnv("DOCTYPETBL") + " WHERE DTNA='Consent'");
		String attrs = "printtype=\"server\" scantype=\"order\" generic=\"yes\" targettype=\"pdf\"";

		// A user without the grant sees referral.jpg, which has no type, but not consent.pdf. In
		// EDITING the scan, upload, print and delete links appear.
		String other = html(attrs, OperatingMode.EDITING, "someoneelse");
		assertTrue(other, other.contains("/scheduler/scan.jsp?type=order&id=" + m_order + "&cScanmode=normal&settings=Hide&cDoctypeDefault="));
		assertFalse(other, other.contains("scanAsJPG"));
		assertTrue(other, other.contains("/scheduler/browseupload.jsp?type=order&id=" + m_order + "&cGeneric=yes"));
		assertTrue(other, other.contains("<td>referral.jpg<BR>"));
		assertTrue(other, other.contains("/scheduler/printServer.jsp?cPrintURL="));
		assertTrue(other, other.contains("/scheduler/delattachment.jsp?type=order&id=" + m_order + "&cFileName=order%2F" + m_order + "%2Fgeneric%2Freferral.jpg"));
		assertFalse(other, other.contains("consent.pdf"));

		// In FAXFRIENDLY the granted user sees consent.pdf with a printPdf link but none of the
		// editing links.
		String allowed = html(attrs, OperatingMode.FAXFRIENDLY, m_user);
		assertTrue(allowed, allowed.contains("<td>consent.pdf<BR>"));
		assertTrue(allowed, allowed.contains("/scheduler/printPdf.jsp?cFileName=" + Helper.URLEncode(AttachmentManager.getDirRoot() + "/order/" + m_order + "/generic/consent.pdf")));
		assertFalse(allowed, allowed.contains("scan.jsp") || allowed.contains("browseupload") || allowed.contains("delattachment"));
	}

	@Test
	public void singleAttachmentFallsBackToJpgAndIsRefusedByItsDoctype() throws Exception
	{
		// scanname has no extension, so the macro must find the file under a name it derives
		// itself.
		String attrs = "printtype=\"client\" scantype=\"order\" scanname=\"referral\" source=\"upload\"";
		String none = html(attrs, OperatingMode.EDITING, m_user);
		assertTrue(none, none.contains("<td>Not uploaded&nbsp;&nbsp;</td>"));
		// the indent before the part is written once, before its table
		String indented = macro(attrs).getHtml("\t\t", OperatingMode.EDITING, new DBLayoutDataSource(TableParamsTest.session(), "schOrder", null, null, m_order), null);
		assertTrue(indented, indented.startsWith("\t\t<table") && indented.lastIndexOf('\t') == 1);

		// With referral.jpg present, the links name that file though scanname is just referral.
		File jpg = attach("referral.jpg");
		String shown = html(attrs, OperatingMode.EDITING, m_user);
		assertTrue(shown, shown.contains("/cases/showattachment.jsp?type=order&id=" + m_order + "&name=referral.jpg"));
		assertTrue(shown, shown.contains("/scheduler/printStatic.jsp?cFileName=order%2F" + m_order + "%2Freferral.jpg&cPrintType=client"));
		assertTrue(shown, shown.contains("/scheduler/delattachment.jsp?type=order&id=" + m_order + "&name=referral.jpg"));

		// The file is renamed to plain referral and given the Consent type; this grant has an
		// empty DULO.
		jpg.renameTo(new File(jpg.getParentFile(), "referral"));
		Files.write(new File(jpg.getParentFile(), ".doctypes").toPath(), "referral=Consent\n".getBytes());
		m_st.executeUpdate("INSERT INTO " + IMEnvBase.getEnv("DOCTYPEUSERTBL") + " (DTUI, DUNA, DULO) "
				+ "SELECT DTUI, '" + m_user + "', '' FROM " + IMEnvBase.getEnv("DOCTYPETBL") + " WHERE DTNA='Consent'");
		String allowed = html(attrs, OperatingMode.EDITING, m_user);
		assertTrue(allowed, allowed.contains("/cases/showattachment.jsp?type=order&id=" + m_order + "&name=referral"));
		// A user without the grant gets the refusal text instead of links.
		String refused = html(attrs, OperatingMode.EDITING, "someoneelse");
		assertTrue(refused, refused.contains("<td>Not accessible for this user&nbsp;&nbsp;</td>"));
	}
}
