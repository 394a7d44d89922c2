package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.jsputil.IMAdminToolbox;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.lists.ListDescriptor;
import mellevex.tables.SQLResult;
import mellevex.tables.TableDescriptor;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

public abstract class DBLDSWrapperSqlResult extends SQLResult {
	protected final boolean m_hideInternalRecords;
	protected final boolean m_hideDeletedRecords;

	protected DBLayoutDataSource m_dataSource;

    /** The dbnames of the fields in the main id of the datasource. */
	protected List<String> m_mainIDFieldDBs;

    /** The field ids of the fields in the main id of the datasource. */
	protected List<String> m_mainIDFieldIDs;

    /**
     * This is filled by fillRecord and holds every distinct value found for each field.
     */
    protected Map<String, String[]> m_actRecord; //fieldID -> values

    /** A where condition to add to the querys, that should always be true,
    but is not neccessarily related to the Registry and it's limitlists. */
	protected QueryPart m_addToWhereClause;
	/**
	 * This flag affects both the full select field list and whether DISTINCT is used.
	 */
	private boolean m_bSkipMainIDField;

	/**
	* If set, the global restriction (limit list) is not added to the where clause.
	*/
	private boolean m_bIgnoreGlobalRestriction=false;

	protected boolean m_priorityFirst = false;

	public void setSkipMainIDField(boolean b) {
		m_bSkipMainIDField = b;
	}

	public void ignoreGlobalRestriction() {
		m_bIgnoreGlobalRestriction = true;
	}
	/**
	* Where clause parts hiding internal records, keyed by table.
	* */
	private final static Map<String, QueryPart> HIDDENFILTERS = new HashMap<String, QueryPart>();
	    static
		{
			// Each filter starts with " AND", so it can be appended directly to the where clause.
			HIDDENFILTERS.put("SchedulerProcedure", new QueryPart(" AND " + IMBaseFieldManager.staticGetDbName("0HBL") + " = 'no'", "SchedulerProcedure"));
			HIDDENFILTERS.put("SchedulerDeviceProcedure", new QueryPart(" AND ( " + IMBaseFieldManager.staticGetDbName("0EBL") + " = 'no' OR " +
									IMBaseFieldManager.staticGetDbName("0EID") + " is NULL )", "SchedulerDeviceProcedure"));
		}
	public static QueryPart getHiddenFilter(String table)
	{
		return HIDDENFILTERS.get(table);
	}
	public DBLDSWrapperSqlResult(TableDescriptor td, DBLayoutDataSource ds)
			throws IMException {
		this(td, ds, true, true);
	}

    public DBLDSWrapperSqlResult(
			  TableDescriptor td,
			  DBLayoutDataSource ds,
			  boolean hideInternalRecords, boolean hideDeletedRecords) {
     // A descriptor without its own field manager uses the default one.
     super(
              td.getFieldManager() != null ?
			  td.getFieldManager() :
			  IMBaseFieldManager.DEFAULTFIELDMANAGER,
			  td.getTableParams(),
			  null);
     m_hideInternalRecords = hideInternalRecords;
     m_hideDeletedRecords = hideDeletedRecords;
     m_descriptor = td;
     m_dataSource = ds;
	 // The main id is taken from the main table and kept in field-id order, with the db names in
	 // matching order.
	 m_mainIDFieldIDs = DBLayoutFactory.getFieldIDs(m_dataSource.getIDField(m_dataSource.getMainTable()));
	 m_mainIDFieldDBs = IMBaseFieldManager.staticGetDbName(m_mainIDFieldIDs);
     m_actRecord = new HashMap<String, String []>();
     m_addToWhereClause = null;
		// Priority-first ordering is only possible with worklist params; for other params it stays
		// off.
		if (td.getTableParams() instanceof WorklistTableParams) {
			m_priorityFirst =((WorklistTableParams)td.getTableParams()).isPriorityFirst();
		}
    }


    public DBLDSWrapperSqlResult(TableDescriptor descriptor,
								 DBLayoutDataSource source,
								 boolean hideDeletedRecords) throws IMException {
      this(descriptor, source, true, hideDeletedRecords);
    }


    public void setRequiredFields(String[] str) {
	m_requiredFields = str;
    }

	protected static void addTables(DBLayoutDataSource datasource, List<Set<String>> tables,Set<String> lastTables) {
		Iterator<String> itr = lastTables.iterator();
		while (itr.hasNext()) {
		   String next = itr.next();
		   addTable(datasource,tables,next);
		}
	}

	protected void addTables(List<Set<String>> tables,Set<String> lastTables) {
		addTables(m_dataSource, tables, lastTables);
	}

	protected void addTable(List<Set<String>> tables, String actTable) {
		addTable(m_dataSource, tables,actTable);
	}

