/*
 * Maintains field descriptors keyed by colid and turns them into UI names, display text, filter
 * widgets and SQL filter clauses, handing the per-field work to the IMType chosen from each colid
 * and its VR. Static initializers run in textual order. They load table UI names and prefixes,
 * read table, auto-increment, ID and DBNAME metadata from Dctables and Dcfields, build
 * DEFAULTFIELDMANAGER straight from the database, and then add the calculated fields found as .exp
 * files. Later instances copy their descriptors from DEFAULTFIELDMANAGER, limited to the colids of
 * their m_tableNames, so descriptor objects are shared between managers. createFieldManager picks
 * a manager class for a page or table name, and getColidSet caches colids per table in
 * TABLEMAPCACHE, which calculated-field registration clears.
 */
package mellevex.imtables;

import mellevex.actions.UserList;
import mellevex.exception.IMException;
import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterDBSelect;
import mellevex.filters.IMFilterDate;
import mellevex.filters.IMFilterNumber;
import mellevex.filters.IMFilterPNString;
import mellevex.filters.IMFilterPersonName;
import mellevex.filters.IMFilterSearch;
import mellevex.filters.IMFilterSearchSelect;
import mellevex.filters.IMFilterSelect;
import mellevex.filters.IMFilterString;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.layout.datasource.LayoutDescriptor;
import mellevex.lists.ListDescriptor;
import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.tables.SQLFilter;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableProperties;
import mellevex.types.IMType;
import mellevex.types.enumeration.IMTypeEnum;
import mellevex.types.flag.IMTypeFlag;
import mellevex.util.FilterNames;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.LocalizedMessage;
import mellevex.util.Syslog;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

/**
 * Field manager holding the field descriptors of the database fields,
 * keyed by colid.
 * */
public class IMBaseFieldManager extends FieldManager implements SQLFilter {

	/**
	 * Colids starting with this prefix may be calculated fields; staticIsCalculated also requires
	 * the descriptor's VR to start with it.
	 */
	public static final String CALCULATED_FIELDS_PREFIX = "x";
	/**
	 * Calculated fields with this prefix get their UI name from fieldNames.rec under CASES_HOME in
	 * getDefaultLocalUiName, instead of from the fields table.
	 */
	public static final String EP_CALCULATED_FIELDS_PREFIX = "p";

	/**
	 * Maps a table name to its unmodifiable colid set. getColidSet fills it, and it is cleared per
	 * table when a calculated field is registered or removed; the synchronized map lets those
	 * removals run alongside readers.
	 */
	private static final Map<String, Set<String>> TABLEMAPCACHE = Collections
			.synchronizedMap(new HashMap<String, Set<String>>());
	/**
	 * Config file whose entries recRead merges over the built-in prefixes; setTablePrefix writes
	 * back to it.
	 */
	private static final String TABPREFCFG = IMEnvBase.getEnv("CONF")
			+ "/tabprefcfg.conf";
	/**
	 * Config file of table UI names; it is read over the defaults below and rewritten by
	 * setTableUiName.
	 */
	private static final String TABNAMECFG = IMEnvBase.getEnv("CONF")
			+ "/tabnamecfg.conf";
	/**
	 * Prefixes that getHeaderName puts before a field's UI name when the field lies outside the
	 * manager's primary table.
	 */
	private static IMProperties TABLEPREFIXES;
	public static Set<String> HIDDENTABLES;
	private static IMProperties TABLENAMES;
	static {

		// Built-in UI names are set before recRead, so entries from tabnamecfg.conf with the same
		// key replace them.
		IMProperties defaultprops = new IMProperties();
		defaultprops.setProperty("Access", "User accounts");
		defaultprops.setProperty("Archive", "Archive table");
		defaultprops.setProperty("CacheState", "Workstation cache state");
		defaultprops.setProperty("Dcobject", "Object information");
		defaultprops.setProperty("Dcobject_Object", "Object information");
		defaultprops.setProperty("Dcobject_Serie", "Series information");
		defaultprops.setProperty("Dcreport", "Report information");
		defaultprops.setProperty("Dcreport_Full", "Report information");
		defaultprops.setProperty("Dcreport_Main", "Main Report information");
		defaultprops.setProperty("MPPS", "Procedure steps");
		defaultprops.setProperty("Orders", "PACS - Orders");
		defaultprops.setProperty("Dcstudy", "Study information");
		defaultprops.setProperty("Groups", "User groups");
		defaultprops.setProperty("QR", "External archive query information");
		defaultprops.setProperty("Dcdevicecat", "Device Categories");
		defaultprops.setProperty("SchedulerCombinedProcedure",
				"Scheduler Combined Procedure");
		defaultprops.setProperty("SchedulerDevice", "Scheduler Device");
		defaultprops.setProperty("SchedulerDeviceProcedure",
				"Scheduler Device Procedure");
		defaultprops.setProperty("SchedulerFacility", "Scheduler Facility");
		defaultprops.setProperty("SchedulerGeneratedNumbers",
				"Scheduler Generated Numbers");
		defaultprops.setProperty("SchedulerICD9", "Scheduler ICD9");
		defaultprops.setProperty("SchedulerInsurer", "Scheduler Insurer");
		defaultprops.setProperty("LogView", "Log");
		defaultprops.setProperty("SchedulerOrder", "Scheduler Order");
		defaultprops.setProperty("SchedulerOrderInsurer",
				"Scheduler Order Insurer");
		defaultprops.setProperty("SchedulerOrderReferrer",
				"Scheduler Order Referring Physician");
		defaultprops.setProperty("SchedulerPatient", "Scheduler Patient");
		defaultprops.setProperty("SchedulerPatientInsurer",
				"Scheduler Patient Insurer");
		defaultprops.setProperty("SchedulerProcedure", "Scheduler Procedure");
		defaultprops
				.setProperty("SchedulerProcedureICD9", "Scheduler Procedure ICD9");
		defaultprops.setProperty("SchedulerProcedureInterRelation",
				"Scheduler Procedure Relationships");
		defaultprops.setProperty("SchedulerReferrer",
				"Scheduler Referring Physician");
		defaultprops.setProperty("Subjobs", "Sub-jobs");
		defaultprops.setProperty("Doctype", "Document Types");
		defaultprops.setProperty("DoctypeGroup", "Document Type Group Rules");
		defaultprops.setProperty("DoctypeUser", "Document Type User Rules");
		defaultprops.recRead(TABNAMECFG);
		TABLENAMES = defaultprops;
		TABLEPREFIXES = new IMProperties();
		TABLEPREFIXES.setProperty("SchedulerReferrer", "Ref. Phys. ");
		TABLEPREFIXES.setProperty("SchedulerInsurer", "Ins. Prov. ");
		TABLEPREFIXES.setProperty("DoctypeGroup", "Group ");
		TABLEPREFIXES.setProperty("DoctypeUser", "User ");
		IMBaseFieldManager.TABLEPREFIXES.recRead(TABPREFCFG);
		HIDDENTABLES = new HashSet<String>();
		HIDDENTABLES.add("SchedulerLogArchive");
		HIDDENTABLES.add("SchedulerLog");
		HIDDENTABLES.add("LogArchiveView");
		HIDDENTABLES.add("Dcobject");
		HIDDENTABLES.add("Dcreport_Full");
		HIDDENTABLES.add("Dctransaction");
		HIDDENTABLES.add("Env");
		/*
		 * maps a DBNAME to the colids using it
		 * */
		DBNAMEMAP = new HashMap<String, Set<String>>();

	}
	/**
	 * Built while DEFAULTFIELDMANAGER is still null, so initFieldManager takes its database branch
	 * and loads every field. The later static block adds calculated fields to its descriptors, so
	 * that block depends on this one having run first.
	 */
	public static final IMBaseFieldManager DEFAULTFIELDMANAGER = new IMBaseFieldManager();
	/**
	 * Maps each DBNAME to the colids stored in it. It is assigned in the static block above, and
	 * this declaration has no initializer that would overwrite that.
	 */
	private static Map<String, Set<String>> DBNAMEMAP;
	// all table names that exist in the Dctables table
	public static final List<String> ALLTABLES = new ArrayList<String>();
	// all table names for which a "_D" DBNAME exists
	public static final Set<String> DELETABLETABLES = new HashSet<String>();
	static {
		// A table counts as deletable when one of its fields has DBNAME equal to TABLENAME + "_D",
		// e.g. table "Orders" with a field stored as "Orders_D".
		String sql = "select TABLENAME from Dctables natural join Dcfields where DBNAME=concat(TABLENAME, '_D')";
		try {
			ResultSet rs = IMEnv.getDB().createStatement().executeQuery(sql);
			while (rs.next()) {
				String table = rs.getString("TABLENAME");
				DELETABLETABLES.add(table);

			}
		} catch (SQLException e) {
			// A failed query leaves the set empty or partial; class loading continues.
			Helper.ERRORLOG("IMBaseFieldManager", "the query " + sql
					+ " caused " + Helper.throwable2String(e));
		}

	}
	// this set contains all colids that are internally administered
	public static final Set<String> INTERNALFIELDS;
	/**
	 * Colids flagged AUTO_INC='Y' in Dctables.
	 */
	public static final Set<String> AUTOINCFIELDS;
	// maps a TABLENAME to a Vector of Strings, where the Strings in the vector
	// are those COLIDs
	// that are ID_FIELDs.
	public static final Map<String, List<String>> IDFIELDS;
	private static Set<String> ALLCALCFIELDS;

