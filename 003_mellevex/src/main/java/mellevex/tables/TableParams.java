/*
 * Keeps the display state of a paged table view (visible fields, sort order, filters, page, page
 * size, refresh interval, result id and extra request parameters) and turns it back into URL query
 * fragments and hidden form inputs, so the next request can rebuild the same view. A static
 * registry, filled once when the class loads, holds default fields, sorts and filters for each
 * page. setDefaults reads from it and fills only the values the request left unset. initParams
 * runs in every constructor: it resets the state and, when asked, parses cSorts/cSort/cDir, cPage,
 * cPageSize, cRefr, cFields and every qf_ parameter. createPassParams builds a cached map of query
 * fragments that the getPass* and link methods read, while the print*AsForm methods write the same
 * values straight to a JspWriter; when the request carries a context, links and forms pass only
 * cContext.
 */
package mellevex.tables;

import mellevex.dotcom.DotcomConfig;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.UserListFieldManager;
import mellevex.lists.ListDescriptor;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.jsp.JspWriter;

// TableParams stores the Page/Fields/Filters/Sort properties of a table view
// and builds the request parameters and hidden form fields that carry them from page to page.

public class TableParams
{
	// keys are names of the pages, values are their default fields, sorts and filters
	private static Map<String,String[]> DEFAULTFIELDSMAP = new HashMap<String,String[]>();
	/**
	 * The three maps share the same page keys, because both registerPage overloads write to all
	 * three. Sort entries carry an a_ or d_ prefix before the field code.
	 */
	private static Map<String,String[]> DEFAULTSORTSMAP = new HashMap<String,String[]>();
    private static Map<String,Properties> DEFAULTFILTERSMAP = new HashMap<String,Properties>();	
	
	/**
	 * While m_page or m_pageSize hold these sentinels, getPage and getPageSize report the defaults
	 * below, the setDefault* methods may still replace them, and no cPage or cPageSize fragment or
	 * hidden input is produced.
	 */
	protected static int PAGE_NUMBER_UNDEFINED=-175;
	protected static int PAGE_SIZE_UNDEFINED=  -175;
	protected static int DEFAULT_PAGE_NUMBER=1;
	protected static int DEFAULT_PAGE_SIZE=20;
	/**
	 * Replaced by the request's descriptor in initParams when a request is given. Its saved or
	 * custom state decides isUnSaved, getPassList and the shape of getPageLink.
	 */
	protected ListDescriptor m_listDesc = new ListDescriptor();

	protected String[]   m_fields; 
	/**
	 * True when the parsed request's list descriptor is in custom state; while true,
	 * setDefaultFilters will not replace the filters.
	 */
	protected boolean isUnSaved = false;
	/**
	 * Each entry is a field code behind a two-character direction prefix, a_ for ascending or d_
	 * for descending, e.g. a_DATE; several methods strip the prefix with substring(2).
	 */
	protected String[]   m_sort;
	boolean m_bExtraOrderingEnabled = true;
   
	protected int        m_page;
	protected int        m_pageSize;
	/**
	 * -1 means unset. getRefresh then reports 0, no cRefr is passed on, and setDefaultRefreshTime
	 * may still fill it.
	 */
	protected int        m_refreshTime;
	/**
	 * Filter values keyed by field code; they are read from qf_<code> request parameters and
	 * written back under the same prefix.
	 */
	protected Properties m_filters;
	/**
	 * initParams does not reset this field, and the links and forms built here do not pass it on;
	 * it is only stored and returned.
	 */
	protected Properties m_extraFilters;
	protected String 	 m_id;
	/**
	 * Names of request parameters whose current values are copied into the EXTRA fragment and into
	 * hidden inputs.
	 */
	protected String[]   m_extraParams;
	
	/**
	 * Cache of query fragments under the keys SORT, FILTER, FIELDS, PAGE, PAGESIZE, REFRESH,
	 * RESULTID and EXTRA. Each value is either empty or begins with '&'.
	 */
	protected Properties m_passParams;

	/**
	 * Set once createPassParams has filled m_passParams. The setters leave it set, so values
	 * changed afterwards reach the links only after reCreatePassParams.
	 */
	protected boolean m_passParamsCreated;
	private String m_queryString;
	private IMRequest m_request;

    /**
     * Read from cExpMode when a request is given; otherwise it keeps its current value.
     */
    protected String m_expMode = "none";
	/**
	 * When null, getMainTableParam falls back to the table name from the field manager.
	 */
	protected String m_sMainTable = null;