	/** Adds the table and all of its ancestors, each to the level of its depth. */
	public static void addTable(DBLayoutDataSource datasource, List<Set<String>> tables, String actTable) {
		// The chain is built root first. For C with parent B and grandparent A, A goes into level
		// 0, B into level 1 and C into level 2, and missing levels are created. Level 0 therefore
		// only ever holds root tables.
		List<String> result = new ArrayList<String>();
		result.add(actTable);
		actTable = datasource.getParentOf(actTable);
		while (actTable!=null) {
			result.add(0,actTable);
			actTable = datasource.getParentOf(actTable);
		}

	while (tables.size()<result.size()){
		tables.add(new HashSet());
	}
	for (int i=0;i<result.size();i++){
	    Set<String> set = tables.get(i);
	    set.add(result.get(i));
	}
    }

    protected String getSqlform(String tablePrefix,String fieldID){
    	return tablePrefix+IMBaseFieldManager.staticGetDbName(fieldID);
    }

    protected String getCalcSelClausePart(String fieldID){
    	return ","+"("+IMBaseFieldManager.staticGetSqlExpression(fieldID)+")"+
    	       " as "+IMBaseFieldManager.staticGetDbName(fieldID);
    }

	private QueryPart createIDsSelectClause(){
		StringBuilder sb= new StringBuilder(m_mainIDFieldDBs.get(0));
		for (int i = 1; i < m_mainIDFieldDBs.size(); i++) {
			sb.append(","+m_mainIDFieldDBs.get(i));
		}
		return new QueryPart(sb.toString(), new HashSet(0));
	}

    //This generates select list and also returns with the calulated tables

    protected QueryPart createSelectClause(){
		return createIDsSelectClause();
	}

    /**
    * Creates a natural join from clause according to tableLevels list, where the order really matters.
    * It should match with createSelectClause()...
    * @param tableLevels A two dimension list of tableID's.
    *                    First dimension: We will need these levels.
    *                    Second dimension: The joins at this level.
    * @param ds The dataSource whose fields are in these database...
    */
	public static String createNaturalFromClause(
							 List<Set<String>> tableLevels,
							 DBLayoutDataSource ds) {
		// Null means all tables of the data source, each placed at the level of its depth.
		if (tableLevels == null) {//null joker impl
			tableLevels = new Vector<Set<String>>();
			addTables(ds, tableLevels, ds.getAllTables());
		}
		// An empty level list cannot give a base table, so it throws.
		if (tableLevels.size() < 1) {
			throw new RuntimeException("invalid parameter");
		}
		// Only one table of level 0 is used as the base; any further entries at level 0 are not
		// joined.
		String tableID = tableLevels.get(0).iterator().next();
		StringBuffer res = new StringBuffer(ds.getTableSqlform(tableID));
		for (int i = 1; i < tableLevels.size(); i++) {
			Set<String> tbs = tableLevels.get(i);
			for (Iterator<String> it = tbs.iterator(); it.hasNext(); ) {
				tableID = it.next();
				res.append(" natural left join " + ds.getTableSqlform(tableID));
			}
		}
		return res.toString();
	}
	/** Creates a left join from clause, joining each table to its parent on their common id fields. */
	public static String createStrictFromClause(
							 List<Set<String>> tableLevels,
							 DBLayoutDataSource ds) {
		if (tableLevels == null) {//null joker impl
			tableLevels = new Vector<Set<String>>();
			addTables(ds, tableLevels, ds.getAllTables());
		}
		if (tableLevels.size() < 1) {
			throw new RuntimeException("invalid parameter");
		}
		String tableID;
		tableID = tableLevels.get(0).iterator().next();
		StringBuffer res = new StringBuffer(ds.getTableSqlform(tableID));
		for (int i = 1; i < tableLevels.size(); i++) {
			Set<String> tbs = tableLevels.get(i);
			for (Iterator<String> it = tbs.iterator(); it.hasNext(); ) {
				tableID = it.next();
				res.append(" left join " + ds.getTableSqlform(tableID) + " on (");
				String parentID = ds.getParentOf(tableID);
				List<String[]> commonFields = IMBaseFieldManager.getCommonFields(parentID, tableID);
	                         Set<String> fields = new HashSet<String>();
                             List<String> parentIdFields = IMBaseFieldManager.IDFIELDS.get(parentID);
                             List<String> tableIdFields = IMBaseFieldManager.IDFIELDS.get(tableID);
				// keep only the common fields that are id fields of either table
				for (int j = commonFields.size() - 1; j >=0; j--) {

                    fields.add(commonFields.get(j)[0]);
                    fields.add(commonFields.get(j)[1]);
                    if (parentIdFields.contains(commonFields.get(j)[0]) ||
                        tableIdFields.contains(commonFields.get(j)[1]))
                      continue;
                    // The loop runs from the end, so removing index j never shifts a pair that has
                    // not been checked yet.
                    commonFields.remove(j);
                }
				    if (commonFields.size() == 0) {
						throw new RuntimeException(
								"There is no join field connecting tables " +
								parentID + " and " + tableID);
					}
                      // The join uses the parent-side db name on both sides, so a kept pair must
                      // have the same column name in both tables.
                      String field = IMBaseFieldManager.
									 staticGetDbName(
											 commonFields.get(0)[0]);
					res.append(parentID + "." + field + "=" +
							   tableID + "." + field);
					for (int fi = 1; fi < commonFields.size(); fi++) {
						field = IMBaseFieldManager.
								staticGetDbName(commonFields.get(
										fi)[0]);
						res.append(" AND " + parentID + "." + field + "=" +
								   tableID + "." + field);
					}
					res.append(")");
				}
		}
		return res.toString();
	}
    /**
     * Creates a join from clause according to tableLevels list, where the order really matters.
     * It should match with createSelectClause()...
     * @param tableLevels A two dimensional list of tableID's.
     *              First dimension: We will need these levels.
     *              Second dimension: The joins at this level.
     */
    protected abstract String createFromClause(List<Set<String>> tableLevels);

