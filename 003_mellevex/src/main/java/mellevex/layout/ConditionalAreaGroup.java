/*
 * Defines a layout container that renders its child areas only when one named condition holds at
 * request time. A static block builds the table of allowed properties and, for each main layout
 * type, which condition names are allowed there. check() validates the condition settings and, for
 * field and profile checks, stores the FieldPointer that isVisible() later reads. isVisible()
 * evaluates the condition against the operating mode, the request, the data source, a user's
 * profile file, the session rights or the licenses. getHtml(), checkMandatory() and
 * getContainedAggregates() all depend on that visibility result or on the stored pointer.
 */
package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.NotifyDataSource;
import mellevex.layout.datasource.ReportPartDataSource;
import mellevex.layout.datasource.StudyDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.StrictFieldPointer;
import mellevex.layout.validator.Validator;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/** conditional areagroup representation, a container with multiple areas.
* the container will show only if the given condition is matching at runtime.
*/
public class ConditionalAreaGroup extends AreaGroup
{
  /** valid properties declaration
  */
  private static final Map<String,Object> VALIDPROPS = new HashMap<String,Object>();

  /** this list also defines the order of output
  */
  private static final List<String> PROPSLIST = new ArrayList<String>();

  //---=== property values
  static private final String CONDITION        = "condition";
  static private final String ISLOCALSTUDY     = "isLocalStudy";
  static private final String ISREMOTESTUDY    = "isRemoteStudy";
  static private final String ISMAINREPORT     = "isMainReport";
  static private final String ISADDENDUM       = "isAddendum";
  static private final String ISEXTERNAL       = "isExternal";
  static private final String ISFINAL          = "isfinal";
  static private final String ISNOTFINAL       = "isnotfinal";
  static private final String ISVIEWER         = "isinviewer";
  static private final String ISNOTVIEWER      = "isnotinviewer";
  static private final String ISBATCHAPPROVING = "isbatchapproving";
  public static final String HASATTACHMENT     = "hasAttachment";
  static private final String ISNOTBATCHAPPROVING = "isnotbatchapproving";
  static private final String ISFAXING         = "isfaxing";
  static private final String ISNOTFAXING      = "isnotfaxing";
  static private final String FIELDCHECK       = "fieldcheck";  // checks field value
  static private final String PROFILECHECK     = "profilecheck";  // checks profile value
  static private final String RIGHTSCHECK      = "rightscheck";  // checks for rights: rights string & single rightcodes
  static private final String LICENSECHECK     = "licensecheck";  // checks for license
  static private final String TYPEIS           = "Type_Is_";
  static private final String SHOWREPORT = "showreport";
  static private final String ISORDERCREATION = "isordercreation";
  static private final String ISNOTORDERCREATION = "isnotordercreation";
  static private final String ISORDEREDIT = "isorderedit";
  static private final String ISNOTORDEREDIT = "isnotorderedit";
  static private final String ISSTUDYEDIT = "isstudyedit";
  static private final String ISNOTSTUDYEDIT = "isnotstudyedit";
  /**
   * Condition names that read the order-creation and order-edit flags of a StudyDataSource;
   * isVisible() casts to that class only when the condition is in this set.
   */
  static private final Set<String> STUDYEDITCONDITIONS;

  // further properties used in conditions
  static private final String FIELDID = "fieldid";
  static private final String FILTERSTR = "filterstr";
  static private final String FIELDVR  = "fieldvr";

