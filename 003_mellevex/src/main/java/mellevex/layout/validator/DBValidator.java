/*
 * Serves as the shared base for validators whose data comes from a database-backed layout data
 * source, and gives subclasses check, message and output helpers. init must run first: it binds
 * the entry, its root record and an empty cache that getDBValue fills with freshly loaded copies
 * of records, so checks can compare edited values against stored ones. Checks such as
 * mustBeFilled, shouldBeUnique and handleRelatedProcedures add messages to the inherited m_errors
 * and m_warnings lists. doErrors, doWarnings and doDeleteWarnings then write those lists to the
 * session output, either as an HTML table with navigation links or as '#Result=' text blocks,
 * depending on the cDisplayType request parameter. makeLogs and noWarnings set a per-layout-type
 * flag column on the root record; makeLogs also writes a scheduler log row and saves the record.
 */
package mellevex.layout.validator;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.OrderScheduleModeTopCell;
import mellevex.jsputil.AttachmentManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.LayoutRoot;
import mellevex.layout.datasource.DBLDSEntry;
import mellevex.layout.datasource.DBLDSRecord;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.LayoutDescriptor;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.MacroInstancePointer;
import mellevex.layout.datasource.pointer.RecordPointer;
import mellevex.layout.macro.button.CopyButtonMacro;
import mellevex.scheduler.SchedulerInterface;
import mellevex.types.IMType;
import mellevex.types.enumeration.IMTypeEnum;
import mellevex.util.Helper;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.Format;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

///////////////////////////////////////////////////////////////////////////
//   WARNING!
//   Before changing anything here make sure you understand the effect on
//   every inherited class in the project!!!
///////////////////////////////////////////////////////////////////////////

public abstract class DBValidator extends Validator {

  /**
   * No-argument constructor; the entry, root record and cache fields stay null until init binds
   * the instance to a data source.
   */
  public DBValidator() {}

  /**
   * Table names are read from the environment once, when the class loads, because they are static
   * final, so a later change to the environment is not seen. setPrimaryWarning chains these names
   * into the table lists it passes to SchedulerInterface.isReferenced.
   */
  protected static final String m_schOrderTable
    = IMEnvBase.getEnv("SCHEDULERORDERTBL");
  protected static final String m_schPatientTable
    = IMEnvBase.getEnv("SCHEDULERPATIENTTBL");
  protected static final String m_schDeviceProcedureTable
    = IMEnvBase.getEnv("SCHEDULERDEVPROCTBL");
  protected static final String m_schDeviceTable
    = IMEnvBase.getEnv("SCHEDULERDEVICETBL");
  protected static final String m_schProcedureTable
    = IMEnvBase.getEnv("SCHEDULERPROCEDURETBL");
  protected static final String m_schFacilityTable
    = IMEnvBase.getEnv("SCHEDULERFACILITYTBL");
  protected static final String m_schOrderReferrerTable
    = IMEnvBase.getEnv("SCHEDULERORDERREFERRERTBL");
  protected static final String m_schReferrerTable
    = IMEnvBase.getEnv("SCHEDULERREFERRERTBL");
  protected static final String m_schPatientInsurerTable
    = IMEnvBase.getEnv("SCHEDULERPATIENTINSURERTBL");
  protected static final String m_schInsurerTable
    = IMEnvBase.getEnv("SCHEDULERINSURERTBL");
  protected static final String m_schOrderInsurerTable
    = IMEnvBase.getEnv("SCHEDULERORDERINSURERTBL");
  protected static final String m_schProcedureInterRelationTable
    = IMEnvBase.getEnv("SCHEDULERINTERTBL");

  /**
   * The ICD9 tables form the schICD9 reference chain in setPrimaryWarning, together with the
   * procedure table.
   */
  protected static final String m_schProcedureICD9Table     = IMEnvBase.getEnv("SCHEDULERPROCEDUREICD9TBL");
  protected static final String m_schICD9Table              = IMEnvBase.getEnv("SCHEDULERICD9TBL");

  /**
   * The combined-procedure table is the third of the four reference chains that setPrimaryWarning
   * checks for the schProcedure layout.
   */
  protected static final String m_schCombinedProcedureTable = IMEnvBase.getEnv("SCHEDULERCOMBPROCTBL");

  protected static final String m_deviceCategoryTable
    = IMEnvBase.getEnv("DEVICECATTBL");
  protected static final String m_doctypeTable
    = IMEnvBase.getEnv("DOCTYPETBL");
  protected static final String m_doctypeGroupTable
    = IMEnvBase.getEnv("DOCTYPEGROUPTBL");
  protected static final String m_doctypeUserTable
    = IMEnvBase.getEnv("DOCTYPEUSERTBL");

  /////////////////////////////////////////////////////////////////////////
  //
  // Table (=page) names, to be used for linking inside validators.
  //
  /////////////////////////////////////////////////////////////////////////

  protected static final String m_orderPage      = "orderPage";
  /**
   * The page names are compared with the page argument of handleCollidingRecords to pick default
   * message keys and display columns, and are passed to addLink as the target page of the edit and
   * list links.
   */
  protected static final String m_patientPage    = "patientPage";
  protected static final String m_devicePage     = "devicePage";
  protected static final String m_facilityPage   = "facilityPage";
  protected static final String m_procedurePage  = "procedurePage";
  protected static final String m_insurerPage    = "insurerPage";
  protected static final String m_referrerPage   = "referrerPage";
  protected static final String m_ICD9Page       = "ICD9Page";
  protected static final String m_doctypePage    = "doctypePage";

  /**
   * Resolves the user-facing name of a column id through the field manager; the resulting label
   * prefixes values in related-order lines, collision titles and primary warnings.
   */
  protected static String getLabel(String colid) {
    return IMBaseFieldManager.staticGetUiName(colid);
  }

  //===================================================================

  protected DBLDSEntry m_entry;
  /**
   * Root record of the bound entry. It holds the current, possibly unsaved, values that most
   * checks read and that setValue writes.
   */
  protected DBLDSRecord m_rootRec;
  /**
   * Cache of records freshly read from the database, keyed by table plus row ID. init replaces it
   * with an empty map, so stored values are read at most once per row between two init calls.
   */
  protected Map<RecordPointer, DBLDSRecord> m_dbrecordMap;

  /**
   * Runs the superclass init first, then accepts only a DBLayoutDataSource whose entry is not
   * null; any other source or a missing entry ends in a RuntimeException, leaving the instance
   * half-initialised.
   */
  public void init(LayoutDataSource src, LayoutRoot lr) {
    super.init(src, lr);
    if (!(src instanceof DBLayoutDataSource)) {
      throw new RuntimeException("DBValidator should be used with DBLayoutDataSource (called with " + src + ").");
    }
    m_entry = ((DBLayoutDataSource)src).getEntry();
    if (m_entry == null) throw new RuntimeException("Missing entry in presented DBLayoutDataSource.");
    m_rootRec = m_entry.getRootRecord();
    m_dbrecordMap = new HashMap<RecordPointer, DBLDSRecord>();
  }

  //==========================================================================
  //
  // Utility functions used by inherited validators...
  //
  //==========================================================================

  protected String getDBValue(DBLDSRecord rec, String colid) throws SQLException {
    // Returns the stored database value of colid for rec, ignoring edits that have not been saved.
    // A new record yields "" without touching the database. The first call for a given row loads a
    // separate DBLDSRecord through initFromDB and caches it, and later calls for any column of the
    // same row reuse that copy. A column absent from the loaded record also yields "".
    List   rowID = rec.m_rowID;
    if (rec.isNew()) return "";
    // The key combines the record's table name with its row ID, so rows of different tables that
    // share an ID value get separate cache entries.
    RecordPointer rp = new RecordPointer(rec.m_stable, rowID);
    if (!m_dbrecordMap.containsKey(rp)) {
      DBLDSRecord recFromDB = new DBLDSRecord(rec.m_stable, m_entry);
      recFromDB.initFromDB(rowID, false);
      m_dbrecordMap.put(rp, recFromDB);
    }
    return m_dbrecordMap.get(rp).getCurrentValue(colid, "");
  }

  /**
   * Root-record shortcut. Any Throwable, not only SQLException, is logged and turned into null, so
   * a null result means the stored value could not be read; setPrimaryWarning compares against
   * this null.
   */
  protected String getDBValue(String colid) {
    try {
      return getDBValue(m_rootRec, colid);
    } catch (Throwable t) {
      Helper.DEBUG("EXCEPTION in DBValidator.getDBValue", Helper.toString(t));
      return null;
    }
  }