    public void addToWhereClause(QueryPart where) {
	m_addToWhereClause = where;
    }

    /**
     * This set may contain those fields, that should be qualified
     * eg. replacing field with tablename.field to prevent it from ambiguity.
     */
    protected Set<String> m_fields2BQualified = null;
    /** Returns the fields to be qualified, creating an empty set on first use. */
    protected Set<String> getFields2BQualified() {
	if (m_fields2BQualified == null) {
	    m_fields2BQualified = new HashSet<String>();
	}
	return m_fields2BQualified;
    }

    protected QueryPart createFilterClause(Properties filters) {
	Set fields2BQualified = getFields2BQualified();
	StringBuilder filterExp = new StringBuilder();
	Set tables = new HashSet();

	//maybe add TRIM for direct-fields
	for (Enumeration e = filters.propertyNames(); e.hasMoreElements(); ) {
	    String fn = (String) e.nextElement();
	    String fv = filters.getProperty(fn);
		// A calculated field is filtered on its SQL expression and pulls in the tables of the
		// columns it depends on.
		QueryPart qp = getCalcQueryPart(fn);
		if (qp!=null) {
			filterExp.append(m_sqlFilter.getFilterAndClauseDB(fv, fn, qp.m_queryPart));
			tables.addAll(qp.m_neededTables);
			continue;
		}

	    // A non-calculated field is prefixed with its table only when it is listed as ambiguous.
	    String table = m_dataSource.getTableFor(fn);
	    String projection = "";

	    //projection neccessary?
	    if (fields2BQualified.contains(fn)) {
		projection = table + ".";
	    }
		filterExp.append(m_sqlFilter
				 .getFilterAndClauseDB(fv, fn, getSqlform(projection, fn)));
	    tables.add(table);
	}
	return new QueryPart(filterExp.toString(), tables);
    }