  static {
    // The value type of each entry sets how a property is validated: a Set lists its allowed
    // values, a Long marks a number, and the Map stored under CONDITION gives the allowed
    // condition names per layout type.
    VALIDPROPS.put("parttype", AreaGroup.ALLPARTTYPES);
    PROPSLIST.add("parttype");
    VALIDPROPS.put("reverseIterator", new Boolean(true));
    PROPSLIST.add("reverseIterator");

    // conditiontype
    Map<String,Set<String>> conditionsByType = new HashMap<String,Set<String>>();
    // Only main layout types get an entry, which is why a type whose short form differs from
    // itself is skipped. The type-specific lookups below rely on 'reportPart', 'report',
    // 'patientFolder', 'pacsStudyEdit', 'pacsStudy' and 'notify' being main types here; otherwise
    // get() returns null and class initialization fails.
    for (int i = 0; i < LAYOUTTYPES.size(); i++) {
      String sLayoutType = LAYOUTTYPES.get(i);
      if (sLayoutType.equals(getShortLayoutType(sLayoutType))) { // main type, no subtypes
        Set<String> conditions = new HashSet<String>();
        conditionsByType.put(sLayoutType, conditions);
        conditions.add(FIELDCHECK); // every layoutpart
        conditions.add(PROFILECHECK);
        conditions.add(RIGHTSCHECK);  // every laypoutpart
        conditions.add(LICENSECHECK);  // every laypoutpart
        // Each subtype adds one condition made of TYPEIS plus the subtype name; isVisible() tests
        // it against the root part's full layout type.
        if (SUBTYPEMAP.containsKey(sLayoutType)) { // if has subtypes... these are 'global' conditions on subtypes
          Set<String> subtypes = SUBTYPEMAP.get(sLayoutType);
          for (Iterator<String> it = subtypes.iterator(); it.hasNext();)
            conditions.add(TYPEIS + it.next());
        }
      }
    }
    // assign special conditions for specific layout types only
    Set<String> conditions = conditionsByType.get("reportPart");
    // Report-part conditions read ReportPartDataSource flags, so they are allowed only where that
    // data source is used.
    conditions.add(ISMAINREPORT);
    conditions.add(ISADDENDUM);
    conditions.add(ISEXTERNAL);
    conditions.add(ISFINAL);
    conditions.add(ISNOTFINAL);
    // Report layouts get the attachment, finalization, viewer, batch-approval and fax-mode
    // conditions.
    conditions = conditionsByType.get("report");
    conditions.add(HASATTACHMENT);
    conditions.add(ISFINAL);
    conditions.add(ISNOTFINAL);
    conditions.add(ISVIEWER);
    conditions.add(ISNOTVIEWER);
    conditions.add(ISBATCHAPPROVING);
    conditions.add(ISNOTBATCHAPPROVING);
    conditions.add(ISFAXING);
    conditions.add(ISNOTFAXING);
    // check in viewer/notinviewer in patientfolder layout
    conditions = conditionsByType.get("patientFolder");
    conditions.add(ISVIEWER);
    conditions.add(ISNOTVIEWER);
        // Filled here and not where it is declared because it is also used at run time by
        // isVisible(), not only as part of the property table.
        STUDYEDITCONDITIONS = new HashSet<String>();
        STUDYEDITCONDITIONS.add(ISORDERCREATION);
        STUDYEDITCONDITIONS.add(ISNOTORDERCREATION);
        STUDYEDITCONDITIONS.add(ISORDEREDIT);
        STUDYEDITCONDITIONS.add(ISNOTORDEREDIT);
        STUDYEDITCONDITIONS.add(ISSTUDYEDIT);
        STUDYEDITCONDITIONS.add(ISNOTSTUDYEDIT);
    conditionsByType.get("pacsStudyEdit").addAll(STUDYEDITCONDITIONS);
    // pacsStudy may test whether the study came from the local database or a remote source.
    conditions = conditionsByType.get("pacsStudy");
    conditions.add(ISLOCALSTUDY);
    conditions.add(ISREMOTESTUDY);
    conditions = conditionsByType.get("notify");
    conditions.add(SHOWREPORT);

    // Registered last among the condition settings so that PROPSLIST puts the condition before
    // fieldid, filterstr and fieldvr in the output order.
    VALIDPROPS.put(CONDITION, conditionsByType);
    PROPSLIST.add(CONDITION);

    // fieldid
    VALIDPROPS.put("fieldid", "");
    PROPSLIST.add("fieldid");
    // filterstr
    VALIDPROPS.put("filterstr", "");
    PROPSLIST.add("filterstr");
    // fieldvr
    VALIDPROPS.put("fieldvr", "");
    PROPSLIST.add("fieldvr");
    // placement
    Set<String> placements = new HashSet<String>();
    placements.add("horizontal");
    placements.add("vertical");
    VALIDPROPS.put("placement", placements);
    PROPSLIST.add("placement");
    // sContentStyleClass
    VALIDPROPS.put("contentStyleClass", "");
    PROPSLIST.add("contentStyleClass");
    // bgcolor
    VALIDPROPS.put("bgcolor", ""); // "" means: any value allowed
    PROPSLIST.add("bgcolor");
    // border
    VALIDPROPS.put("border", new Long(0l));  // second parameter tells type
    PROPSLIST.add("border");
    // padding - same as border, pixels, etc.
    VALIDPROPS.put("padding", new Long(0l));
    PROPSLIST.add("padding");
    // spacing
    VALIDPROPS.put("spacing", new Long(0l));
    PROPSLIST.add("spacing");
    // id
    VALIDPROPS.put("id", "");
    PROPSLIST.add("id");
  }