	protected static final boolean DEBUG = false;
	protected static Syslog m_logger;

	/**
	 * Filter modes are stored in m_filterMode and passed to IMType.getFilter; initFieldManager
	 * sets COMPLETE as the default.
	 */
	public static final int COMPLETE = 0;
	public static final int INDEPENDENT = -10;
	/**
	 * In this mode processFilter adds the QR and VR parameters to the filter.
	 */
	public static final int Q_R = -20;

	String m_debug = "";
	/**
	 * Colids added to a table-restricted manager on top of those of its tables, when set before
	 * initFieldManager runs.
	 */
	String[] m_extraFields;
	int m_filterMode;
	/**
	 * Tables this manager is restricted to; null means unrestricted. The first entry is the
	 * primary table for getHeaderName and getTableName().
	 */
	String[] m_tableNames;
	/**
	 * Descriptors by colid; in every manager other than DEFAULTFIELDMANAGER the values are the
	 * same objects that DEFAULTFIELDMANAGER holds.
	 */
	Hashtable<String, FieldDescriptor> m_fieldDescriptors;

	/**
	 * Key of the per-field option limit; getOptLimit reads the same literal.
	 */
	public static final String OPTIONSLIMIT = "optLimit";

	// collect table names, auto increment, ID and internally administered fields
	static {
		INTERNALFIELDS = new HashSet<String>();
		AUTOINCFIELDS = new HashSet<String>();
		IDFIELDS = new HashMap<>();

		// ALLTABLES ends up in alphabetical order with each table once.
		String sql = "select distinct TABLENAME from Dctables order by TABLENAME";
		try {
			ResultSet rs = IMEnv.getDB().createStatement().executeQuery(sql);
			while (rs.next()) {
				String tablename = rs.getString("TABLENAME");
				ALLTABLES.add(tablename);
			}
		} catch (SQLException e) {
			// Failures of these metadata queries are logged only at debug level, and the affected
			// collection stays empty or partial.
			Helper.DEBUG("IMBaseFieldManager", "the query " + sql
					+ " caused " + Helper.throwable2String(e));
		}
		sql = "select distinct COLID from Dctables where AUTO_INC='Y'";
		try {
			ResultSet rs = IMEnv.getDB().createStatement().executeQuery(sql);
			while (rs.next()) {
				AUTOINCFIELDS.add(rs.getString("COLID"));
			}
		} catch (SQLException e) {
			Helper.DEBUG("IMBaseFieldManager", "the query " + sql
					+ " caused " + Helper.throwable2String(e));
		}
		// Groups ID colids by table. A table with a compound key gets several entries; a table
		// with none gets no key, which staticGetIDField reports as an error.
		sql = "select COLID, TABLENAME from Dctables where ID_FIELD='Y'";
		try {
			ResultSet rs = IMEnv.getDB().createStatement().executeQuery(sql);
			String tablename;
			while (rs.next()) {
				tablename = rs.getString("TABLENAME");
				if (!IDFIELDS.containsKey(tablename)) {
					IDFIELDS.put(tablename, new Vector<String>());
				}
				IDFIELDS.get(tablename).add(rs.getString("COLID"));
			}
		} catch (SQLException e) {
			Helper.DEBUG("IMBaseFieldManager", "the query " + sql
					+ " caused " + Helper.throwable2String(e));
		}

		// Self-join on DBNAME: every colid that shares a database column with an auto-increment
		// colid becomes internal, the auto-increment colid itself included.
		sql = "select distinct f2.COLID from Dctables join Dcfields as f1 on Dctables.COLID=f1.COLID AND Dctables.AUTO_INC='Y' join Dcfields as f2 on f1.DBNAME=f2.DBNAME";
		try {
			ResultSet rs = IMEnv.getDB().createStatement().executeQuery(sql);
			while (rs.next()) {
				INTERNALFIELDS.add(rs.getString("f2.COLID"));
			}
		} catch (SQLException e) {
			Helper.DEBUG("IMBaseFieldManager", "the query " + sql
					+ " caused " + Helper.throwable2String(e));
		}
		// These colids are marked internal in addition to the query results; a colid that is
		// already present is only logged.
		add2Internal("FLDR");
		add2Internal("PACD");
		add2Internal("0ZBL");
		add2Internal("0ZGR");
		add2Internal("UFLG");
		add2Internal("UVER");

		/*
		 * create the map of DBNAME to colids
		 */
		sql = "select COLID, DBNAME from Dcfields";
		// A DBNAME used by several colids maps to all of them; registerCalcField later adds
		// calculated fields to this map.
		try {
			ResultSet rs = IMEnv.getDB().createStatement().executeQuery(sql);

			while (rs.next()) {
				String dbname = rs.getString("DBNAME");
				String colid = rs.getString("COLID");
				if (!DBNAMEMAP.containsKey(dbname)) {
					DBNAMEMAP.put(dbname, new HashSet<String>());
				}
				DBNAMEMAP.get(dbname).add(colid);
			}
		} catch (SQLException e) {
			Helper.DEBUG("IMBaseFieldManager", "the query " + sql
					+ " caused " + Helper.throwable2String(e));
		}

		// register all calculated fields
		for (String colid : getAllCalcFields()) {
			try {
				registerCalcField(colid);
			} catch (RuntimeException e) {
				Helper.ERRORLOG("IMBaseFieldManager",
						"Error processing calculated fields:" + e.getMessage());
			}
		}
		// Clearing the cached set makes the next getAllCalcFields call scan the directories again.
		ALLCALCFIELDS = null;
	}

	static {
		m_logger = new Syslog("IMFieldManager", 0,
				IMEnvBase.getEnv("LOG_FACILITY"));
	}

	/**
	 * Parses the calculated field, stores it in DEFAULTFIELDMANAGER and adds it to DBNAMEMAP and
	 * the calculated set. It then clears the cached colid set of the descriptor's first table so
	 * getColidSet rebuilds it. Managers built earlier keep their copied descriptor maps.
	 */
	public static void registerCalcField(String colID) {
		CalculatedFieldDescriptor fd = new CalculatedFieldDescriptor(colID);
		DEFAULTFIELDMANAGER.m_fieldDescriptors.put(colID, fd);
		if (!DBNAMEMAP.containsKey(fd.m_dbname)) {
			DBNAMEMAP.put(fd.m_dbname, new HashSet<String>());
		}
		DBNAMEMAP.get(fd.m_dbname).add(colID);
		if (ALLCALCFIELDS != null)
			ALLCALCFIELDS.add(colID);
		IMBaseFieldManager.TABLEMAPCACHE.remove(fd.m_tableNames.iterator()
				.next());
	}

	/**
	 * Reverses registerCalcField. The colid must be registered, because its descriptor's dbname
	 * and tables are read; a DBNAME entry left empty is removed from DBNAMEMAP.
	 */
	public static void unRegisterCalcField(String colID) {
		FieldDescriptor fd = DEFAULTFIELDMANAGER.m_fieldDescriptors.get(colID);
		DEFAULTFIELDMANAGER.m_fieldDescriptors.remove(colID);
		Set<String> se = DBNAMEMAP.get(fd.m_dbname);
		se.remove(colID);
		if (se.isEmpty()) {
			DBNAMEMAP.remove(fd.m_dbname);
		}
		if (ALLCALCFIELDS != null)
			ALLCALCFIELDS.remove(colID);
		IMBaseFieldManager.TABLEMAPCACHE.remove(fd.m_tableNames.iterator()
				.next());
	}

	/**
	 * Replaces only the descriptor and leaves DBNAMEMAP, the calculated set and the colid cache
	 * untouched, so a changed DBNAME or table is not reflected there.
	 */
	public static void reRegisterCalcField(String colID) {
		CalculatedFieldDescriptor fd = new CalculatedFieldDescriptor(colID);
		DEFAULTFIELDMANAGER.m_fieldDescriptors.put(colID, fd);
	}

	public static final void setTablePrefix(String otbl, String prefix) {
		// The file is rewritten only when the prefix changes; prefix must not be null.
		if (prefix.equals(IMBaseFieldManager.TABLEPREFIXES.getProperty(otbl))) {
			return;
		}
		IMBaseFieldManager.TABLEPREFIXES.setProperty(otbl, prefix);
		IMBaseFieldManager.TABLEPREFIXES.recWrite(TABPREFCFG);
	}

	public static final String getTablePrefix(String table) {
		// Gives "" for a null table or a table without a prefix.
		return (null == table) ? ("") : (IMBaseFieldManager.TABLEPREFIXES
				.getProperty(table, ""));
	}

	public static final void setTableUiName(String otbl, String uiname) {
		// As with prefixes, the file is rewritten only on a real change, and uiname must not be
		// null.
		if (uiname.equals(IMBaseFieldManager.TABLENAMES.getProperty(otbl))) {
			return;
		}
		IMBaseFieldManager.TABLENAMES.setProperty(otbl, uiname);
		IMBaseFieldManager.TABLENAMES.recWrite(TABNAMECFG);
	}

	public static final String getTableUiName(String table) {
		// Falls back to the table name itself when no UI name is configured.
		return (null == table) ? ("") : (IMBaseFieldManager.TABLENAMES
				.getProperty(table, table));
	}