  /**
   * Prefers the value currently held by the root record. Only when the record has no entry for the
   * column (null default) does it fall back to the stored value, which is "" for a new record. A
   * failed database read is logged and null is returned.
   */
  public String getValue(String colid) {
    String result = m_rootRec.getCurrentValue(colid, null);
    if (result == null) {
      try {
        result = getDBValue(m_rootRec, colid);
      } catch (SQLException e) {
        Helper.DEBUG("DBValidator.getValue", Helper.toString(e));
      }
    }
    return result;
  }

  /**
   * Loads a single record of an arbitrary table by ID through a throwaway data source that has no
   * session or layout, and wraps that record in an iterator without a parent. A load failure is
   * only logged, and the iterator is still returned over whatever root record the entry holds.
   */
  protected RecordIterator getExternalRecord(String table, String ID) {
    DBLayoutDataSource dummyDs = new DBLayoutDataSource(null, null, table, null, null);
    DBLDSEntry entry = new DBLDSEntry(dummyDs);
    try {
      entry.initFromDB(ID);
    } catch (SQLException e) {
      Helper.ERRORLOG(
          "DBValidator.getExternalRecord", Helper.toString(e));
    }
    List<DBLDSRecord> v = new ArrayList<DBLDSRecord>();
    v.add(entry.getRootRecord());
    return new RecordIterator(this, null, v);
  }

  /**
   * Iterates the records of the given table that belong to the current root record.
   */
  protected RecordIterator getIterator(String table) {
    return new RecordIterator(this, m_rootRec, table);
  }

  /**
   * Returns the records affected by the current refresh (field change,
   * record refresh or copy button), or null for other refresh types.
   */
  protected RecordIterator getRefreshingRecords() {
    // A fieldChange refresh yields only the record that owns the changed field, found in the entry
    // by the field pointer's table and row IDs.
    if ("fieldChange".equals(getRefreshType())) {
      FieldInstancePointer ret = getRefreshField();
      List<DBLDSRecord> v = new ArrayList<DBLDSRecord>();
      v.add(m_entry.getRecord(ret.m_source.m_stable, ret.m_rowIDs));
      return new RecordIterator(this, null, v);
    } else if (getRefreshType().startsWith("rec")) {
      List vlp = getRefreshRecords();
      RecordPointer parentRec = getRefreshParent();
      List<DBLDSRecord> v = new ArrayList<DBLDSRecord>();
      for (int i = 0; i < vlp.size(); i++) {
        v.add(m_entry.getRecord((RecordPointer)vlp.get(i)));
      }
      return new RecordIterator(this, m_entry.getRecord(parentRec), v);
    } else if ("button".equals(getRefreshType())) {
      // For a button refresh the refreshingField request value is split into a macro ID and row
      // IDs. The macro must exist in the layout and must be a CopyButtonMacro, otherwise a
      // RuntimeException is thrown; its "table" property together with the row IDs selects the
      // record.
      MacroInstancePointer instPtr = MacroInstancePointer.decomposeID(
          m_dataSource.getSession().imRequest.getVal("refreshingField"));
      LayoutPart refreshingMacro
          = m_layoutRoot.getDescendant(instPtr.m_smacroID);
      if (refreshingMacro == null)
        throw new RuntimeException("getRefreshidingMacroRecord didn't find the macro: " + instPtr.m_smacroID);
      if (!(refreshingMacro instanceof CopyButtonMacro))
        throw new RuntimeException("The ID: " + instPtr.m_smacroID + " doesn't identify a CopyButtonMacro");
      String table = refreshingMacro.getProperty("table");
      List<DBLDSRecord> v = new ArrayList<DBLDSRecord>();
      v.add(m_entry.getRecord(table, instPtr.m_rowIDs));
      return new RecordIterator(this, null, v);
    }
    // Any other refresh type gets null, so callers must test the result before iterating.
    return null;
  }

  /**
   * Returns the field ID of the refreshing field. Any NullPointerException raised on the way, such
   * as when no refreshing field is available, yields null instead of propagating.
   */
  protected String getRefreshingColid() {
    try {
      return getRefreshField().m_sfieldID;
    } catch (NullPointerException e) {
      return null;
    }
  }

  /**
   * Decodes the refreshingField request value with MacroInstancePointer.decomposeID and keeps only
   * the macro ID; the row IDs it also carries are dropped here.
   */
  protected String getRefreshingMacroID() {
    MacroInstancePointer instPtr = MacroInstancePointer.decomposeID(
        m_dataSource.getSession().imRequest.getVal("refreshingField"));
    return instPtr.m_smacroID;
  }

  protected DBIterator getDBIterator(String[] sqlParams, Properties props) {
    // Unlike getMTDBIterator below, this iterator is built without the data source, only from the
    // SQL parameters and properties.
    return new DBIterator(sqlParams, props);

  }


  protected MTDBIterator getMTDBIterator(String[] sqlParams, Properties props) {
    return new MTDBIterator(m_dataSource, sqlParams, props);
  }

  /**
   * Handles errors found by Validator.
   * It prints the errors as HTML with links back to the editing view, or as plain text.
   * Subclasses can tune their error displaying using parameter cDisplayType
   * which determines, who displays errors.
   */
  protected boolean doErrors(IMSession ses, LayoutDataSource src, MessageList errors, String editingURL) {
    // cDisplayType selects the output. "Nothing" prints nothing and returns whether the instance's
    // own m_errors list is non-empty; it does not look at the errors argument. "TextOnly" prints a
    // text block and returns true even when nothing was printed. "FromList" returns false without
    // output when errors is empty. Every other case, including an empty display type, renders the
    // HTML table and returns true.
    if (!(src instanceof DBLayoutDataSource))
      throw new RuntimeException("DBValidator should be used with DBLayoutDataSource (called with " + src + ").");
    try {
      DBLDSEntry entry = ((DBLayoutDataSource)src).getEntry();
      String cback = ses.request.getParameter("cBack");
      String copOrig = ses.request.getParameter("cOpOrig");
      String isNew = ses.request.getParameter("isNew");
      String lockID = ses.request.getParameter("cIMLockID");
      String displayType = ses.imRequest.getVal("cDisplayType", "");
      if ("Nothing".equals(displayType)) return m_errors.size() > 0;
      if ("TextOnly".equals(displayType)) {
        // In text mode, access-right messages from needRights take precedence; the ordinary errors
        // are printed only when there are no access messages.
        if (m_access.sizeText() > 0) {
          ses.out.println("#Result=VALIDATEERRORS");
          ses.out.println("#ValidateErrors=");
          for (int i = 0; i < m_access.sizeText(); i++)
            ses.out.println(m_access.getText(i));
          ses.out.println("#ValidateErrorsEnd");
          return true;
        } else if (errors.sizeText() > 0) {
          ses.out.println("#Result=VALIDATEERRORS");
          ses.out.println("#ValidateErrors=");
          for (int i = 0; i < errors.sizeText(); i++) {
            ses.out.println(errors.getText(i));
            Helper.DEBUG("doErrors", "msg: " + errors.getText(i));
          }
          ses.out.println("#ValidateErrorsEnd");
        }
        return true;

      } else if ("FromList".equals(displayType)) {
        if (errors.size() == 0) return false;
      }
      // Writes the entry through DBLDSEntry.writeFile and puts the returned name into the Edit
      // link as cEntryName.
      String entryName = DBLDSEntry.writeFile(ses, entry);
      // The default edit URL is the current request URI with cOp=Edit. A URL supplied by the
      // caller must already contain a '?', because the parameters below are appended with '&'.
      if (editingURL == null || editingURL.length() == 0)
        editingURL = ses.httpx_host + ses.request.getRequestURI()
            + "?cOp=Edit&p_op=Edit";
      editingURL += "&cEntryName=" + entryName +
          "&cBack=" + Helper.URLEncode(Helper.URLEncode(cback)) + // twice: the javascript: link decodes once
          "&cOpOrig=" + copOrig + "&isNew=" + isNew + "&cIMLockID=" + lockID;

      ses.out.println("<BR><CENTER><TABLE border=1 cellpadding=0 cellspacing=0>");
      ses.out.println(Helper.header3D(LocalizedMessage.getSimpleMessage("GENERAL_ERRORS_TITLE")) +
          "<TR><TD class=BgLight><font size=\"4\"><br><CENTER>");
      // FromList always shows the errors argument. Otherwise, any access messages replace the
      // ordinary errors entirely rather than being shown next to them.
      if ("FromList".equals(displayType)) {
        for (int i = 0; i < errors.size(); i++) {
          ses.out.println(errors.get(i));
        }
      } else {
        if (m_access.size() > 0) {
          for (int i = 0; i < m_access.size(); i++) {
            ses.out.println(m_access.get(i));
          }
        } else {
          for (int i = 0; i < errors.size(); i++) {
            ses.out.println(errors.get(i));
          }
        }
      }
      ses.out.println(
          "<BR></TD></TR><TD class=BgShadow align=right><BR>");
      ses.out.println("&nbsp;&nbsp;<A href=\"javascript:needUnlock=0;document.location.href='" + editingURL + "';\">");
      ses.out.println(JSHelper.getJsLocalizedButton("BUTTON_EDIT", "BUTTON_NULL", false) + "</A>&nbsp;&nbsp;");
      // The Cancel or Back link goes to the HTML-encoded cBack URL. Only the button label depends
      // on whether the display type is FromList.
      ses.out.println("<A href=\"" + Helper.htmlEncode(cback) + "\">");
      if (!"FromList".equals(displayType))
        ses.out.println(JSHelper.getJsLocalizedButton("BUTTON_CANCEL", "BUTTON_NULL", false) + "</A>&nbsp;&nbsp;</font></TD></TR>");
      else
        ses.out.println(JSHelper.getJsLocalizedButton("BUTTON_BACK", "BUTTON_NULL", false) + "</A>&nbsp;&nbsp;</font></TD></TR>");
      ses.out.println("<TR><TD class=FieldBlock></td>");
      ses.out.println("</TR></TABLE>");
      ses.out.println("</CENTER>");
      return true;
    } catch (Throwable t) {
      // Any failure while rendering, including an output error, is rethrown unchecked with the
      // full stack trace text as its message.
      throw new RuntimeException(Helper.throwable2String(t));
    }
  }