  /** default constructor, sets ownerLayoutPart. sets up valid properties.
  */
  public ConditionalAreaGroup(LayoutPart owner)
  {
    // Passes this class's property table to the AreaGroup base, which uses it to validate and
    // parse properties.
    super(owner, VALIDPROPS);
  }

  /**
   * Pointer to the field or profile value tested by fieldcheck or profilecheck. It stays null
   * until check() runs with one of those conditions, and it is rebuilt each time check() runs.
   */
  private FieldPointer checkedFP;

//=============================================================================
//=================================== check() ======================================
//=============================================================================
/** Checks part consistency.
* This function checks consistency of the layout part instance.
* Here we should check if this instance has all the needed properties set.
* Generally it should throw exception if some of the required property values 
* are null or do not exist at all.<br><br>
*
* We have to check the 'if' + 'fieldid' settings here.
*/
  public void check() throws IMException
  {
    String qqq;
    // The base checks run first, so a part that fails them never reaches the condition checks.
    super.check();

    qqq = getID();
    if (qqq == null) qqq = "";
    else qqq = " "+qqq;

    qqq = getProperty(CONDITION);
    if (qqq == null) 
      throw new IMException("A ConditionalAreaGroup must have a condition.");
    // Finalization conditions are rejected anywhere inside an 'external' layout type.
    if ((qqq.equals(ISFINAL) || qqq.equals(ISNOTFINAL)) && isInType("external"))
      throw new IMException("This kind of condition (" +qqq+ ") has no meaning in az external block.");
    if (FIELDCHECK.equals(qqq)) {
      if (getProperty(FILTERSTR) == null)
        throw new IMException("The fieldcheck condition needs the "+FILTERSTR+" parameter to be set.");
      String fieldID = getProperty(FIELDID);
      if (fieldID == null || fieldID.length() == 0)
        throw new IMException("The fieldcheck condition needs the "+FIELDID+" parameter to be set.");
      // The field ID is resolved relative to this part, the same way substituteFields() resolves
      // $$fieldID$$ markers.
      checkedFP = new FieldPointer(this, fieldID);
    } // if fieldcheck
    if (PROFILECHECK.equals(qqq)) {
      if (getProperty(FILTERSTR) == null)
        throw new IMException("The profilecheck condition needs the "+FILTERSTR+" parameter to be set.");
      String fieldID = getProperty(FIELDID);
      if (fieldID == null || fieldID.length() == 0)
        throw new IMException("The profilecheck condition needs the "+FIELDID+" parameter to be set.");
      // A backslash separates the profile section from the key, so 'Reports\Lang' gives profile
      // 'Reports' and key 'Lang'. Without a backslash the key is read from the 'General' section.
      int i = fieldID.indexOf('\\');
      if (i > -1) {
        String profile = fieldID.substring(0, i);
        String key = fieldID.substring(i+1);
        checkedFP = new FieldPointer(profile, key);
      } else
        checkedFP = new FieldPointer("General", fieldID);
    } // if profilecheck
    // Rights and license checks need only filterstr; they build no pointer and leave checkedFP
    // unchanged.
    if (RIGHTSCHECK.equals(qqq) || LICENSECHECK.equals(qqq)) {
      if (getProperty(FILTERSTR) == null)
        throw new IMException("The "+ qqq +" condition needs the "+FILTERSTR+" parameter to be set.");
    } // if rightscheck || licensecheck
  } // check


//=============================================================================
//================================= generateXML() =================================
//=============================================================================
  public String generateXML(String pre)
  {
    // Writes this group under the 'conditionalareagroup' tag, the same tag parseXML() reads.
    return generateXML(pre, "conditionalareagroup");
  }

//=============================================================================
//=================================== parseXML() ===================================
//=============================================================================
  /** parse 'conditionalareagroup' tags from XML.
  * @param reader - reader supplying the XML containing the 'conditionalareagroup' tag and some content
  */
  public void parseXML(String pre, BufferedReader reader) throws IMException
  {
    // Reads the same tag with this class's property table, so properties that are not in
    // VALIDPROPS are treated as invalid.
    parseXML(pre, reader, "conditionalareagroup", VALIDPROPS);
  }


//=============================================================================
//===================================== getHTML =====================================
//=============================================================================
  public String getHtml(String pre, OperatingMode operatingMode, LayoutDataSource dataSource, String dataParam) {
    // A hidden group still leaves an HTML comment in the page instead of an empty string, and none
    // of its child areas are rendered.
    if (!isVisible(operatingMode, dataSource))
      return "<!--non-visible...-->";
    return super.getHtml(pre, operatingMode, dataSource, dataParam);
  }

//=============================================================================
//=================================== isVisible() ==================================
//=============================================================================
  public boolean isVisible(OperatingMode operatingMode, LayoutDataSource dataSource) {
    // In XML editing the group is always shown so that it can be edited, whatever its condition.
    if (operatingMode.equals(XMLEDITING))
      return true;
    // The base visibility is checked first, and any condition can only hide the group further.
    if (!super.isVisible(operatingMode, dataSource))
      return false;
    String format;
    // Condition-oriented visibility
    format = getProperty(CONDITION);
    // These three conditions return at once. Each cast requires a ReportPartDataSource, and any
    // other source raises ClassCastException.
    if (ISMAINREPORT.equals(format))
      return ((ReportPartDataSource)dataSource).isMain();
    if (ISADDENDUM.equals(format))
      return ((ReportPartDataSource)dataSource).isAddendum();
    if (ISEXTERNAL.equals(format))
      return ((ReportPartDataSource)dataSource).isExternal();
    // The mode conditions from here down only return false on a mismatch; a condition that holds
    // falls through to the super.isVisible() call at the end.
    if (format.equals(ISFINAL) && !((LayoutDataSource.InterpretationDataSource)dataSource).isFinal())
      return false;
    if (format.equals(ISNOTFINAL) && ((LayoutDataSource.InterpretationDataSource)dataSource).isFinal())
      return false;
    // 'In viewer' holds either in viewer-editing mode or when the request parameter cIntegrated is
    // exactly "true".
    if (format.equals(ISVIEWER) && !VIEWEREDITING.equalsStrict(operatingMode) && 
       !"true".equals(dataSource.getSession().imRequest.getVal("cIntegrated")) )
      return false;
    // Visible when the request's hasAttachment parameter is "true", hidden when it has any other
    // value, and visible when the parameter is absent. This branch returns directly and skips the
    // final super.isVisible() call.
    if (format.equals(HASATTACHMENT)) {
      String hasAttachment = dataSource.getSession().imRequest.getVal(HASATTACHMENT);
      if (hasAttachment != null)
        return "true".equals(hasAttachment);
      return true;
    }
    // The exact negation of the viewer test above: hidden in viewer-editing mode or when
    // cIntegrated is "true".
    if (format.equals(ISNOTVIEWER) && ( VIEWEREDITING.equalsStrict(operatingMode) || 
       "true".equals(dataSource.getSession().imRequest.getVal("cIntegrated")) ) )
      return false;
    // The batch-approval and fax conditions compare strictly against one operating mode each, and
    // each 'not' variant is its opposite.
    if (format.equals(ISBATCHAPPROVING) && !BATCHAPPROVING.equalsStrict(operatingMode))
      return false;
    if (format.equals(ISNOTBATCHAPPROVING) && BATCHAPPROVING.equalsStrict(operatingMode))
      return false;
    if (format.equals(ISFAXING) && !FAXFRIENDLY.equalsStrict(operatingMode))
      return false;
    if (format.equals(ISNOTFAXING) && FAXFRIENDLY.equalsStrict(operatingMode))
      return false;
        // ISSTUDYEDIT means plain study editing, visible only when neither order flag is set.
        // ISNOTSTUDYEDIT is visible when at least one of them is set.
        if (STUDYEDITCONDITIONS.contains(format)) {
                StudyDataSource sds = (StudyDataSource) dataSource;
                if (format.equals(ISORDERCREATION) && !sds.m_bIsOrderCreation)
                        return false;
                if (format.equals(ISNOTORDERCREATION) && sds.m_bIsOrderCreation)
                        return false;
                if (format.equals(ISORDEREDIT) && !sds.m_bIsOrderEdit)
                        return false;
                if (format.equals(ISNOTORDEREDIT) && sds.m_bIsOrderEdit)
                        return false;
                if (format.equals(ISSTUDYEDIT) && (sds.m_bIsOrderEdit || sds.m_bIsOrderCreation))
                        return false;
                if (format.equals(ISNOTSTUDYEDIT) && (!sds.m_bIsOrderEdit && !sds.m_bIsOrderCreation))
                        return false;
        }
    // Local means the data source is a DBLayoutDataSource. For example, isRemoteStudy with a DB
    // source gives false == false and so returns true, which hides the group.
    if ((ISLOCALSTUDY.equals(format) || ISREMOTESTUDY.equals(format))) {
       return (dataSource instanceof DBLayoutDataSource) == ISLOCALSTUDY.equals(format);
    }
    // A 'notify' layout shows this group only when the NotifyDataSource reports that the report
    // should be shown.
    if (SHOWREPORT.equals(format) && !((NotifyDataSource)dataSource).showReport())
      return false;

    // Field oriented visibility
    if (format.equals(FIELDCHECK)) // conditional container
    {
      // check() is run again here so that checkedFP is built even if check() was never called. A
      // failure is only logged, and the getValue() call that follows then uses whatever checkedFP
      // holds.
      try {
         check();
      } catch (IMException e) {
         Helper.DEBUG("ConditionalAreaGroup.check", Helper.throwable2String(e)); // potential error in isVisible(hidden)
      }
      // The expected value comes from filterstr after HTML decoding and $$field$$ substitution, so
      // it can depend on other fields of the same data source.
      String conditionValue = dataSource.getValue(checkedFP);
      String valueExpected = Helper.htmlDecode(getProperty(FILTERSTR, ""));
      valueExpected = substituteFields(this, valueExpected, dataSource);
      String vr = "";
      // The value representation is looked up from the field manager only for a database source or
      // for a pointer into the 'study' table. If the lookup throws, vr stays empty. A fieldvr
      // property always takes priority over the looked-up value.
      if (dataSource instanceof DBLayoutDataSource || (checkedFP.m_source != null && "study".equals(checkedFP.m_source.m_stable)) ) {
        try {
         vr = IMBaseFieldManager.staticGetVR(checkedFP.m_sfieldID);
        } catch (Throwable t) {
         // field not found - there is no vr
        }
      }
      IMType type = IMType.getTypeFor(getProperty(FIELDVR, vr));
      // The type chosen from the value representation decides how expected and actual values
      // compare, for example as numbers, dates or text.
      if (!type.isMatching(valueExpected, conditionValue, false) ) {  // does not match: don't show even the container!
        return false;
      }
    } else // fieldcheck
    if (format.equals(PROFILECHECK)) // conditional container
    {
      String profileValue, profileName, profileKey;
      // Same repair step as in the fieldcheck branch. The profile name and key come from checkedFP
      // and may themselves contain $$field$$ markers.
      try {
         check();
      } catch (IMException e) {
         Helper.DEBUG("ConditionalAreaGroup.check", Helper.throwable2String(e)); // potential error in isVisible(hidden)
      }
      try {
        profileName = substituteFields(this, checkedFP.m_source.m_stable, dataSource); // checkedFP.m_source.m_stable contains profile name
        profileKey = substituteFields(this, checkedFP.m_sfieldID, dataSource);
        // Any failure while reading the profile, whether a database, file or substitution error,
        // is turned into a RuntimeException, so the error goes up to the caller instead of just
        // hiding the group.
        profileValue = getProfileValue(dataSource.getSession(), profileName, profileKey);
      } catch (Exception e) { 
        throw new RuntimeException("An Exception occured while reading profile value: "+ Helper.toString(e));
      }
      String valueExpected = Helper.htmlDecode(getProperty(FILTERSTR, ""));
      valueExpected = substituteFields(this, valueExpected, dataSource);  // substitute any expression
      // Only the fieldvr property sets the comparison type here; with no fieldvr the empty string
      // is passed to getTypeFor().
      IMType type = IMType.getTypeFor(getProperty(FIELDVR, ""));
      if (!type.isMatching(valueExpected, profileValue, false) ) {  // does not match: don't show even the container!
        return false;
      }
    } else // profileCheck
    if (format.equals(RIGHTSCHECK) || LICENSECHECK.equals(format)) // rights/license check
    {
      try {
         check();
      } catch (IMException e) {
         Helper.DEBUG("ConditionalAreaGroup.check", Helper.throwable2String(e)); // potential error in isVisible(hidden)
      }
      // A leading '!' inverts the test. For rights, each character of filterstr is one right code,
      // so '!AB' shows the group when A or B is missing, while 'AB' shows it when A or B is
      // present.
      String filterStr = getProperty(FILTERSTR, "");
      boolean isInversed = filterStr.startsWith("!");
      if (isInversed)
        filterStr = filterStr.substring(1);
      if (format.equals(RIGHTSCHECK)) {
        // The session's rights string is searched for each single code with indexOf.
        String realRights = dataSource.getSession().regRights;
        for (int i=0; i<filterStr.length(); i++) {
          // visible as soon as a listed right is present, or missing if inversed
          boolean itHas = (realRights.indexOf(""+filterStr.charAt(i)) != -1);
          if (itHas != isInversed)
            return super.isVisible(operatingMode, dataSource);
        } // for wanted/unwated rights
      } else {  // license check
        // Licenses are numbers separated by ';', as in '3;7'. A token that is not a number, or
        // that fails the license check, is skipped.
        StringTokenizer st = new StringTokenizer(filterStr, ";");
        while (st.hasMoreTokens()) {
          try {
            int license = Integer.parseInt(st.nextToken());
            // visible as soon as a listed license is present, or missing if inversed
            if (TabBean.hasLicense(license) != isInversed)
              return super.isVisible(operatingMode, dataSource);
          } catch (Throwable t) {
            // skip the token
          }
        } // for all tokens
      } // if rights/license
      // Reached when no listed right or license gave a match, and also when filterstr is empty or
      // holds only '!', so such a group is always hidden.
      return false;
    } // if condition == rights or license
    else if (format.startsWith(TYPEIS)) // a reportpart of this kind?
    {
        // With a root full layout type of 'report_x', for example, only the condition
        // 'Type_Is_report_x' makes the group visible. This branch also skips the final
        // super.isVisible() call.
        String testStr = TYPEIS + getRoot().getFullLayoutType();
        return testStr.equals(format);
    } // if it is some orthogonal subtype

    // Finalization
    return super.isVisible(operatingMode, dataSource);
  }

//=============================================================================
//================================= getProfileValue() =================================
//=============================================================================
  /** @throws IOException when the users' profile ini file cannot be read
  */
  public static String getProfileValue(IMSession imses, String profileName, String valName) throws IOException, SQLException {
    // The user is found through the session ID stored in the session's cookie properties. With no
    // session ID, or with no matching session row, null is returned.
    String sid = imses.COOKIE.getProperty("sessionid");
    if (null == sid)
      return null;

    String userID, groupID;
    // Table names come from environment settings, and only the session ID is bound as a parameter.
    // The join gives the user ID and the user's group.
    String query = "SELECT USERID, AGROUP FROM "+IMEnvBase.getEnv("SESSIONTBL")+" as s, "+IMEnvBase.getEnv("ACCESSTBL")+" as a WHERE SID=? AND s.USERID=a.ID";
    try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(query)) {
      stmt.setString(1, sid);
      ResultSet rs = stmt.executeQuery();
      // userID is only necessary as key in filename. users can be logged in by the same group.
      if (! rs.next()) {
        rs.close();
        return null;
      }
      // The ResultSet is closed by hand on both paths; the try block closes only the statement.
      userID = rs.getString("USERID");
      groupID = rs.getString("AGROUP");
      rs.close();
    }
    // A section starts at a line that is exactly '[profileName]' and ends at the next line that
    // begins with '['.
    String HEADER = '['+profileName+']';
    String HEADERNEXT = "[";
    File profileFile;
    // The user's own profile file comes first. If it does not exist, the group's file under a
    // '#'-prefixed group directory is used instead, and if neither exists, null is returned.
    profileFile = new File(IMEnvBase.getEnv("USERS_DATA")+'/'+userID+'/'+IMEnvBase.getEnv("PROFILE_FILE"));
    if (! profileFile.exists()) {
      if(null != groupID)
        profileFile = new File(IMEnvBase.getEnv("USERS_DATA")+"/#"+groupID+'/'+IMEnvBase.getEnv("PROFILE_FILE"));
    }
    if (! profileFile.exists())
      return null;

