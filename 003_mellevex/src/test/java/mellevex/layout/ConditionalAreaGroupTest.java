/*
 * Checks ConditionalAreaGroup visibility by parsing a one-element layout with cag() and asking
 * isVisible for a given operating mode and data source. Source is a stub whose flags and field
 * values each test sets. Other tests use StudyDataSource, default DB data sources, or sessions
 * from TableParamsTest built from request parameters. The profile test writes a profile file and
 * session rows and removes them in finally. The last test expects parsing to throw IMException for
 * conditions that are incomplete or do not fit the layout type.
 */
package mellevex.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.sql.Statement;
import java.util.Properties;

import org.junit.Test;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.DBLDSRecord;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.NotifyDataSource;
import mellevex.layout.datasource.ReportPartDataSource;
import mellevex.layout.datasource.StudyDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.tables.TableParamsTest;
import mellevex.util.Helper;

/** Each kind of condition of a ConditionalAreaGroup, met (visible) and not (hidden). */
public class ConditionalAreaGroupTest
{
	/** data of a report part or notification, field values by colid */
	static class Source extends LayoutDataSource implements ReportPartDataSource, NotifyDataSource
	{
		/**
		 * All flags start false, so each test turns on only the case it checks.
		 */
		boolean main, addendum, external, fin, showReport;
		/**
		 * Field values keyed by the field id of the pointer; getValue yields null for a field that
		 * is not set.
		 */
		Properties values = new Properties();

		Source(IMSession session)
		{
			m_session = session;
		}

		public String getValue(FieldPointer fp) { return values.getProperty(fp.m_sfieldID); }
		public boolean isMain() { return main; }
		public boolean isAddendum() { return addendum; }
		public boolean isExternal() { return external; }
		public boolean isFinal() { return fin; }
		public boolean showReport() { return showReport; }
	}

	/** the conditional area of a layout of that type, read with these attributes */
	static ConditionalAreaGroup cag(String layoutType, String attributes) throws IMException
	{
		// The attributes are wrapped in a conditionalareagroup with id c, inside a layout of the
		// given type. Read errors surface here as IMException.
		LayoutRoot root = new LayoutRoot();
		root.parseXML("", new BufferedReader(new StringReader("<layout type=\"" + layoutType + "\">\n"
				+ "<conditionalareagroup id=\"c\" " + attributes + "/>\n</layout>")));
		return (ConditionalAreaGroup)root.getDescendant("c");
	}

	static boolean visible(String layoutType, String attributes, OperatingMode mode, LayoutDataSource ds) throws IMException
	{
		return cag(layoutType, attributes).isVisible(mode, ds);
	}

	static boolean visible(String layoutType, String attributes, LayoutDataSource ds) throws IMException
	{
		// EDITING is the mode used when a test does not name one.
		return visible(layoutType, attributes, OperatingMode.EDITING, ds);
	}

	/** a fieldcheck of the field, taken as of that VR, with the filter */
	static boolean fieldCheck(String fieldid, String vr, String filter, LayoutDataSource ds) throws IMException
	{
		// The filter goes into an XML attribute, so it is HTML-encoded; the quotes in a filter
		// such as "MR" would otherwise end the attribute.
		return visible("report", "condition=\"fieldcheck\" fieldid=\"" + fieldid + "\" fieldvr=\"" + vr + "\" filterstr=\""
			+ Helper.htmlEncode(filter) + "\"", ds);
	}

	@Test
	public void reportPartKindConditions() throws Exception
	{
		Source ds = new Source(new IMSession(null));
		ds.addendum = true;
		// Only addendum is set, so the main-report and external checks fail.
		assertFalse(visible("reportPart", "condition=\"isMainReport\"", ds));
		assertTrue(visible("reportPart", "condition=\"isAddendum\"", ds));
		assertFalse(visible("reportPart", "condition=\"isExternal\"", ds));
		// A hidden area renders as this HTML comment instead of its content.
		assertEquals("<!--non-visible...-->", cag("reportPart", "condition=\"isMainReport\"").getHtml("", OperatingMode.EDITING, ds, null));
	}