	protected QueryPart createStatFirstPart(){
		Set fields2BQualified = getFields2BQualified();
		String column1, column2, column3, mainTable;
		mainTable = m_dataSource.getMainTable();
		if (DBLayoutFactory.orderTable.equals(mainTable)) {
			column1 = "0ZPY";
			column2 = "0ZST";
			column3 = "100";
		} else if (DBLayoutFactory.studyTable.equals(mainTable)) {
			column1 = "PRST";
			column2 = "STAT";
			column3 = "100";
		} else{
			// For any other main table, nothing is added to the order and no tables are needed.
			return new QueryPart("");
		}
		String col1Name = m_sqlFilter.getDbName(column1);
		String table1 = m_dataSource.getTableFor(column1);
		if (fields2BQualified.contains(column1)) col1Name = table1 + "." + col1Name;
		String col2Name = m_sqlFilter.getDbName(column2);
		String table2 = m_dataSource.getTableFor(column2);
		if (fields2BQualified.contains(column2)) col2Name = table2 + "." + col2Name;
		Set tables = new HashSet(Arrays.asList(new String[]{table1,table2}));
		// A SQL comparison gives 1 or 0, so DESC puts rows matching both conditions ahead of the
		// rest. The part starts with a comma like the sort parts.
		return new QueryPart(",(" + col1Name + "=10" + " AND " + col2Name + "<" + column3 + ") DESC" , tables);
	}
    protected QueryPart createOrderPart(String[] sort) {
	String[] sortDirFilter = getSortWithExtras(sort);


	//maybe add TRIM for direct-fields
	Set/*<String>*/ tables = new HashSet();
	Set fields2BQualified = getFields2BQualified();
	StringBuilder orderClause = new StringBuilder();

	for (int i = 0; i < sortDirFilter.length; i++) {
	    // Each entry carries a two-character prefix, as in "d_NAME". "d_" makes the column
	    // descending, and any other prefix keeps it ascending.
	    String fn = sortDirFilter[i].substring(2);

	    String projection = "";
	    if (fields2BQualified.contains(fn)) {
 projection = m_dataSource.getTableFor(fn) + ".";
	    }

	    String dir = sortDirFilter[i].startsWith("d_") ? " DESC" : "";
		QueryPart qp = getCalcQueryPart(fn);
		if (qp!=null) {
			tables.addAll(qp.m_neededTables);
			orderClause.append("," + projection + qp.m_queryPart + dir);
			continue;
		}

	    String table = m_dataSource.getTableFor(fn);
		if (table == null) continue; // no column of the layout (as in createFullSelectClause)
		Helper.DEBUG("table " + table + " was added by " + fn);

		tables.add(table);
	    String fname = IMBaseFieldManager.staticGetDbName(fn);
	    // A db name listing several columns is sorted by each of them, and every column gets the
	    // same direction.
	    if (fname.indexOf(",") != -1) {
		StringTokenizer st = new StringTokenizer(fname, ",");
		while (st.hasMoreTokens()) {
		    orderClause.append("," + projection + st.nextToken() + dir);
		}
	    } else {
		orderClause.append("," + getSqlform(projection, fn) + dir);
	    }
	}
	return new QueryPart(orderClause.toString(), tables);
    }
	/**
	* If the field is a calculated field, returns its sql expression together with
	* the tables of the fields it depends on.
	* @param fn fieldName
	* @return the query part of the calculated field, or null if the field is not calculated
	*/
	public QueryPart getCalcQueryPart(String fn)
	{
				String sql = IMBaseFieldManager.staticGetSqlExpression(fn);
				if (sql==null)
					return null;
				  Set tables2Join = new HashSet();
				  Iterator itr = IMBaseFieldManager.staticGetDependingColids(fn).iterator(); //colIDs
				  while (itr.hasNext()) {
					tables2Join.add(m_dataSource.getTableFor((String)itr.next()));
				  }
				  return new QueryPart(sql, tables2Join);
	}
    /**
     * @param lists A collection of ListDescriptor objects.
     */
	protected QueryPart createCompoundWhereClause(List<ListDescriptor> lists) {
		Set set = new HashSet();
		String result = "";
		if (lists != null) {
			for (int i = 0; i < lists.size(); i++) {
				String fn = lists.get(i).getFileName();
				File f = new File(fn);
				if (f.exists()) {
					Properties fl = IMType.getSingleFilterProperties(fn);
					QueryPart qp = createFilterClause(fl);
					String tmp = qp.m_queryPart.trim();
					// A list whose filter clause does not start with AND, such as an empty one,
					// adds no condition and no tables.
					if (tmp.startsWith("AND")) {
						tmp = tmp.substring(3).trim();
						result += " OR (" + tmp + ")";
						set.addAll(qp.m_neededTables);
					}
				} else {
					// A missing list file is only logged, and the remaining lists are still used.
					Helper.ERRORLOG("list not found : " + lists.get(i));
				}
			}
			// Two lists give " OR (a=1) OR (b=2)", which becomes " AND ((a=1) OR (b=2))". A single
			// list gives " OR (a=1)", which becomes " AND (a=1)" once the redundant brackets are
			// stripped.
			if (result.length() > 0) {
				result = result.substring(4);
				if (result.indexOf(") OR (") == -1) {
					result = result.substring(1, result.length() - 1); // remove brakets...
				}
				result = " AND (" + result + ")";
			}
		}

		return new QueryPart(result, set);
	}

	/** Gets the limitlist of the given regID for the given list type, falling back to the user's group. */
	protected QueryPart createGlobRestrClause(int listType, String regID) {
		ListDescriptor descr = new ListDescriptor(listType, regID, ".access");
		String fn = descr.getFileName();
		Set set = new HashSet();
		StringBuilder result = new StringBuilder();
		// If the user's access file is missing, the group's file is tried once. The "#" prefix
		// stops any further fallback, and a missing group file or a null regID gives an empty
		// clause.
		File f = new File(fn);
		if (f.exists()) {
			Properties fl = IMType.getSingleFilterProperties(fn);
			QueryPart qp = createFilterClause(fl);
			set.addAll(qp.m_neededTables);
			result.append(qp.m_queryPart);
			if (descr.isStateCompound()) {
				qp = createCompoundWhereClause(descr.getCompLists());
				result.append(qp.m_queryPart);
				set.addAll(qp.m_neededTables);
			}
		} else if ((regID != null) && (!regID.startsWith("#"))) {
			//Try group global restriction
			return createGlobRestrClause(listType, "#"+IMAdminToolbox.getUserGroup(regID));
		}
		return new QueryPart(result.toString(), set);
	}