  /**
   * Handles warnings found by Validator.
   * It prints the warnings as HTML with links to continue, to edit or to go back, or as plain text.
   * Subclasses can tune their warnings displaying using parameter cDisplayType
   * which determines, who displays warnings.
   */
  protected void doWarnings(IMSession ses, LayoutDataSource src, MessageList warnings,
                            String editingURL, String continueURL) {
    // "Nothing" prints nothing. "TextOnly" prints the warning block only when warnings has text
    // lines and never renders HTML. Every other display type builds the Edit and Continue URLs and
    // renders the HTML table.
    if (!(src instanceof DBLayoutDataSource))
      throw new RuntimeException("DBValidator should be used with DBLayoutDataSource (called with " + src + ").");
    try {
      DBLDSEntry entry = ((DBLayoutDataSource)src).getEntry();
      String cback = ses.request.getParameter("cBack");
      String copOrig = ses.request.getParameter("cOpOrig");
      String isNew = ses.request.getParameter("isNew");
      String lockID = ses.request.getParameter("cIMLockID");
      String displayType = ses.imRequest.getVal("cDisplayType", "");
      // Every cOtherIDs request value is repeated on both the Edit and the Continue link, so it
      // survives the next request.
      String[] otherIDs = ses.imRequest.getVals("cOtherIDs");
      String cOp = ses.getButtonParam("cOp");

      if ("Nothing".equals(displayType)) return;
      if ("TextOnly".equals(displayType)) {
        if (warnings.sizeText() > 0) {
          ses.out.println("#Result=VALIDATEWARNINGS");
          ses.out.println("#ValidateWarnings=");
          for (int i = 0; i < warnings.sizeText(); i++) {
            ses.out.println(warnings.getText(i));
            Helper.DEBUG("doWarnings", "msg: " + warnings.getText(i));
          }
          ses.out.println("#ValidateWarningsEnd");
        }
        return;
      }

      // The entry is written out before the links are built, because both the Edit and the
      // Continue link carry its name as cEntryName.
      String entryName = DBLDSEntry.writeFile(ses, entry);
      if (editingURL == null || editingURL.length() == 0)
        editingURL = ses.httpx_host + ses.request.getRequestURI()
            + "?cOp=Edit&p_op=Edit";
      editingURL += "&cEntryName=" + entryName +
          "&cBack=" + Helper.URLEncode(Helper.URLEncode(cback)) + // twice: the javascript: link decodes once
          "&cOpOrig=" + copOrig + "&isNew=" + isNew + "&cIMLockID=" + lockID;
      if (otherIDs != null)
        for (int i = 0; i < otherIDs.length; i++)
          editingURL += "&cOtherIDs=" + otherIDs[i];

      // The default Continue URL repeats the current cOp. For a cOp of X it is the request URI
      // with "?cOp=X&p_op=X", followed by the entry, state parameters and cIgnoreWarns=true.
      if (continueURL == null || continueURL.length() == 0)
        continueURL = ses.httpx_host + ses.request.getRequestURI()
            + "?cOp=" + cOp + "&p_op=" + cOp;
      // Here cBack is encoded once, because this link is a plain href and not a javascript: URL.
      continueURL += "&cEntryName=" + entryName +
          "&cBack=" + Helper.URLEncode(cback) +
          "&cOpOrig=" + copOrig + "&isNew=" + isNew +
          "&cIMLockID=" + lockID + "&cIgnoreWarns=true";
      if (otherIDs != null)
        for (int i = 0; i < otherIDs.length; i++)
          continueURL += "&cOtherIDs=" + otherIDs[i];

      ses.out.println("<BR><CENTER><TABLE border=1 cellpadding=0 cellspacing=0>");
      ses.out.println(Helper.header3D(LocalizedMessage.getSimpleMessage("GENERAL_WARNINGS_TITLE")) +
          "<TR><TD class=BgLight><font size=\"4\"><br><CENTER>");

      // Each warning shown in HTML is also written to the debug log.
      for (int i = 0; i < warnings.size(); i++) {
        ses.out.println(warnings.get(i));
        Helper.DEBUG("doWarnings", "msg: " + warnings.get(i));
      }

      ses.out.println(
          "<BR></TD></TR><TD class=BgShadow align=right><BR>");
      // From a list view no Continue button is offered, so only Edit and Back appear.
      if (!"FromList".equals(displayType)) {
        ses.out.println("&nbsp;&nbsp;<A href=\"" + continueURL + "\">");
        ses.out.println(JSHelper.getJsLocalizedButton("BUTTON_CONTINUE", "BUTTON_NULL", false) + "</A>&nbsp;&nbsp;");
      }
      ses.out.println("<A href=\"javascript:needUnlock=0;document.location.href='" + editingURL + "';\">");
      ses.out.println(JSHelper.getJsLocalizedButton("BUTTON_EDIT", "BUTTON_NULL", false) + "</A>&nbsp;&nbsp;");
      ses.out.println("<A href=\"" + Helper.htmlEncode(cback) + "\">");
      if (!"FromList".equals(displayType))
        ses.out.println(JSHelper.getJsLocalizedButton("BUTTON_CANCEL", "BUTTON_NULL", false) + "</A>&nbsp;&nbsp;</font></TD></TR>");
      else
        ses.out.println(JSHelper.getJsLocalizedButton("BUTTON_BACK", "BUTTON_NULL", false) + "</A>&nbsp;&nbsp;</font></TD></TR>");
      ses.out.println("<TR><TD class=FieldBlock></td>");
      ses.out.println("</TR></TABLE>");
      ses.out.println("</CENTER>");
    } catch (Throwable t) {
      throw new RuntimeException(Helper.throwable2String(t));
    }
  }

  protected void deleteValidate() {
    // For each layout type whose records refer to the root table, looks for referring records and
    // adds one warning per layout type. The warning includes an HTML link to those records.
    Set<String> layouts = getLayoutTypesReferringTo();
    for (String lt : layouts) {
      String shortLT = LayoutPart.getShortLayoutType(lt);
      // The log layout test uses the short layout type, while the order filter and scheduler mode
      // below apply only when the full type equals "schOrder".
      if ("schLog".equals(shortLT)) continue;
      try {
        String schedulerMode = "";
        Properties filter = new Properties();
        if ("schOrder".equals(lt)) {
          schedulerMode = "&cOrderScheduleMode=" + OrderScheduleModeTopCell.SCH_NONE;
          filter.setProperty("0ZST", ":-20");
        }
        // Descendant and master records are both included in the search. An IMException only skips
        // this layout type; other exceptions propagate.
        Set<RecordPointer> recs = getRecordsReferringTo(lt, true, true, filter);
        if (recs.size() > 0) {
          m_warnings.add("Referring  records found in " + getTableUiNameForLayout(lt) + " table. "
            + "<A HREF='" + getLinkToReferrersOf(lt, filter) + schedulerMode + "'>"
            + "See these instead of deleting "
            + "</A>"
          );
        }
      } catch (IMException e) {
        Helper.DEBUG("Exception in deleteValidate: " + Helper.toString(e));
      }
    }
  }