    // The reader is closed automatically on every return path. An IOException while reading goes
    // to the caller, as the throws clause says.
    try (BufferedReader br = new BufferedReader(new FileReader(profileFile))) {
      String line;
      line = br.readLine();
      // Header matching is exact, with no trimming and case-sensitive, so '[General] ' with a
      // trailing space does not match '[General]'.
      while ((line != null) && !line.equals(HEADER))
        line = br.readLine();
      // we reached the section, hoping it will be ours, so valName must present there.
      if (null == line)
        return null;
      // Keys are matched by prefix together with '='. For example, the line 'lang=en' with valName
      // 'lang' returns 'en', and only the first match in the section counts.
      valName = valName+'=';
      line = br.readLine();
      while ((line != null) && (!line.startsWith(HEADERNEXT))) {
        if (line.startsWith(valName))
          return line.substring(valName.length());
        line = br.readLine();
      }
    }
    // the next section or the end of file is reached without finding the value
    return null;
  } // getProfileValue


//=============================================================================
//=============================== substituteFields() ===============================
//=============================================================================
  public static String substituteFields(LayoutPart lp, String text, LayoutDataSource lds) {
    // Replaces each $$fieldID$$ marker with that field's value from the data source. For example,
    // 'a$$x$$b' with x='1' gives 'a1b'; a field whose value is null is dropped, giving 'ab'.
    if (text == null)
      return text;
    StringBuffer sb = new StringBuffer(64);
    int start = 0;
    int ptr = 0;
    try {
      // start marks the first character not yet copied. Each pass copies the text before the
      // marker, then the value, and then moves past the closing '$$'.
      while (-1 != (ptr=text.indexOf("$$", start))) {
        int end = text.indexOf("$$", ptr+2);
        // For 'a$$b' there is no closing marker, so the loop stops with start=0 and the whole text
        // is copied unchanged below.
        if (end < 0)
          break; // an unterminated marker is text
        String fieldID = text.substring(ptr+2, end);
        FieldPointer fp = new FieldPointer(lp, fieldID);
        String val = lds.getValue(fp);
        sb.append(text.substring(start, ptr));
        if (val != null)
          sb.append(val); // it will be dropped if val==null
        start = end+2;
      } // while some field presents
    } catch (Throwable t) {
      // Runtime exceptions from pointer creation or getValue() reach the caller. Any other
      // Throwable stops the scan, and the result keeps everything copied so far plus the text from
      // start onward.
      if (t instanceof RuntimeException)
        throw (RuntimeException) t;
      // other errors are ignored
    }
    // Appends the text after the last complete marker, or the whole text if there was none.
    if (start < text.length()) {
      sb.append(text.substring(start));
    }
    return sb.toString();
  }