    /**
    * Creates the Where clause. Getting the filters and Internal clauses from table params.
    */
	protected QueryPart createWhereClauseQP() {
		Set set = new HashSet();
		StringBuilder clause = new StringBuilder("");
		if (m_tableParams instanceof WorklistTableParams) {
			WorklistTableParams wtp = (WorklistTableParams)m_tableParams;
			List lists = wtp.getCompoundLists();
			QueryPart qp = createCompoundWhereClause(lists);
			clause.append(qp.m_queryPart);
			set.addAll(qp.m_neededTables);
		}
		QueryPart qp = createFilterClause(m_tableParams.getFilters());
		set.addAll(qp.m_neededTables);
		clause.append(qp.m_queryPart);
		Properties exf = m_tableParams.getExtraFilters();

		//xxx What if there are some extraFilters and some normal filters for same field (temp sol needed for findpatient etc.)
		if (exf != null) {
			qp = createFilterClause(exf);
			set.addAll(qp.m_neededTables);
			clause.append(qp.m_queryPart);
		}
    	/* Global restriction */
		int listType = DBLayoutFactory.getListType(m_dataSource.getLayoutType());
		// -1 means this layout type has no limit list, so no global restriction is added.
		if (listType == -1) {
			// this is not limit list type
		} else {
			if (!m_bIgnoreGlobalRestriction) {
				qp = createGlobRestrClause(listType, m_dataSource.getSession().regID);
				set.addAll(qp.m_neededTables);
				clause.append(qp.m_queryPart);
			}
		}

		if (m_hideDeletedRecords) {
			qp = createHideDeletedWhereClause();
			set.addAll(qp.m_neededTables);
			clause.append(qp.m_queryPart);
		}
		if (m_addToWhereClause != null) {
			set.addAll(m_addToWhereClause.m_neededTables);
			clause.append(m_addToWhereClause.m_queryPart);
		}
		return new QueryPart(clause.toString(), set);
    }
	/**
	* Builds the select and count queries from the table params.
	*
	* getFilters returns the where clause, the user filled
	* getSort: Multiple sort (eg: s_R_NAME,s_B_NAME,d_C_NAME).
	*/
	protected void createQuery(){
		//holds the tables(vertical) the query contains, in 2 level
		ArrayList<Set<String>> countTables = new ArrayList<Set<String>>();
		List<Set<String>> selectTables = new ArrayList<Set<String>>();
		String mainTable = m_dataSource.getMainTable();
		addTable(countTables, mainTable);
		addTable(selectTables,mainTable);

    String[] sort = m_tableParams.getSort();
		StringBuilder orderClause = new StringBuilder();
		if (m_priorityFirst && m_tableParams.isExtraOrderingEnabled()) {
			QueryPart qp = createStatFirstPart();
			orderClause.append(qp.m_queryPart);
			Helper.DEBUG("priorityFirst added tables: " +Helper.toString(qp.m_neededTables));
			addTables(selectTables,qp.m_neededTables);
		}
		if (sort!=null) {
			QueryPart p = createOrderPart(sort);
		    orderClause.append(p.m_queryPart);
			Helper.DEBUG("sorting added tables: " +Helper.toString(p.m_neededTables));
			addTables(selectTables,p.m_neededTables);
		}
		// Every order fragment starts with a comma, and the first one is dropped here. With no
		// priority part and no sort, there is no ORDER BY at all.
		if (orderClause.length()>0)
			orderClause = new StringBuilder(" ORDER BY " + orderClause.substring(1));
		QueryPart p = createWhereClauseQP();
		Helper.DEBUG("whereClause added tables: " +Helper.toString(p.m_neededTables));
		addTables(selectTables,p.m_neededTables);
		addTables(countTables,p.m_neededTables);
		String whereClause = p.m_queryPart;

		String limitClause = createLimitClause();
		QueryPart selectClause = createSelectClause();
		Helper.DEBUG("select clause added tables: " +Helper.toString(selectClause.m_neededTables));
		addTables(selectTables,selectClause.m_neededTables);
		// The joins can repeat a main row, so DISTINCT is used unless exactly one table on one
		// level is selected. It is also used whenever the main id columns are skipped.
		boolean distinct = !(
				(selectTables.size()== 1 && // there is only one table to be accessed
				selectTables.get(0).size() == 1) // ...there is only one join to that one table, i.e, no real joins
				&& !m_bSkipMainIDField
				);
		String statStr = (distinct?"distinct ":"") + selectClause.m_queryPart;
			// This must run after every select table has been added, because the hidden filters
			// are chosen from all tables on all levels.
			if (m_hideInternalRecords) {
			Set tables = new HashSet();
			for (Iterator itr=selectTables.iterator(); itr.hasNext(); ) {
					tables.addAll((Set)itr.next());
			}
			QueryPart packedTreeClause = createHideInternalWhereClause(tables);
			whereClause += packedTreeClause.m_queryPart;
				// The count query shares this where clause, so the tables it refers to must be
				// joined there too.
				addTables(countTables, packedTreeClause.m_neededTables);
		}
	// Every where fragment starts with " AND", so cutting four characters turns the first one into
	// the condition after WHERE: " AND a=1 AND b=2" becomes " WHERE a=1 AND b=2". A fragment with
	// any other start would lose its first characters here.
	if ( whereClause.length()>0)
	    	whereClause = " WHERE" + whereClause.substring(4);
		Helper.DEBUG("whereClause: " + whereClause);
		Helper.DEBUG("orderClause: " + orderClause);

    	m_selectQuery = "select " + statStr +
    		 " from " + createFromClause(selectTables) + whereClause + createGroupByClause() +
			orderClause + limitClause;
		// The count query joins only the main table's chain, the where tables and the hidden
		// filter tables, and leaves out tables needed only for sorting. It counts distinct main
		// ids, so extra join rows do not inflate NUMOFREC.
		m_countQuery = "select count(distinct "+createIDsSelectClause()+") as NUMOFREC from " + createFromClause(countTables) + whereClause;
		Helper.DEBUG("NatSQL:createQuery", "select query=" + m_selectQuery);
		Helper.DEBUG("NatSQL:createQuery", "count query=" + m_countQuery);
  }
/**
 * Returns the group by clause of the select query, empty by default.
 * @return e.g. "group by a,b,c"
 */
protected String createGroupByClause() {
	return "";
}
/** Returns a where clause found elementwise for the elements of the collection */