	/**
	 * Lookup order: the localized FIELD_<colid> resource, then, for colids starting with the EP
	 * prefix, the calculated fields' fieldNames.rec, then the UINAME column of the fields table.
	 * Gives null when no row matches.
	 */
	public static final String getDefaultLocalUiName(String colid)
			throws SQLException {
		ResultSet rs = null;
		try {
			String ret = LocalizedMessage.getLocalFieldName("FIELD_" + colid);
			if (null != ret) {
				return ret;
			}
		} catch (MissingResourceException e) {
			// nothing to do
		}
		// Such colids return here even if the file has no entry and never reach the database
		// query.
		if (colid.startsWith(EP_CALCULATED_FIELDS_PREFIX)) {
			return IMProperties.readValueFromFile(IMEnvBase
					.getEnv("CASES_HOME")
					+ "/cfg/calculated_fields/fieldNames.rec", colid);
		}
		PreparedStatement ps = IMEnv
				.getDB()
				.prepareStatement(
						"select UINAME from " + IMEnvBase.getEnv("FIELDSTBL")
								+ " where COLID=?");
		try {
			ps.setString(1, colid);
			rs = ps.executeQuery();
			if (rs.next()) {
				String ret = rs.getString("UINAME");
				rs.close();
				return ret;
			}
			return null;
		} finally {
			// Under JDBC, closing the statement also closes its result set, including on the
			// no-row path where rs is not closed explicitly.
			ps.close();
		}
	}

	private static void add2Internal(String colid) {
		// Set.add returns false for a colid already present, which is only logged.
		if (!INTERNALFIELDS.add(colid)) {
			Helper.DEBUG("IMBaseFieldManager", "Added colid " + colid
					+ " twice.");
		}
	}

	/**
	 * Builds the set of calculated colids once, from the .exp files in both calculated-field
	 * directories, one subdirectory per layout type, and keeps it until ALLCALCFIELDS is set to
	 * null. Synchronized, so concurrent first calls do not build it at the same time.
	 */
	public static synchronized Set<String> getAllCalcFields() {
		if (ALLCALCFIELDS == null) {
			Set<String> result = new HashSet<String>();
			for (Iterator<String> i = LayoutDescriptor.getKnownLayoutTypes()
					.iterator(); i.hasNext();) {
				String type = i.next();
				// Layout types that differ from their short form are skipped, so directories are
				// looked up only under short type names.
				if (!type.equals(LayoutPart.getShortLayoutType(type)))
					continue;
				// EP
				{
					File epdir = new File(
							ConfigFileResult.getEPCalculatedFieldsDir() + "/"
									+ type);
					if (epdir.exists()) {
						File[] files = epdir.listFiles(new FilterNames(".exp",
								FilterNames.FILES_ONLY));
						for (int j = 0; j < files.length; j++) {
							String name = files[j].getName();
							// Drops the four characters of ".exp", e.g. "abc.exp" gives colid
							// "abc"; a colid found in both directories is kept once.
							result.add(name.substring(0, name.length() - 4));
						}
					}
				}
				{
					File dir = new File(
							ConfigFileResult.getCalculatedFieldsDir() + "/"
									+ type);
					if (dir.exists()) {
						File[] files = dir.listFiles(new FilterNames(".exp",
								FilterNames.FILES_ONLY));
						for (int j = 0; j < files.length; j++) {
							String name = files[j].getName();
							result.add(name.substring(0, name.length() - 4));
						}
					}
				}
			}
			ALLCALCFIELDS = result;
		}
		return ALLCALCFIELDS;
	}

	public static Set<String> getAllCalcFields(String table) {
		// The intersection of the table's colids with all calculated colids.
		Set<String> result = new HashSet<String>();
		result.addAll(getColidSet(table));
		Set<String> allcalc = getAllCalcFields();
		result.retainAll(allcalc);
		return result;
	}

	/**
	 * Drops internal colids and orders the rest by lower-cased header name, with ties broken by
	 * colid, using "name|colid" keys in a TreeSet. Arrays with fewer than two entries come back
	 * unchanged, internal ones included. Example: B1 with header "Zeta" and A1 with header "alpha"
	 * give keys "zeta|B1" and "alpha|A1", so the result is A1, B1.
	 */
	public String[] sortNonInternalFieldsByUiName(String[] fields) {
		if (fields != null && fields.length >= 2) {
			Set<String> tmp = new TreeSet<String>();
			for (int i = 0; i < fields.length; i++) {
				if (!INTERNALFIELDS.contains(fields[i])) {
					tmp.add((getHeaderName(fields[i])).toLowerCase() + "|"
							+ fields[i]);
				}
			}
			String[] result = new String[tmp.size()];
			int i = 0;
			for (String s : tmp) {
				// Everything after the last '|' is taken as the colid.
				result[i] = s.substring(s.lastIndexOf('|') + 1);
				i++;
			}
			return result;
		}
		return fields;
	}

	/**
	 * Same keying as sortNonInternalFieldsByUiName, but using table UI names and keeping every
	 * entry.
	 */
	public static String[] sortTablesByUiName(String[] tables) {
		if (tables != null && tables.length >= 2) {
			Set<String> tmp = new TreeSet<String>();
			for (int i = 0; i < tables.length; i++) {
				tmp.add((getTableUiName(tables[i])).toLowerCase() + "|"
						+ tables[i]);
			}
			String[] result = new String[tmp.size()];
			int i = 0;
			for (String s : tmp) {
				result[i] = s.substring(s.lastIndexOf('|') + 1);
				i++;
			}
			return result;
		}
		return tables;
	}

	public static Set<String> getColidsForDBName(String dbname) {
		// The dbname must be a key of DBNAMEMAP; otherwise get yields null and
		// Collections.unmodifiableSet throws NullPointerException. The returned view reflects
		// later registerCalcField changes.
		return Collections.unmodifiableSet(DBNAMEMAP.get(dbname));
	}

	public static final String getLayoutType(String page, String table) {
		// A known page decides before a known table; null when neither is known.
		if (LayoutDescriptor.getKnownPages().contains(page)) {
			return LayoutDescriptor.getLD4Page(page).m_slayoutType;
		} else if (LayoutDescriptor.getKnownTables().contains(table)) {
			return LayoutDescriptor.getLD4Table(table).m_slayoutType;
		}
		return null;
	}

	/**
	 * Layout-backed pages and tables get the layout's default field manager. Otherwise the checks
	 * run in this order: archive and QR pages or tables, the cases page or a null table, special
	 * table names, a single table, and finally a comma-separated table list.
	 */
	public static final IMBaseFieldManager createFieldManager(IMSession s,
			String page, String table) {
		String layoutType;
		if ((layoutType = getLayoutType(page, table)) != null) {
			return DBLayoutFactory.getDefaultFieldManager(s, layoutType);
		}
		IMBaseFieldManager fmgr = null;
		if ("/archive/index.jsp".equals(page) || "Archive".equals(table)) {
			fmgr = new ArchivesFieldManager(ArchivesFieldManager.MODE.EP_ARCHIVES, ArchivesFieldManager.ISSUER.LOCAL);
		} else if ("/qr/index.jsp".equals(page) || "QR".equals(table)) {
			fmgr = new ArchivesFieldManager(ArchivesFieldManager.MODE.QR_ARCHIVES, ArchivesFieldManager.ISSUER.LOCAL);
		} else if (table == null || "/cases/index.jsp".equals(page)) {
			// With a null table and no page, or with the cases page, the manager spans the tables
			// of the "pacsStudy" layout in INDEPENDENT mode; a null table with any other page gets
			// an unrestricted manager.
			if (page == null || page.length() == 0
					|| "/cases/index.jsp".equals(page)) {
				fmgr = new IMFieldManager(IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL"), 
						DBLayoutFactory.getTablesInLayout(s, "pacsStudy"));
				fmgr.setFilterMode(IMBaseFieldManager.INDEPENDENT);
			} else {
				fmgr = new IMBaseFieldManager();
			}
		} else if (table.equals("UsersLists")) {
			UserList ul = new UserList();
			ul.setListUserRights(s.regRights);
			fmgr = new UserListFieldManager(s, ul);
		} else if (table.equals("UserFilterLists")) {
			fmgr = new UserFilterListFieldManager();
		} else if (table.equals("UsersFolders")) {
			fmgr = new UserFolderFieldManager();
		} else if (table.equals("Task")) {
			fmgr = new TasksFieldManager("Task");
		} else if (table.equals("Subjob")) {
			fmgr = new TasksFieldManager("Subjob");
		} else if (table.equals("Job")) {
			fmgr = new TasksFieldManager("Job");
		}  else if (table.equals("Orders")) {
			fmgr = new OrderFieldManager();
		} else if (table.equals("SystemMessages")) {
			fmgr = new SystemMessageFieldManager();
		} else if (table.equals("Logs")) {
			fmgr = new IMLogsFieldManager();
		} else if (table.indexOf(',') == -1) {
			fmgr = new IMBaseFieldManager(new String[] { table });
			if ("Archive".equals(table)) {
				fmgr.setFilterMode(IMBaseFieldManager.INDEPENDENT);
			}
		} else { // more than one table
			// Example: "Orders,Dcstudy" gives a manager restricted to Orders and Dcstudy, with
			// Orders as the primary table.
			StringTokenizer st = new StringTokenizer(table, ",");
			String[] tables = new String[st.countTokens()];
			int index = 0;
			while (st.hasMoreTokens()) {
				tables[index++] = st.nextToken();
			}
			fmgr = new IMBaseFieldManager(tables);
		}
		return fmgr;
	}

