/*
 * Runs DefaultDoctypeValidator on a doctype data source built from a test session, capturing its
 * output with the Page writer. check() saves the record only when the validator passes. Before
 * each test the ids flagged DTAD=yes are recorded, and doctype m_id is inserted with two identical
 * nurses group rows. After it those rows are deleted and the recorded flags restored. The tests
 * cover missing values in HTML and text form, DBIterator closing its rows, a duplicate name, and
 * warnings that block saving until confirmed.
 */
package mellevex.layout.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import javax.servlet.jsp.JspWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutRoot;
import mellevex.layout.datasource.DBLDSRecord;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.tables.TableParamsTest;

/** The document-type form checked before saving, against the document types in MariaDB. */
public class DefaultDoctypeValidatorTest
{
	/** a page's writer that keeps what is printed */
	public static class Page extends JspWriter
	{
		public final StringWriter text = new StringWriter();
		/**
		 * A zero buffer with no autoflush. Every print overload turns its value into a String and
		 * ends in print(String), which appends to text.
		 */
		public Page() { super(0, false); }
		public void write(char[] c, int off, int len) { text.write(c, off, len); }
		public void newLine() { text.write("\n"); }
		public void print(boolean b) { print(String.valueOf(b)); }
		public void print(char c) { print(String.valueOf(c)); }
		public void print(int i) { print(String.valueOf(i)); }
		public void print(long l) { print(String.valueOf(l)); }
		public void print(float f) { print(String.valueOf(f)); }
		public void print(double d) { print(String.valueOf(d)); }
		public void print(char[] s) { print(new String(s)); }
		/**
		 * String.valueOf writes a null String as the text null instead of failing.
		 */
		public void print(String s) { text.write(String.valueOf(s)); }
		public void print(Object o) { print(String.valueOf(o)); }
		public void println() { newLine(); }
		public void println(boolean x) { print(x); newLine(); }
		public void println(char x) { print(x); newLine(); }
		public void println(int x) { print(x); newLine(); }
		public void println(long x) { print(x); newLine(); }
		public void println(float x) { print(x); newLine(); }
		public void println(double x) { print(x); newLine(); }
		public void println(char[] x) { print(x); newLine(); }
		public void println(String x) { print(x); newLine(); }
		public void println(Object x) { print(x); newLine(); }
		/**
		 * Nothing is buffered outside text, so clearing, flushing and closing have nothing to do.
		 */
		public void clear() { }
		public void clearBuffer() { }
		public void flush() { }
		public void close() { }
		public int getRemaining() { return 0; }
	}

	static final String DOCTYPE = IMEnvBase.getEnv("DOCTYPETBL");
	/**
	 * The id comes from nanoTime, and m_id + 1 is used for the duplicate test's new entry.
	 */
	int m_id = 200000 + (int)(System.nanoTime() % 700000);
	String m_defaults;
	Statement m_st;

	@Before
	public void aDocumentTypeWithTwiceTheSameGroup() throws Exception
	{
		m_st = IMEnv.getDB().createStatement();
		m_defaults = flagged("DTAD");
		m_st.executeUpdate("INSERT INTO " + DOCTYPE + " (DTUI, DTNA) VALUES (" + m_id + ", 'Scan " + m_id + "')");
		m_st.executeUpdate("INSERT INTO " + IMEnvBase.getEnv("DOCTYPEGROUPTBL") + " (DTUI, DGNA) VALUES (" + m_id + ", 'nurses'), ("
				+ m_id + ", 'nurses')");
	}

	@After
	public void removeThem() throws Exception
	{
		m_st.executeUpdate("DELETE FROM " + IMEnvBase.getEnv("DOCTYPEGROUPTBL") + " WHERE DTUI=" + m_id);
		m_st.executeUpdate("DELETE FROM " + DOCTYPE + " WHERE DTUI IN (" + m_id + "," + (m_id + 1) + ")");
		// Restores DTAD on the types that had it, since a successful save clears the flag
		// elsewhere.
		m_st.executeUpdate("UPDATE " + DOCTYPE + " SET DTAD='yes' WHERE DTUI IN (" + m_defaults + ")");
	}

	/** the document types whose flag is yes, as "id,id,..." */
	String flagged(String flag) throws Exception
	{
		ResultSet rs = m_st.executeQuery("SELECT DTUI FROM " + DOCTYPE + " WHERE " + flag + "='yes' ORDER BY DTUI");
		// The leading -1 keeps the IN list in removeThem valid when no row is flagged; ids 3 and 7
		// would give -1,3,7.
		StringBuilder ids = new StringBuilder("-1");
		while (rs.next())
			ids.append(',').append(rs.getString(1));
		return ids.toString();
	}