  protected void doDeleteWarnings(IMSession ses, LayoutDataSource src, MessageList warnings,
                                  String deleteURL) {
    // Renders the delete warnings as HTML without any display-type branching. The Continue link
    // repeats the current cOp with cIgnoreWarns=true and the root record's ID, so confirming
    // issues the same delete again.
    if (!(src instanceof DBLayoutDataSource))
      throw new RuntimeException("DBValidator should be used with DBLayoutDataSource (called with " + src + ").");
    try {
      DBLDSEntry entry = ((DBLayoutDataSource)src).getEntry();
      String cback = ses.request.getParameter("cBack");
      String cOp = ses.getButtonParam("cOp");

      if (deleteURL == null || deleteURL.length() == 0)
        deleteURL = ses.httpx_host + ses.request.getRequestURI()
            + "?cOp=" + cOp + "&p_op=" + cOp;
      StringBuffer sb = new StringBuffer();
      DBLDSRecord rootRec = entry.getRootRecord();
      // ID field names and row ID values are paired by index, so both lists must have the same
      // length. For an ID field F with row value 7 the loop appends "&cF=7", with the value
      // URL-encoded.
      for (int i = 0; i < rootRec.m_IDfields.size(); i++ )
        sb.append("&c" + rootRec.m_IDfields.get(i).m_sfieldID + "="
          + Helper.URLEncode(rootRec.m_rowID.get(i)));
      // cBack is encoded once here, because the Continue link is a plain href.
      deleteURL += "&cBack=" + Helper.URLEncode(cback) +
          "&cIgnoreWarns=true" + sb;
      Helper.DEBUG("doWarnings", "deleteAnywayURL: " + deleteURL);
      ses.out.println("<BR><CENTER><TABLE border=1 cellpadding=0 cellspacing=0>");
      ses.out.println(Helper.header3D(LocalizedMessage.getSimpleMessage("GENERAL_WARNINGS_FOR_DELETE")) +
          "<TR><TD class=BgLight><font color=\"black\" size=\"4\"><br>");

      for (int i = 0; i < warnings.size(); i++) {
        ses.out.println(warnings.get(i));
        Helper.DEBUG("doWarnings", "msg: " + warnings.get(i));
      }

      ses.out.println(
          "</TD></TR><TD class=BgShadow align=right><BR>");
      ses.out.println("&nbsp;&nbsp;<A href=\"" + deleteURL + "\">");
      ses.out.println(JSHelper.getJsLocalizedButton("BUTTON_CONTINUE", "BUTTON_NULL", false) + "</A>&nbsp;&nbsp;");
      ses.out.println("<A href=\"" + Helper.htmlEncode(cback) + "\">");
      ses.out.println(JSHelper.getJsLocalizedButton("BUTTON_CANCEL", "BUTTON_NULL", false) + "</A>&nbsp;&nbsp;</font></TD></TR>");
      ses.out.println("<TR><TD class=FieldBlock></td>");
      ses.out.println("</TR></TABLE>");
      ses.out.println("</CENTER>");
    } catch (Throwable t) {
      throw new RuntimeException(Helper.throwable2String(t));
    }
  }

  /**
   * Used to warn about empty field values.
   */
  protected void shouldBeFilled(String[] colids) {
    shouldBeFilled(colids, null, null);
  }

  protected void shouldBeFilled(String[] colids, String title) {
    shouldBeFilled(colids, title, null);
  }

  /**
   * An empty header counts as no header. With a header, the first empty field adds a blank extra
   * line and the header, and a closing blank line follows the loop. With colids {A, B, C} where A
   * and C are empty and header H, the list gets "", H, the A message, the C message, "". Without a
   * header, or when no field is empty, no blank lines are added.
   */
  protected void shouldBeFilled(String[] colids, String title, String header) {

    if (header != null && header.length() == 0) header = null;
    boolean headerNotUsed = true;
    for (int i = 0; i < colids.length; i++) {
      String colid = colids[i];
      if (isEmpty(m_rootRec, colid)) {
        if (headerNotUsed && header != null) {
          headerNotUsed = false;
          m_warnings.addEx("");
          m_warnings.add(header);
        } // the header is used once
        // The message is fixed English text around the field's UI name, with " in <title>"
        // inserted only when a title is given.
        m_warnings.add(
            "The field \"" + IMBaseFieldManager.staticGetUiName(colid) + "\" should not be empty" +
                (title == null ? "" : " in " + title) + ".");
      }
    }
    if (!headerNotUsed) m_warnings.addEx("");
  }

  protected void makeLogs(IMSession ses, LayoutDataSource src, MessageList warnings, String layoutType, String level) {
    if (!(src instanceof DBLayoutDataSource)) {
      throw new RuntimeException("DBValidator should be used with DBLayoutDataSource (called with " + src + ").");
    }

    DBLayoutDataSource dblSrc = (DBLayoutDataSource) src;
    DBLDSRecord rootRec = dblSrc.getEntry().getRootRecord();
    // Does nothing unless the layout type is a scheduler type and warnings has text lines.
    if (LayoutDescriptor.isLayoutTypeSchedulerType(layoutType) && warnings.sizeText() > 0) {

      Properties logData = new Properties();
      // The flag written to the record is "no" unless the warnings are state dependent; in that
      // case it is level and layout type joined by '&', for example "warning&schOrder".
      String passDependence = "no";
      if(warnings.isStateDependent()){
        passDependence = level + "&" + layoutType;
      }
      // Any level other than exactly "warning" is logged as PassError.
      if ("warning".equals(level)) {
        logData.setProperty("0LAC", "PassWarning");
      } else {
        logData.setProperty("0LAC", "PassError");
      }

      // The layout type chooses both the SchedulerInterface method that fills the log fields from
      // the first row ID and the flag column set on the root record. A scheduler type not listed
      // here gets neither, but the log row is still written and the record still saved. The same
      // mapping appears in noWarnings, so the two must change together.
      if (layoutType.equals("schPatient") || layoutType.equals("schPatient.CheckIn")) {
        SchedulerInterface.makeLogFieldsFromPatient(ses, rootRec.m_rowID.get(0), logData, dblSrc);
        rootRec.setValue("0PWF", passDependence);
      } else if (layoutType.equals("schOrder") || layoutType.equals("schOrder.CheckIn")
              || layoutType.equals("schOrder.CheckOut") || layoutType.equals("schOrder.Cancel")) {
        SchedulerInterface.makeLogFieldsFromOrder(ses, rootRec.m_rowID.get(0), logData, dblSrc);
        Helper.DEBUG("OrderValidator", "Setting warning to: " + passDependence);
        rootRec.setValue("0ZWF", passDependence);
      } else if (layoutType.equals("schDevice")) {
        SchedulerInterface.makeLogFieldsFromDevice(ses, rootRec.m_rowID.get(0), logData, dblSrc);
        rootRec.setValue("0DWF", passDependence);
      } else if (layoutType.equals("schProcedure")) {
        SchedulerInterface.makeLogFieldsFromProcedure(ses, rootRec.m_rowID.get(0), logData, dblSrc);
        rootRec.setValue("0HWF", passDependence);
      } else if (layoutType.equals("schFacility")) {
        SchedulerInterface.makeLogFieldsFromFacility(ses, rootRec.m_rowID.get(0), logData, dblSrc);
        rootRec.setValue("0FWF", passDependence);
      } else if (layoutType.equals("schReferrer")) {
        SchedulerInterface.makeLogFieldsFromReferrer(ses, rootRec.m_rowID.get(0), logData, dblSrc);
        rootRec.setValue("0XWF", passDependence);
      } else if (layoutType.equals("schInsurer")) {
        SchedulerInterface.makeLogFieldsFromInsurer(ses, rootRec.m_rowID.get(0), logData, dblSrc);
        rootRec.setValue("0IWF", passDependence);
      } else if (layoutType.equals("schICD9")) {
        SchedulerInterface.makeLogFieldsFromICD9(ses, rootRec.m_rowID.get(0), logData, dblSrc);
        rootRec.setValue("09WF", passDependence);
      }

      // The text lines are concatenated with no separator between them into the single log
      // message.
      String pureMessage = "";
      for (int i = 0; i < warnings.sizeText(); i++) {
        pureMessage = pureMessage + warnings.getText(i);
      }
      logData.setProperty("0LIN", pureMessage);

      // The log row is written before the record is saved, so a failed save leaves the log entry
      // in place; the SQLException is only logged.
      SchedulerInterface.logIntoTable(ses, logData);

      try {
        rootRec.saveToDB(dblSrc);
      } catch (SQLException e) {
        Helper.DEBUG("DBValidator.makeLogs", "EXCEPTION: " + e.toString());
      }
    }
  }