	/**
	 * Fills the default registry once when the class is loaded. A page registered twice keeps only
	 * its last fields, sorts and filters, because each put replaces the earlier entry.
	 */
	static
	{
		registerPage("/archive/dicomdir.jsp",
				new String[]{"SYDT", "PANM", "PAID", "ACCN", "MODY", "DSCR", "NSER", "NOBJ"}, new String[0]);
		registerPage("/archive/index.jsp",
				new String[]{"DATE", "PANM", "STAT", "MODY", "PAID", "ACCN", "BDYP", "DSCR", "NOBJ", "RSRC"},
				new String[]{"a_PANM"});
		Properties casesFilters = new Properties();
		casesFilters.setProperty("DATE", "(-24 hours)()()");
		registerPage("/cases/index.jsp", casesFilters,
				new String[]{"DATE", "PANM", "STAT", "MODY", "DSCR", "PHRF", "PHRD", "NIMG"}, new String[]{"a_DATE"});
		registerPage("/cases/lists.jsp", new String[]{"LUSR", "LLST", "LITM"}, new String[]{"a_LUSR", "a_LLST"});
		registerPage("/cases/orders.jsp", new String[]{"DATE", "PANM", "MODY", "ONUM"}, new String[]{"a_DATE"});
		registerPage("/cases/folders.jsp", new String[]{"LUSR", "FLDR", "LITM"}, new String[]{"a_LUSR", "a_FLDR"});
		registerPage("/iface/worklist.jsp",
				new String[]{"DATE", "PANM", "STAT", "MODY", "DSCR", "PHRF", "PHRD", "NIMG"}, new String[]{"a_DATE"});
		String[] userFields = {"USID", "UNAM", "MAIL", "UGRP", "URGT"};
		// Any failure while reading the node configuration is swallowed and leaves the five-column
		// user list in place.
		try {
			// the resource column is shown only when this node has children or a parent
			if (DotcomConfig.selfChildren().length > 0 || DotcomConfig.selfParent() != null)
				userFields = new String[]{"USID", "UNAM", "MAIL", "UGRP", "URGT", "URES"};
		} catch (Throwable t) { }
		registerPage("/imadmin/users.jsp", userFields, new String[]{"a_UNAM"});
		registerPage("/imadmin/groups.jsp", new String[]{"GRID", "GRGT"}, new String[]{"a_GRID"});
		registerPage("/imadmin/messages.jsp", new String[]{"LUSR", "MESG", "ACTV"},
				new String[]{"a_ACTV", "a_LUSR", "a_MESG"});
		registerPage("/qc/index.jsp", new String[]{"DATE", "PANM", "PAID", "ACCN", "MODY"}, new String[]{"a_DATE"});
		registerPage("/qr/index.jsp", new String[]{"SYDT", "PANM", "MODY", "PAID", "ACCN", "RSRC"},
				new String[]{"a_SYDT"});
		registerPage("/billing/index.jsp",
				new String[]{"PNAM", "PAID", "ACCN", "DATE", "MODY", "SIZE", "RADI", "INST", "DESC"},
				new String[]{"a_PNAM"});
		registerPage("/imadmin/taskd.jsp", new String[]{"TSKP", "TSKR", "TSKT", "TSKM", "TSKS", "TSKC"},
				new String[]{"a_TSKP"});
		registerPage("/iface/archivelist.jsp", new String[]{"DATE", "PANM", "STAT", "MODY", "PAID", "ACCN", "RSRC"},
				new String[]{"a_PANM"});
		registerPage("/iface/archivelistExternal.jsp", new String[]{"SYDT", "PANM", "MODY", "PAID", "ACCN", "RSRC"},
				new String[]{"a_SYDT"});
		registerPage("/imadmin/dicom.jsp", new String[]{"DCNA", "DCPA", "DCRN"}, new String[]{"a_DCNA"});
		Properties logFilters = new Properties();
		logFilters.setProperty("TaskDT", "(-24 hours)()()");
		logFilters.setProperty("TLVL", "!\"OBJECT\";\"TIME\"");
		String[] logFields = {"TaskDT", "USID", "ACTN", "TLVL", "PANM", "MODA", "Message"};
		String[] logSorts = {"d_TaskDT"};
		registerPage("/imadmin/oldlogs.jsp", logFilters, logFields, logSorts);
		registerPage("/iface/logs.jsp", logFields, logSorts);
		Properties taskFilters = new Properties();
		// The running-queue filter value is a localized message read once at class load. The same
		// Properties instance is shared by the three task pages below.
		taskFilters.setProperty("1QUE", LocalizedMessage.getSimpleMessage("IMTYPEQU_RUNNING"));
		registerPage("/imadmin/tasksnew.jsp", taskFilters,
				new String[]{"1JID", "1JNA", "1SID", "1SNA", "1TID", "1QUE", "1PRI", "1RPR", "1BPR", "1DAT", "1TYP",
				"1SCN", "1RET", "1RTI", "PANM", "PAID", "ACCN", "SYDT", "DSCR"},
				new String[]{"a_1QUE", "a_1JID", "a_1SID"});
		registerPage("/imadmin/subjobs.jsp", taskFilters,
				new String[]{"1JID", "1JNA", "1SID", "1SNA", "1QUE", "1TNO", "1PRI", "1RPR", "1DAT", "PANM", "PAID",
				"ACCN", "SYDT", "DSCR"}, new String[]{"a_1JID", "a_1SID"});
		registerPage("/imadmin/jobs.jsp", taskFilters,
				new String[]{"1JID", "1JNA", "1QUE", "1SNO", "1TNO", "1PRI", "1RPR", "1DAT", "PANM", "PAID", "ACCN",
				"SYDT", "DSCR"}, new String[]{"a_1JID"});
		registerPage("/imadmin/dicom.jsp", new String[]{"DCNA", "DCPA", "DCRN"}, new String[]{"a_DCNA"});
		registerPage("/imadmin/callbacks.jsp", new String[]{"CBID", "CBAF", "CBUR", "CBFT", "0LAC"},
				new String[]{"a_CBID"});
		registerPage("/imadmin/doctypes.jsp",
				new String[]{"DTUI", "DTNA", "DTBE", "DTA1", "DTA2", "DTA3", "DTA4", "DTA5", "pg00"},
				new String[]{"a_DTUI"});
		// The scheduler orders and index pages share these two arrays.
		String[] orderFields = {"0ZST", "0ZAN", "0NAM", "0HNA", "0FNA", "0DNA", "0ZSS", "0ZSE", "0XNA", "0ZMT"};
		String[] orderSorts = {"a_0ZST", "d_0ZMT"};
		registerPage("/scheduler/orders.jsp", orderFields, orderSorts);
		registerPage("/scheduler/index.jsp", orderFields, orderSorts);
		registerPage("/scheduler/searchpatient.jsp", new String[]{"0UPI", "0NAM", "0BDT", "0SSN"},
				new String[]{"a_0UPI"});
		registerPage("/scheduler/ICD9.jsp", new String[]{"09CO", "09DE"}, new String[]{"a_09CO"});
		registerPage("/scheduler/devices.jsp",
				new String[]{"0DNA", "0FNA", "0DLO", "0DAE", "0DTY", "0DOD", "0DOF", "0DOT"}, new String[]{"a_0FNA"});
		registerPage("/scheduler/facilities.jsp",
				new String[]{"0FNA", "0FOD", "0FOF", "0FOT", "0FAD", "0FST", "0FPH", "0FFA"}, new String[]{"a_0FNA"});
		registerPage("/scheduler/insurers.jsp",
				new String[]{"0INA", "0IOL", "0IOA", "0IFN", "0IPR", "0ICC", "0IPH", "0IMA"}, new String[]{"a_0INA"});
		Properties adminLogFilters = new Properties();
		// If the node id cannot be read, the 0LLS default filter is left out.
		try { adminLogFilters.setProperty("0LLS", DotcomConfig.selfId()); } catch (Throwable t) { }
		adminLogFilters.setProperty("0LTA", "!\"TIME\"");
		registerPage("/imadmin/logs.jsp", adminLogFilters,
				new String[]{"0LED", "0LUI", "0LAC", "0LTA", "0LLP", "0LSD", "0LMO", "0LIN"}, new String[]{"d_0LED"});
		registerPage("/scheduler/patients.jsp",
				new String[]{"0UPI", "0NAM", "0BDT", "0SSN", "0SEX", "0WEI", "0PAD", "0PHO", "0MAI", "0INA"},
				new String[]{"a_0UPI"});
		registerPage("/scheduler/patients.jsp",
				new String[]{"0UPI", "0NAM", "0BDT", "0SSN", "0PAD", "0PHO", "0MAI", "0PMT"}, new String[]{"d_0PMT"});
		registerPage("/scheduler/procedures.jsp",
				new String[]{"0HNA", "0HTY", "0HBP", "0HCP", "0HPI", "0HTI", "0HCO", "0HRV"}, new String[]{"a_0HNA"});
		registerPage("/scheduler/referrers.jsp",
				new String[]{"0XNA", "0XPI", "0XCP", "0XOA", "0XOP", "0XOF", "0XOE", "0XPE", "0XPM"},
				new String[]{"a_0XNA"});
	}