	public IMBaseFieldManager() {
		// An unrestricted manager over the configured fields and types tables.
		this(IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL"), null);
	}

	public IMBaseFieldManager(String[] tables) {
		this(IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL"),
				tables);
	}

	public IMBaseFieldManager(String fieldstable, String typestable) {
		this(fieldstable, typestable, null);
	}

	public IMBaseFieldManager(String fieldstable, String typestable,
			String[] tables) {
		// m_tableNames must be set before initFieldManager, which uses it to choose which colids
		// to copy.
		m_tableNames = tables;
		initFieldManager(fieldstable, typestable);
	}

	/**
	 * Computes a table's colids once and caches them; the returned set is unmodifiable and shared
	 * by all callers. An empty table name selects fields with no Dctables row. Calculated fields
	 * are matched against every table of their descriptor in DEFAULTFIELDMANAGER.
	 */
	public static synchronized Set<String> getColidSet(String table) {
		if (IMBaseFieldManager.TABLEMAPCACHE.containsKey(table)) {
			return IMBaseFieldManager.TABLEMAPCACHE.get(table);
		}
		Set<String> colids = new HashSet<String>();
		try {
			PreparedStatement ps;
			if ("".equals(table)) {
				ps = IMEnv.getDB().prepareStatement(
						"select COLID from Dcfields natural left join Dctables where isnull(TABLENAME)");
			} else {
				ps = IMEnv.getDB().prepareStatement(
						"select COLID from Dctables where TABLENAME=?");
				ps.setString(1, table);
			}
			try {
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					colids.add(rs.getString("COLID"));
				}
				rs.close();
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			// A failed query is logged, and the partial set plus the calculated fields is still
			// cached.
			Helper.ERRORLOG("IMBaseFieldManager", "querying colids for table "
					+ table + " failed:" + Helper.throwable2String(e));
		}
		// ...and add calculated fields
		for (String colid : IMBaseFieldManager.getAllCalcFields()) {
			// staticGetTableNames goes through DEFAULTFIELDMANAGER, which has no table list, so it
			// yields every table of the descriptor.
			if (staticGetTableNames(colid).contains(table)) {
				colids.add(colid);
			}
		}
		colids = Collections.unmodifiableSet(colids);
		TABLEMAPCACHE.put(table, colids);
		return colids;
	}

	public Set<String> getFields(String table) {
		// Only this manager's colids are considered, and getTableNames is cut to m_tableNames, so
		// a table outside that list yields an empty set.
		Set<String> ret = new HashSet<String>();
		for (String colid : m_fieldDescriptors.keySet()) {
			if (getTableNames(colid).contains(table)) {
				ret.add(colid);
			}
		}
		return ret;
	}

	/**
	 * Returns a list of pairs of colids, one of tableA and the other of
	 * tableB, that refer to the same database field.
	 * @param tableA
	 * @param tableB
	 * @return
	 */
	public static List<String[]> getCommonFields(String tableA, String tableB) {
		List<String[]> commonFields = new ArrayList<String[]>();
		/*
		 * The mapping of dbName to colid yields one pair per database field
		 */
		Set<String> colidsA = getColidSet(tableA);
		// If two colids of one table share a DBNAME, the one iterated last replaces the other, so
		// each database field yields at most one pair.
		Map<String, String> colidsAWithDbname = new HashMap<String, String>();
		for (String s : colidsA) {
			colidsAWithDbname.put(staticGetDbName(s), s);
		}
		Set<String> colidsB = getColidSet(tableB);
		Map<String, String> colidsBWithDbname = new HashMap<String, String>();
		for (String s : colidsB) {
			colidsBWithDbname.put(staticGetDbName(s), s);
		}
		Set<String> dbNames = colidsAWithDbname.keySet();
		// keySet is a view, so retainAll removes the unshared entries from colidsAWithDbname
		// itself. Example: A maps X to a1 and Y to a2, B maps Y to b1; the result is the single
		// pair [a2, b1].
		dbNames.retainAll(colidsBWithDbname.keySet());
		for (String dbName : dbNames) {
			commonFields.add(new String[] { colidsAWithDbname.get(dbName),
					colidsBWithDbname.get(dbName) });
		}
		return commonFields;
	}

	/**
	 * Given 2 tables, return all fields (representing distinct DB fields) that are common to both.
	 * @param tableA
	 * @param tableB
	 * @return
	 */
	public static Set<String> getJoinFields(String tableA, String tableB) {
		Set<String> joinFields = new HashSet<>();

		Set<String> colidsA = getColidSet(tableA);
		Map<String, String> colidsAWithDbname = new HashMap<String, String>();
		for (String s : colidsA) {
			colidsAWithDbname.put(staticGetDbName(s), s);
		}
		Set<String> colidsB = getColidSet(tableB);
		Map<String, String> colidsBWithDbname = new HashMap<String, String>();
		for (String s : colidsB) {
			colidsBWithDbname.put(staticGetDbName(s), s);
		}
		Set<String> dbNames = colidsAWithDbname.keySet();
		// Both colids of each shared DBNAME are added; with the same example as getCommonFields
		// the set is {a2, b1}.
		dbNames.retainAll(colidsBWithDbname.keySet());
		for (String dbName : dbNames) {
			joinFields.add(colidsAWithDbname.get(dbName));
			joinFields.add(colidsBWithDbname.get(dbName));
		}
		return joinFields;
	}

	/*
	 * Detect the case that a table is branching off another table, i.e. the
	 * join fields of tableA and tableB contain the ID fields of tableA, but not
	 * those of tableB.
	 */
	public static boolean isForkingConnection(String tableA, String tableB) {
		Set<String> tmp = getJoinFields(tableA, tableB);

		// Both tables need entries in IDFIELDS, because the mapped lists go to containsAll.
		// Example: A's ID is a1, B's ID is b1, and the join fields are {a1, x}; A's IDs are
		// contained and B's are not, so the result is true.
		return !tmp.containsAll(IDFIELDS.get(tableB)) && tmp.containsAll(IDFIELDS.get(tableA));
	}

	public static boolean isConnected(String tableA, String tableB) {
		// Two tables are connected when they share at least one DBNAME.
		return getCommonFields(tableA, tableB).size() > 0;
	}

	protected void debug(String msg) {
	}

	// static methods to retrieve field properties from the default field
	// manager:

	public static String staticGetDbName(String colID) {
		// Looks the colid up in DEFAULTFIELDMANAGER, as the other static accessors below do; gives
		// null for an unknown colid.
		return DEFAULTFIELDMANAGER.getDbName(colID);
	}

	public static String staticGetDicomTag(String colID) {
		return DEFAULTFIELDMANAGER.getDicomTag(colID);
	}

	public static List<String> staticGetDbName(List<String> colidList) {
		// Maps each colid in order to its DBNAME, keeping null for unknown colids.
		List<String> ldbname = new Vector<String>();
		for (String colid : colidList) {
			ldbname.add(staticGetDbName(colid));
		}
		return ldbname;
	}

	public static String staticGetVR(String colID) {
		return DEFAULTFIELDMANAGER.getVR(colID);
	}

	public static Set<String> staticGetTableNames(String colID) {
		return DEFAULTFIELDMANAGER.getTableNames(colID);
	}

	public static Set<String> staticGetTableNames(Set<String> colIDs) {
		return DEFAULTFIELDMANAGER.getTableNames(colIDs);
	}

	public static String staticGetDbType(String colID) {
		return DEFAULTFIELDMANAGER.getDbType(colID);
	}

	public static String staticGetUiName(String colID) {
		return DEFAULTFIELDMANAGER.getHeaderName(colID);
	}

	public static boolean staticIsChar(String colID) {
		return DEFAULTFIELDMANAGER.isChar(colID);
	}

	public static boolean staticIsCalculated(String colID) {
		// The prefix test comes first; a colid then counts as calculated only if its registered
		// descriptor's VR also starts with "x".
		if (!colID.startsWith(CALCULATED_FIELDS_PREFIX)
				&& !colID.startsWith(EP_CALCULATED_FIELDS_PREFIX)) {
			return false;
		}
		FieldDescriptor f = DEFAULTFIELDMANAGER.m_fieldDescriptors.get(colID);
		return f != null && f.getVR().startsWith(CALCULATED_FIELDS_PREFIX);
	}

	public static Set<String> staticGetDependingColids(String colID) {
		return DEFAULTFIELDMANAGER.getDependingColids(colID);
	}

	public static String staticGetSqlExpression(String colID) {
		return DEFAULTFIELDMANAGER.getSqlExpression(colID);
	}

	public static String staticGetExpression(String colID) {
		return DEFAULTFIELDMANAGER.getExpression(colID);
	}

	public static List<String> staticGetIDField(String tableName) {
		// Returns the list stored in IDFIELDS itself; a table without ID fields raises
		// RuntimeException.
		if (!IDFIELDS.containsKey(tableName)) {
			throw new RuntimeException("ID field could not be detected for table " + tableName);
		} else {
			return IDFIELDS.get(tableName);
		}
	}

	public String displayFilter(String value, String colID) {
		String vr = getVR(colID);
		debug("displayFilter " + value + " " + colID + " " + vr);
		// A RuntimeException yields its message as the displayed text; any other Throwable yields
		// a summary of VR, filter value and colid.
		try {
			IMType imt = IMType.getTypeFor(colID, vr);

			String ret = imt.displayFilter(value);
			debug(imt.getClass() + "->" + ret);
			return ret;
		} catch (Throwable thr) {
			if (thr instanceof RuntimeException) {
				debug(Helper.throwable2String(thr));
				return thr.getMessage();
			} else {
				return "VR: " + vr + " Filter: " + value + " Field: " + colID;
			}
		}

	}

	public String displayProcessable(String value, String colID) {
		IMType imt = IMType.getTypeFor(colID, getVR(colID));
		// The value is canonized by the type before it is formatted.
		return imt.displayProcessable(imt.canonize(value));
	}

	public String displayText(String value, String colID, Result data,
			Properties params) {
		if ((value == null) || ("".equals(value))) {
			return "";
		}
		IMType imt = IMType.getTypeFor(colID, getVR(colID));
		return imt.displayFieldText(value, colID, data, params);
	}

	/**
	 * Formats each non-null element and joins the non-empty results with "; ". Example: {"a",
	 * null, "b"} builds "; a; b" and returns "a; b"; an all-empty result stays "" because its
	 * length is below 2.
	 */
	public String displayText(String[] value, String colID, Result data,
			Properties params) {
		if ((value == null) || (value.length == 0)) {
			return "";
		}
		String ret = "";
		IMType imt = IMType.getTypeFor(colID, getVR(colID));
		for (int i = 0; i < value.length; i++) {
			String tmp = null;
			if (value[i] != null) {
				tmp = imt.displayFieldText(value[i], colID, data, params);
			}
			if (tmp != null && !"".equals(tmp))
				ret += "; " + tmp;
		}
		if (ret.length() < 2)
			return ret;
		return ret.substring(2);
	}

	public String displayText(String value, String colID) {
		IMType imt = IMType.getTypeFor(colID, getVR(colID));
		return imt.displayText(value);
	}

	/**
	 * Joins like displayText, but null input or an all-empty result gives "&nbsp;".
	 */
	public String display(String[] value, String colID, Result resultSet,
			Properties params, IMSession session) {
		if (value == null) {
			return "&nbsp;";
		}
		String ret = "";
		IMType imt = IMType.getTypeFor(colID, getVR(colID));
		for (int i = 0; i < value.length; i++) {
			String tmp = null;
			if (value[i] != null) {
				tmp = imt.displayField(value[i], colID, resultSet, params,
						session);
			}
			if (tmp != null && !"".equals(tmp))
				ret += "; " + tmp;
		}
		if (!"".equals(ret)) {
			return ret.substring(2);
		}

		return "&nbsp;";
	}

	public String display(String value, String colID, Result resultSet,
			Properties params, IMSession session) {
		// A null or empty value gives "&nbsp;" without consulting the type.
		if ((value == null) || ("".equals(value))) {
			return "&nbsp;";
		}
		return IMType.getTypeFor(colID, getVR(colID)).displayField(value,
				colID, resultSet, params, session);
	}

	/**
	 * The table prefix is added only when the manager has tables and the field is not in the first
	 * of them. Example: for tables {Orders, SchedulerReferrer}, a colid found only in
	 * SchedulerReferrer gets that table's prefix, "Ref. Phys. " by default. Gives null for an
	 * unknown colid.
	 */
	public String getHeaderName(String colID) {
		FieldDescriptor f = m_fieldDescriptors.get(colID);
		if (f == null) {
			Helper.DEBUG("no fielddescriptor for:"+colID);
			return null;
		}
		String tmp = "";
		if (m_tableNames != null && m_tableNames.length > 0) {
			Set<String> tableNames = getTableNames(colID);
			if (!tableNames.contains(m_tableNames[0])) {
				tmp = getTablePrefix(getTableName(colID));
			}
		}
		return tmp + f.getUiName();
	}

	@Override
	public String getTableName() {
		// The first listed table, or null for an unrestricted manager.
		return (null == m_tableNames || m_tableNames.length == 0) ? (null)
				: (m_tableNames[0]);
	}

	/**
	 * Is field stored as CHAR-field?
	 */
	public boolean isChar(String field) {
		try {
			// Any failure, such as a null DB type for an unknown colid, makes the field count as
			// CHAR.
			return getDbType(field).indexOf("CHAR") > -1;
		} catch (Throwable thr) {
			return true;
		}
	}

	// get modify column for field
	public String getModFlag(String colID) {
		FieldDescriptor f = m_fieldDescriptors.get(colID);
		// Only database field descriptors carry a modify flag; calculated fields and unknown
		// colids give null.
		if ((f == null) || !(f instanceof DBFieldDescriptor)) {
			return null;
		}
		return ((DBFieldDescriptor) f).getModFlag();
	}

	public String getDebug() {
		return m_debug;
	}

	public String[] getFields() {
		// All colids of this manager, in the order defined by IMBaseFieldManagerClosure.
		return sortFieldsByUiName(m_fieldDescriptors.keySet());
	}

	public static String[] sortFieldsByUiName(Collection<String> fields) {
		SortedSet<String> tmp = new TreeSet<String>(
				new IMBaseFieldManagerClosure());
		tmp.addAll(fields);
		return tmp.toArray(new String[tmp.size()]);
	}

	public void setFilterMode(int mode) {
		m_filterMode = mode;
	}

	public int getFilterMode() {
		return m_filterMode;
	}

	public IMFilter getFilterFor(String colID) {
		// Uses the current filter mode, so setFilterMode must be called first for a different mode
		// to apply.
		return IMType.getTypeFor(colID, getVR(colID)).getFilter(m_filterMode);
	}

	public String getTableName(String colID) {
		// Without a table list, returns any one of the field's tables, in HashSet order; otherwise
		// the first listed table that holds the field. For an unknown colid the set is empty,
		// iterator().next() throws, and the catch returns null.
		try {
			Set<String> tables = getTableNames(colID);
			if (m_tableNames == null || m_tableNames.length == 0) {
				return tables.iterator().next();
			}
			for (int i = 0; i < m_tableNames.length; i++) {
				if (tables.contains(m_tableNames[i])) {
					return m_tableNames[i];
				}
			}
			return null;
		} catch (Throwable thr) {
			return null;
		}
	}

	@Override
	public String[] getTableNames() {
		return m_tableNames;
	}

	/** ***************************************************
	 * Returns the limit of filter options for a field
	 */
	public static int getOptLimit(String colid) {
		// -1 means no limit; it stays when the config file is missing or not a number.
		int optLimit = -1;
		try {
			// read the limit of options from the configuration
			optLimit = Integer.parseInt(Helper.readTextFile(IMEnvBase
					.getEnv("CONF") + "/searchSelectOptionsLimit.cfg"));
		} catch (Throwable thr) {
		}
		// A parsable per-field optLimit property takes precedence over the file value.
		return getOptLimit(colid, optLimit);
	}

	public static int getOptLimit(String colid, int dflt) {
		// Any failure to read or parse the field's property returns dflt.
		try {
			return Integer.parseInt(IMType.getFieldConfProperty(colid,
					"optLimit"));
		} catch (Throwable t1) {
			return dflt;
		}
	}

	/**
	 * Builds the filter input markup for a field. Simple filter kinds render directly. Select-like
	 * filters receive option lists in fparams as Option_0 to Option_n-1 plus OptionsCounter, taken
	 * from enum values and from distinct database values. When there are more values than the
	 * limit and the filter text already has search or person-name style, a free-text input is
	 * returned instead.
	 */
	public String inputFilter(IMSession s, String colID, String tmpfilter,
			Properties params) throws IMException {
		String ret = "";
		if (!isFilterable(colID)) {
			return ret;
		}
		String vr = getVR(colID);
		IMType imt = IMType.getTypeFor(colID, vr);
		IMFilter f = imt.getFilter(m_filterMode);
		Properties fparams = new Properties();
		String name = getHeaderName(colID);
		if (name == null) {
			throw new RuntimeException("Failed to get uiname for "
					+ colID);
		}
		fparams.setProperty("UIName", name);
		boolean bInsertSelect = false;
		boolean bIsNumber = false;
		boolean bIsPatName = false;
		boolean bIsSelect = false;
		boolean bIsDateFilter = f instanceof IMFilterDate;
		bIsNumber = f instanceof IMFilterNumber;
		boolean bIsSearch = f instanceof IMFilterSearch;
		bIsPatName = f instanceof IMFilterPersonName;
		bInsertSelect = f instanceof IMFilterDBSelect;
		// Search and DB-select filters are grouped with numbers so they render at once without
		// options.
		bIsNumber = bIsNumber || bIsSearch || bInsertSelect;
		if (bIsNumber || bIsDateFilter) {
			// number, date, search and DB select filters need no options
			ret = f.input(colID, vr, tmpfilter, fparams);
			return ret;
		}
		bIsSelect = f instanceof IMFilterSelect;
		boolean bIsFlag = (imt instanceof IMTypeFlag);
		boolean bIsStrict = false;
		boolean bIsSearchSelect = f instanceof IMFilterSearchSelect;
		fparams.setProperty("VR", vr);

		ArrayList<String> options = new ArrayList<String>();
		int opLen = 0;
		// opLen counts the fixed enum options, and i is the index of the next Option_ entry.
		int i = opLen;
		if (bIsSelect || bIsFlag) {
			IMType enumIMT = IMType.getTypeFor(colID, vr);
			if (enumIMT instanceof IMTypeEnum) {
				options.addAll(Arrays
						.asList(((IMTypeEnum) enumIMT).enumValues(this)));
				// A strict enum skips the database lookup below, so only enum values are offered.
				bIsStrict = ((IMTypeEnum) enumIMT).isStrictEnum();
			}
			if (options.size() > 0) {
				i = options.size();
				opLen = i;
				for (int t = 0; t < i; t++) {
					fparams.setProperty("Option_" + String.valueOf(t),
							options.get(t));
				}
			}
		}
		boolean noLimit = false;
		if (!bIsStrict
				&& (bIsSelect || (bIsSearchSelect || bIsPatName))) {
			int limit = Integer.MAX_VALUE;
			// The request's OptLimit is only a fallback for the per-field setting. 0 means no
			// option list and a text input; a negative value means unlimited. Example: request
			// OptLimit "50" and no field setting give limit 50.
			if (bIsSearchSelect || bIsPatName) {
				// get the limit of options
				try {
					limit = Integer
							.parseInt(params.getProperty("OptLimit", "-1"));
				} catch (Throwable t1) {
				}
				limit = getOptLimit(colID, limit);
				if (limit == 0) {
					if (bIsSearchSelect)
						return new IMFilterSearch(IMFilter.FILTER_MODE_NORMAL).input(colID, vr, tmpfilter,
								fparams);
					else if (bIsPatName) // return the standard text input field
						// filter
						return f.input(colID, vr, tmpfilter, fparams);
				}
				// Only search-select and person-name filters get a finite limit here; a plain
				// select keeps Integer.MAX_VALUE with noLimit false.
				if (limit < 0) {
					limit = Integer.MAX_VALUE;
					noLimit = true;
				}
			}
			// The layout type comes from the main table first, then from the index page.
			String maintable = s.imRequest.getVal("cMainTable");
			String indexpage = s.imRequest.getVal("cIndexPage");
			String slayoutType = null;
			int listType = ListDescriptor.getListTypeFrom(s.imRequest, indexpage);
			if (maintable != null
					&& LayoutDescriptor.getKnownTables().contains(maintable)) {
				slayoutType = LayoutDescriptor
						.getLD4Table(maintable).m_slayoutType;
			} else if (indexpage != null
					&& LayoutDescriptor.getKnownPages().contains(indexpage)) {
				slayoutType = LayoutDescriptor.getLD4Page(indexpage).m_slayoutType;
			}
			/*
			 * If no layout type is known and the listType is not 0, the
			 * distinct values of the field are queried directly instead of
			 * retrieving the entire worklist:
			 * a) all distinct values in the field
			 * in case that noLimit is true
			 * or
			 * b) the first limit+1 values in the field.
			 */
			if (slayoutType == null && listType != 0) { // create SQL statement from given field and table
				String dbName = getDbName(colID);
				String tblName = getTableName(colID);
				// add NULL check because we would have to get NULL values, too
				String sqlStmt = "SELECT DISTINCT " + dbName + " FROM " + tblName + " WHERE "+ dbName + " IS NOT NULL";
				// Enum values already offered are excluded, and CHAR fields get quoted values.
				// Example: options "A" and "B" on a CHAR field append " AND col NOT IN ('A','B')".
				if (0 < opLen) {
					String quote = (isChar(colID))?("'"):("");
					sqlStmt = sqlStmt + " AND "+ dbName + " NOT IN (" + quote
							+ Helper.sqlEncode(options.get(0));
					for (int t = 1; t < opLen; t++) {
						sqlStmt = sqlStmt + quote + ',' + quote + Helper.sqlEncode(options.get(t));
					}
					sqlStmt = sqlStmt + quote + ')';
				}
				if (noLimit) {
					sqlStmt = sqlStmt + " ORDER BY " + dbName;
				} else {
					// Fetching limit+1 rows shows whether the limit is exceeded. The long addition
					// avoids int overflow when limit is Integer.MAX_VALUE, giving "limit
					// 0,2147483648".
					sqlStmt = sqlStmt + " limit 0," + (limit + 1L);
				}
				try (Statement st = IMEnv.getDB().createStatement()) {
					ResultSet rs = st.executeQuery(sqlStmt);
					// The row number of the last row is the row count.
					rs.last();
					if (rs.getRow() > limit) {
						// With more values than the limit and filter text in search style, or PN
						// style for person names, the list is replaced by a text input; otherwise
						// all fetched values are still listed.
						if (bIsPatName
								&& (IMFilterString
										.isFilterSearchStyle(tmpfilter) || IMFilterPNString
										.isFilterPNStyle(tmpfilter))
								|| bIsSearchSelect
								&& IMFilterString
										.isFilterSearchStyle(tmpfilter)) {
							if (bIsPatName) { // return the standard text input
												// field filter
								return f.input(colID, vr, tmpfilter, fparams);
							}
							return new IMFilterSearch(IMFilter.FILTER_MODE_NORMAL).input(colID, vr,
									tmpfilter, fparams);
						}
					}
					// Rewinds to read the values themselves after counting.
					rs.beforeFirst();
					if (noLimit) {
						while (rs.next()) {
							fparams.setProperty("Option_" + (i++),
									rs.getString(1));
						}
					} else {
						// Without noLimit the values are sorted case-insensitively, and this
						// comparator also merges values that differ only in case.
						Set<String> toSort = new TreeSet<String>(
								Helper.compareCaseInSensitive);
						while (rs.next()) {
							toSort.add(rs.getString(1));
						}
						Iterator<String> iter = toSort.iterator();
						while (iter.hasNext()) {
							fparams.setProperty("Option_" + (i++),
									iter.next());
						}
					}	
				} catch (Throwable thr) {
					// Errors here are only logged; the enum options already collected are still
					// used.
					Helper.DEBUG("IMBaseFieldManager.inputFilter", Helper.throwable2String(thr));
				}
			} else { // create a table of all values in data base
				// Otherwise the options come from a one-column worklist query for colID, run
				// through the page's field manager and data source.
				TableDescriptor td = new TableDescriptor(indexpage, true, true,
						true, false);
				TableProperties tp = new TableProperties();
				WorklistTableParams tableInfo = new WorklistTableParams(s,
						s.getProfileUser(), s.hasRight("A"), s
								.isRegisteredViewer());
				tableInfo.setFieldsDirectly(new String[] { colID });
				tableInfo.setFiltersDirectly(new Properties());
				tableInfo.setPageDirectly(1);
				// Unlimited: sorted ascending on the field with no page size. Limited: limit+1
				// rows of the list in its default order.
				if (noLimit) {
					tableInfo.setSortsDirectly(new String[] {
							"a_" + colID });
					tableInfo.setPageSize(-1);
				} else {
					// Attention:
					// when the default sort field is colID then also this
					// ordering is overwritten here!
					tableInfo.setSortsDirectly(null);
					tableInfo.setDefaultPriorityFirst("false");
					tableInfo.setPageSize(limit + 1);
				}
				tableInfo.disableExtraOrdering();
				IMBaseFieldManager tableFMgr = IMBaseFieldManager
						.createFieldManager(s, indexpage, maintable);
				td.setFieldManager(tableFMgr);
				td.setTableParams(tableInfo);
				td.setTableProperties(tp);
				Result tableData = null;
				if (slayoutType != null) {
					tableData = new DBLDSWrapperNatSqlResult(td,
							DBLayoutFactory.getDefaultDBLDS(s, slayoutType),
							DBLDSWrapperNatSqlResult.SELECT_FIELDS, true, false);
				} else {
					tableData = new WorklistResult(s, td, true, false);
				}
				((DBLDSWrapperNatSqlResult) tableData)
						.setSkipMainIDField(true);
				td.setResult(tableData);
				// Values in strict are skipped: the enum options and, in unlimited mode, values
				// already emitted.
				Set<String> strict = new HashSet<String>();
				strict.addAll(options);
				Iterator<String> iter;
				TreeSet<String> toSort = noLimit ? null : new TreeSet<String>(
						Helper.compareCaseInSensitive);
				String val;
				// oldIndex lets limited mode number the sorted options from the first index after
				// the enum options.
				int oldIndex = i;
				while (tableData.next()) {
					val = tableData.getValue(colID);
					if (strict.contains(val)) {
						continue;
					}
					if (noLimit) {
						strict.add(val);
						fparams.setProperty("Option_" + i, val);
					} else {
						toSort.add(val);
					}
					// In limited mode i also counts duplicate rows, so the limit check works on
					// rows read, not on distinct values.
					i++;
					if (i > limit) {
						if (bIsPatName
								&& (IMFilterString
										.isFilterSearchStyle(tmpfilter) || IMFilterPNString
										.isFilterPNStyle(tmpfilter))
								|| bIsSearchSelect
								&& IMFilterString
										.isFilterSearchStyle(tmpfilter)) {
							if (bIsPatName) { // return the standard text input
												// field filter
								return f
										.input(colID, vr, tmpfilter, fparams);
							}
							return new IMFilterSearch(IMFilter.FILTER_MODE_NORMAL).input(colID, vr,
									tmpfilter, fparams);
						}
					}
				}
				if (!noLimit) {
					// The sorted values are numbered again from oldIndex, so i ends as the real
					// option count rather than the row count.
					i = oldIndex;
					iter = toSort.iterator();
					while (iter.hasNext()) {
						fparams.setProperty("Option_" + (i++), iter.next());
					}
				}
			}
		}
		// The total number of Option_ entries, enum ones included.
		fparams.setProperty("OptionsCounter", String.valueOf(i));
		ret = f.input(colID, vr, tmpfilter, fparams);
		return ret;
	}

	public boolean isInTable(String colid, String table) {
		return staticGetTableNames(colid).contains(table);
	}

	public boolean isInTables(String colid, String[] tables) {
		// True when the colid lies in any of the tables; a null array throws inside the try and
		// gives false.
		boolean ret = false;
		try {
			for (int i = 0; i < tables.length; i++) {
				ret = ret || isInTable(colid, tables[i]);
			}
		} catch (Throwable thr) {
		}
		return ret;
	}

	public String processFilter(String colID, Map<String, String[]> params) {
		// Non-filterable fields give an empty filter.
		if (!isFilterable(colID)) {
			return "";
		}
		Properties fparams = new Properties();
		String vr = getVR(colID);
		if (m_filterMode == Q_R) {
			// Query/retrieve mode passes QR and VR as extra filter parameters.
			fparams.setProperty("QR", "");
			fparams.setProperty("VR", vr);
		}
		return IMType.getTypeFor(colID, vr).getFilter(m_filterMode)
				.process(colID, params, fparams);
	}

	public String createFilterClause(Properties props) {
		// Without tables, every property becomes a clause.
		return createFilterClause(props, (String[]) null);
	}

	public String createFilterClause(Properties props, String table) {
		String[] tables = null;
		if (table != null) {
			tables = new String[1];
			tables[0] = table;
		}
		return createFilterClause(props, tables);
	}

	/**
	 * Each property name is a colid and its value the filter text; the AND clauses are
	 * concatenated in enumeration order. Colids outside the given tables are skipped, and an
	 * exception ends the loop, returning the clauses built so far.
	 */
	public String createFilterClause(Properties props, String[] tables) {
		String retval = "";
		try {
			String colID, filter;
			for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
				colID = (String) e.nextElement();
				if (tables != null && !isInTables(colID, tables)) {
					continue;
				}
				filter = props.getProperty(colID);
				retval += getFilterAndClause(filter, colID);
			}
		} catch (Throwable thr) {
		}
		return retval;
	}