	@Test
	public void finalConditions() throws Exception
	{
		Source ds = new Source(new IMSession(null));
		ds.fin = true;
		assertTrue(visible("report", "condition=\"isfinal\"", ds));
		assertFalse(visible("report", "condition=\"isnotfinal\"", ds));
	}

	@Test
	public void viewerConditionsByModeOrIntegratedPage() throws Exception
	{
		Source plain = new Source(TableParamsTest.session());
		// The cIntegrated request parameter marks an integrated page.
		Source integrated = new Source(TableParamsTest.session("cIntegrated", "true"));
		assertFalse(visible("report", "condition=\"isinviewer\"", plain));
		// VIEWEREDITING meets isinviewer even without an integrated page, and the integrated page
		// meets it in EDITING.
		assertTrue(visible("report", "condition=\"isinviewer\"", OperatingMode.VIEWEREDITING, plain));
		assertTrue(visible("patientFolder", "condition=\"isinviewer\"", integrated));
		assertTrue(visible("report", "condition=\"isnotinviewer\"", plain));
		assertFalse(visible("report", "condition=\"isnotinviewer\"", integrated));
	}

	@Test
	public void attachmentConditionFollowsTheRequest() throws Exception
	{
		// With no hasAttachment parameter the condition holds; only an explicit false hides the
		// area.
		assertTrue(visible("report", "condition=\"hasAttachment\"", new Source(TableParamsTest.session())));
		assertFalse(visible("report", "condition=\"hasAttachment\"", new Source(TableParamsTest.session("hasAttachment", "false"))));
	}

	@Test
	public void modeConditions() throws Exception
	{
		Source ds = new Source(new IMSession(null));
		assertTrue(visible("report", "condition=\"isbatchapproving\"", OperatingMode.BATCHAPPROVING, ds));
		assertFalse(visible("report", "condition=\"isbatchapproving\"", ds));
		assertFalse(visible("report", "condition=\"isnotbatchapproving\"", OperatingMode.BATCHAPPROVING, ds));
		assertTrue(visible("report", "condition=\"isfaxing\"", OperatingMode.FAXFRIENDLY, ds));
		assertFalse(visible("report", "condition=\"isnotfaxing\"", OperatingMode.FAXFRIENDLY, ds));
		// the layout editor shows every area
		assertTrue(visible("report", "condition=\"isfaxing\"", OperatingMode.XMLEDITING, ds));
	}

	@Test
	public void studyEditConditions() throws Exception
	{
		// With the third argument true the source is an order creation; with false it is a study
		// edit, as the assertions show.
		StudyDataSource creation = new StudyDataSource(new IMSession(null), null, true, false);
		assertTrue(visible("pacsStudyEdit", "condition=\"isordercreation\"", creation));
		assertFalse(visible("pacsStudyEdit", "condition=\"isorderedit\"", creation));
		assertTrue(visible("pacsStudyEdit", "condition=\"isnotorderedit\"", creation));
		assertFalse(visible("pacsStudyEdit", "condition=\"isstudyedit\"", creation));
		assertTrue(visible("pacsStudyEdit", "condition=\"isstudyedit\"", new StudyDataSource(new IMSession(null), null, false, false)));
	}

	@Test
	public void localOrRemoteStudy() throws Exception
	{
		// A DB-backed data source counts as a local study, and the stub counts as remote.
		DBLayoutDataSource local = DBLayoutFactory.getDefaultDBLDS(new IMSession(null), "pacsStudy");
		Source remote = new Source(new IMSession(null));
		assertTrue(visible("pacsStudy", "condition=\"isLocalStudy\"", local));
		assertFalse(visible("pacsStudy", "condition=\"isLocalStudy\"", remote));
		assertTrue(visible("pacsStudy", "condition=\"isRemoteStudy\"", remote));
	}