	/** the form of the document type (null: a new one) sent with these parameters, checked, saved if it may be; what the page shows */
	static String check(String id, String[][] values, boolean[] mayBeSaved, String... params) throws Exception
	{
		// The parameters are name/value pairs for the session. Replacing out sends everything the
		// validator prints into page.
		IMSession ses = TableParamsTest.session(params);
		Page page = new Page();
		ses.out = page;
		DBLayoutDataSource ds = new DBLayoutDataSource(ses, "doctype", null, null, id);
		DBLDSRecord rec = ds.getEntry().getRootRecord();
		for (String[] v : values)
			rec.setValue(v[0], v[1]);
		DefaultDoctypeValidator v = new DefaultDoctypeValidator();
		v.init(ds, LayoutRoot.load("doctype"));
		// A one-element array carries the validator's result back to the caller.
		mayBeSaved[0] = v.check(null, null);
		if (mayBeSaved[0])
			rec.saveToDB(ds);
		return page.text.toString();
	}

	@Test
	public void missingValuesAreErrorsInBothForms() throws Exception
	{
		boolean[] ok = new boolean[1];
		String page = check(null, new String[][] { { "DTBE", "no name" } }, ok, "cBack", "/imadmin/doctypes.jsp");
		assertFalse(ok[0]);
		assertTrue(page, page.contains("Errors"));
		// Both messages appear in field order, each ending in <BR> and a newline.
		assertTrue(page, page.contains("The field \"Document type ID\" must not be empty.<BR>\nThe field \"Document type\" must not be empty.<BR>"));
		assertTrue(page, page.contains("<A href=\"/imadmin/doctypes.jsp\">"));
		page = check(null, new String[0][], ok, "cBack", "/imadmin/doctypes.jsp?qf_DTNA=\"Scan'\"");
		// The quote and apostrophe in cBack are HTML-escaped in the back link.
		assertTrue(page, page.contains("<A href=\"/imadmin/doctypes.jsp?qf_DTNA=&quot;Scan&#39;&quot;\">"));
		// Inside another link's cBack the same URL is encoded twice, so % becomes %25.
		assertTrue(page, page.contains("&cBack=%252Fimadmin%252Fdoctypes.jsp%253Fqf_DTNA%253D%2522Scan%2527%2522&"));
		page = check(null, new String[0][], ok, "cDisplayType", "TextOnly");
		// TextOnly replaces the HTML with #Result lines and plain messages between the start and
		// end markers.
		assertEquals("#Result=VALIDATEERRORS\n#ValidateErrors=\nThe field \"Document type ID\" must not be empty.\n"
				+ "The field \"Document type\" must not be empty.\n#ValidateErrorsEnd\n", page);
	}

	@Test
	public void theIteratorClosesItsRows() throws Exception
	{
		Properties scan = new Properties();
		scan.setProperty("DTUI", "" + m_id);
		assertEquals(0, TableParamsTest.openStatements(() -> {
			// One iterator is read to its end and another is closed unread; neither may leave a
			// statement open.
			DBIterator it = new DBIterator(new String[] { DOCTYPE }, scan);
			assertTrue(it.next() && ("Scan " + m_id).equals(it.getValue("DTNA")) && !it.next());
			new DBIterator(new String[] { DOCTYPE }, scan).close();
			return null;
		}));
	}

	@Test
	public void duplicateNameIsAnErrorAndNothingChanges() throws Exception
	{
		boolean[] ok = new boolean[1];
		// An existing type named General makes the name a duplicate. The test checks that the DTAD
		// flags and the new id stay untouched.
		String page = check(null, new String[][] { { "DTUI", "" + (m_id + 1) }, { "DTNA", "General" }, { "DTAD", "yes" } }, ok);
		assertFalse(ok[0]);
		assertTrue(page, page.contains("There is another document type with the same Document type (General)"));
		assertTrue(page, page.contains("<A HREF=\"/imadmin/doctypes.jsp?cOp=Edit&cDTUI=0\">Edit this document type instead</A>"));
		assertEquals(m_defaults, flagged("DTAD"));
		ResultSet rs = m_st.executeQuery("SELECT count(*) FROM " + DOCTYPE + " WHERE DTUI=" + (m_id + 1));
		rs.next();
		assertEquals(0, rs.getInt(1));
	}

	@Test
	public void warningsWaitForConfirmationThenSavingClearsTheOtherFlags() throws Exception
	{
		boolean[] ok = new boolean[1];
		String[][] values = { { "DTAD", "yes" } };
		String page = check("" + m_id, values, ok);
		assertFalse(ok[0]);
		// The two identical nurses rows from setup raise this warning and block the save.
		assertTrue(page, page.contains("2 or more records defined for the nurses group, this may cause confusion.<BR>"));
		// The page offers the same request again with cIgnoreWarns=true.
		assertTrue(page, page.contains("&cIgnoreWarns=true\">"));
		assertEquals("#Result=VALIDATEWARNINGS\n#ValidateWarnings=\n2 or more records defined for the nurses group, this may cause confusion.\n"
				+ "#ValidateWarningsEnd\n", check("" + m_id, values, ok, "cDisplayType", "TextOnly"));
		assertEquals(m_defaults, flagged("DTAD"));

		// Confirmed, the check prints nothing and saves. Afterwards m_id is the only type flagged
		// DTAD.
		assertEquals("", check("" + m_id, values, ok, "cIgnoreWarns", "true"));
		assertTrue(ok[0]);
		assertEquals("-1," + m_id, flagged("DTAD"));
	}
}