	public String getDbName(String colID) {
		FieldDescriptor f = m_fieldDescriptors.get(colID);
		if (f == null) {
			return null;
		}
		// May be comma-separated when a colid spans several field rows, as built in
		// initFieldManager.
		return f.getDbName();
	}

	public String getVR(String colID) {
		FieldDescriptor f = m_fieldDescriptors.get(colID);
		if (f == null) {
			return null;
		}
		return f.getVR();
	}

	public Set<String> getDependingColids(String colID) {
		FieldDescriptor f = m_fieldDescriptors.get(colID);
		if ((f == null) || !(f instanceof CalculatedFieldDescriptor)) {
			return null;
		}
		// Only calculated fields have depending colids; the descriptor's own set is returned.
		return ((CalculatedFieldDescriptor) f).m_dependingColids;
	}

	/**
	 * Returns the SQL form of the expression of a calculated field; is null
	 * for non calculated fields.
	 *
	 * @param colID
	 */
	public String getSqlExpression(String colID) {
		FieldDescriptor f = m_fieldDescriptors.get(colID);
		if ((f == null) || !(f instanceof CalculatedFieldDescriptor)) {
			return null;
		}
		return ((CalculatedFieldDescriptor) f).m_expression.getSQL();
	}

	/**
	 * Returns the expression (only) for calculated fields
	 * or null for all other fields.
	 *
	 * @param colID
	 * @return expression of the calculated field
	 */
	public String getExpression(String colID) {
		FieldDescriptor f = m_fieldDescriptors.get(colID);
		if ((f == null) || !(f instanceof CalculatedFieldDescriptor)) {
			return null;
		}
		return ((CalculatedFieldDescriptor) f).m_sexpr;
	}