	@Test
	public void showReportCondition() throws Exception
	{
		Source ds = new Source(new IMSession(null));
		assertFalse(visible("notify", "condition=\"showreport\"", ds));
		ds.showReport = true;
		assertTrue(visible("notify", "condition=\"showreport\"", ds));
	}

	@Test
	public void fieldCheckMatchesTheFilterWithFieldsSubstituted() throws Exception
	{
		Source ds = new Source(new IMSession(null));
		ds.values.setProperty("0HNA", "Chest X-ray");
		ds.values.setProperty("0DNA", "Chest");
		assertTrue(visible("report", "condition=\"fieldcheck\" fieldid=\"0HNA\" filterstr=\"Chest*\"", ds));
		assertFalse(visible("report", "condition=\"fieldcheck\" fieldid=\"0HNA\" filterstr=\"Knee*\"", ds));
		// $$0DNA$$ is replaced by the value Chest, giving the filter "Chest X-ray", which matches
		// 0HNA exactly.
		assertTrue(visible("report", "condition=\"fieldcheck\" fieldid=\"0HNA\" filterstr=\"$$0DNA$$ X-ray\"", ds));
		// a code field: an element of several values, a search, a negated choice, a filter with a leading ";"
		ds.values.setProperty("MODY", "CT\\MR");
		// CT\MR holds two values separated by a backslash, and "MR" matches the second.
		assertTrue(fieldCheck("MODY", "CS", "\"MR\"", ds));
		assertTrue(fieldCheck("MODY", "CS", "<searchfilter^>\"ct\"</searchfilter>", ds));
		// The negated choice of CT or US fails because CT is among the values.
		assertFalse(fieldCheck("MODY", "CS", "!\"CT\";\"US\"", ds));
		assertTrue(fieldCheck("MODY", "CS", ";\"CT\"", ds));
		// numbers and dates match the ranges and periods of their filters
		ds.values.setProperty("0ZST", "-80");
		ds.values.setProperty("0ZSS", "20250310090000");
		// -80 lies in the open range up to -50 but outside -50 to 0.
		assertTrue(fieldCheck("0ZST", "IS", ":-50", ds));
		assertFalse(fieldCheck("0ZST", "IS", "-50:0", ds));
		// The DT value lies between the period's two bounds; a period starting the following day
		// excludes it.
		assertTrue(fieldCheck("0ZSS", "DT", "()(20250301)(20250315)", ds));
		assertFalse(fieldCheck("0ZSS", "DT", "()(20250311)()", ds));
	}

	@Test
	public void fieldCheckOfTheGreatestNumberOfTheRecords() throws Exception
	{
		DBLayoutDataSource ds = DBLayoutFactory.getDefaultDBLDS(new IMSession(null), "doctype");
		String rules = IMEnvBase.getEnv("DOCTYPEGROUPTBL");
		// Two rule records with DGID 9 and 10 are added to the entry, so MAX over them gives 10
		// and MIN gives 9.
		for (String id : new String[] { "9", "10" }) {
			DBLDSRecord rule = new DBLDSRecord(rules, ds.getEntry());
			rule.setValue("DGID", id);
			ds.getEntry().getRecords(rules).add(rule);
		}
		assertTrue(visible("doctype", "condition=\"fieldcheck\" fieldid=\"MAX(" + rules + ".DGID)\" filterstr=\"10\"", ds));
		assertTrue(visible("doctype", "condition=\"fieldcheck\" fieldid=\"MIN(" + rules + ".DGID)\" filterstr=\"9\"", ds));
	}