	QueryPart createHideInternalWhereClause(Set<String> tables) {
		StringBuilder result = new StringBuilder();
		Set tables2Join = new HashSet();
		for (Iterator<String> it=tables.iterator(); it.hasNext(); ) {
			String str = it.next();
			if ((str != null)) {
				QueryPart filter = HIDDENFILTERS.get(str);
				if (filter != null) {
					result.append(filter.m_queryPart);
					tables2Join.add(str);
				}
			}
		}
		return new QueryPart(result.toString(), tables2Join);
	}

	/**
	* Returns a where clause if the table is in the HIDDENFILTERS map.
	* @param table one of the tables in the from clause.
	*/
	public static QueryPart createHideInternalWhereClause(String table) {
		if (table != null) {
			QueryPart filter = HIDDENFILTERS.get(table);
			if (filter != null) return filter;
		}
		// Null, not an empty part, means the table has no hidden filter.
		return null;
	}
    /**
     * Returns a where clause for a single table, denoting that
     * we will compare ..._D field to 'yes' to select the not deleted ones.
     */
    public static String createHideDeletedWhereClause(String table) {
    	if((table != null) && (IMBaseFieldManager.DELETABLETABLES.contains(table)))
    		return " AND " + table + "_D != 'yes'";
    	// Null or non-deletable tables give an empty string, so the result can be appended without
    	// checks.
    	return "";
    }


    /**
     * Returns a where clause hiding the records marked as deleted ("..._D=yes")
     * in the main table and its ancestors.
     */
	protected QueryPart createHideDeletedWhereClause() {
		StringBuilder result = new StringBuilder();
		Set tables2Join = new HashSet();
		String table = m_dataSource.getMainTable();
		// The walk goes up from the main table through its ancestors only; child tables are not
		// filtered here.
		while (table!=null) {
			if (IMBaseFieldManager.DELETABLETABLES.contains(table)) {
				result.append(" AND " + table + "_D != 'yes'");
				tables2Join.add(table);
			}
			table = m_dataSource.getParentOf(table);
		}
		return new QueryPart(result.toString(), tables2Join);
    }


    /** Wrapper */
    protected String getSuperFieldValue(String fieldID, String notFound) {
	return super.getFieldValue(fieldID, notFound);
    }

    /** Vectorized wrapper. */
    protected List<String> getSuperFieldValue(List<String> fieldIDs, String notFound) {
		List<String> res = new Vector<String>();
		for (Iterator<String> it = fieldIDs.iterator(); it.hasNext(); ) {
	    	res.add(getSuperFieldValue(it.next(), notFound));
		}
		return res;
	}

	/** Gets the one and only value from getFieldValues(fieldID). */
    @Override
    protected String getFieldValue(String fieldID, String notFound) {
	String[] res = getFieldValues(fieldID);
	// A null or empty value array gives notFound, and only the first value is returned.
	return (res == null || res.length == 0) ? notFound : res[0];
    }

    /** A value can be from one field only or could be calculated counted from many db fields. */
    protected abstract String[] getFieldValues(String fieldID);

    @Override
    protected boolean nextRow() {
	return super.nextRow();
    }

	public String[] getIDFields() {
		List<String> ids = DBLayoutFactory.getFieldIDs(m_dataSource.getIDField(m_dataSource.getMainTable()));
		return ids.toArray(new String[0]);
	}