//=============================================================================
//================================ collectEnbeddedFields() ================================
//=============================================================================
  /**
  * Collects the fields referenced as $$fieldID$$ in the text.
  * @param lp - the part the field pointers are created for
  */
  public static Set<FieldPointer> collectEnbeddedFields(LayoutPart lp, String text) {
    // Uses the same marker scan as substituteFields(), but gathers the pointers without reading
    // any values. A null text gives an empty set.
    Set<FieldPointer> fields = new HashSet<FieldPointer>();
    if (text == null)
      return fields;
    int start = 0;
    int ptr = 0;
    try {
      // Only complete $$...$$ pairs produce a pointer; a trailing unpaired '$$' and everything
      // after it are ignored.
      while (-1 != (ptr=text.indexOf("$$", start))) {
        int end = text.indexOf("$$", ptr+2);
        if (end < 0)
          break; // an unterminated marker is text
        String fieldID = text.substring(ptr+2, end);
        FieldPointer fp = new FieldPointer(lp, fieldID);
        fields.add(fp);
        start = end+2;
      } // while some field presents
    } catch (Throwable t) {
      if (t instanceof RuntimeException)
        throw (RuntimeException) t;
      // else ignore
    }
    return fields;
  } // collectEnbeddedFields

  public String getPropertiesForm(String pre, IMSession imses) {
    // Builds the properties editing form in the order set by PROPSLIST.
    return getPropertiesForm(pre, imses, VALIDPROPS, PROPSLIST, null);
  }

  public void checkMandatory(Validator v) {
    // Mandatory fields inside the group are validated only when the group would be visible in
    // editing mode, so a hidden group never blocks validation.
    if (isVisible(EDITING, v.getDataSource()))
      super.checkMandatory(v);
  }

  public Set<StrictFieldPointer> getContainedAggregates() {
    Set<StrictFieldPointer> all = super.getContainedAggregates();
    // An aggregate used by a fieldcheck condition is reported along with those of the children,
    // even though no child area displays it.
    if (checkedFP != null && checkedFP.m_sAggregateFunction != null)
      all.add(new StrictFieldPointer(checkedFP));
    return all;
  }

}