  protected void noWarnings(IMSession ses, LayoutDataSource src, String layoutType) {
    if (!(src instanceof DBLayoutDataSource)) {
      throw new RuntimeException("DBValidator should be used with DBLayoutDataSource (called with " + src + ").");
    }

    DBLayoutDataSource dblSrc = (DBLayoutDataSource) src;
    DBLDSRecord rootRec = dblSrc.getEntry().getRootRecord();

    // Resets the same per-type flag column that makeLogs sets, to "no", on the root record only;
    // nothing is saved here, and the scheduler-type test that makeLogs uses is not applied.
    if (layoutType.equals("schPatient") || layoutType.equals("schPatient.CheckIn")) {
      rootRec.setValue("0PWF", "no");
    } else if (layoutType.equals("schOrder") || layoutType.equals("schOrder.CheckIn")
            || layoutType.equals("schOrder.CheckOut") || layoutType.equals("schOrder.Cancel")) {
      rootRec.setValue("0ZWF", "no");
    } else if (layoutType.equals("schDevice")) {
      rootRec.setValue("0DWF", "no");
    } else if (layoutType.equals("schProcedure")) {
      rootRec.setValue("0HWF", "no");
    } else if (layoutType.equals("schFacility")) {
      rootRec.setValue("0FWF", "no");
    } else if (layoutType.equals("schReferrer")) {
      rootRec.setValue("0XWF", "no");
    } else if (layoutType.equals("schInsurer")) {
      rootRec.setValue("0IWF", "no");
    } else if (layoutType.equals("schICD9")) {
      rootRec.setValue("09WF", "no");
    }
  }

  //=========================ATTACHMENT DETECTION=============================

  /**
   * Detects attachment with <CODE>filename</CODE> for the root record.
   * When no such file is found and <CODE>filename</CODE> has no extension,
   * <CODE>filename.jpg</CODE> is checked; when its extension is
   * <CODE>.jpg</CODE>, the name without extension is checked.
   *
   * @param table table of the record
   * @param filename filename
   * @return true if attachment is detected
   */
  private boolean detectAttachment(String table, String filename) {
    // Only single-column record IDs are supported; anything else throws. Example: if "scan" is
    // missing, "scan.jpg" is tried; if "scan.jpg" is missing, "scan" is tried; if "scan.png" is
    // missing the result is false with no fallback.
    if (m_rootRec.m_rowID.size() != 1)
      throw new RuntimeException("Attachment handling is not ready for complex ID fields.");
    String recordID = m_rootRec.m_rowID.get(0);
    boolean found = true;
    if (null == AttachmentManager.getFile(table, recordID, filename)) {
      String extension;
      if ("".equals((extension = AttachmentManager.getExtension(filename)))) {
        if (null == AttachmentManager.getFile(table, recordID, filename + ".jpg")) {
          found = false;
        }
      } else if (".jpg".equals(extension)) {
        if (null == AttachmentManager.getFile(table, recordID,
          AttachmentManager.getNameWithoutExtension(filename))) {
          found = false;
        }
      } else found = false;
    }
    return found;
  }

  /**
   * A missing attachment becomes a warning, so the user may continue; the message ends with the
   * file name as given, not with any fallback name that was tried.
   */
  protected void needAttachment(String msgStart, String table, String filename) {
    boolean ret = detectAttachment(table, filename);
    if (!ret)
      m_warnings.add(msgStart + ", and attachment not found: " + filename);
  }

  protected void shouldHaveAttachment(String msgStart, String table, String filename) {
    // Same as needAttachment: adds a warning.
    needAttachment(msgStart, table, filename);
  }

  protected void mustHaveAttachment(String msgStart, String table, String filename) {
    // Same lookup as needAttachment, but a missing attachment becomes an error, which the user
    // cannot bypass with Continue.
    boolean ret = detectAttachment(table, filename);
    if (!ret)
      m_errors.add(msgStart + ", and attachment not found: " + filename);
  }

  //----------------------------------------------------------------------

  private boolean isEmpty(DBLDSRecord rec, String colid) {
    // A column missing from the record counts as empty, because the default is "". "-" and "---"
    // always count as empty, while "*" counts as empty only for enumeration-typed columns; for
    // other types it is a real value.
    String value = rec.getCurrentValue(colid, "");
    if ("".equals(value) || "-".equals(value) || "---".equals(value)) return true;
    else if ("*".equals(value) && IMType.getTypeForColid(colid) instanceof IMTypeEnum) return true;
    else return false;
  }

  /**
   * Used to prevent from entering empty field value.
   */
  protected void mustBeFilled(String[] colids) {
    mustBeFilled(colids, null, null);
  }

  protected void mustBeFilled(String[] colids, String title) {
    mustBeFilled(colids, title, null);
  }

  /**
   * Error-level twin of the three-argument shouldBeFilled: the same header and blank-line rules,
   * but messages go to m_errors and say "must not be empty".
   */
  protected void mustBeFilled(String[] colids, String title, String header) {
    if (header != null && header.length() == 0) header = null;
    boolean headerNotUsed = true;
    for (int i = 0; i < colids.length; i++) {
      String colid = colids[i];
      if (isEmpty(m_rootRec, colid)) {
        if (headerNotUsed && header != null) {
          headerNotUsed = false;
          m_errors.addEx("");
          m_errors.add(header);
        } // the header is used once
        m_errors.add(
            "The field \"" + IMBaseFieldManager.staticGetUiName(colid) + "\" must not be empty" +
                (title == null ? "" : " in " + title) + ".");
      }
    }
    if (!headerNotUsed) m_errors.addEx("");
  }

  /**
   * Some procedures should not be done repeatedly in a small time interval. Examples:
   * -chest X-ray
   * -pregnancy ultrasound
   */
  protected void shouldNotBeRelatedProcedures
      (String patientID, String procedureID, String intervalDays,
       String schStartFromTime, String headerText, String[] columns) {
    // Reports related orders as warnings.
    handleRelatedProcedures
      (patientID, procedureID, intervalDays, schStartFromTime, headerText, columns, true);
  }

  /**
   * Some procedures should not be done repeatedly in a small time interval. Examples:
   * -chest X-ray
   * -pregnancy ultrasound
   */
  protected void mustNotBeRelatedProcedures
      (String patientID, String procedureID, String intervalDays,
       String schStartFromTime, String headerText, String[] columns) {
    // Reports related orders as errors.
    handleRelatedProcedures
      (patientID, procedureID, intervalDays, schStartFromTime, headerText, columns, false);
  }

  /**
   * The common parts of the methods shouldNotBeRelatedProcedures and mustNotBeRelatedProcedures
   *
   * @param asWarning should be true, for showing the warnings as warnings, or false, if errors
   */
  protected void handleRelatedProcedures
      (String patientID, String procedureID, String intervalDays,
       String schStartFromTime, String headerText, String[] columns,
       boolean asWarning) {
    try {
      // The window starts intervalDays days before schStartFromTime and ends at it; for example,
      // with intervalDays "30" it reaches back thirty days from the scheduled start. intervalDays
      // must parse as an integer, otherwise the catch below swallows the failure and no check is
      // made.
      GregorianCalendar today = Helper.getCalendarFromDate(schStartFromTime);
      today.add(Calendar.DATE, -Integer.parseInt(intervalDays));
      String schStartFromDate = Helper.calcDayTimeStr(today);
      Statement stmt = IMEnv.getDB().createStatement();
      Properties props = new Properties();
      // The scheduled-start range is written in the field manager's filter syntax and turned into
      // an SQL fragment by createFilterClause, which is appended after the fixed conditions.
      props.setProperty("0ZSS", "(" + schStartFromDate + "-" + schStartFromTime + ")()()");
      String filter = IMBaseFieldManager.DEFAULTFIELDMANAGER.createFilterClause(props);

      // The query selects orders of the same patient and procedure, except the root record itself,
      // compared through its first ID column.
      String query = ("select * from " + IMEnvBase.getEnv("SCHEDULERORDERTBL")
        + " where " + IMBaseFieldManager.staticGetDbName("0ZPI")
        + " = '" + (patientID == null ? null : Helper.sqlEncode(patientID)) + "' AND "
        + IMBaseFieldManager.staticGetDbName("0ZRI")
        + " = '" + (procedureID == null ? null : Helper.sqlEncode(procedureID)) + "' AND "
        + IMBaseFieldManager.staticGetDbName("0ZST")
        + " >= '" + "-20" + "' AND "  // only orders with status -20 or above
        + m_rootRec.m_IDfieldDbName.get(0) + " != '" + m_rootRec.m_rowID.get(0) + "'"
        + filter);
      Helper.DEBUG("handleRelatedProcedures", "query:" + query);

      ResultSet rset = stmt.executeQuery(query);
      if (rset != null) {
        // The row count is taken by moving to the last row and reading its number, then rewinding
        // before the rows are read.
        rset.last();
        int cnt = rset.getRow();
        rset.beforeFirst();
        if (cnt > 0) {
          String theWhole;
          // The message starts with a singular or plural sentence, followed by the caller's header
          // text; both go to the same list, chosen by asWarning.
          if (cnt == 1)
            theWhole = "A related Order is found.";
          else
            theWhole = "Related Orders are found.";
          if (asWarning) {
            m_warnings.add(theWhole);
            m_warnings.add(headerText);
          } else {
            m_errors.add(theWhole);
            m_errors.add(headerText);
          }
          // Each related order becomes one line of "Label: value" pairs joined by " --- ". Columns
          // whose value is null are left out.
          while (rset.next()) {
            String theOne = "";
            for (int i = 0; i < columns.length; i++) {
              String colid = columns[i];
              String label = getLabel(colid);
              IMType type = IMType.getTypeForColid(colid);

              String value = IMType.getValueFromRS(rset, IMBaseFieldManager.staticGetDbName(colid));
              if (value != null) {
                if (!"".equals(theOne)) theOne += " --- ";
                theOne += label + ": " + type.displayText(value);
              }
            }
            if (asWarning) m_warnings.add(theOne);
            else m_errors.add(theOne);
          }
          // A closing empty message separates this block from the ones that follow.
          if (asWarning) m_warnings.add("");
          else m_errors.add("");
        }
      }
      stmt.close();
    } catch (Throwable t) {
      // Failures are only logged, so a broken query silently adds no message; this differs from
      // handleCollidingRecords, which rethrows.
      Helper.DEBUG("Exception in handleRelatedProcedures: ", Helper.throwable2String(t));
    }
  }