	public String getDbType(String colID) {
		FieldDescriptor f = m_fieldDescriptors.get(colID);
		if (f == null) {
			return null;
		}
		return f.getDbType();
	}

	public String getDicomTag(String colID) {
		FieldDescriptor f = m_fieldDescriptors.get(colID);
		if ((f == null) || !(f instanceof DBFieldDescriptor)) {
			return null;
		}
		return ((DBFieldDescriptor) f).getDicomTag();
	}

	public String getCustomField(String colID) {
		FieldDescriptor f = m_fieldDescriptors.get(colID);
		if ((f == null) || !(f instanceof DBFieldDescriptor)) {
			return null;
		}
		return ((DBFieldDescriptor) f).getCustomField();
	}

	public String getLength(String colID) {
		FieldDescriptor f = m_fieldDescriptors.get(colID);
		if ((f == null) || !(f instanceof DBFieldDescriptor)) {
			return null;
		}
		return ((DBFieldDescriptor) f).getLength();
	}

	public int getMaxLen(String colID) {
		FieldDescriptor f = m_fieldDescriptors.get(colID);
		if ((f == null) || !(f instanceof DBFieldDescriptor)) {
			return 0;
		}
		return ((DBFieldDescriptor) f).getMaxLen();
	}

	public String getDefSort(String colID) {
		FieldDescriptor f = m_fieldDescriptors.get(colID);
		if (f == null) {
			return null;
		}
		return f.getDefSort();
	}