    protected String[] findRowByID(String id) {
	List<String> actIDList = new ArrayList<String>();
	actIDList.add(id);
	List<List<String>> foundNeighbours = findRowByID(actIDList);
	String[] res = new String[2];
	try {
	    // A null result, or a missing neighbour, ends up as a NullPointerException here, and both
	    // are mapped to null.
	    res[0] = foundNeighbours.get(0).get(0);
	} catch (NullPointerException e) {
	    res[0] = null;
	}
	try {
	    res[1] = foundNeighbours.get(1).get(0);
	} catch (NullPointerException e) {
	    res[1] = null;
	}
	return res;
    }
	/** Move to 'actualID' and gets the previous and the next id! */
    public List<List<String>> findRowByID(List<String> actID) {
        boolean found = false;
		Helper.DEBUG("SaveAndNext findRowByID (0), id:"+Helper.toString(actID));
		if (m_rs == null)
		{
			return null;
		}
		// The scan always starts from the first row. Afterwards the cursor rests on the row after
		// the match, or at the end.
		reset();
		List<List<String>> foundNeighbours =new Vector<List<String>>();
		foundNeighbours.add(null);
		foundNeighbours.add(null);
		Helper.DEBUG("SaveAndNext findRowByID (1)");
	try {
	    List<String> idf = null;
	    while (m_rs.next()) {
			idf = new Vector<String>();
			for (String idFName: m_mainIDFieldDBs ) {
				idf.add(m_rs.getString(idFName));
			}
			// The ids are compared as strings, in the order of the main id db names, so actID must
			// use that same order.
			if (actID.equals(idf)) {
				found = true;
			} else {
				if (found) {
					foundNeighbours.set(1, idf);
					break;
				} else {
					foundNeighbours.set(0, idf);
				}
			}
	    }
	    // The result holds [previous, next], and either entry is null at the edges. Null is
	    // returned when there is no result set, no matching row or an SQL error.
	    if (found){
	    	return foundNeighbours;
		}else
		{
			return null;
		}
	} catch (SQLException e) {
	    Helper.ERRORLOG("DBLDSWrapperSqlResult.findByRowID", "EXCEPTION: " +
			    e.toString());
	}
	return null;
    }


    /**
     * Fill the set of values of the fields ...existing... in the fields2Query...
     * @param idValues the values for the id fields of the record we want to fill...
     *                 only one record...
     * @param eliminateDeleted if true the tables technicly deleted (marked as '..._D=yes')
     *                         are eliminateds. The record remains unfilled.
     */
    protected void fillRecord(List<String> idValues, boolean eliminateDeleted) {
	//create from clause.
	List<Set<String>> tables = new ArrayList<Set<String>>();
	//Always the mainTable of this DS
	//We do not allow idfield list allocated by various tables, we have to use single table.
	addTable(tables, m_dataSource.getTableFor(m_mainIDFieldIDs.get(0)));
	String mainTable = m_dataSource.getMainTable();
	List<FieldPointer> idFields = m_dataSource.getIDField(mainTable);
	String where = DBLayoutDataSource.whereClauseSingle(idFields, idValues);
	Properties idValuesProps = new Properties();
	for (int i = 0; i < idFields.size(); i++) {
	    String mainIDField = IMBaseFieldManager.
				 staticGetDbName(idFields.get(i).
						 m_sfieldID);
	    if( mainIDField.indexOf(',') != -1 )
		throw new RuntimeException("Complex id fields (" + mainIDField + ") are not implemented.");
            // Keys such as "MAINTABLE.DBNAME" are replaced by the quoted id value inside
            // calculated expressions. For example, an id value of 7 is substituted as '7'.
            idValuesProps.setProperty(mainTable + '.' + mainIDField, "\'" + idValues.get(i) + "\'");
	}
	QueryPart sel = createFullSelectClause(eliminateDeleted,idValuesProps);
		String select = sel.m_queryPart;
    	try {
    		addTables(tables,sel.m_neededTables);
    	}
		catch (NullPointerException e) {
    		throw new RuntimeException(sel.toStringFull()+" caused "+Helper.toString(e));
    	}
	String from = createFromClause(tables);
	for (String tableID: m_dataSource.getAllTables()){
		if (!IMBaseFieldManager.DELETABLETABLES.contains(tableID)) continue; //if table is not a deleatable, go to the next
		String parentID = m_dataSource.getParentOf(tableID);
		// Deleted rows of a deletable table on a forking link are removed by joining a filtered
		// subquery under the same alias.
		if (parentID != null && IMBaseFieldManager.isForkingConnection(parentID, tableID)) { //If not a tree link the join node
	    		String join = " join" +
				" (select * from " + tableID +
				" where " + tableID + "_D != 'yes') as " +
				tableID + " ";
			// This only matches when the from clause contains exactly " join  <table> " with two
			// spaces; otherwise the from clause stays unchanged.
			from = Helper.replace(from, " join  " + tableID + " ",
						  join);
		}
    }
	String query = "select " + select + " from " + from + where;
			Helper.DEBUG("SQL:fillRecord", "query=" + query);

	Set requiredFields = new HashSet();
	for (FieldPointer fp : idFields) {
		requiredFields.add(fp.m_sfieldID);
	}
	requiredFields.addAll(Arrays.asList(m_descriptor.getFields()));
	if (m_requiredFields != null) {
	    requiredFields.addAll(Arrays.asList(m_requiredFields));
	}
	try {
	    // The record is cleared before the query runs, so a failing query leaves it empty rather
	    // than holding stale values.
	    m_actRecord.clear();
	    Map record2Fill = new HashMap();
	    for (Iterator rf = requiredFields.iterator(); rf.hasNext(); ) {
		record2Fill.put(rf.next(), new ArrayList());
	    }
	    try (Statement st = IMEnv.getDB().createStatement()) {
	    ResultSet rs = st.executeQuery(query);
		try {
		    while (rs.next()) {
		for (Iterator rf = requiredFields.iterator(); rf.hasNext(); ) {
				String rfi = (String) rf.next();
				//Not calculated fields are read qualified with their table name if eliminateDeleted is true
				boolean qualify = !IMBaseFieldManager.staticIsCalculated(rfi) && eliminateDeleted;
				// Without eliminateDeleted, and always for calculated fields, the column is read
				// by its bare name.
				String singleV = null;
		String dbName = m_sqlFilter.getDbName(rfi);
		String tableName = m_dataSource.getTableFor(rfi);
		if (dbName != null) {
					StringTokenizer tokenizer = new StringTokenizer(dbName, ",");
					String tmp = "";
		    while(tokenizer.hasMoreTokens()) {
			String column = tokenizer.nextToken();
						String act = rs.getString((qualify? tableName + '.' : "") + column);
			// Multi-column values are joined with "_", and a null column counts as empty. For
			// columns with values "x" and null, the result is "x_".
			tmp += "_" + ((act == null)? "" : act);
		    }
		    if (tmp.length() > 0) tmp = tmp.substring(1);
					singleV = tmp;
		}
		// Each field keeps its distinct values in the order the joined rows first give them.
		if((singleV != null) &&
		   !((List)record2Fill.get(rfi)).contains(singleV)) {
		    ((List)record2Fill.get(rfi)).add(singleV);
		}
	    }
	}
	    } catch (Throwable te) {
		// Any failure while reading is rethrown with the query text attached.
		throw new RuntimeException(query+" caused "+Helper.toString(te));
	    }
	    }
	    for (Iterator rf = requiredFields.iterator(); rf.hasNext(); ) {
		String rfi = (String) rf.next();
		String[] ar = (String []) ((List)record2Fill.get(rfi)).
			      toArray(new String[0]);
		m_actRecord.put(rfi, ar);
	    }
	} catch (SQLException e) {//query malformed or null
	    throw new RuntimeException(query+" caused "+Helper.toString(e));
	}
    }