  /**
   * Some procedures should be done only once in life (biopsy of left kidney
   * is such a procedure in some sense), some domain objects must not have
   * their unique identifier repeated (in email addresses or social security
   * numbers do not repeat).
   * These uniqueness constraints have to be somehow checked.
   */
  protected void shouldBeUnique(String colid, String page) {
    // Every shorter overload defaults to null columns, no visible table and at most 4 records
    // before switching to a single list link.
    shouldBeUnique(colid, page, null, null, 4);
  }

  protected void shouldBeUnique(String colid, String page, String[] cols) {
    shouldBeUnique(colid, page, cols, null, 4);
  }

  protected void shouldBeUnique(String colid, String page, String[] cols,
    String visibleTable) {
    shouldBeUnique(colid, page, cols, visibleTable, 4);
  }

  protected void shouldBeUnique(String colid, String page, String[] cols,
    String visibleTable, int maxlinks) {
    handleCollidingRecords
       (visibleTable, colid, getLabel(colid), cols, page, maxlinks, true);
  }

  /**
   *
   * @see #shouldBeUnique(String colid, String page)
   */
  protected void mustBeUnique(String colid, String page) {
    // Error-level twin of shouldBeUnique, with the same defaults.
    mustBeUnique(colid, page, null, null, 4);
  }

  protected void mustBeUnique(String colid, String page, String[] cols) {
    mustBeUnique(colid, page, cols, null, 4);
  }

  protected void mustBeUnique(String colid, String page, String[] cols,
    String visibleTable) {
    mustBeUnique(colid, page, cols, visibleTable, 4);
  }

  protected void mustBeUnique(String colid, String page, String[] cols,
    String visibleTable, int maxlinks) {
    handleCollidingRecords
       (visibleTable, colid, getLabel(colid), cols, page, maxlinks, false);
  }

  protected void handleCollidingRecords(String visibleTableID,
    String colid, String uniqueName, String[] columns, String page, int maxlinks) {
    // This overload reports collisions as warnings.
    handleCollidingRecords(visibleTableID, colid, uniqueName, columns, page, maxlinks, true);
  }

  /**
   * Reports the other records of the root table having the same value in
   * <CODE>colid</CODE>. <CODE>visibleTableID</CODE> and <CODE>columns</CODE>
   * default by <CODE>page</CODE> when null.
   */
  protected void handleCollidingRecords(String visibleTableID,
    String colid, String uniqueName, String[] columns, String page, int maxlinks,
    boolean asWarning) {

    // Only single-column record IDs are supported. An empty value in the checked column skips the
    // check, so blank fields never collide.
    if (m_rootRec.m_rowID.size() != 1)
      throw new RuntimeException("Colliding records handling is not ready for complex ID fields.");

    String value = m_rootRec.getCurrentValue(colid, "");
    if ("".equals(value))
      return;
    try {
      Statement stmt = IMEnv.getDB().createStatement();
      // For a new record no row is excluded; otherwise the root row is excluded by its first ID
      // column, so a record never collides with itself.
      String query = ("select * from " + m_rootRec.m_stable
        + " where " + IMBaseFieldManager.staticGetDbName(colid)
        + " = '" + Helper.sqlEncode(value) + "' AND "
        + (m_rootRec.isNew() ? "1=1" : m_rootRec.m_IDfieldDbName.get(0) + " != '" + m_rootRec.m_rowID.get(0) + "'"));
      Helper.DEBUG("handleCollidingRecords", "query:" + query);

      ResultSet rset = stmt.executeQuery(query);
      if (rset != null) {
        rset.last();
        int cnt = rset.getRow();
        rset.beforeFirst();
        if (cnt > 0) {
          String title;
          // When the caller gives no visible table or columns, the page picks them; an unknown
          // page falls back to the order defaults.
          if (visibleTableID == null) {
            if (m_orderPage.equals(page)) visibleTableID = "DBVALIDATOR_ORDER";
            else if (m_patientPage.equals(page)) visibleTableID = "DBVALIDATOR_PATIENT";
            else if (m_devicePage.equals(page)) visibleTableID = "DBVALIDATOR_DEVICE";
            else if (m_facilityPage.equals(page)) visibleTableID = "DBVALIDATOR_FACILITY";
            else if (m_referrerPage.equals(page)) visibleTableID = "DBVALIDATOR_REF_PHYS";
            else if (m_insurerPage.equals(page)) visibleTableID = "DBVALIDATOR_INS_PROV";
            else if (m_ICD9Page.equals(page)) visibleTableID = "DBVALIDATOR_ICD9_CODE";
            else if (m_procedurePage.equals(page)) visibleTableID = "DBVALIDATOR_PROCEDURE";
            else if (m_doctypePage.equals(page)) visibleTableID = "DBVALIDATOR_DOC_TYPE";
            else visibleTableID = "DBVALIDATOR_ORDER";
          }
          if (columns == null) {
            if (m_orderPage.equals(page)) columns = new String[] {"0NAM", "0HNA"};
            else if (m_patientPage.equals(page)) columns = new String[] {"0NAM"};
            else if (m_devicePage.equals(page)) columns = new String[] {"0DNA"};
            else if (m_facilityPage.equals(page)) columns = new String[] {"0FNA"};
            else if (m_procedurePage.equals(page)) columns = new String[] {"0HNA"};
            else if (m_insurerPage.equals(page)) columns = new String[] {"0INA"};
            else if (m_referrerPage.equals(page)) columns = new String[] {"0XNA"};
            else if (m_ICD9Page.equals(page)) columns = new String[] {"09CO"};
            else if (m_doctypePage.equals(page)) columns = new String[] {"DTNA", "DTBE"};
            else columns = new String[] {"0NAM", "0HNA"};
          }

          // The singular or plural message key is chosen by count, and the plural form uses the
          // visible table key with "_PLURAL" appended. The checked value is added in parentheses.
          if (cnt == 1)
            title = LocalizedMessage.getCompoundMessage(
                "DBVALIDATOR_COLLIDING_MSG",
                new Format[] {null, null},
                new Object[] {
                  LocalizedMessage.getSimpleMessage(visibleTableID),
                  uniqueName}, false);
          else
            title = LocalizedMessage.getCompoundMessage(
                "DBVALIDATOR_COLLIDING_MSG_PLURAL",
                new Format[] {null, null},
                new Object[] {
                  LocalizedMessage.getSimpleMessage(visibleTableID + "_PLURAL"),
                  uniqueName}, false);
          title += " (" + value + ")";
          if (asWarning) m_warnings.add(title);
          else m_errors.add(title);

          while (rset.next()) {
            String line = "";
            // Each colliding row is reloaded through its own data source to show its display
            // columns. On the order page, SchedulerInterface.joinAll is applied first, so columns
            // from joined tables resolve.
            String recID = rset.getString(m_rootRec.m_IDfieldDbName.get(0));
            for (int i = 0; i < columns.length; i++) {
              String column = columns[i];
              DBLayoutDataSource dblDS = new DBLayoutDataSource
                (getSession(), null, m_rootRec.m_stable,
                  m_rootRec.m_IDfields.get(0).m_sfieldID, recID);
              Helper.DEBUG("handleCollidingRecords", "rootrec table: " + m_rootRec.m_stable);
              if (m_orderPage.equals(page)) SchedulerInterface.joinAll(dblDS);
              String table = dblDS.getTableFor(column);
              // Labels carry the table prefix of the table that holds the column, and parts of the
              // line are joined with <br>.
              String lbl = IMBaseFieldManager.getTablePrefix(table) + getLabel(column);
              IMType type = IMType.getTypeForColid(column);
              String val = dblDS.getValue(column);
              if (val != null) {
                if (!"".equals(line)) line += "<br>";
                line += lbl + ": " + type.displayText(val);
              }
            }
            if (asWarning) m_warnings.addEx(line);
            else m_errors.addEx(line);
            // With the default maxlinks of 4, one to three colliding rows each get an "edit this
            // instead" link. With four or more, no row links are made and one list link filtered
            // on colid=value is added after the loop.
            if (cnt < maxlinks) {  // To prevent from displaying too much
              Properties p = new Properties();
              p.setProperty(m_rootRec.m_IDfields.get(0).m_sfieldID, recID);
              if (asWarning) m_warnings.addLink(this, page, "edit", p,
                LocalizedMessage.getCompoundMessage(
                  "DBVALIDATOR_COLLIDING_EDIT_THIS_INSTEAD",
                  new Format[] {null},
                  new Object[] {LocalizedMessage.getSimpleMessage(visibleTableID)}, false));
              else m_errors.addLink(this, page, "edit", p,
                LocalizedMessage.getCompoundMessage(
                  "DBVALIDATOR_COLLIDING_EDIT_THIS_INSTEAD",
                  new Format[] {null},
                  new Object[] {LocalizedMessage.getSimpleMessage(visibleTableID)}, false));
            }
          }
          if (cnt >= maxlinks) {  // Too much
            Properties p = new Properties();
            p.setProperty(colid, value);
            if (asWarning) m_warnings.addLink(this, page, "list", p,
              LocalizedMessage.getCompoundMessage(
                "DBVALIDATOR_COLLIDING_SEE_INSTEAD",
                new Format[] {null},
                new Object[] {LocalizedMessage.getSimpleMessage(visibleTableID + "_PLURAL")}, false));
            else m_errors.addLink(this, page, "list", p,
              LocalizedMessage.getCompoundMessage(
                "DBVALIDATOR_COLLIDING_SEE_INSTEAD",
                new Format[] {null},
                new Object[] {LocalizedMessage.getSimpleMessage(visibleTableID + "_PLURAL")}, false));
          }
          // A closing empty extra line ends the block; any failure is rethrown unchecked.
          if (asWarning) m_warnings.addEx("");
          else m_errors.addEx("");
        }
      }
      stmt.close();
    } catch (Throwable t) {
      throw new RuntimeException(Helper.throwable2String(t));
    }
  }