    /**
     * Registers a page with an empty Properties as its filters, so getDefaultFilters returns a
     * non-null set for every registered page.
     */
    private static void registerPage(String page, String[] fields, String[] sorts)
    {
        registerPage(page, new Properties(), fields, sorts);
    }

	private static void registerPage(String page, Properties filters,String[] fields, String[] sorts)
    {
        // Replacing null with an empty set keeps null values out of the filters map.
        if (filters == null) {
            filters = new Properties();
        }
        DEFAULTFILTERSMAP.put(page, filters);
		DEFAULTFIELDSMAP.put(page,fields);
		DEFAULTSORTSMAP.put(page,sorts);
	}

	/*
	 * returns true if parameter page is registered in the page to fields map
	 */
	public static boolean isPageRegistered(String page) {
		// Only the fields map is checked. Both registerPage overloads fill all three maps
		// together, so this check answers for all of them.
		if(DEFAULTFIELDSMAP.containsKey(page)) return true;
		return false;
	}

	/**
	 * Returns the registered default columns; for /cases/lists.jsp the columns come from
	 * UserListFieldManager for the session instead. An unregistered page, or /cases/dcfieldsb.jsp,
	 * raises a RuntimeException. The registered array itself is returned, so changing its elements
	 * changes the default seen by later calls.
	 */
	public static String[] getDefaultFields(String page, IMSession session) {

		if ("/cases/dcfieldsb.jsp".equals(page)) {
			throw new RuntimeException("Error: Corrupt Context detected.");
		}
	
		if (!DEFAULTFIELDSMAP.containsKey(page))
			throw new RuntimeException("Error: page " + page + " missing in TableParams.DEFAULTFIELDSMAP.");
	
		String[] fields = DEFAULTFIELDSMAP.get(page);
		if (page.equals("/cases/lists.jsp"))
		{
			fields = UserListFieldManager.getFields (session);
		}
		
		return fields;
	}

	/**
	 * Returns the registered sort array itself, and throws for an unregistered page.
	 */
	public static String[] getDefaultSorts(String page) {
		if (!DEFAULTSORTSMAP.containsKey(page))
			throw new RuntimeException("Error: page " + page + " missing in TableParams.DEFAULTSORTSMAP.");
	
		return DEFAULTSORTSMAP.get(page);
	}

	/**
	 * For most pages the registered Properties instance is returned as is. For /cases/lists.jsp
	 * and /cases/folders.jsp, when the session's rights string contains 'A', a fresh Properties
	 * with an LUSR filter scoped to the session user is built instead.
	 */
	public static Properties getDefaultFilters(String page, IMSession session) {
		if (!DEFAULTFILTERSMAP.containsKey(page))
			throw new RuntimeException("Error: page " + page + " missing in TableParams.DEFAULTFILTERSMAP.");

        Properties profile = DEFAULTFILTERSMAP.get(page);
		// 'A' marks the admin right
		if (page.equals("/cases/lists.jsp") && (session.regRights.indexOf('A')!=-1)) {
			profile = new Properties();
			// Ids starting with '@' get only the @system entry.
			if (session.regID.startsWith("@")) {
					profile.setProperty("LUSR", "~" + "@system");			
			}
			else {
				boolean isUserInGroup = false;	
				// The access table name comes from the environment, and the user id is bound as a
				// parameter. When a row is found, the filter lists the group, the user and
				// @system, e.g. ~G;~U;~@system.
				String strQuery = "SELECT AGROUP FROM " + IMEnvBase.getEnv ("ACCESSTBL") + " WHERE ID=?";
				try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(strQuery)) {
					stmt.setString(1, session.regID);
					ResultSet rsGroup = stmt.executeQuery();
					if( rsGroup.next() ) {
						isUserInGroup = true;
						profile.setProperty("LUSR", "~" + rsGroup.getString("AGROUP") + ";~" + session.regID + ";~" + "@system");			
					}
				} catch (SQLException e) {
				}
				
				
				// Reached when no row matched or when the query failed, since a SQLException is
				// swallowed and isUserInGroup stays false. The filter then lists only the user and
				// @system.
				if (!isUserInGroup)
					profile.setProperty("LUSR", "~" + session.regID + ";~" + "@system");			

			}				
		}
        else if (page.equals("/cases/folders.jsp") && (session.regRights.indexOf('A')!=-1)) {
			profile = new Properties();
			// For folders, ids starting with '@' get an empty filter set; other admins are limited
			// to their own LUSR.
			if (session.regID.startsWith("@")) {
				//DO nothing
			}
			else {
					profile.setProperty("LUSR", "~" + session.regID );			
			}				
		}
        		