    /**
     * Generates a select clause for all of the required fields
     * (see member m_requiredFields,
     * and requestedFields from the TableDescriptor) of a SQLResult.
     *
     * @param qualified if the fields are qualified with "TABLENAME."
     */
    public QueryPart createFullSelectClause(boolean qualified) {
	return createFullSelectClause(qualified,new Properties());
    }


    private String doReplacements(String from, Properties props) {
	for (String aKey: props.stringPropertyNames() ) {
		from = Helper.replace(from, aKey, props.getProperty(aKey));
	}
	return from;
    }

    public QueryPart createFullSelectClause(boolean qualified, Properties props) {
	Set<String> tables = new HashSet<String>();
	String[] requestedFields = m_descriptor.getFields();
	Set<String> fields = new HashSet<String>();
	if (requestedFields != null && requestedFields.length > 0) {
	    fields.addAll(Arrays.asList(requestedFields));
	}
	if (!m_bSkipMainIDField){// Note: createIDsSelectClause (it depents on the setSkipMainIDField)
	    fields.addAll(m_mainIDFieldIDs);
	}

	if (m_requiredFields != null) {
	    fields.addAll(Arrays.asList(m_requiredFields));
	}

	Iterator<String> it = fields.iterator();

	StringBuilder sb = new StringBuilder("");
	while (it.hasNext()) {
	    String fieldID = it.next();
	    if (IMBaseFieldManager.staticIsCalculated(fieldID)) {
		Iterator it2 = IMBaseFieldManager.staticGetDependingColids(fieldID).iterator();
		while (it2.hasNext()) {
		    String diC = (String) it2.next();
		    String diT = m_dataSource.getTableFor(diC);
		    tables.add(diT);
		}
		sb.append(doReplacements(getCalcSelClausePart(fieldID), props));
	    } else {

		String tableName = m_dataSource.getTableFor(fieldID);
		// Fields with no table in this layout produce no column.
		if(tableName == null) continue;
		tables.add(tableName);
		String dbName =
		    IMBaseFieldManager.DEFAULTFIELDMANAGER.getDbName(fieldID);
		if(dbName == null || dbName.length() == 0)
		    throw new RuntimeException("colid " + fieldID +
			    " requested but has no dbname");
		String givenField = "," + dbName;


		// Every comma gets the table prefix, so ",a,b" becomes ",T.a,T.b" for a multi-column db
		// name.
		if(qualified) {
		    givenField =
			Helper.replace(givenField, ",", "," + tableName + '.');
		}
		sb.append(givenField);
	    }
	}
	// Each part starts with a comma. If no field produces a column, the builder is empty and this
	// substring throws.
	String r = sb.substring(1);
	return new QueryPart(r, tables);
    }
    public String getLayoutType() {
		return m_dataSource.getLayoutType();
    }
}