  protected void setMandatoryWarning(String colid) {
    setMandatory(colid, false);
  }

  protected void setMandatoryError(String colid) {
    setMandatory(colid, true);
  }

  protected void setMandatory(String colid, boolean isError) {
    // The column must belong to exactly one table; no table or several tables throw, because the
    // FieldPointer needs one table name.
    Set tables = IMBaseFieldManager.staticGetTableNames(colid);
    if (tables == null || tables.size() != 1)
      throw new RuntimeException("Invalid call setMandatory(" + colid + ", " + isError
          + "), cannot determine table.");
    setMandatory(new FieldPointer((String)tables.iterator().next(), colid), isError);
  }

  /**
   * Returns the order's scheduled start as a calendar, or the current time
   * when it is not set or `shift' is below -40.
   */
  protected GregorianCalendar getOrderCalendar(int shift) {
    // Returns the current time when the start field is "" or "_", or when shift is below -40. For
    // example, a shift of -50 always gives now, while a shift of 0 with a set start gives the
    // parsed start. The start is read with getValue, so the stored value is used when the record
    // holds none.
    GregorianCalendar ret = new GregorianCalendar();
    String schStart = getValue("0ZSS");
    if ("".equals(schStart) || "_".equals(schStart) || shift < -40) {
      return ret;
    } else {
      return Helper.getCalendarFromDate(schStart);
    }
  }

  protected GregorianCalendar getCalendarFromDate(String timeString) {
    // Delegates date parsing to Helper.getCalendarFromDate.
    return Helper.getCalendarFromDate(timeString);
  }

  protected static String addTimes(String time, String amount) {
    // Delegates to Helper.addTimes.
    return Helper.addTimes(time, amount);
  }

  public void setValue(String colid, String value) {
    // Changes only the in-memory root record; nothing is written to the database here.
    m_rootRec.setValue(colid, value);
  }

  public void needRights(String rights, String text) {
    // A null right or null text disables the check. A missing right adds the text to m_access,
    // which doErrors shows in place of the ordinary errors.
    if (rights == null || text == null) return;
    IMSession ses = getSession();
    if (!ses.hasRight(rights)) m_access.add(text);
  }

  protected void setNonEditable(String colid, RecordIterator cursor) {

    // Builds the row ID by reading the table's ID fields from the cursor, in the order the entry
    // lists them, then marks that one field instance as non-editable in the entry.
    String table = cursor.getTable();
    List idcols = m_entry.getIDField(table);
    List rowid = new Vector();
    for (Iterator i = idcols.iterator(); i.hasNext();) {
      FieldPointer p = (FieldPointer)i.next();
      String id = cursor.getValue(p.m_sfieldID);
      rowid.add(id);

    }
    m_entry.setNonEditable(new FieldInstancePointer(table, rowid, colid));
  }

  protected void setNonEditable(String colid) {
    String table = m_rootRec.m_stable;
    // Root-record form: uses the root record's own table and row ID.
    m_entry.setNonEditable(new FieldInstancePointer(table, m_rootRec.m_rowID, colid));
  }

  /**
   * @param colids String[][] - colids[x][0] is the source colid, which is
   * to be copied into colids[x][1] target colid
   * @param sourceCursor RecordIterator or null, if the source is root
   * @param targetCursor RecordIterator or null, if the target is root
   */
  protected void copyValues(String[][] colids,
                            RecordIterator sourceCursor, RecordIterator targetCursor) {

    // A pair with a null source or target column is skipped. A null source value is also skipped,
    // so the target keeps its previous value instead of being cleared. A null source cursor reads
    // through getValue, with its database fallback; a null target cursor writes to the root
    // record.
    for (int i = 0; i < colids.length; i++) {
      String from = colids[i][0];
      String to = colids[i][1];
      if (from == null || to == null) continue;
      Helper.DEBUG("copyValues", "colidFrom: " + from + " colidTo: " + to);
      String value = null;
      if (sourceCursor == null) {
        Helper.DEBUG("copyValues", "root");
        value = getValue(from);
        Helper.DEBUG("copyValues", "value: " + value);
      } else {
        Helper.DEBUG("copyValues", "not root");
        value = sourceCursor.getValue(from);
        Helper.DEBUG("copyValues", "value: " + value);
      }
      if (value == null) continue;
      if (targetCursor == null) {
        setValue(to, value);
      }
      else targetCursor.setValue(to, value);
    }
  }