		return profile;		
	}
	
	 public void setMainTable(String sMainTable)
	 {
		 m_sMainTable = sMainTable;
	 }
 
	 /**
	  * Yields &cMainTable= followed by the table set through setMainTable or, when none was set,
	  * the field manager's table name.
	  */
	 public String getMainTableParam(TableDescriptor tableDesc)
	 {
		String sMainTable = m_sMainTable;
		if (m_sMainTable == null)
			sMainTable = tableDesc.getFieldManager().getTableName ();
		
		return "&cMainTable=" + sMainTable;
	 }
	
	// Builds the sort array from a sort list, or from a single sort name and direction
	protected String[] createSortArray(String sortList, String sortName, String sortDirection)
	{
		// Null is returned when neither a list nor a name is given, which lets setDefaultSort
		// supply the default later.
		String[] sortArr = null;
		if ( sortList == null )
		{
			// A single name gives one ascending entry, and any non-empty direction string makes it
			// descending. For example, DATE with direction desc gives {d_DATE}, while DATE with a
			// null or empty direction gives {a_DATE}.
			if ( sortName != null)
			{
				sortArr = new String[1];
				sortArr[0] = "a_" + sortName;
				if ( (null != sortDirection) && !"".equals(sortDirection) )
					sortArr[0] = "d_" + sortName;
			}
		}
		else {
			// Choosing the separator; the list is not trimmed
			String separator = ",";
			// Newline is used as the separator only when it appears after the first character;
			// otherwise commas split the list. StringTokenizer drops empty tokens, so
			// a_DATE,,d_PANM yields two entries, and a list made only of separators yields an
			// empty array.
			if ( sortList.indexOf('\n')>0 )
			separator = "\n";
			StringTokenizer st = new StringTokenizer(sortList, separator);
			// Determining sortArr size
			int sortArrSize = st.countTokens();
			sortArr = new String[sortArrSize];
			int i=0;
			// Filling sortArr
			String value;
			while ( st.hasMoreTokens() )
			{
				value = st.nextToken();
				sortArr[i++] = value;
			}
		}
		return sortArr;
	}
	// Sorts singleton
	protected String[] createSortArray(String[] sortList, String sortName, String sortDirection)
	{
		// Array input is joined with newlines and then split again. A one-element array contains
		// no newline, so commas inside it still split: {"a_DATE,d_PANM"} gives two entries.
		if (sortList!=null)
			return createSortArray(String.join("\n", sortList), sortName, sortDirection);
		return createSortArray((String)null, sortName, sortDirection);	
	}
	/**
	 * Any parse failure, including a null or empty string, yields defval; a cPage of abc therefore
	 * leaves the page undefined.
	 */
	protected int intValue(String strval, int defval)
	{
		int rval=defval;
		try { rval=Integer.parseInt(strval); } catch (Throwable t) { }
		return rval;
	}
	/**
	 * The one-argument form defaults to -1, the unset value for the refresh time.
	 */
	protected int intValue(String strval)
	{
		return intValue(strval, -1);
	}
	/**
	 * Splits each element on newlines into trimmed field names and returns them as one flat array.
	 * Elements of src are trimmed in place, so the caller's array is changed. The first pass
	 * counts one slot for each non-empty element plus one for each newline in it, and the second
	 * pass fills exactly that many slots; {" A\nB ", ""} becomes {"A","B"}. Empty lines between
	 * newlines stay as "" entries. When every element is empty the result is null, and a null src
	 * is logged and also yields null.
	 */
	public static String[] decomposeFields(String[] src)
	{
		String[] rval=null;
		try {
			int i;
			int counter=0;
			for(i=0; i<src.length; i++)
				{
					src[i]=src[i].trim();
					if (!"".equals(src[i]))
					{
						counter++;
						int pos=-1;
						while (-1!=(pos=src[i].indexOf('\n', pos+1)))
							counter++;
					}
				}
			if (counter>0)
			{
				rval=new String[counter];
				counter=0;
				for(i=0; i<src.length; i++)
				if (!"".equals(src[i]))
				{
					int st=0;
					int ep=0;
					while (-1!=(ep=src[i].indexOf('\n', st)))
					{
						rval[counter++]=src[i].substring(st, ep).trim();
						st=ep+1;
					}
					rval[counter++]=src[i].substring(st).trim();
				}
			}
		}
		catch (Throwable t) 
		{
			Helper.ERRORLOG( "TableParams.decomposeFields", "EXCEPTION:"+Helper.throwable2String(t)+"\nFIELDS: " + Helper.toString(src));
		}
		return rval;
	}
	
    //We don't change the saved list view with this, because we only refer to the default one.
    public void setDefaults(String page, IMSession session)
    {
        // Defaults fill only the values the request left unset, because each setDefault* method
        // checks for null or the sentinel first. Default filters are skipped for saved, folder and
        // new-compound lists. When the list is expanded, no field, sort or filter defaults apply,
        // and filters are only made non-null.
        if (!session.imRequest.isListExpanded()) {
            if (!(session.imRequest.getListDescriptor()).isStateSaved()
                    && !(session.imRequest.getListDescriptor()).isStateFolder()
                    && !(session.imRequest.getListDescriptor()).isStateNewCompound()) 
            		{
                		this.setDefaultFilters(getDefaultFilters(page, session));
            		} 
            setDefaultFields(getDefaultFields(page, session));
            setDefaultSort(getDefaultSorts(page));
        } else {
            if (m_filters == null) {
                m_filters = new Properties();
            }
        }
        // Page number and page size defaults apply in both branches.
        setDefaultPage(DEFAULT_PAGE_NUMBER);
        setDefaultPageSize(DEFAULT_PAGE_SIZE);
        
    }
    
    /**
     * Resets every per-request value to its unset state, then reads the values from the request
     * when parseRequest is true; in that case imRequest must be non-null, since it is used without
     * a check. m_extraFilters, m_sMainTable and the extra-ordering flag are left as they were.
     */
    public void initParams( IMRequest imRequest, boolean parseRequest)
	{
		if( imRequest != null)
		{
            // Without a request, the previous descriptor stays in place; initially that is an
            // empty ListDescriptor.
            m_listDesc = imRequest.getListDescriptor();
		}
		// Params values
		m_fields  = null;
		m_sort    = null;
		m_page    = PAGE_NUMBER_UNDEFINED;
		m_pageSize= PAGE_SIZE_UNDEFINED;
		m_refreshTime= -1;
		m_filters = null;
		m_id = null;
		m_extraParams = null;
		// A new Properties discards any fragments cached for an earlier request.
		m_passParams = new Properties();
		m_passParamsCreated = false;
		m_request = imRequest;
		
		if ( imRequest != null ) {
			m_queryString = imRequest.getQueryString();
			m_expMode = imRequest.digUpVal( "cExpMode", "none" );
		}
		
		if ( !parseRequest )
			return;
			
		// Parsing GET name-value pairs
		m_id      = imRequest.getVal("cResultID");
		// A cSorts list takes priority over cSort/cDir; see createSortArray.
		m_sort    = createSortArray(
						imRequest.digUpVals("cSorts"),
						imRequest.digUpVal("cSort"),
						imRequest.digUpVal("cDir")
		);
		// A missing or non-numeric cPage or cPageSize leaves the sentinel in place, so the
		// defaults can still apply.
		m_page    = intValue(imRequest.getVal("cPage"), PAGE_NUMBER_UNDEFINED);

		m_pageSize= intValue(imRequest.digUpVal("cPageSize"), PAGE_SIZE_UNDEFINED);
		m_refreshTime=intValue(imRequest.digUpVal("cRefr"));
        // Read after m_listDesc was set above, so the value reflects this request's descriptor.
        isUnSaved = m_listDesc.isStateCustom();
		
		String[] strFields = imRequest.digUpVals("cFields");
		Helper.DEBUG("DBLogs cFields found in request:" + Helper.toString(strFields));
		// Without cFields, m_fields stays null so that setDefaultFields can fill it.
		if( strFields != null )
			m_fields = decomposeFields(strFields);
		
		// Every parameter whose name starts with qf_ becomes a filter keyed by the rest of the
		// name, e.g. qf_DATE=x sets DATE to x. The set is non-null even when no such parameter
		// exists, and setDefaultFilters treats an empty set like null.
		m_filters=new Properties();
		Set<String> pSet = imRequest.digUpParameterNames();
		Iterator<String> i = pSet.iterator();
		String name;
		String filter;
		while( i.hasNext() )
		{
			name = i.next();
			if ( name.startsWith("qf_") )
			{
				filter = imRequest.digUpVal(name);
				if ( filter != null )
				m_filters.setProperty(name.substring(3), filter);
			}
		}
	}

	/**
	 * Without a request nothing is parsed, and all values stay unset.
	 */
	public TableParams() { initParams(null, false); }
	/**
	 * Parses the request, so imRequest must not be null.
	 */
	public TableParams( IMRequest imRequest) { initParams(imRequest, true); }
	
	protected  TableParams( IMRequest imRequest, boolean parseRequest ) { 
		initParams(imRequest, parseRequest); 
	}

	/**
	 * Fills the fields only if the request gave none. setFields, by contrast, overwrites
	 * unconditionally but ignores null.
	 */
	public void setDefaultFields(String[] df)
	{
		if ( null==m_fields && df != null)
			m_fields = df;
	}
	public void setFields(String[] f)
	{
		if (f != null)
			m_fields = f;
	}
	/**
	 * Same rule as setDefaultFields, applied to the sort list.
	 */
	public void setDefaultSort(String[] ds)
	{
		if ( null==m_sort && ds != null)
			m_sort = ds;
	}
	public void setSort(String[] s)
	{
		if (s != null)
			m_sort = s;
	}
	/**
	 * Replaces only the sentinel; setPageDirectly overwrites any value.
	 */
	public void setDefaultPage(int p)
	{
		if ( PAGE_NUMBER_UNDEFINED==m_page )
			m_page = p;
	}
	public void setPageDirectly( int p )
	{
		m_page = p;
	}
	public void setDefaultPageSize(int ps)
	{
		if ( PAGE_SIZE_UNDEFINED==m_pageSize )
			m_pageSize = ps;
	}
	public void setPageSize(int ps)
	{
		m_pageSize = ps;
	}
	/**
	 * Takes effect only while the refresh time is unset and only for positive values, so a default
	 * of 0 or less leaves refresh off.
	 */
	public void setDefaultRefreshTime(int p)
	{
		if ( -1==m_refreshTime )
			if ( p > 0 )
				m_refreshTime=p;
	}
	
	/**
	 * Applies when there are no filters or only an empty set, f is non-null and the list is not in
	 * custom state. The Properties is stored by reference.
	 */
	public void setDefaultFilters(Properties f)
	{
		if ( ((null==m_filters)||(0==m_filters.size())) && (f!=null) && !isUnSaved)
			m_filters = f;
	}
	public void setFilters(Properties f)
	{
		if (f != null)
			m_filters = f;
	}
	public void setExtraFilters(Properties f)
	{
		if (f != null)
			m_extraFilters = f;
	}
	public Properties getExtraFilters()
	{
		return m_extraFilters;
	}
	public void setExtraParams(String[] p)
	{
		m_extraParams = p;
	}
	/**
	 * Besides storing the id, this updates the cached RESULTID fragment, so links built afterwards
	 * carry it without reCreatePassParams. If the cache is not built yet, createPassParams
	 * rebuilds the fragment from m_id later.
	 */
	public void setResultID(String id)
	{
		m_id = id;
		m_passParams.setProperty("RESULTID","&cResultID="+Helper.URLEncode(m_id));
	}
	public String getResultID()
	{
		return m_id;
	}

	public String[] getFields()
	{
		return m_fields;
	}
	public String[] getSort()
	{
		return m_sort;
	}
	public int getPage()
	{
		// Unset values fall back to the defaults: a page left at the sentinel reports 1, and an
		// unset size reports 20.
		return ((PAGE_NUMBER_UNDEFINED==m_page) ? DEFAULT_PAGE_NUMBER : m_page);
	}
	public int getPageSize()
	{
		return ((PAGE_SIZE_UNDEFINED==m_pageSize) ? DEFAULT_PAGE_SIZE : m_pageSize);
	}	
	public int getRefresh()
	{
		return ((-1==m_refreshTime) ? 0 : m_refreshTime);
	}
	
	/**
	 * Never returns null. An empty set is created and kept on first use, so callers may add
	 * filters to the returned object.
	 */
	public Properties getFilters()
	{
		if (m_filters==null)
			m_filters = new Properties();
		return m_filters;
	}
	public String getQueryString()
	{
		return ( null == m_queryString ? "" : m_queryString);
	}
	/**
	 * Clears the cache flag and rebuilds the cache; this is needed when setters change values
	 * after the cache exists.
	 */
	public void reCreatePassParams()
	{
		m_passParamsCreated = false;
		createPassParams();
	}


    public boolean isUnSaved() {
        return isUnSaved;
    }

	/**
	 * Joins the fields with newlines, the separator decomposeFields splits on; {DATE, PANM} gives
	 * DATE\nPANM. m_fields must be non-null, and an empty array yields "".
	 */
	public String getFieldsParamsValue()
	{
		String rval="";
		for ( int i = 0; i < m_fields.length; i++)
		{
			rval += "\n" + m_fields[i];
		}
		if (!"".equals(rval)) rval=rval.substring(1);
		return rval;
	}
	/**
	 * Builds all fragments once and caches them until the flag is cleared. Each fragment is stored
	 * as either "" or a string starting with '&', so the fragments can be joined in any order.
	 */
	protected void createPassParams()
	{
		if ( m_passParamsCreated ) return;

		// Initialising
		m_passParams.clear();
		
		// Creating SORT param
		String tmpVal = "";
		// Sorts are joined with commas, so {a_DATE, d_PANM} gives &cSorts= followed by the encoded
		// a_DATE,d_PANM. A null m_sort is swallowed and leaves SORT empty.
		try {
		for ( int i = 0; i < m_sort.length; i++)
		{
			tmpVal += "," + m_sort[i];
		}
		if (!"".equals(tmpVal)) tmpVal="&cSorts="+Helper.URLEncode(tmpVal.substring(1));
		} catch (Throwable t) { }
		m_passParams.setProperty("SORT", tmpVal);
		
		// Creating FILTER param
		tmpVal = "";
		String name;
		String value;

		// Each filter becomes &qf_name=value with both parts URL-encoded, matching what initParams
		// reads back.
		if ( m_filters != null )
		{		
			Enumeration e = m_filters.propertyNames();
			while ( e.hasMoreElements() )
			{
				name = (String)e.nextElement();
				value = (String)m_filters.get(name);
				tmpVal += "&qf_" + Helper.URLEncode(name) + "=" + Helper.URLEncode(value);
			}
		}
		m_passParams.setProperty("FILTER", tmpVal);
		
		// Creating FIELDS param
		tmpVal = getFieldsParamsValue();
		if (!"".equals(tmpVal)) tmpVal="&cFields="+Helper.URLEncode(tmpVal);
		m_passParams.setProperty("FIELDS", tmpVal);
		
		// Creating PAGING param
		if ( m_page != PAGE_NUMBER_UNDEFINED )
		m_passParams.setProperty("PAGE", "&cPage=" + m_page );
		if ( m_pageSize != PAGE_SIZE_UNDEFINED )
		m_passParams.setProperty("PAGESIZE", "&cPageSize=" + m_pageSize );
		
		if (-1==m_refreshTime)
			m_passParams.setProperty("REFRESH", "");
		else
			m_passParams.setProperty("REFRESH", "&cRefr=" + m_refreshTime);
			
		if (null==m_id)
			m_passParams.setProperty("RESULTID", "");
		else
			m_passParams.setProperty("RESULTID", "&cResultID=" + Helper.URLEncode(m_id));
				
		// Creating EXTRA param
		tmpVal = "";
		// Every non-null request value of each extra parameter name is appended, so a multi-valued
		// parameter repeats, e.g. &x=1&x=2. Any failure, such as having no request, leaves EXTRA
		// empty.
		try {
		if (null!=m_extraParams)
		{
			for (int i=0; i<m_extraParams.length; i++)
			{
				String[] values = m_request.getVals(m_extraParams[i]);
				if (values!=null)
				for (int j=0; j<values.length; j++)
					if (values[j]!=null)
					tmpVal += "&" + m_extraParams[i] + "=" + Helper.URLEncode(values[j]);
			}
		}
		} catch (Throwable t)
		{ }
		m_passParams.setProperty("EXTRA", tmpVal);
		
		m_passParamsCreated = true;
	}
	
	public String getPassFields()
	{
		// Each getter builds the cache first if needed and returns "" for a key that is absent.
		createPassParams();
		return m_passParams.getProperty("FIELDS", "");
	}
	public String getPassFilters()
	{
		createPassParams();
		return m_passParams.getProperty("FILTER", "");
	}
	public String getPassSort()
	{
		createPassParams();
		return m_passParams.getProperty("SORT", "");
	}
	public String getPassPage()
	{
		createPassParams();
		return m_passParams.getProperty("PAGE", "");
	}
	public String getPassPageSize()
	{
		createPassParams();
		return m_passParams.getProperty("PAGESIZE", "");
	}
	public String getPassRefresh()
	{
		createPassParams();
		return m_passParams.getProperty("REFRESH", "");
	}
	public String getPassResultID()
	{
		createPassParams();
		return m_passParams.getProperty("RESULTID", "");
	}
	public String getPassExtraParams()
	{
		createPassParams();
		return m_passParams.getProperty("EXTRA", "");
	}
	
	private boolean isInArray(String arr[], String val)
	{
		// A null array or a null value counts as not found.
		if ((null==arr)||(val==null)) return false;
		for (int i=0; i<arr.length; i++)
			if (val.equals(arr[i]))
    			return true;
    	return false;
	}
	/**
	 * Joins the cached fragments except those under the named keys; a null except keeps them all.
	 * Callers build the cache before calling. Properties enumeration order is unspecified, so the
	 * order of fragments in the result can vary. m_request must be non-null for the context check.
	 */
	protected String getPassParamsExcept(String[] except)
	{
		// A context replaces all other pass params
		if (m_request.m_context != null)
		{
			return "&cContext="+ m_request.m_context;
		}
		
		String sRval = "";
		try {
			Enumeration enumPNames = m_passParams.propertyNames();
			String name;
			while ( enumPNames.hasMoreElements() )
			{
				name = (String)enumPNames.nextElement();
				if (!isInArray(except, name)) sRval += m_passParams.getProperty(name, "");
			}
		} catch (Throwable t) { }
		return sRval;
	}
	public String getSortLinkFirst(String field, TableDescriptor tableDesc)
	{
		createPassParams();

		// The sort value is URL-encoded twice before it is placed in the javascript link; the
		// first sort is always ascending on the given field.
		String tmp = "&cSorts="+Helper.URLEncode(Helper.URLEncode("a_"+field));
		return "JavaScript: redirPage_eSP('"+tmp+"')";
	}
	
	/**
	 * Rebuilds the sort list, flipping the direction of the entry whose field matches and keeping
	 * order and the other entries unchanged. For example, {a_DATE, d_PANM} with PANM gives a_DATE
	 * then a_PANM. A field not already in the list is not added. The separator is a doubly encoded
	 * newline, stripped once from the front.
	 */
	public String getSortLinkChange(String field, TableDescriptor tableDesc)
	{
		createPassParams();

		// Creating SORT param
		String tmp = "";
		String sep = Helper.URLEncode(Helper.URLEncode("\n"));
		for ( int i = 0; i < m_sort.length; i++)
		{
			if (field.equals(m_sort[i].substring(2)))
				tmp += sep + Helper.URLEncode(Helper.URLEncode((m_sort[i].startsWith("d_") ? "a_":"d_")+m_sort[i].substring(2)));
			else
				tmp += sep + Helper.URLEncode(Helper.URLEncode(m_sort[i]));
		}
		if (!"".equals(tmp)) tmp="&cSorts="+tmp.substring(sep.length());
		
		return  "JavaScript: redirPage_eSP('"+tmp+"')";
	}
    
	/**
	 * Builds the query for the filter link from all fragments except PAGE, so the page number is
	 * not carried, plus cIndexPage. The leading '&' is replaced by '?'.
	 */
	public String getFilterLink(TableDescriptor tableDesc) {
		createPassParams();
		
		String tabs="&cIndexPage="+Helper.URLEncode(tableDesc.getIndexPage());
		String[] deletePAGE={"PAGE"};
		String query=getPassParamsExcept(deletePAGE)+tabs;
		if ("".equals(query))
			return query;
		else
			return "?"+query.substring(1);
		
	}

	public String getPassList() {
		// Returns a value only for a saved list: type T, owner O and name N give &cList_T=
		// followed by the encoded O/N.
		if (m_listDesc.isStateSaved()) {
			return "&cList_" + m_listDesc.getListType() + "=" +
			Helper.URLEncode(m_listDesc.getListOwner() + "/" + m_listDesc.getListName());
		} else {
			return "";
		}
	}

	/**
	 * For a saved list, the link is a plain URL to the index page carrying the result id, the
	 * extra params, the list and page p. It always starts with '&' because cPage is appended, and
	 * the '?' replacement relies on that. Otherwise a javascript link passes only cPage and the
	 * RESULTID fragment, encoded as a whole including its '&'.
	 */
	public String getPageLink(TableDescriptor tableDesc, int p) {
		createPassParams();
		
		if (m_listDesc.isStateSaved()) {

			String url = m_passParams.getProperty("RESULTID", "") +
			m_passParams.getProperty("EXTRA", "") +
			getPassList() +			
			"&cPage=" + p;
			url = "?" + url.substring(1);
			return tableDesc.getIndexPage() + url;
		} else {
			String query="?cPage="+p+Helper.URLEncode(m_passParams.getProperty("RESULTID", ""));
         	return "JavaScript: redirPage_eP('"+tableDesc.getIndexPage()+query+"')";
			
		}
	}
	public String getPassParams()
	{
		createPassParams();
		return getPassParamsExcept(null);
	}
	public String getRelevParams()
	{
		// The full pass string is encoded as one cTableParams value, and the fields fragment is
		// then appended again as its own parameter.
		return "&cTableParams="+Helper.URLEncode(getPassParams())+getPassFields();
	}

	// static additions 
	public static final String getBackParams(IMSession imSession)
	{
		// Rebuilds the current URL from host, request URI and query string and encodes it as the
		// cBack value; without a query string, no '?' is added.
		String query=imSession.request.getQueryString();
		query=(query==null? "" : "?"+query );
		return "&cBack="+Helper.URLEncode(imSession.httpx_host+imSession.request.getRequestURI()+query);
	}
    public static final String getBackParamsForForms(IMSession imSession)
	{
		// Same URL, unencoded and without a parameter name, so it can be used directly as a form
		// value.
		String query=imSession.request.getQueryString();
		query=(query==null? "" : "?"+query );
		return imSession.httpx_host+imSession.request.getRequestURI()+query;
	}
   
	public static final String getLoginBackParams(IMSession imSession)
	{
		// Same URL as getBackParams, but passed as the cLoginBack value.
		String query=imSession.request.getQueryString();
		query=(query==null? "" : "?"+query );
		return "&cLoginBack="+Helper.URLEncode(imSession.httpx_host+imSession.request.getRequestURI()+query);
	}

	public void printFieldsAsForm(JspWriter out) throws IOException
	{
		// Writes cFields as one newline-joined, HTML-encoded value, the form counterpart of the
		// FIELDS fragment. A null m_fields is swallowed, and nothing is written.
		try {
			String fieldsparam = "";
			for (int i = 0; i < m_fields.length; i++) 
				fieldsparam += "\n" + m_fields[i];
			if (!"".equals(fieldsparam)) 
    			out.println("<input type=hidden name=cFields value=\"" + Helper.htmlEncode(fieldsparam.substring(1)) + "\">");
		} catch ( Throwable t )	{ }		
	}
	public void printFiltersAsForm(JspWriter out) throws IOException
	{
		// Writes one hidden qf_ input per filter, so a submitted form yields the same filters that
		// initParams collects.
		if ( m_filters != null ) {				
			Enumeration e = m_filters.propertyNames();
			String name, value;
			while ( e.hasMoreElements() ) {
				name = (String)e.nextElement();
				value = (String)m_filters.get(name);
				out.println("<input type=hidden name=\"qf_" + Helper.htmlEncode(name) + "\" value=\"" + Helper.htmlEncode(value) + "\">");
			}
		}
	}
	
	public void printSortAsForm(JspWriter out) throws IOException
	{
		// Writes cSorts, plus cSort and cDir taken from the first entry. cDir is empty for a_ and
		// desc otherwise, and createSortArray reads desc back as descending. An empty or null sort
		// array ends the method through the swallowed exception.
		try {
		String sort = "";
		for (int i = 0; i < m_sort.length; i++) 
			sort += "\n" + m_sort[i];
		if ( !"".equals(sort) ) 
    		out.println("<input type=hidden name=cSorts value=\"" + Helper.htmlEncode(sort.substring(1)) + "\">");
		String dir = m_sort[0].startsWith("a_") ? "" : "desc";
		String name = m_sort[0].substring(2);
		// Single sort name and direction, for pages that read cSort/cDir
		out.println("<input type=hidden name=cSort value=\"" + Helper.htmlEncode(name) + "\">");
		out.println("<input type=hidden name=cDir value=\"" + dir + "\">");
		} catch ( Throwable t ) { }
	}

	public void printPageAsForm(JspWriter out) throws IOException
	{
		// The page, page size and refresh inputs are written only when their values are set.
		if ( PAGE_NUMBER_UNDEFINED != m_page) 
    		out.println("<input type=hidden name=cPage value=\"" + m_page + "\">");
	}

	public void printPageSizeAsForm(JspWriter out) throws IOException
	{
		if ( PAGE_SIZE_UNDEFINED != m_pageSize ) 
    		out.println("<input type=hidden name=cPageSize value=\"" + m_pageSize + "\">");
	}

	public void printRefreshAsForm(JspWriter out) throws IOException
	{
		if ( -1 != m_refreshTime) 
    		out.println("<input type=hidden name=cRefr value=\"" + m_refreshTime + "\">");
	}

	public void printResultIDAsForm(JspWriter out) throws IOException
	{
    		if (null != m_id) 
    		out.println("<input type=hidden name=cResultID value=\"" + Helper.htmlEncode(m_id) + "\">");
	}

	public void printExtraParamsAsForm(JspWriter out) throws IOException
	{
		// Mirrors the EXTRA fragment by writing one input per non-null value of each extra
		// parameter; nothing is written without a request.
		if ((null!=m_extraParams)&&(m_request!=null))
		for (int i=0; i<m_extraParams.length; i++)
		{
			String[] values=m_request.getVals(m_extraParams[i]);
			if (values!=null)
				for (int j=0; j<values.length; j++)
				{
					if (values[j]!=null)
						out.println("<input type=hidden name=\""+m_extraParams[i]+"\" value=\"" + Helper.htmlEncode(values[j]) + "\">");
				}
		}
	}
	public void printLocalOnlyAsForm(JspWriter out) throws IOException
	{
		// Copies every cLoc request value into a hidden input.
		if (m_request != null )
		{
		    String[] values=m_request.getVals("cLoc");
            if (values!=null)
            {
                for (int j=0; j<values.length; j++)
                {
                    if (values[j]!=null)
                        out.println("<input type=hidden name=\"cLoc\" value=\"" + Helper.htmlEncode(values[j]) + "\">");
                }
            }
		}
	}

	public boolean printContextFormParam(IMSession imSession) throws IOException
	{
	    // When the request has a context, writes only cContext and returns true, so callers can
	    // skip the other inputs.
	    if ( imSession.imRequest != null && imSession.imRequest.m_context != null) 
	    {
    		imSession.out.println("<input type=hidden name=\"cContext\" value=\"" + imSession.imRequest.m_context + "\">\n");
	    	return true;
	    }
	    return false;
	}
	
	public void printPageFormParams(IMSession imSession) throws IOException
	{
		// With a context, only cContext is written. Otherwise sort, filters, fields, result id,
		// extra params and cLoc are written; page, page size and refresh have their own print
		// methods, which this method does not call.
		if (printContextFormParam(imSession))
		{
			return;
		}
		
		printSortAsForm(imSession.out);
		printFiltersAsForm(imSession.out);
		printFieldsAsForm(imSession.out);
		printResultIDAsForm(imSession.out);
		printExtraParamsAsForm(imSession.out);
		printLocalOnlyAsForm(imSession.out);

	}

	public String passParamsExcept(String except)
	{
		// Without a request this returns ""; otherwise it delegates to Helper.passParamsExcept.
		if (m_request==null)
			return "";
		return Helper.passParamsExcept(m_request,except);
	}
	public IMRequest getRequest()
	{
		return m_request;
	}
	
	private String getIndexTabParam(TableDescriptor tableDesc) {
        // Joins the table names with commas as cIndexTab, so {T1, T2} gives &cIndexTab= followed
        // by the encoded T1,T2. A null or empty list gives "".
        String[] asTables = tableDesc.getFieldManager().getTableNames ();
        if (asTables == null) 
        {
            return "";
        }
        String tabs="";
        for (int i = 0; i < asTables.length; i++) {
            tabs += "," + asTables[i];
        }
        if (!"".equals(tabs)) tabs="&cIndexTab="+Helper.URLEncode(tabs.substring(1));
        return tabs;
	}
	
	// extraparam is appended after the view-dependent parameters
	public String getEditFieldsLink(TableDescriptor tableDesc,String extraparam) {

		// Unlike the filter and sort links, this link keeps the PAGE fragment. The query is
		// appended to the table's Fields page.
		createPassParams();
		String tabs = getIndexTabParam(tableDesc);
		
		String indexpage=tableDesc.getIndexPage();
		tabs+="&cIndexPage="+Helper.URLEncode(indexpage);
		
		String query=getPassParamsExcept(null)+tabs;
		if (extraparam!=null) query+=extraparam;

		if (!"".equals(query)) query="?"+query.substring(1);
		query=tableDesc.getTableProperties().getPage("Fields")+query;
		return query;
	}

	// extraparam is appended after the view-dependent parameters
	public String getEditFiltersLink(IMSession imSession, TableDescriptor tableDesc,String extraparam)
	{
		// With a context, the query carries only cContext, the index page, the tables and the main
		// table, and extraparam is not added. Otherwise it uses all fragments except PAGE, plus
		// the same tab and main-table parameters. In both cases the result is appended to the
		// table's Filter page.
		String query="";
		if (imSession.imRequest!=null && imSession.imRequest.m_context!=null)
		{
			//context
			query="?cContext=" + imSession.imRequest.m_context + "&cIndexPage="+Helper.URLEncode(tableDesc.getIndexPage()) + getIndexTabParam(tableDesc) + getMainTableParam(tableDesc);
		}
		else
		{
			createPassParams();
			String tabs = getIndexTabParam(tableDesc);
			String indexpage=tableDesc.getIndexPage();
			tabs+="&cIndexPage="+Helper.URLEncode(indexpage);
			String[] deletePAGE={"PAGE"};
			query=getPassParamsExcept(deletePAGE)+tabs+ getMainTableParam(tableDesc);
			
			if (extraparam!=null) query+=extraparam;
	
			if (!"".equals(query)) query="?"+query.substring(1);
		}
		query=tableDesc.getTableProperties().getPage("Filter")+query;
		return query;
	}
	
	// extraparam is appended after the view-dependent parameters
	public String getEditSortsLink(TableDescriptor tableDesc,String extraparam)
	{
		// Needs at least one table name, because the first one is read directly. cSortNum passes
		// the descriptor's sort depth, and PAGE is dropped.
		createPassParams();
		String tabs="";
		String indexpage=tableDesc.getIndexPage();
        String[] asTables = tableDesc.getFieldManager().getTableNames ();

		StringBuffer sb = new StringBuffer(asTables[0]);
		for (int i = 1; i < asTables.length; i++) {
			sb.append(",");
			sb.append(asTables[i]);
		}
		tabs="&cIndexTab="+Helper.URLEncode(sb.toString());
		tabs+="&cIndexPage="+Helper.URLEncode(indexpage);
		tabs+="&cSortNum="+tableDesc.getSortDepth();
		
		
		String[] deletePAGE={"PAGE"};
		String query=getPassParamsExcept(deletePAGE)+tabs;
		
		if (extraparam!=null) query+=extraparam;

		if (!"".equals(query)) query="?"+query.substring(1);
		query=tableDesc.getTableProperties().getPage("Sorts")+query;
		return query;
	}

    public String getExpMode() {
        return m_expMode;
    }
    
    public boolean isExtraOrderingEnabled()
    {
    	return m_bExtraOrderingEnabled;
    }
    
    public void disableExtraOrdering()
    {
    	// The only place the flag is cleared; initParams does not reset it.
    	m_bExtraOrderingEnabled = false;
    }
}