	@Test
	public void profileCheckReadsTheUsersProfile() throws Exception
	{
		// nanoTime keeps the user, its profile directory and its session id apart from other runs.
		String user = "cagtest" + System.nanoTime();
		File profile = new File(IMEnvBase.getEnv("USERS_DATA") + "/" + user + "/" + IMEnvBase.getEnv("PROFILE_FILE"));
		profile.getParentFile().mkdirs();
		// Viewer\Layout below names a section and a key, while a bare Language is found in
		// General, as the assertions show.
		Helper.writeTextFile(profile.getPath(), "[General]\nLanguage=de\n[Viewer]\nLayout=2x2\n");
		Statement st = IMEnv.getDB().createStatement();
		// The access row and the session row tie the sessionid cookie to the user, whose profile
		// the condition then reads.
		st.executeUpdate("INSERT INTO " + IMEnvBase.getEnv("ACCESSTBL") + " (ID) VALUES ('" + user + "')");
		st.executeUpdate("INSERT INTO " + IMEnvBase.getEnv("SESSIONTBL") + " (SID, USERID) VALUES ('" + user + "', '" + user + "')");
		try {
			IMSession session = new IMSession(null);
			session.COOKIE.setProperty("sessionid", user);
			Source ds = new Source(session);
			assertTrue(visible("report", "condition=\"profilecheck\" fieldid=\"Viewer\\Layout\" filterstr=\"2x2\"", ds));
			assertTrue(visible("report", "condition=\"profilecheck\" fieldid=\"Language\" filterstr=\"de\"", ds));
			assertFalse(visible("report", "condition=\"profilecheck\" fieldid=\"Language\" filterstr=\"en\"", ds));
			// the session's statement and the profile are closed again
			assertEquals(0, TableParamsTest.openStatements(() -> ConditionalAreaGroup.getProfileValue(session, "General", "Language")));
			// /proc/self/fd lists this process's open files; none may resolve to the profile after
			// reading.
			for (File fd : new File("/proc/self/fd").listFiles())
				assertFalse(fd.getCanonicalPath().equals(profile.getCanonicalPath()));
		} finally {
			// The rows and the profile directory are removed even when an assertion fails.
			st.executeUpdate("DELETE FROM " + IMEnvBase.getEnv("SESSIONTBL") + " WHERE SID='" + user + "'");
			st.executeUpdate("DELETE FROM " + IMEnvBase.getEnv("ACCESSTBL") + " WHERE ID='" + user + "'");
			Helper.removeDirectoryRecursively(profile.getParent());
		}
	}

	@Test
	public void rightsCheckAnyRightOrInversed() throws Exception
	{
		IMSession session = new IMSession(null);
		// The user holds rights B and S. AS shares S and passes, A alone fails, and !A inverts
		// that failure.
		session.regRights = "BS";
		Source ds = new Source(session);
		assertTrue(visible("report", "condition=\"rightscheck\" filterstr=\"AS\"", ds));
		assertFalse(visible("report", "condition=\"rightscheck\" filterstr=\"A\"", ds));
		assertTrue(visible("report", "condition=\"rightscheck\" filterstr=\"!A\"", ds));
	}

	@Test
	public void typeIsTheLayoutsSubtype() throws Exception
	{
		Source ds = new Source(new IMSession(null));
		// The condition names a layout type after Type_Is_ and holds only when it matches the
		// layout read.
		assertTrue(visible("schOrder.CheckIn", "condition=\"Type_Is_schOrder.CheckIn\"", ds));
		assertFalse(visible("schOrder.CheckIn", "condition=\"Type_Is_schOrder.Cancel\"", ds));
	}

	@Test
	public void conditionsAreCheckedWhenRead() throws Exception
	{
		for (String bad : new String[] { "", "condition=\"fieldcheck\" filterstr=\"x\"", "condition=\"isfinal\"" }) {
			try {
				// Reaching fail means the bad attributes were accepted while reading.
				cag("reportPart.external", bad);
				fail("accepted " + bad);
			} catch (IMException e) {
				// a condition is missing, lacks its field, or has no meaning in the layout
			}
		}
	}
}
