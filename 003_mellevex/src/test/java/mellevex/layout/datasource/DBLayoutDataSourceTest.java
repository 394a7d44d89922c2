package mellevex.layout.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutRoot;
import mellevex.layout.OperatingMode;

/** A layout shown for the records of one main record; a record read, set and saved. */
public class DBLayoutDataSourceTest
{
	static String insert(Statement st, String sql) throws Exception
	{
		st.executeUpdate(sql, Statement.RETURN_GENERATED_KEYS);
		ResultSet keys = st.getGeneratedKeys();
		keys.next();
		return keys.getString(1);
	}

	@Test
	public void orderFormShowsTheOrderWithItsPatientAndAttachmentsOnceSaved() throws Exception
	{
		Statement st = IMEnv.getDB().createStatement();
		String patient = insert(st, "INSERT INTO " + IMEnvBase.getEnv("SCHEDULERPATIENTTBL") + " (PATNAME) VALUES ('Layout^Test')");
		String order = insert(st, "INSERT INTO " + DBLayoutFactory.orderTable + " (PATIENTID, ORDERSTATUS) VALUES (" + patient + ", 10)");
		try {
			LayoutRoot form = LayoutRoot.load("schOrder");
			String saved = form.getHtml("", OperatingMode.EDITING,
					new DBLayoutDataSource(new IMSession(null), "schOrder", null, null, order), null);
			assertTrue(saved, saved.contains("Patient name</SPAN> Layout, Test"));
			assertTrue(saved, saved.contains("/scheduler/browseupload.jsp?type=order&id=" + order + "&"));
			String created = form.getHtml("", OperatingMode.EDITING, DBLayoutFactory.getDefaultDBLDS(new IMSession(null), "schOrder"), null);
			assertTrue(created, created.contains("<!--non-visible...-->"));
			assertFalse(created, created.contains("browseupload"));
		} finally {
			st.executeUpdate("DELETE FROM " + DBLayoutFactory.orderTable + " WHERE ORDERID=" + order);
			st.executeUpdate("DELETE FROM " + IMEnvBase.getEnv("SCHEDULERPATIENTTBL") + " WHERE PATIENTID=" + patient);
		}
	}

	@Test
	public void recordIsInsertedThenReadWithItsChildrenAndUpdated() throws Exception
	{
		String id = String.valueOf(100000 + (int)(System.nanoTime() % 800000));
		Statement st = IMEnv.getDB().createStatement();
		try {
			DBLayoutDataSource created = DBLayoutFactory.getDefaultDBLDS(new IMSession(null), "doctype");
			DBLDSRecord rec = created.getEntry().getRootRecord();
			assertTrue(rec.isNew());
			rec.setValue("DTUI", id);
			rec.setValue("DTNA", "Layout test " + id);
			rec.saveToDB(created);
			assertEquals(id, rec.m_rowID.get(0));
			st.executeUpdate("INSERT INTO " + IMEnvBase.getEnv("DOCTYPEGROUPTBL") + " (DTUI, DGNA) VALUES (" + id + ", 'nurses')");

			DBLayoutDataSource read = new DBLayoutDataSource(new IMSession(null), "doctype", null, null, id);
			rec = read.getEntry().getRootRecord();
			assertEquals("Layout test " + id, read.getValue("DTNA"));
			assertEquals("nurses", read.getValue("DGNA"));
			rec.setValue("DTBE", "changed");
			rec.saveToDB(read);
			assertEquals("Layout test " + id, rec.getOldValue("DTNA", null));
			assertEquals("changed", new DBLayoutDataSource(new IMSession(null), "doctype", null, null, id).getValue("DTBE"));
		} finally {
			st.executeUpdate("DELETE FROM " + IMEnvBase.getEnv("DOCTYPEGROUPTBL") + " WHERE DTUI=" + id);
			st.executeUpdate("DELETE FROM " + IMEnvBase.getEnv("DOCTYPETBL") + " WHERE DTUI=" + id);
		}
	}
}