	/**
	 * The descriptor's tables intersected with this manager's tables. Without a table list,
	 * Arrays.asList throws on the null array and the catch keeps the full set; an unknown colid
	 * gives an empty set.
	 */
	public Set<String> getTableNames(String colid) {
		FieldDescriptor fd = m_fieldDescriptors.get(colid);
		if (fd == null) {
			return new HashSet<String>();
		}
		Set<String> tables = new HashSet<String>();
		tables.addAll(fd.getTableNames());
		try {
			tables.retainAll(Arrays.asList(m_tableNames));
		} catch (Throwable thr) {
		}
		return tables;
	}

	/**
	 * The tables common to all given colids. The set must not be empty, because the first next()
	 * is not checked.
	 */
	public Set<String> getTableNames(Set<String> colids) {
		Set<String> tables = new HashSet<String>();
		Iterator<String> iter = colids.iterator();
		String field = iter.next();
		tables.addAll(getTableNames(field));
		while (iter.hasNext()) {
			field = iter.next();
			tables.retainAll(getTableNames(field));
		}
		return tables;
	}

	public String getFilterAndClause(String filtervalue, String colID) {
		return getFilterAndClause(filtervalue, colID, null);
	}

	public String getFilterAndClause(String filtervalue, String colID,
			String alias) {
		String dbname = getDbName(colID);
		if (alias != null && alias.length() > 0) {
			// With an alias, each part of a comma-separated DBNAME gets the alias: alias "t." and
			// DBNAME "A,B" give "t.A,t.B".
			dbname = (alias + Helper.replace(dbname, ",", "," + alias));
		}
		return getFilterAndClauseDB(filtervalue, colID, dbname);
	}

	public String getFilterAndClauseDB(String filtervalue, String colID,
			String dbname) {
		Helper.DEBUG("IMBaseFieldManager", "field: " + colID + " dbname: "
				+ dbname);
		return IMType.getTypeFor(colID, getVR(colID)).filterSQLClauseAND(
				dbname, filtervalue);
	}

	public boolean isMatching(String colID, String itemvalue,
			String filtervalue, boolean caseSensitive) {
		try {
			return IMType.getTypeFor(colID, getVR(colID)).isMatching(
					itemvalue, filtervalue, caseSensitive);
		} catch (Throwable thr) {
		}
		// If the type throws, the result equals caseSensitive.
		return caseSensitive;
	}

	/**
	 * Example: tables A and B build " or TABLENAME='A' or TABLENAME='B'", and substring(4) drops
	 * the leading " or ", giving "(TABLENAME='A' or TABLENAME='B')". No tables give "".
	 */
	protected String createOrClauseFromTableNames() {
		StringBuffer clause = new StringBuffer();
		if (m_tableNames != null) {
			for (int i = 0; i < m_tableNames.length; i++) {
				clause.append(" or TABLENAME='" + m_tableNames[i] + "'");
			}
		}
		if (clause.length() > 0) {
			return "(" + clause.substring(4) + ")";
		}
		return clause.toString();
	}

	public void inputField(IMSession s, String colID, String value,
			Properties params) throws IOException {
		inputField(s, colID, value, params, false);
	}

	public void inputField(IMSession s, String colID, String value,
			Properties fparams, boolean bFirst) throws IOException {
		String vr = getVR(colID);
		IMType imt = IMType.getTypeFor(colID, vr);
		// Writes a marker comment with the escaped colid, VR, first flag and value, followed by
		// the type's input markup.
		s.out.println("<!-- calling inputField method of "
				+ escapeMarkup(colID) + "," + escapeMarkup(vr) + "," + bFirst
				+ "," + escapeMarkup(value) + "-->");
		s.out.println(imt.inputField(colID, value, fparams, this, bFirst, s));
	}

	private static String escapeMarkup(String text) {
		if (text == null) {
			return null;
		}
		// '&' is replaced first, so the entities added for '<' and '>' are not escaped again.
		return text.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;");
	}

	public String convertInputField(HttpServletRequest req, String colID)
			throws IMException {
		return IMType.getTypeFor(colID, getVR(colID))
				.convertInputField(req, colID);
	}

	public void selectField(JspWriter out, String colID, String name,
			String table) throws IOException {
		out.println(IMType.getTypeFor(colID, getVR(colID)).selectField(
				colID, name, table, this));
	}

