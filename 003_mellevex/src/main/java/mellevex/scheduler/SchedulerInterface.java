package mellevex.scheduler;

import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.DBLDSRecord;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDescriptor;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The scheduler's links between its records, and its log (SCHEDULERLOGTBL): a log row tells
 * what happened (0LAC, 0LIN) to which record (0LTA kind, 0LRI id, 0LLP its patient or name,
 * 0LSD an order's scheduled start), when (0LED), by whom (0LUI) on which server (0LLS).
 */
public class SchedulerInterface
{
    public static void makeLogFieldsFromPatient(IMSession ses, String id, Properties logData, DBLayoutDataSource ds)
    {
        makeLogFields("Patient", id, ds.getValue("0NAM"), logData);
    }

    public static void makeLogFieldsFromOrder(IMSession ses, String id, Properties logData, DBLayoutDataSource ds)
    {
        // The patient whose 0PID is the order's 0ZPI. Without a 0ZPI the entry is new, 0NAM is
        // null, and no 0LLP is written.
        DBLayoutDataSource patient = new DBLayoutDataSource(ses, null, IMEnvBase.getEnv("SCHEDULERPATIENTTBL"), "0PID", ds.getValue("0ZPI"));
        makeLogFields("Order", id, patient.getValue("0NAM"), logData);
        // 0LSD is written only for an order with a scheduled start.
        if (ds.getValue("0ZSS") != null)
            logData.setProperty("0LSD", ds.getValue("0ZSS"));
    }

    public static void makeLogFieldsFromDevice(IMSession ses, String id, Properties logData, DBLayoutDataSource ds)
    {
        makeLogFields("Device", id, ds.getValue("0DNA"), logData);
    }

    public static void makeLogFieldsFromProcedure(IMSession ses, String id, Properties logData, DBLayoutDataSource ds)
    {
        makeLogFields("Procedure", id, ds.getValue("0HNA"), logData);
    }

    public static void makeLogFieldsFromFacility(IMSession ses, String id, Properties logData, DBLayoutDataSource ds)
    {
        makeLogFields("Facility", id, ds.getValue("0FNA"), logData);
    }

    public static void makeLogFieldsFromReferrer(IMSession ses, String id, Properties logData, DBLayoutDataSource ds)
    {
        makeLogFields("Referrer", id, ds.getValue("0XNA"), logData);
    }

    public static void makeLogFieldsFromInsurer(IMSession ses, String id, Properties logData, DBLayoutDataSource ds)
    {
        makeLogFields("Insurer", id, ds.getValue("0INA"), logData);
    }

    public static void makeLogFieldsFromICD9(IMSession ses, String id, Properties logData, DBLayoutDataSource ds)
    {
        makeLogFields("ICD9", id, ds.getValue("09CO"), logData);
    }

    private static void makeLogFields(String kind, String id, String label, Properties logData)
    {
        // Properties rejects null values, so id must not be null.
        logData.setProperty("0LTA", kind);
        logData.setProperty("0LRI", id);
        // Skipped when null for the same reason.
        if (label != null)
            logData.setProperty("0LLP", label);
    }

    /** Writes a log row of the fields (colid=value), stamped with the time, the user and this server. */
    public static void logIntoTable(IMSession ses, Properties logData)
    {
        // A null id gives a new entry; its root record is the single row to insert.
        DBLayoutDataSource ds = new DBLayoutDataSource(ses, null, IMEnvBase.getEnv("SCHEDULERLOGTBL"), null, null);
        DBLDSRecord row = ds.getEntry().getRootRecord();
        for (String colid : logData.stringPropertyNames())
            row.setValue(colid, logData.getProperty(colid));
        // Set after the caller's fields, so 0LED, 0LUI and 0LLS override the same colids in
        // logData.
        row.setValue("0LED", Helper.calcDayTimeStr(new GregorianCalendar()));
        if (ses.regID != null)
            row.setValue("0LUI", ses.regID);
        try {
            row.setValue("0LLS", DotcomConfig.selfId());
        } catch (Throwable t) {
            Helper.DEBUG("SchedulerInterface.logIntoTable", "no server id: " + t);
        }
        try {
            row.saveToDB(ds);
        } catch (SQLException e) {
            // Logged, not thrown, so a failed log row does not fail the caller's action.
            Helper.ERRORLOG("SchedulerInterface.logIntoTable", Helper.throwable2String(e));
        }
    }

    /** Adds to an order's data source the records the order refers to, as the order layout joins them. */
    public static void joinAll(DBLayoutDataSource ds)
    {
        // Tables already in ds keep their parent. Missing ones are added in schOrder's order.
        for (Map.Entry<String,String> e : LayoutDescriptor.getLD4LayoutType("schOrder").m_parents.entrySet())
            if (!ds.getAllTables().contains(e.getKey()))
                ds.addTable(e.getKey(), e.getValue());
    }

    /**
     * True if rows of the last table refer to the record of the first table whose idDb is id: the second
     * table holds idDb, each further table is joined by its own id field to the one before.
     */
    public static boolean isReferenced(String idDb, String id, List tables)
    {
        // Needs at least two tables, and idDb goes into the SQL as a column name. Tables [A,B,C]
        // give "A JOIN B USING (idDb) JOIN C USING (C's first id column)".
        StringBuilder sql = new StringBuilder("SELECT count(*) FROM " + tables.get(0) + " JOIN " + tables.get(1) + " USING (" + idDb + ")");
        for (int i = 2; i < tables.size(); i++)
            sql.append(" JOIN ").append(tables.get(i)).append(" USING (")
                .append(IMBaseFieldManager.staticGetDbName(IMBaseFieldManager.staticGetIDField((String)tables.get(i)).get(0))).append(")");
        sql.append(" WHERE ").append(idDb).append("=?");
        try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(sql.toString())) {
            // The id is bound as a parameter, not written into the SQL.
            stmt.setString(1, id);
            ResultSet rs = stmt.executeQuery();
            return rs.next() && rs.getInt(1) > 0;
        } catch (SQLException e) {
            throw new RuntimeException(sql + ": " + Helper.throwable2String(e));
        }
    }
}