  /**
   * Set primary warning for difference between field value and value in DB.
   * @param colids columns which should be controlled
   */
  protected void setPrimaryWarning(String[] colids) {
    if (m_rootRec.m_IDfields.size() != 1)
      throw new RuntimeException("The method 'setPrimaryWarning' is not ready for complex ID fields handling.");
    // Records opened as new (isNew=Yes) get no warning, since there is no stored value to differ
    // from.
    if ("Yes".equals(m_dataSource.getSession().request.getParameter("isNew")))
      return; // no warning for newly created records.
    for (int i = 0; i < colids.length; i++) {
      String value = getValue(colids[i]);
      String DBValue = getDBValue(colids[i]);
      // Skips when both values are null or when they are equal. For example, "A" against "A" and
      // null against null are skipped, while "A" against null or "A" against "B" goes on to the
      // reference check.
      if ((value == null || value.equals(DBValue)) && (value != null || DBValue == null))
        continue; // skip equal values
      // Each layout type lists a chain of tables, starting from its own table, that is passed to
      // isReferenced with the root record's ID column and value. Layout types not listed leave
      // foundErr false, so they never warn.
      String layoutType = m_layoutRoot.getLayoutType();
      List logTables = new ArrayList();
      boolean foundErr = false;
      String owner = "";
      String orders = "";
      if ("schFacility".equals(layoutType)) {

        owner = LocalizedMessage.getSimpleMessage("DBVALIDATOR_FACILITY");
        orders = LocalizedMessage.getSimpleMessage("DBVALIDATOR_DEVICE_PLURAL");
        logTables.add(m_schFacilityTable);
        logTables.add(m_schDeviceTable);
        foundErr = SchedulerInterface.isReferenced
          (m_rootRec.m_IDfieldDbName.get(0), m_rootRec.m_rowID.get(0), logTables);

      } else if ("schPatient".equals(layoutType)) {

        owner = LocalizedMessage.getSimpleMessage("DBVALIDATOR_PATIENT");
        orders = LocalizedMessage.getSimpleMessage("DBVALIDATOR_ORDER_PLURAL");
        logTables.add(m_schPatientTable);
        logTables.add(m_schOrderTable);
        foundErr = SchedulerInterface.isReferenced
          (m_rootRec.m_IDfieldDbName.get(0), m_rootRec.m_rowID.get(0), logTables);

      } else if ("schDevice".equals(layoutType)) {

        owner = LocalizedMessage.getSimpleMessage("DBVALIDATOR_DEVICE");
        orders = LocalizedMessage.getSimpleMessage("DBVALIDATOR_PROCEDURE_PLURAL");
        logTables.add(m_schDeviceTable);
        logTables.add(m_schDeviceProcedureTable);
        logTables.add(m_schProcedureTable);
        foundErr = SchedulerInterface.isReferenced
          (m_rootRec.m_IDfieldDbName.get(0), m_rootRec.m_rowID.get(0), logTables);

      } else if ("schProcedure".equals(layoutType)) {

        owner = LocalizedMessage.getSimpleMessage("DBVALIDATOR_PROCEDURE");

        logTables.add(m_schProcedureTable);
        logTables.add(m_schDeviceProcedureTable);
        logTables.add(m_schDeviceTable);
        foundErr = SchedulerInterface.isReferenced(
          m_rootRec.m_IDfieldDbName.get(0), m_rootRec.m_rowID.get(0), logTables);
        // For procedures, four chains are checked and the results are OR-ed. The name of the
        // referring objects comes from the first chain that matched. For example, a procedure used
        // only by orders fails the device chain, and the order chain then sets the order wording.
        if(foundErr){
          orders = LocalizedMessage.getSimpleMessage("DBVALIDATOR_DEVICE_PLURAL");
        }
        logTables.clear();

        logTables.add(m_schProcedureTable);
        logTables.add(m_schOrderTable);
        foundErr |= SchedulerInterface.isReferenced(
          m_rootRec.m_IDfieldDbName.get(0), m_rootRec.m_rowID.get(0), logTables);
        if(foundErr && orders.length() == 0){
          orders = LocalizedMessage.getSimpleMessage("DBVALIDATOR_ORDER_PLURAL");
        }
        logTables.clear();

        logTables.add(m_schProcedureTable);
        logTables.add(m_schCombinedProcedureTable);
        foundErr |= SchedulerInterface.isReferenced(
          m_rootRec.m_IDfieldDbName.get(0), m_rootRec.m_rowID.get(0), logTables);
        if(foundErr && orders.length() == 0){
          orders = LocalizedMessage.getSimpleMessage("DBVALIDATOR_COMBINED_PROCEDURE_PLURAL");
        }
        logTables.clear();

        logTables.add(m_schProcedureTable);
        logTables.add(m_schProcedureInterRelationTable);
        foundErr |= SchedulerInterface.isReferenced(
          m_rootRec.m_IDfieldDbName.get(0), m_rootRec.m_rowID.get(0), logTables);
        if(foundErr && orders.length() == 0){
          orders = LocalizedMessage.getSimpleMessage("DBVALIDATOR_RELATED_PROCEDURE_PLURAL");
        }

      } else if ("schReferrer".equals(layoutType)) {

        owner = LocalizedMessage.getSimpleMessage("DBVALIDATOR_REF_PHYS");
        orders = LocalizedMessage.getSimpleMessage("DBVALIDATOR_ORDER_PLURAL");
        logTables.add(m_schReferrerTable);
        logTables.add(m_schOrderReferrerTable);
        logTables.add(m_schOrderTable);
        foundErr = SchedulerInterface.isReferenced
          (m_rootRec.m_IDfieldDbName.get(0), m_rootRec.m_rowID.get(0), logTables);

      } else if ("schInsurer".equals(layoutType)) {
        owner = LocalizedMessage.getSimpleMessage("DBVALIDATOR_INS_PROV");
        logTables.add(m_schInsurerTable);
        logTables.add(m_schPatientInsurerTable);
        logTables.add(m_schPatientTable);
        foundErr = SchedulerInterface.isReferenced(
          m_rootRec.m_IDfieldDbName.get(0), m_rootRec.m_rowID.get(0), logTables);
        // Insurers are checked first through patients and then through orders. The order wording
        // applies only when no patient reference set the wording first.
        if(foundErr){
          orders = LocalizedMessage.getSimpleMessage("DBVALIDATOR_PATIENT_PLURAL");
        }
        logTables.clear();

        logTables.add(m_schInsurerTable);
        logTables.add(m_schOrderInsurerTable);
        logTables.add(m_schOrderTable);
        foundErr |= SchedulerInterface.isReferenced(
          m_rootRec.m_IDfieldDbName.get(0), m_rootRec.m_rowID.get(0), logTables);
        if(foundErr && orders.length() == 0){
          orders = LocalizedMessage.getSimpleMessage("DBVALIDATOR_ORDER_PLURAL");
        }
      } else if ("schICD9".equals(layoutType)) {

        owner = LocalizedMessage.getSimpleMessage("DBVALIDATOR_ICD9_CODE");
        orders = LocalizedMessage.getSimpleMessage("DBVALIDATOR_PROCEDURE_PLURAL");
        logTables.add(m_schICD9Table);
        logTables.add(m_schProcedureICD9Table);
        logTables.add(m_schProcedureTable);
        foundErr = SchedulerInterface.isReferenced(
          m_rootRec.m_IDfieldDbName.get(0), m_rootRec.m_rowID.get(0), logTables);
      }

      // The warning text combines the owner, the changed field's label and the referring objects.
      // It is added with addNotStateDependant rather than add.
      if (foundErr) {
        m_warnings.addNotStateDependant(
        LocalizedMessage.getCompoundMessage("DBVALIDATOR_WARNINGS",
          new Format[] {null, null, null},
          new Object[] {owner, getLabel(colids[i]), orders}, true));
      }
    }
  }

  /**
   * @return Set<String> containing identifiers of the layouts which contain
   * root record(s) referring-to the current root record
   * @see DBLayoutFactory#getLayoutTypesReferringTo
   */
  public Set<String> getLayoutTypesReferringTo() {
    // Delegates to DBLayoutFactory with the session and the root record's table.
    return DBLayoutFactory.getLayoutTypesReferringTo(
        m_dataSource.getSession(), m_rootRec.m_stable);
  }

  /**
   * @param layoutType layout type of the referring records
   * @return empty set if no record found in target layout referring to the current one.
   * @see DBLayoutFactory#getRecordsReferringTo
   */
  public Set<RecordPointer> getRecordsReferringTo
    (String layoutType, boolean includeDescendants, boolean includeMasters,
     Properties filterConditions) throws IMException {
    // Describes the current root record to DBLayoutFactory by its table and row ID.
    return DBLayoutFactory.getRecordsReferringTo(
        new RecordPointer(m_rootRec.m_stable, m_rootRec.m_rowID), layoutType,
        includeDescendants, includeMasters, filterConditions);
  }

  /**
   * @param layoutType layout type's LD4 must exist
   */
  public String getTableUiNameForLayout(String layoutType) {
    // Looks up the layout's LD4 descriptor and returns the UI name of its table; the layout type
    // must have one.
    return IMBaseFieldManager.getTableUiName(
      LayoutDescriptor.getLD4LayoutType(layoutType).m_stable);
  }

  /**
   * @param layoutType layout type of the referring records
   * @return link to the records referring to the current one
   */
  public String getLinkToReferrersOf(String layoutType, Properties filterConditions) {
    // Builds the link through DBLayoutFactory for the current root record and the given filter.
    return DBLayoutFactory.getLinkToReferrersOf(
        new RecordPointer(m_rootRec.m_stable, m_rootRec.m_rowID), layoutType,
        filterConditions);
  }

  public void setEachRecordsValue(String stable, String colid, String newValue, String whereColid, String whereValue) {
    // Without whereValue, every row of the table gets the new value. With whereValue, only rows
    // whose whereColid differs from it are updated. whereValue is placed into the SQL unquoted, so
    // the caller must supply it as an SQL literal.
    String command = "update " + stable + " set " + IMBaseFieldManager.staticGetDbName(colid) + "="
        + "'" + (newValue == null ? null : Helper.sqlEncode(newValue)) + "'";
    if (whereValue != null) {
      command += " where " + IMBaseFieldManager.staticGetDbName(whereColid) + " != " + whereValue;
    }
    // The statement is closed by try-with-resources. An SQLException is logged with the command
    // and not rethrown, so callers cannot tell whether the update happened.
    try (Statement statement = IMEnv.getDB().createStatement()) {
      statement.execute(command);
    } catch (SQLException ex) {
      Helper.ERRORLOG("SQL Exception, command:" + command
        + " Exception:" + Helper.throwable2String(ex));
    }
  }
}