	/**
	 *
	 * @param out
	 *            JspWriter to write at
	 * @param colID
	 * 		colid of the field
	 * @param conf
	 * 		configuration used to print the field
	 * @throws IOException
	 */
	public static void selectField(JspWriter out, String colID,
			ConfigFileResult conf) throws IOException {
		IMType.getTypeFor(colID, IMBaseFieldManager.staticGetVR(colID))
				.printSelectField(out, colID, conf);
	}

	public String createUpdateClause(String colID, String data) {
		return IMType.getTypeFor(colID, getVR(colID)).createUpdateClause(
				colID, data, this);
	}

	public String createModFileEntry(String colID, String value) {
		return IMType.getTypeFor(colID, getVR(colID)).createModFileEntry(
				colID, value, this);
	}

	public String createCustomFieldModEntry(String colID, String value) {
		return IMType.getTypeFor(colID, getVR(colID))
				.createCustomFieldModEntry(colID, value, this);
	}

	/**
	 * Build the Hashtable of field descriptors.
	 */
	protected void initFieldManager(String fieldstable, String typestable) {
		try {
			m_fieldDescriptors = new Hashtable<String, FieldDescriptor>();
			m_filterMode = COMPLETE;
			// Once DEFAULTFIELDMANAGER exists, descriptors are copied from it by reference: all of
			// them for an unrestricted manager, otherwise those of the listed tables plus
			// m_extraFields. Only the construction of DEFAULTFIELDMANAGER itself reaches the
			// database query below.
			if (DEFAULTFIELDMANAGER != null) {
				Set<String> colids = DEFAULTFIELDMANAGER.m_fieldDescriptors
						.keySet();
				if (m_tableNames != null) {
					colids = new HashSet<String>();
					for (int i = 0; i < m_tableNames.length; i++) {
						colids.addAll(getColidSet(m_tableNames[i]));
					}
					if (m_extraFields != null) {
						colids.addAll(Arrays.asList(m_extraFields));
					}
				}
				for (String colid : colids) {
					// A colid with no descriptor in DEFAULTFIELDMANAGER would put null into the
					// Hashtable, which throws NullPointerException; the catch at the end logs it
					// and leaves the map partly filled.
					m_fieldDescriptors.put(colid,
							DEFAULTFIELDMANAGER.m_fieldDescriptors.get(colid));
				}
				return;
			} 
			// Restricts rows to the listed tables; with no tables the WHERE clause starts with the
			// VR join.
			String where = createOrClauseFromTableNames();
			if (!"".equals(where)) {
				where += " and ";
			}
			// get fields from DataBase
			String sql = "select ID,COLID,UINAME,DBTYPE,DBNAME,f.VR,DICOMTAG,CUSTOMFIELD,TABLENAME,LEN,MAXLEN,MODFLAG,f.DEFSORT,t.DEFSORT from "
					+ fieldstable
					+ " "
					+ "f natural left join Dctables, "
					+ typestable
					+ " t "
					+ "WHERE "
					+ where
					+ "f.VR=t.VR "
					+ "ORDER BY COLID,ID";

			// Rows come ordered by COLID, then ID. A field row joined to several Dctables rows
			// repeats its ID once per table.
			PreparedStatement s = IMEnv.getDB().prepareStatement(sql);
			ResultSet rs = s.executeQuery();

			String dbName = "", dbType = "", dicomTag = "", customField = "";
			String vr = "", uiName = "";
			// sort flag
			String defsort = "";
			String modFlag = "";
			Set<String> tables = new HashSet<String>();
			String lens = "";
			int maxLen = 0;
			String colID = null, old_colID = null;
			IMProperties labelnames = new IMProperties();
			labelnames.recRead(IMEnvBase.getEnv("CONF") + "/fieldNames.rec");
			String old_id = "", id = null;
			boolean bGo = true;
			// Each pass of the outer loop handles the first row of a new ID. The inner loop
			// consumes rows that repeat the previous ID, only adding their table names, and bGo
			// turns false at the end of the result set.
			while (bGo) {
				// skip further records of the same ID, collecting their tables
				while ((bGo = rs.next())
						&& (old_id.equals(id = rs.getString(1)))) {
					sql = rs.getString("TABLENAME");
					if (sql != null && !"NULL".equals(sql)) {
						tables.add(sql);
					}
					continue;
				}
				if (!bGo) {
					break;
				}
				old_id = id;
				colID = rs.getString(2);
				// On a new colid, the values gathered for the previous one become a descriptor and
				// the accumulators are reset.
				if (!colID.equals(old_colID)) {
					if (old_colID != null) {
						// A single null DICOMTAG accumulates as "_null"; it is replaced by
						// "_[colid]", so after the leading separator is cut the tag reads
						// "[colid]".
						if (dicomTag.equals("_null")) {
							dicomTag = "_[" + old_colID + "]";
						}
						// substring(1) drops the leading separator that each part was appended
						// with.
						DBFieldDescriptor field = new DBFieldDescriptor(
								dbName.substring(1), dbType.substring(1),
								uiName, vr.substring(1), dicomTag.substring(1),
								customField.substring(1), defsort, modFlag,
								tables, lens.substring(1), maxLen);
						m_fieldDescriptors.put(old_colID, field);
					}
					old_colID = colID;
					dbName = "";
					dbType = "";
					dicomTag = "";
					customField = "";
					vr = "";
					uiName = "";
					defsort = "";
					modFlag = "";
					tables = new HashSet<String>();
					lens = "";
					maxLen = 0;
				}
				// Each ID row of the same colid appends one part, e.g. DBNAMEs "A" and "B" give
				// ",A,B", stored as "A,B"; DICOM tag, custom field and VR parts are joined with
				// "_". Sort flags are concatenated, while modify flag, UI name and max length keep
				// the last row's value.
				dbName += "," + rs.getString(5);
				dbType += "," + rs.getString(4);
				dicomTag += "_" + rs.getString(7);
				customField += "_" + rs.getString(8);
				vr += "_" + rs.getString(6);

				lens += "," + rs.getString("LEN");
				defsort += rs.getString("f.DEFSORT");
				defsort += rs.getString("t.DEFSORT");
				modFlag = rs.getString("MODFLAG");
				uiName = rs.getString("UINAME");
				tables.add(rs.getString("TABLENAME"));
				maxLen = rs.getInt("MAXLEN");

				// A label from fieldNames.rec wins and skips the localized lookup; otherwise a
				// localized FIELD_<colid> name, if there is one, replaces the database UI name.
				if (labelnames.getProperty(colID) != null) {
					uiName = labelnames.getProperty(colID);
					continue;
				}

				try {
					String ret = LocalizedMessage
							.getLocalFieldName("FIELD_" + colID);
					if (null != ret) {
						uiName = ret;
					}
				} catch (Throwable thr) {
				}
			}
			rs.close();
			// The last colid has no successor to trigger its storage, so it is stored after the
			// loop.
			if (old_colID != null) {
				if (dicomTag.equals("_null")) {
					dicomTag = "_[" + old_colID + "]";
				}
				DBFieldDescriptor field = new DBFieldDescriptor(
						dbName.substring(1), dbType.substring(1), uiName,
						vr.substring(1), dicomTag.substring(1), customField
								.substring(1), defsort, modFlag, tables, lens
								.substring(1), maxLen);
				m_fieldDescriptors.put(old_colID, field);
			}

		} catch (Throwable thr) {
			// Any failure is only logged, and the manager keeps whatever descriptors were already
			// stored.
			Helper.DEBUG("IMFieldManager.initIMFieldManager", Helper
					.throwable2String(thr));
		}
	}

	/**
	 * Reapplies the labels from fieldNames.rec, then the given names on top; colids without a
	 * descriptor are skipped through the caught NullPointerException. Descriptors are shared with
	 * DEFAULTFIELDMANAGER and other managers, so renamed labels show there too.
	 */
	public void resetLabelNames(Properties newnames) {
		IMProperties labelnames = new IMProperties();
		labelnames.recRead(IMEnvBase.getEnv("CONF") + "/fieldNames.rec");
		String colID;
		for (Enumeration e = labelnames.keys(); e.hasMoreElements();) {
			colID = (String) e.nextElement();
			try {
				m_fieldDescriptors.get(colID).m_uiname = labelnames
						.getProperty(colID);
			} catch (NullPointerException npe) {
			}
		}
		if (newnames != null) {
			for (Enumeration e = newnames.keys(); e.hasMoreElements();) {
				colID = (String) e.nextElement();
				try {
					m_fieldDescriptors.get(colID).m_uiname = newnames
							.getProperty(colID);
				} catch (NullPointerException npe) {
				}
			}

		}
	}

	public IMFilter getFilter(String colID) {
		// Same lookup as getFilterFor, using the current filter mode.
		return IMType.getTypeFor(colID, getVR(colID)).getFilter(m_filterMode);
	}

	/**
	 * Set/update names of tables to which a field line is restricted.
	 */
	public void setTableNames(String[] names) {
		// Only the restriction changes. Descriptors loaded at construction are not reloaded, so
		// fields of newly named tables stay absent.
		m_tableNames = names;
	}

	/**
	 * Set/update name of table to which a field line is restricted.
	 */
	public void setTableName(String name) {
		// Restricts to the single table, with the same limitation as setTableNames.
		m_tableNames = new String[1];
		m_tableNames[0] = name;
	}

}
