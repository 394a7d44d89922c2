/*
 * Registers one received DICOM object in the database and the file store. The object is parsed
 * into a DicomFile subclass, and createQueries turns its values into column fragments using the
 * field definitions table. Those fragments feed the Dcobject insert or update, the Dcstudy insert,
 * and a study update that also recomputes aggregates from the object and report tables. After that
 * come per-type post-registration, operator log entries, auto-correction, parent-database sync and
 * re-registration of shortcut studies. startDcreg is the usual entry: it constructs, calls
 * registerDicomFile and cleanup, and queues a child task when the result is not 0. The object lock
 * m_lock is held only around the database writes, and the static LOCK_MGR serializes per-study
 * aggregate updates inside the process.
 */
package mellevex.dicom;

import mellevex.dcprocessing.AutoCorrection;
import mellevex.dcprocessing.StudyRemover;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.StudySynchronizer;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.StudyToolbox;
import mellevex.taskd.IMScriptContext;
import mellevex.types.IMType;
import mellevex.types.enumeration.IMTypeBRDS;
import mellevex.types.enumeration.IMTypeni;
import mellevex.types.number.IMTypeATNM;
import mellevex.util.FilterNames;
import mellevex.util.Helper;
import mellevex.util.Lock;
import mellevex.util.LockMgr;
import mellevex.util.ObsolescenceInfo;
import mellevex.util.OperLogEntry;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * This class reads a single DICOM file and modifies the database accordingly.
 */

public class RegisterDicomFile
{
/**
 * SOP Class UID that createUpdateStudyOnObjectTbl ranks second when it picks the study's minimum
 * SOP Instance UID.
 */
static final String SecondaryCapturedSOPClassUID = "1.2.840.10008.5.1.4.1.1.7";
static final String DocScanCreatorUID           = "1.2.826.0.1.3680043.2.93.6.2";

  //---- Instance data ----------------------------------------------------------------------

  String m_study;
  /**
   * File name relative to the study data directory. It also forms the lock name "o_"+file, the
   * FNAME column value and the reference key study+"/"+file.
   */
  String m_file;
  /**
   * Either "host:ae" or an ID in the target table; null means the sender is unknown, which makes
   * isImport false and the ip type "D".
   */
  String m_receivedFrom;
  /**
   * TYPE of the sending target, "D" by default; only "D" lets a newly inserted study go through
   * auto-correction.
   */
  String m_ipType;
  /**
   * Never null after construction, because a null user becomes "system".
   */
  String m_user;

  /**
   * These three flags pick the object log type in createLogEntries, with reindex taking precedence
   * over retrieve, then import, then acquire.
   */
  boolean     m_isReindex;
  boolean     m_isImport;
  boolean     m_isRetrieve;
  /**
   * Null until parseDicomFile succeeds; its runtime subclass drives the branching in postRegister,
   * updateStudy and createLogEntries; cleanup releases it.
   */
  DicomFile   m_dicomFile;
  /**
   * Loaded in the constructor and reloaded in registerDicomFile after a resend reset, so every
   * later getAttribute call sees the current ProcessMode, Folder, Derived and Retrieved values.
   */
  StoreState  m_storestate;
  /**
   * Cache filled by getStudyDir; postRegister reads the field directly, so getStudyDir must have
   * run first, which registerDicomFile always does at its start.
   */
  String      m_studyDir;
  /**
   * Held from the lock call in registerDicomFile until the database writes finish; every exit path
   * unlocks it and sets it to null, so cleanup only releases what is left over.
   */
  Lock        m_lock;
  /**
   * Set by updateStudy when the study is its own source; read at the end of registerDicomFile to
   * re-register the shortcut studies.
   */
  boolean     m_updateShortcuts;

  private static final String LOG_IDENT = "Dcreg";
  /**
   * Two syslog channels: general errors go to LOG_FACILITY and operator entries go to
   * LOG_OPER_FACILITY.
   */
  public static Syslog m_genLogger = null;
  public static Syslog m_operLogger = null;

  /**
   * Makes parseDicomFile run at most once per instance; it is set only after a parse that passes
   * every check.
   */
  private boolean          m_isParsed;
  /**
   * Context used for child tasks and sync tasks; the constructor always supplies one.
   */
  IMScriptContext          m_taskContext;

  /**
   * Named in-process locks keyed "UpdateStudy_"+study and "UpdateOnObject_"+study, so aggregate
   * recalculation for one study is serialized while different studies can proceed in parallel.
   */
  static LockMgr LOCK_MGR = null;

  /**
   * Compared with SQLException.getErrorCode() to turn a failed insert into an update.
   */
  static final int ER_DUP_ENTRY  = 1062/*MySQL-specific*/; // attempt to insert duplicate entry into UNIQUE

  /**
   * Columns that createQueries must skip for each table, because the insert and update code writes
   * them itself or computes them. For example, insertUpdateObject always lists FNAME and DIRTY
   * first, so letting createQueries add them again would name the columns twice.
   */
  static Map<String, Set<String>> m_hashDontSet = null; // key = table name, value = set of column names not to be set

  static { m_hashDontSet = new Hashtable<String, Set<String>>();
    Set<String> studySet = new HashSet<String>();
    studySet.add( "MAINST" );                 // Main status of study. Calculated
    studySet.add( "RETRIEVED" );              // Flag to indicate retrieved studies
    studySet.add( "DERIVED" );                // Flag to indicate derived studies
    studySet.add( "REPORTST" );               // Status of report. Calculated
    studySet.add( "MINSOPIUID" );             // Minimum SOP Instance UID. Calculated
    studySet.add( "NUMOFOBJ" );               // Number of DICOM objects. Calculated
    studySet.add( "NUMOFIMG" );               // Number of DICOM images. Calculated
    studySet.add( "SUMSIZE" );                // Sum of the sizes of all DICOM objects. Calculated
    studySet.add( "NUMOFSER" );               // Number of series. Calculated
    studySet.add( "MODALITY" );               // List of modalities. Calculated
    studySet.add( "FOLDER" );                 // Folder name
    studySet.add( "NORMALST" );               // Lowest normality status calculated from all reports
    studySet.add( "THERAD" );                 // Responsible radiologist calculated from all reports
    studySet.add( "SBIRADS" );                // Summarized BI-RADS calculated from all reports
    studySet.add( "KEYIMAGES" );              // Total number of key images in all reports
    studySet.add( "Dcstudy_D" );
    studySet.add( "DcstudyID" );
    // Dcobject skips its file name, sync flag and row ID; the insert supplies FNAME and DIRTY
    // itself.
    HashSet<String> objectSet = new HashSet<String>();
    objectSet.add("FNAME");                   // Name of the DICOM file
    objectSet.add("DIRTY");                   // Flag that indicates whether the object needs to be synchronized
    objectSet.add("DcobjectID");
    // IKEYIMAGE is skipped here because updateInterpretation appends the key-image count
    // explicitly.
    HashSet<String> reportSet = new HashSet<String>();
    reportSet.add("DcreportID");
    reportSet.add("IKEYIMAGE");               // Number of key images
    m_hashDontSet.put("Dcstudy", studySet);
    m_hashDontSet.put("Dcobject", objectSet);
    m_hashDontSet.put("Dcreport", reportSet);

    m_genLogger = new Syslog("dcreg", 0, IMEnvBase.getEnv("LOG_FACILITY"));
    m_operLogger = new Syslog("dcreg", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY"));

    LOCK_MGR = new LockMgr();
  }

  /**
   * Returns false for a table without an entry, so every column of such a table passes; for
   * example ("Dcstudy","MAINST") gives true and ("Dcobject","SOPIUID") gives false.
   */
  private static boolean isDontSet(String tableName, String colName)
  {
    Set<String> set = m_hashDontSet.get(tableName);
    if (null != set)
      return set.contains(colName);

    return false;
  }

  /**
   * Answers true for only one caller per study directory: File.createNewFile creates
   * ".info/logged" atomically and returns false once it exists. Locking on the interned constant
   * also serializes callers inside this JVM. If .info cannot be created, createNewFile throws, and
   * the caller treats that as no.
   */
  private static boolean needLog(String basedir) throws IOException {
    synchronized( LOG_IDENT ) {
    String logdir = basedir + "/.info";
    File file = new File(logdir);
    if (!file.exists())
      file.mkdir();

    file = new File(logdir+"/logged");

    return file.createNewFile();
    }
  }

    /**
     * Last path segment of CASES_HOME, used as the class-name prefix in the child task command;
     * "a/b/cases" gives "cases", and a value without a slash is used whole.
     */
    private static final String CASES;
    static { String h = IMEnvBase.getEnv("CASES_HOME");
    int p = h.lastIndexOf ('/');
        CASES = (-1 == p) ? h : h.substring(p + 1);
    }

  /**
   * Setting m_receivedFrom before isImport and getIpType matters, since both read it. getIpType
   * lets its SQLException escape the constructor, while isImport only logs its own.
   */
  public RegisterDicomFile(
    IMScriptContext taskContext,
    String newStudy,
    String newFile,
    String receivedFrom,
    String user,
    boolean isReindex)
    throws SQLException, IMException
  {
    m_study        = newStudy;
    m_file         = newFile;
    m_receivedFrom = receivedFrom;
    m_user         = ((user == null) ? "system" : user);
    m_isReindex    = isReindex;

    m_dicomFile    = null;
    m_lock         = null;
    m_updateShortcuts = false;

    // A manual call without a task context gets a dummy job so that child and sync tasks can still
    // be created.
    m_taskContext = (taskContext != null)
                    ? taskContext
                    : new IMScriptContext(new IMScriptContext.JobInfo(user, "Registering DICOM object")); //Manual request? Build a dummy job

    // The store state must be loaded before the Retrieved attribute is read below.
    m_storestate = new StoreState(m_study);
    m_storestate.load();
    m_studyDir = null;

    m_isImport   = isImport();
    m_ipType     = getIpType();
    m_isRetrieve = "yes".equals(m_storestate.getAttribute("Retrieved"));
    m_isParsed = false;
  }


  /**
   * Resolves the data location of the study once and returns the cached value afterwards.
   */
  String getStudyDir()
  {
    if (m_studyDir == null)
      m_studyDir = RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study);

    return m_studyDir;
  }


  /**
   * Checks whether the object was sent by this server's own DICOM AE.
   */

  boolean isImport()
  {
      // With no sender there is nothing to compare, so the object is never an import.
      if (null==m_receivedFrom) return false;

    String host = null;
    String ae   = null;

    // Splits at the first colon, so "hostA:AE1" gives host "hostA" and AE "AE1"; anything after a
    // second colon stays in the AE part.
    int delim = m_receivedFrom.indexOf(":");

    // Without a colon the value is a target ID, and HOST and AE come from the target table. An SQL
    // error is only logged, which leaves both null and the result false.
    if( delim == -1 )
    {
        try {
            PreparedStatement stmt;
            stmt = IMEnv.getDB().prepareStatement("select AE, HOST from "+
                IMEnvBase.getEnv("TARGETTBL")+" where ID=?");
            stmt.setString(1, m_receivedFrom);
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                host = rs.getString("HOST");
                ae   = rs.getString("AE");
            }
            rs.close();
        } catch (SQLException e) { Helper.ERRORLOG("isImport", Helper.throwable2String(e)); }
    }
    else
    {
      host = m_receivedFrom.substring(0, delim);
      ae   = m_receivedFrom.substring(delim+1);
    }

    if( host == null||ae==null)
      return false;
    // The local AE title comes from pb-scp.cfg, with the DICOM_AE_TITLE environment value as the
    // default.
    String dicomAeTitle = IMEnv.getConfigProperty(IMEnvBase.getEnv("DICOM_VAR") +
      "/pb-scp.cfg", "AE_TITLE", IMEnvBase.getEnv("DICOM_AE_TITLE"));

    // Both parts must match this server's IP and AE title; a matching host alone is not enough.
    return (host.equals(IMEnvBase.getEnv("SERVERIP")) && ae.equals(dicomAeTitle));
  }


  /**
   * Looks up the ip type of the sending target.
   */

  String getIpType() throws SQLException
  {
    // Stays "D" when there is no sender or the target table has no row for it.
    String ipType = "D";

    if (m_receivedFrom == null)
      return ipType;

      PreparedStatement stmt = IMEnv.getDB().prepareStatement("select TYPE from "+
        IMEnvBase.getEnv("TARGETTBL")+" where ID=?");
    stmt.setString(1, m_receivedFrom);
    ResultSet rs = stmt.executeQuery();

    if (rs.next())
      ipType = rs.getString("TYPE");

    rs.close();
    stmt.close();

    return ipType;
  }


  /**
   * Releases the object lock and the parsed file; the fields are set to null, so a second call
   * does nothing.
   */
  public void cleanup()
  {
    if (m_lock != null)
     { m_lock.unlock();
       m_lock = null;
     }

    if (m_dicomFile != null)
     { m_dicomFile.cleanup();
        m_dicomFile = null;
     }
 }


   /**
    * Parses the object into a temporary output directory and checks the required UIDs before
    * building m_dicomFile. Every failure path removes the temporary directory first, so no output
    * is left behind on error.
    */
   void parseDicomFile() throws RegisterException{

     if(m_isParsed)
         return;

          // The configured ProcessMode is only a default, because the study's store state can
          // override it; only "Process" asks the parser for output files.
          String processMode = IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF")+
                                                      "/self.rec", "ProcessMode", "Process");

          boolean processStudy = "Process".equals(m_storestate.getAttribute("ProcessMode", processMode));
          String studyDir    = getStudyDir();
          String fullPath    = studyDir+"/"+m_file;
          String outDir      = null;

          // The study directory and the file must both exist before parsing; either missing gives
          // code -1.
          if( !(new File(studyDir)).exists() )
            throw new RegisterException(-1, m_genLogger,
              "Study directory does not exist: " + m_study);

          if( !(new File(fullPath)).exists() )
            throw new RegisterException(-1, m_genLogger,
              "DICOM object does not exist: "+m_file);

          if( processStudy ) {
            // A unique scratch directory named "<millis>.<counter>" under IMAGE_TMP, so parallel
            // registrations do not share output; when the study is not processed, outDir stays
            // null and the parser writes nothing.
            outDir = IMEnvBase.getEnv("IMAGE_TMP") + "/"+System.currentTimeMillis()+"."+Helper.getCounter();
            new File(outDir).mkdir();
          }

          DicomParser parser = new DicomParser(fullPath);

          boolean parseResult = false;
          try{
              // Any Throwable from the parser is turned into code 1 after the scratch directory is
              // removed.
              parseResult = parser.parse(outDir);
          }catch(Throwable ex){
              Helper.removeDirectoryRecursively(outDir);
              throw new RegisterException(1, m_genLogger,
              "Error parsing DICOM file: "+fullPath + " outdir: " + outDir +"["+ex.toString()+"]");
          }

          if (!parseResult) {
            //Remove temporary directory containing processed log if it's there
            Helper.removeDirectoryRecursively(outDir);
            throw new RegisterException(1, m_genLogger,
            "Error reading DICOM file: "+fullPath + " outdir: " + outDir);
          }

        // One operator entry is prepared up front and written only when a UID check below fails,
        // always at level 3.
        OperLogEntry entry = new OperLogEntry(OperLogEntry.LEVEL.OBJECT, "dcreg");
        entry.setField(OperLogEntry.FIELD.USER, "system");
        entry.setField(OperLogEntry.FIELD.FNAME, m_file);
        entry.setField(OperLogEntry.FIELD.STUDY, m_study);

        // SOP Instance UID (0008,0018)
        String value = parser.getDataset().getElementValue(0x0008, 0x0018);

        // Checks run in a fixed order: SOP Instance UID (-4), Study Instance UID (-5), study match
        // (-6), then SOP Class UID (-4 again), and the first failure ends parsing.
        if (null == value) {
            //Remove temporary directory containing processed log if it's there
            Helper.removeDirectoryRecursively(outDir);
            entry.setField(OperLogEntry.FIELD.MESSAGE, "SOP I UID is missing");
            entry.log(m_operLogger, 3);
            throw new RegisterException(-4);
        }

        // Study Instance UID (0020,000D)
        value = parser.getDataset().getElementValue(0x0020, 0x000d);
        if (null == value) {
            //Remove temporary directory containing processed log if it's there
            Helper.removeDirectoryRecursively(outDir);
            entry.setField(OperLogEntry.FIELD.MESSAGE, "Study I UID is missing");
            entry.log(m_operLogger, 3);
            throw new RegisterException(-5);
        }

        // The Study Instance UID inside the file must equal the study the file was stored under;
        // otherwise the object is refused, so it can never be registered into another study's
        // rows.
        if (!value.equals(m_study)) {
          //Remove temporary directory containing processed log if it's there
          Helper.removeDirectoryRecursively(outDir);
          entry.setField(OperLogEntry.FIELD.MESSAGE, "Study I UID mismatch " + value);
          entry.log(m_operLogger, 3);
            throw new RegisterException(-6);
      }

        // SOP Class UID (0008,0016)
        if (null == parser.getDataset().getElementValue(0x0008, 0x0016)) {
            //Remove temporary directory containing processed log if it's there
            Helper.removeDirectoryRecursively(outDir);
            entry.setField(OperLogEntry.FIELD.MESSAGE, "SOP CLASS UID is missing");
            entry.log(m_operLogger, 3);
            throw new RegisterException(-4);
        }

        // The factory picks the DicomFile subclass from the parsed data; m_isParsed is set only
        // here, so a failed parse can be attempted again.
        m_dicomFile = DicomFile.createDicomFile(parser);
        m_isParsed = true;
    }

  /**
   * Checks that the dicom file is a pbr or pbd file whose version
   * doesn't match PBR_CURRENT_VERSION, and starts the conversion
   * process if it is.
   * @return true if conversion has started
   */
  boolean checkAndStartConversion() {
      // Only PbR and PbD objects can need conversion; every other type returns false at once.
      boolean isPbr = m_dicomFile instanceof PbRDicomFile;
      boolean isPbd = m_dicomFile instanceof PbDDicomFile;

      if ( ! (isPbr || isPbd))
          return false;

      // Without PBR_CURRENT_VERSION nothing is converted.
      String currentVersion = IMEnvBase.getEnv("PBR_CURRENT_VERSION");
      if (currentVersion==null)
          return false;

      // The version is read from element (f215,1010) with "---" as the default, so a missing
      // element never equals the configured version and starts a conversion.
      if (m_dicomFile.getDicomParser().getDataset().getElementValue(0xf215, 0x1010, "---")
              .equals(currentVersion))
          return false;

      // Run convertreport.sh

      {final String cmd[] = new String [isPbd ? 5 : 4];
          final String cmdenv[] = new String[1];

          cmd[0] = IMEnvBase.getEnv("SR_HOME") + "/convertreport.sh";
          cmd[1] = "-S";
          cmd[2] = m_study;
          cmd[3] = "-d";

          if (isPbd)
              cmd[4] = "-f";

          cmdenv[0] =
          "HOME=" + IMEnvBase.getEnv("HOME");

          Syslog.debugLog(LOG_IDENT, "convertreport.sh " + cmd[2] + "[ " + cmd.length + " ]");

          // The result of the script is not checked: once it has been started, this method returns
          // true, and registerDicomFile then stops with code 0.
          Helper.runCommandEx(cmd, cmdenv);
      }

      return true;
  }

  /**
  * Given a DataExtractor object and a list of table names, creates insertion queries
  * for each table.
  */

  static Properties createQueries(
  DataExtractor extractor,
  Set<String> tableNames,
  Set<String> notTheseElements) throws SQLException
  {
    // Builds comma-prefixed fragments per table under the keys "Set"+table, "Val"+table and
    // "Key"+table. For a CHAR column SOPIUID with value 1.2.3 in Dcobject, these keys get
    // ",SOPIUID='1.2.3'", ",'1.2.3'" and ",SOPIUID". Callers either append the fragments after
    // fixed columns or strip the first comma. Tables without a usable column have no keys, so
    // callers read them with a "" default.
    Properties queries = new Properties();

    // The extractor's date and time values must be computed before any column value is read.
    extractor.calcTheDateTime();

    // Each table name gets a leading comma, and substring(1) drops the first one, so {Dcstudy,
    // Dcobject} becomes "'Dcstudy','Dcobject'" inside the IN list.
    StringBuffer cond = new StringBuffer();
    for( String table : tableNames ) {
      cond.append(",'").append(table).append("'");
    }

    PreparedStatement stmt;
    stmt = IMEnv.getDB().prepareStatement("SELECT f.COLID, f.DBNAME, f.MAXLEN, f.VR, t.LEN, t.DBTYPE, TABLENAME"+
                                          " from "+IMEnvBase.getEnv("FIELDSTBL")+" as f natural join Dctables, "+
                                          "Dctypes as t "+
                                          "WHERE TABLENAME IN ("+cond.substring(1)+") " +
                                          "AND f.VR=t.VR");
    ResultSet rs = stmt.executeQuery();

    while( rs.next() ) {
      String colID     = rs.getString("COLID");
      String dbName    = rs.getString("DBNAME");
      String dbType    = rs.getString("DBTYPE");
      String vr        = rs.getString("VR");
      String tableName = rs.getString("TABLENAME");

      // Skips rows whose table was not requested, so only the requested tables get fragments.
      if( !tableNames.contains(tableName) )
        continue;

       if( isDontSet(tableName, dbName))
       {
            continue;
       }

      // Elements excluded by the caller, for example NUMOFATT for non-order studies or RCVDATE and
      // RCVTIME in study updates.
      if( notTheseElements != null && notTheseElements.contains(dbName) )
        continue;

      int len = rs.getInt("LEN");
      int maxlen= rs.getInt("MAXLEN");
      // MAXLEN narrows the type length only when it is positive and smaller: LEN 64 with MAXLEN 16
      // gives 16, and MAXLEN 0 keeps 64.
      if(maxlen>0&&maxlen<len)
        len=maxlen;

      String value = extractor.getValueForDbName(dbName);
      // A missing value becomes '' for CHAR types and 0 for the others; an empty string in an INT
      // column also becomes 0, so numeric literals are never empty.
      if( null == value ) {
        value = (dbType.indexOf("CHAR") > -1) ? "" : "0";
      } else {
        if( "".equalsIgnoreCase(value) && dbType.indexOf("INT") > -1 )
          value = "0";
      }
      // The column's IM type, chosen by column ID and VR, turns the raw value into its SQL form
      // before quoting.
      value = IMType.getTypeFor(colID, vr).convertSQL(value);
      String apo = "";
      // Character values are cut to the column length first and escaped afterwards. Backslashes
      // are doubled before quotes are escaped, so the backslash added for a quote is not doubled
      // again; a'b becomes a\'b.
      if( dbType.indexOf("CHAR") > -1 ) {
        apo = "'";
        if( value.length() > len )
          value = value.substring(0, len);
        value = Helper.replace(value, "\\", "\\\\");
        value = Helper.replace(value, "'" , "\\'");
      }
      // Fragments accumulate in result order, and Set, Val and Key stay aligned column by column.
      queries.setProperty("Set"+tableName, queries.getProperty("Set"+tableName, "")+","+dbName+"="+apo+value+apo);
      queries.setProperty("Val"+tableName, queries.getProperty("Val"+tableName, "")+","+apo+value+apo);
      queries.setProperty("Key"+tableName, queries.getProperty("Key"+tableName, "")+","+dbName);
    }

    rs.close();
    stmt.close();

    return queries;
  }


  /**
  * Inserts and updates a row into the Dcobject table.
  */
  private boolean insertUpdateObject(Properties queries) throws RegisterException
  {
    // Without a SOP Instance UID the update key would be missing, so the object is refused with
    // code 1.
    if (m_dicomFile.getValueForDbName("SOPIUID") == null)
      throw new RegisterException(1);

      String objectTBL=IMEnvBase.getEnv("OBJECTTBL");
      // The insert puts FNAME (bound) and DIRTY=1 first, then the extracted columns; the skip set
      // keeps FNAME and DIRTY out of the extracted part.
      String insertQuery="INSERT INTO "+objectTBL+
              " (FNAME, DIRTY"+
              queries.getProperty("Key"+objectTBL, "")+"" +
              ") VALUES "+
              "(?, 1"+
          queries.getProperty("Val"+objectTBL, "")+
          ")";

      // The update is keyed by SOP Instance UID and study; the Set fragment starts with a comma,
      // so it follows "DIRTY=1" directly.
      String updateQuery="UPDATE "+IMEnvBase.getEnv("OBJECTTBL")+" " +
              "SET FNAME=?, DIRTY=1 "+
              queries.getProperty("Set"+objectTBL, "")+
              " WHERE SOPIUID=?"+
              " and STYIUID=?";


    /*
      If the insert fails with a duplicate entry error, the object is already
      in Dcobject; capture the exception and do the update directly.
    */

    boolean insertSucceeded = false;

    try
    {
      PreparedStatement stmt;
      stmt = IMEnv.getDB().prepareStatement(insertQuery);
      stmt.setString(1, m_file);
      // An insert that affects no rows is followed by the update.
      insertSucceeded = (0 != stmt.executeUpdate());
      stmt.close();

      if (!insertSucceeded) { //Only update if wasn't inserted
          stmt = IMEnv.getDB().prepareStatement(updateQuery);
          stmt.setString(1, m_file);
          stmt.setString(2, m_dicomFile.getValueForDbName("SOPIUID"));
          stmt.setString(3, m_study);
          stmt.executeUpdate();
          stmt.close();
      }
    }
    catch (SQLException e)
    {
        // A duplicate key means the row already exists, so only the update runs. Any other insert
        // error gives code 10, and a failed update gives code 11.
        if (e.getErrorCode() != ER_DUP_ENTRY)
            throw new RegisterException(10, m_genLogger, "EXCEPTION (insert object): " + Helper.throwable2String(e));

        try {
            Syslog.debugLog(LOG_IDENT, updateQuery);
            PreparedStatement stmt;
            stmt = IMEnv.getDB().prepareStatement(updateQuery);
            stmt.setString(1, m_file);
            stmt.setString(2, m_dicomFile.getValueForDbName("SOPIUID"));
            stmt.setString(3, m_study);
            stmt.executeUpdate();
            stmt.close();
        } catch (SQLException ex) {
            throw new RegisterException(11, m_genLogger, "EXCEPTION (update object): " + Helper.throwable2String(ex));
        }
    }

    // Objects of a study in "Deleted" process mode get no database reference on their file.
    if( !"Deleted".equals(m_storestate.getAttribute("ProcessMode")) )
      ReferenceCounter.createReference("OBJECTFILE", m_study+"/"+m_file, "database");

    // The result is true only when the insert itself added a row; registerDicomFile does not use
    // it.
    return insertSucceeded;
  }


  /**
  * This method is the main method of Dcreg which goes like this:
  *
  *  - Read the DICOM file.
  *  - Transform the DICOM file dataset into queries.
  *  - Perform the queries.
  *  - Update main records.
  *  - Do the post-registration things.
  */

  public int registerDicomFile() throws RegisterException
    {
    int ret = 0;   // return value
        Syslog.debugLog(LOG_IDENT, "NEW RegisterDicomfile started");

      // Calling getStudyDir here also fills m_studyDir, which postRegister later reads directly.
      String studyDir    = getStudyDir();
      String fullPath    = studyDir+"/"+m_file;

      // An obsolete object is rejected with error code 0.
      boolean obsolete;
      // The obsolescence check comes before any parsing. Code 0 for an obsolete object makes
      // startDcreg treat it as done: the reference is removed and no child task is queued.
      try  {
        obsolete = ObsolescenceInfo.isDicomFileObsolete(m_study, fullPath);
      } catch  (Exception e) {
            throw new RegisterException(1, m_genLogger,
            "The DICOM object could not be parsed [" + m_study + "/" + m_file + "]");
      }
      if (obsolete)
      {
          throw new RegisterException(0, m_genLogger,
          "The study has been nuked/obsoleted or the DICOM object is invalidated [" + m_study + "/" + m_file + "]");
      }

      /* Check for possible resend event */
      try {
          // A resend marker "resend.<study>" in TMP resets the study's ProcessMode to the
          // configured default. The store state is then reloaded, and the marker is deleted so the
          // reset happens once.
          File resendFile = new File(IMEnvBase.getEnv("TMP") + "/resend." + m_study);

          if (resendFile.exists()) {
              Vector<String> modCmdArgs = new Vector<String>();
              modCmdArgs.add("--processmode");
              modCmdArgs.add(IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF")+
                                                     "/self.rec", "ProcessMode", "Process"));
              m_storestate.setMode(StoreState.MODE_CREATE);
              m_storestate.modify(modCmdArgs);
              m_storestate.load(); // reload so later getAttribute calls see the new mode
              resendFile.delete();
          }
      }
      catch (IMException e) {
          throw new RegisterException(1, m_genLogger,
              "Resetting ProcessMode for " + m_study + " failed");
      }

      // Parse the DICOM file and create an DicomFile object.

      parseDicomFile();

        // This check catches a parse that returned without building a DicomFile.
        if( m_dicomFile == null )
          throw new RegisterException(1, m_genLogger, "0 The dicomfile object is null");

        // A started conversion ends registration with code 0, so startDcreg queues no child task
        // for this object.
        if (checkAndStartConversion()) {
            m_genLogger.syslog(6,
            "Conversion started [" + m_study + "/" + m_file+"]");
            throw new RegisterException(0);
        }

          // Create the queries, and run them.  First lock the object file

          m_lock = new Lock("o_"+m_file, "dcreg"+Helper.getCounter());
          // A null result from lock means the object file could not be locked, giving code 6;
          // every later failure branch unlocks before it throws.
          if( m_lock.lock(50L) == null )
            throw new RegisterException(6, m_genLogger, "Could not lock o_" + m_file);

                // Assigned only inside the try, from insertStudy, and used afterwards for logging
                // and auto-correction.
                boolean newStudy;
              try {
                if( m_dicomFile == null ) {
                  m_lock.unlock();
                  m_lock = null;
                  throw new RegisterException(1, m_genLogger, "2 The dicomfile object is null");
                }

                // First, create queries
                Properties queries = null;

                try {
                  Set<String> notTheseElements = null;
                  // NUMOFATT is extracted only for order studies; for the others, insertStudy adds
                  // NUMOFATT=0 itself and createUpdateStudyOnObjectTbl computes the value.
                  if( !StudyToolbox.isOrder(m_study) ) {
                    notTheseElements = new HashSet<String>();
                    notTheseElements.add("NUMOFATT");
                  }

                  // The study and object fragments come from one extraction pass; report rows are
                  // built later, per interpretation, in postRegister.
                  Set<String> tableNames = new HashSet<String>();
                  tableNames.add("Dcstudy");
                  tableNames.add("Dcobject");

                  SingleFileDataExtractor extractor = new SingleFileDataExtractor(m_dicomFile, m_storestate);
                  queries = createQueries(extractor, tableNames, notTheseElements);
                  if( queries == null )
                  {
                    m_lock.unlock();
                    m_lock = null;
                    throw new RegisterException(8);
                  }
                } catch (SQLException e) {
                  m_lock.unlock();
                  m_lock = null;
                  throw new RegisterException(10, m_genLogger,
                  "EXCEPTION: "+e.toString());
                }

                    // insert Dcobject and update Dcstudy
                    insertUpdateObject(queries);
                    // The study row gets a database reference unless the study is in "Deleted"
                    // process mode, the same rule as for the object file.
                    if( !"Deleted".equals(m_storestate.getAttribute("ProcessMode")) )
                        ReferenceCounter.createReference("STUDYDB", m_study, "database");
                    // The study row must exist before updateStudy, which only updates; insertStudy
                    // answers true only when this call created it.
                    newStudy = insertStudy(queries);

                    // Failures while recomputing the study map to code 13 (registration error) or
                    // 14 (SQL error).
                    try {
                        updateStudy();
                    } catch (RegisterException ex) {
                        m_lock.unlock();
                        m_lock = null;
                        throw new RegisterException(13);
                    } catch (SQLException ex) {
                        m_lock.unlock();
                        m_lock = null;
                        throw new RegisterException(14, m_genLogger,
                        "EXCEPTION (update study): "+ex.toString());
                    }

                            try {
                                // Uses the STYIUID value of the parsed object, which
                                // parseDicomFile has already matched against m_study.
                                StudyToolbox.adjustChangedState(m_dicomFile.getValueForDbName("STYIUID"));
                            } catch (SQLException ex) {
                                m_lock.unlock();
                                m_lock = null;
                                throw new RegisterException(15, m_genLogger,
                                "EXCEPTION (update study state): " + ex.toString());
                            }
              } catch (RegisterException ex) {
                  // Inner branches set m_lock to null after unlocking, so this only releases the
                  // lock when an unexpected error skipped them; a RegisterException passes through
                  // unchanged, and any other Throwable becomes code 16.
                  if( m_lock != null ) {
                    m_lock.unlock();
                    m_lock = null;
                  }
                  throw ex;
              } catch (Throwable ex) {
                  if( m_lock != null ) {
                    m_lock.unlock();
                    m_lock = null;
                  }
                  throw new RegisterException(16, m_genLogger,
                  "Uncought EXCEPTION: "+Helper.throwable2String(ex));
              }

              // On success the object lock is released here, so logging, post-registration and
              // sync all run without it.
              if( m_lock != null ) {
                m_lock.unlock();
                m_lock = null;
              }

                // Create log entries.
                if (createLogEntries(newStudy))
                  try {
                    // Order completion is checked only when createLogEntries wrote the
                    // study-inserted entry, which happens once per study directory; a failure
                    // there becomes code 101.
                    checkCompleted();
                  } catch (RegisterException ex) {
                    throw new RegisterException(101, m_genLogger,
                      "EXCEPTION in checkCompleted():"+ex.toString());
                  }

                  // Execute the independent steps of post-registration, this part is
                  // defined by the specific DICOM file sub-class.
                  postRegister();

                // Auto-correction runs only when this object created the study row, the sender
                // type is "D" and the object is not an order.
                if( newStudy && "D".equals(m_ipType) && !((m_dicomFile) instanceof OrderDicomFile) ) {
                  Syslog.debugLog(LOG_IDENT, " getMatchingStudy ");

                  boolean matchingDone = false;
                  // Perform Auto Correction here

                  try {
                    // The correction gets the object's values, with MODALITY taken from OMODALITY
                    // or "-" when that is missing.
                    Properties p = m_dicomFile.toProperties();
                    p.setProperty("MODALITY", p.getProperty("OMODALITY", "-"));

                    // Errors in auto-correction are logged and never stop registration.
                    matchingDone = AutoCorrection.correctStudy(p);
                  } catch (Throwable e) {
                    m_genLogger.syslog(3, "EXCEPTION: "+e.toString());
                  }

                  // When no matching study was corrected and messageFlow.cfg sets
                  // AlwaysSendCompletedMessage to "true", a completed message goes to the RIS.
                  if( !matchingDone &&
                    "true".equals(IMEnv.getConfigProperty(IMEnvBase.getEnv("IFACE_VAR")+"/messageFlow.cfg", "AlwaysSendCompletedMessage")) )
                    StudyToolbox.sendOrderUpdateToRIS(m_study, true);
                }

                try {
                  boolean isOrder = (m_dicomFile) instanceof OrderDicomFile;
                  // Sync to the parent database runs only in parent-db-only mode; orders sync only
                  // when the parent has multiple clusters.
                  if(  ret == 0
                    && DotcomConfig.isParentDbOnly()
                    && (!isOrder || DotcomConfig.hasParentMultipleClusters())
                    ) {
                      try {
                          // The object is marked DIRTY=1 by file name before the sync task starts;
                          // a failure here is logged and the task starts anyway.
                          String updateQuery="UPDATE "+IMEnvBase.getEnv("OBJECTTBL")+" " +
                              "SET DIRTY=1 "+
                              " WHERE FNAME=?" +
                              " and STYIUID=?";

                          try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(updateQuery)) {
                              stmt.setString(1, m_file);
                              stmt.setString(2, m_study);
                              stmt.executeUpdate();
                          }
                      } catch (Throwable ex) {
                          m_genLogger.syslog(3,
                            "EXCEPTION: "+ex.toString());
                      }
                    // Configuration lookups in this block throw IMException, which becomes code
                    // 102.
                    StudySynchronizer.startTask(m_taskContext, m_study, false, false);
                  }
                } catch(IMException ex) {
                    throw new RegisterException(102, m_genLogger,
                    "IMException in DotcomConfig: "+ex.toString());
                }

                // Shortcut studies are re-registered last, after this study's rows are complete;
                // an SQL error gives code 103.
                if (m_updateShortcuts) {
                    try {
                        RegisterDicomFile.updateShortcuts(m_taskContext, m_study, m_user);
                    } catch (SQLException ex) {
                        throw new RegisterException(103, m_genLogger,
                        "IMException in updateShortcuts: " + ex.toString());
                    }
                }

        Syslog.debugLog(LOG_IDENT, "NEW RegisterDicomfile finished");

    return ret;
  }


  /**
  * Calculates the RAD column.
  */

  static String calcTheRad(String study) throws SQLException
  {
    // Takes IAUTHOR from the first report row in the order "ITYPE='REPORT', INTID desc". It falls
    // back to the study's NAMEOFPHREAD when that author is null or empty, and returns "" when
    // neither exists.
    String rad = null;

     try (PreparedStatement stmt = IMEnv.getDB().prepareStatement("select IAUTHOR from "+IMEnvBase.getEnv("REPORTTBL")+
                                      " where SRCSTUDY=? ORDER BY ITYPE='REPORT', INTID desc");
          PreparedStatement stmt2 = IMEnv.getDB().prepareStatement("select NAMEOFPHREAD from "+IMEnvBase.getEnv("STUDYTBL")+
                            " where STYIUID=?")) {
     stmt.setString(1, study);
     ResultSet rs = stmt.executeQuery();

    if( rs.next() )
      rad = rs.getString("IAUTHOR");
    rs.close();

    if( null != rad && !"".equals(rad) )
      return rad;

     stmt2.setString(1, study);
     rs = stmt2.executeQuery();

    if( rs.next() )
      rad = rs.getString("NAMEOFPHREAD");
    rs.close();

    return (null == rad) ? "" : rad;
     }
  }


  static String[] calcRepDT(String study) throws SQLException
  {
     // Returns the image date and time of the first REPORT row joined with its object, or {null,
     // null} when there is none. The query has no ORDER BY, so with several reports the row is
     // chosen by the database.
     String[] reportDT = { null, null };
     String query;

     query = "select IMGDATE, IMGTIME from Dcreport natural JOIN Dcobject where SRCSTUDY=? "
           + "AND ITYPE='REPORT'";

     try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(query)) {
     stmt.setString(1, study);
     ResultSet rs = stmt.executeQuery();
     if (rs.next()) {
         reportDT[0] = rs.getString("IMGDATE");
         reportDT[1] = rs.getString("IMGTIME");
     }
     }

     return reportDT;
  }


  /**
  * Calculates and updates all the main columns in the Dcstudy table.
  *    MAINST, NORMALST, KEYIMAGES, THERAD, REPDATE, REPTIME, REPORTST, SBIRADS
  */

  boolean updateMainStatus()
  {
    // A MAINST that is missing or not numeric counts as 0. Non-report objects pass -1, so REPORTST
    // is copied from the source study or left as it is.
    int st = 0;
    try
    {
      st = Integer.parseInt(m_dicomFile.getValueForDbName("MAINST"));
    }
    catch (Throwable e)
    {
      st = 0;
    }
    int reportStatus = -1;
    if (m_dicomFile instanceof ReportDicomFile) {
        reportStatus = ((ReportDicomFile)m_dicomFile).getReportStatus();
    }

    return updateMainStatus(m_study, m_storestate.getSourceStudy(true), reportStatus, st);
  }

  /*
  * Part 2 of the purpose of the previous function: update the study table based
  * on the contents of the report table.
  */

  public static boolean updateStudyOnReportTable(IMScriptContext taskContext, String sourceStudy, String user)
  {
    // -2 derives REPORTST from the report table itself, and MAINST falls back to 0 when no report
    // gives a status.
    boolean returnStatus = updateMainStatus(sourceStudy, null, -2, 0);

    // A failure while re-registering shortcuts is only logged; the returned status reflects the
    // main status update alone.
    try {
        updateShortcuts(taskContext, sourceStudy, user);
    } catch (SQLException ex) {
        Helper.ERRORLOG("updateStudyOnReportTable", Helper.throwable2String(ex));
    }

    return returnStatus;
  }
  /*
  * This function updates the Dcstudy record that belongs to the given report or
  * its study.
  * mainStatus == -1 means take REPORTST from the source study, or leave it unchanged.
  * mainStatus == -2 means REPORTST must be set based on the contents of the report table.
  * sourceMainStatus is used as MAINST when the report table gives no status.
  */

  private static synchronized boolean updateMainStatus(String study, String sourceStudy,
      int mainStatus, int sourceMainStatus)
      {
      // Static synchronized, so only one main-status recalculation runs at a time in this JVM,
      // whatever the study.
      try
      {
      int mainSt     = 0;
      int st           = 0;
      int firstReport  = 0;
          // All report queries use the source study, while THERAD and REPDATE/REPTIME are computed
          // from the study itself.
          if (sourceStudy == null)
              sourceStudy = study;

      String query = "select ITYPE, ISTATUS from "+IMEnvBase.getEnv("REPORTTBL")+
                     " where SRCSTUDY=?";

      PreparedStatement stmt = IMEnv.getDB().prepareStatement(query);
      stmt.setString(1, sourceStudy);

      ResultSet rs = stmt.executeQuery();
      // The first row's status is taken as is, and later rows replace it only when positive and
      // smaller. Statuses 30, 10, 20 give 10; a first status of -1 is never replaced by a positive
      // one. firstReport keeps the first non-zero status among the REPORT rows.
      while( rs.next() )
      {
        st = ReportDicomFile.convertStatusId(rs.getString("ISTATUS"));
        if( "REPORT".equals(rs.getString("ITYPE"))&&firstReport==0 )
          firstReport=st;
        if( mainSt == 0 )
          mainSt = st;
        else
          if( 0 < st && st < mainSt  )
            mainSt = st;
      }
      rs.close();
      stmt.close();
      // With no report rows, or only zero statuses, MAINST becomes the caller's sourceMainStatus.
      mainSt= mainSt == 0 ? sourceMainStatus: mainSt;

      // Calculate the NORMALST column: the lowest normality status of all reports.
      query = "select distinct INORMALST from "+IMEnvBase.getEnv("REPORTTBL")+
              " where SRCSTUDY=?";
      stmt = IMEnv.getDB().prepareStatement(query);
      stmt.setString(1, sourceStudy);
      rs = stmt.executeQuery();
      // "UNKNOWN" stays when there are no rows; otherwise first() reads row one and next()
      // continues from it, reducing the values with getMinNormalityStatus. The result is stored in
      // its numeric form.
      String highNORMALST = "UNKNOWN";
          if( rs.first() )
            highNORMALST = rs.getString("INORMALST");
      while (rs.next())
            highNORMALST = IMTypeni.getMinNormalityStatus(highNORMALST, rs.getString("INORMALST"));
      rs.close();

      String numericHighNORMALST = ""+IMTypeni.getNumeric(highNORMALST);

      // Compute the SBIRADS value.

      Vector<String> v = new Vector<String>();
      // Every report row gives one BI-RADS entry, "-" when null, in the order of ITYPE descending
      // then INTSOPIUID; IMTypeBRDS.cummulate folds them into SBIRADS.
      query = "select RBIRADS from "+IMEnvBase.getEnv("REPORTTBL")+
              " where SRCSTUDY=? order by ITYPE desc, INTSOPIUID";

      stmt = IMEnv.getDB().prepareStatement(query);
      stmt.setString(1, sourceStudy);
      rs = stmt.executeQuery();
      while (rs.next())
      {
        String birads = rs.getString("RBIRADS");
        v.add((birads == null) ? "-" : birads);
      }
      rs.close();

      int numOfKeyImages = 0;
      // The sum is SQL NULL when no rows match, and getInt turns that into 0.
      query = "select sum(IKEYIMAGE) as N from "+IMEnvBase.getEnv("REPORTTBL")+
              " where SRCSTUDY=?";
      stmt = IMEnv.getDB().prepareStatement(query);
      stmt.setString(1, sourceStudy);
      rs = stmt.executeQuery();
      if (rs.next())
        numOfKeyImages = rs.getInt("N");
      rs.close();

      String rad = calcTheRad(study);

      StringBuffer updqueries = new StringBuffer();
      // Numeric values are inlined, and text values use placeholders bound in this order: THERAD,
      // REPDATE, REPTIME, SBIRADS, and then the study twice.
      updqueries.append(" set MAINST=").append(mainSt);
      updqueries.append(",NORMALST=" ).append("'"+numericHighNORMALST+"'");
      updqueries.append(",KEYIMAGES=").append(numOfKeyImages);
      updqueries.append(",THERAD=?");

      String[] rt = calcRepDT(study);
      updqueries.append(",REPDATE=?,REPTIME=?");

      // For a derived study with -1, REPORTST is copied from the source study's row; without such
      // a row mainStatus stays -1 and REPORTST is left out.
      if (mainStatus == -1 && !study.equals(sourceStudy))
      {
              PreparedStatement stmt2;
        stmt2 = IMEnv.getDB().prepareStatement("select REPORTST from "+
                                             IMEnvBase.getEnv("STUDYTBL")+
                                             " where STYIUID=?");
        stmt2.setString(1, sourceStudy);
        rs = stmt2.executeQuery();
        if (rs.next())
          mainStatus = rs.getInt("REPORTST");

        rs.close();
      }

      // -2 writes the first report's status, -1 leaves REPORTST unchanged, and any other value is
      // written as it is.
      if (mainStatus == -2)
          updqueries.append(",REPORTST=").append(firstReport);
      else if (mainStatus != -1)
        updqueries.append(",REPORTST=").append(mainStatus);

      updqueries.append(",SBIRADS=?");

      Syslog.debugLog(LOG_IDENT,"Report Update query: UPDATE "+
                                            IMEnvBase.getEnv("STUDYTBL")+updqueries.toString()+
                                            " where STYIUID='"+study+"'");
      // Updates the study's own row and every row whose SRCSTUDY is this study, so shortcut rows
      // get the same report columns.
      stmt = IMEnv.getDB().prepareStatement("UPDATE "+
                                            IMEnvBase.getEnv("STUDYTBL")+updqueries.toString()+
                                            " where STYIUID=? or SRCSTUDY=?");
      stmt.setString(1, rad);
      stmt.setString(2, rt[0]);
      stmt.setString(3, rt[1]);
      stmt.setString(4, IMTypeBRDS.cummulate(v));
      stmt.setString(5, study);
      stmt.setString(6, study);
      stmt.executeUpdate();
      stmt.close();

    } catch (SQLException ex) {
      // Don't fail the report registration, if the MAINST, NORMALST
      // update fails for any reason.
      m_genLogger.syslog(3, "EXCEPTION in updateMainStatus(): "+Helper.throwable2String(ex));
      // SQL errors only log and return false; postRegister turns false into code 16.
      return false;
    }

    return true;
  }


  /**
  * Inserts and updates parsed records into Dcreport table.
  */

  private void updateReportTable() throws RegisterException , ClassCastException
   {
    // Only valid for report objects, because of the cast. setCurrentItem returns the previous
    // item, which is restored after the loop.
    ReportDicomFile dicomFileReport = (ReportDicomFile)m_dicomFile;
    int itemID;
    int maxITEM      = dicomFileReport.getNumberOfInterpretations();
    int savedItmID   = dicomFileReport.setCurrentItem(1);
    String resultsUID = dicomFileReport.getValueForDbName("SOPIUID");
    boolean updateItem = true;

    // A report with a SOP Instance UID but no interpretations still gets one row, for item 0, and
    // its RESULTS rows are kept; for example, maxITEM 0 writes item 0, while maxITEM 3 writes
    // items 0, 1, 2 and then deletes RESULTS rows.
    if (resultsUID!=null&&maxITEM==0)
        {
       updateInterpretation(0);
       updateItem=false;
       }

    // Update Dcreport by storing current values in database
    for (itemID=0; itemID<maxITEM;itemID++)
      updateInterpretation(itemID);

    dicomFileReport.setCurrentItem(savedItmID);

    if (resultsUID!=null&&updateItem)
      {
      // Remove the results entries of this report
      try{
         // Removes RESULTS rows that point to this report's SOP Instance UID; a failure gives code
         // 17.
         PreparedStatement st=IMEnv.getDB().prepareStatement("delete from "+IMEnvBase.getEnv("REPORTTBL")+
                                        " where ITYPE='RESULTS' and RESIUID=?");
         st.setString(1, resultsUID);
         st.executeUpdate();
         st.close();
         } catch (SQLException ex2) {
            throw new RegisterException(17, m_genLogger,
              "EXCEPTION (report results delete)"+ex2.toString());
        }
      }
  }


  /**
  * Inserts and updates a single row of the Dcreport table. This function is
  * called from updateReportTable() for all the parsed report items.
  */

  private void updateInterpretation(int itemID) throws RegisterException , ClassCastException
  {
    int numOfKeyImages;

    //Query args
    Properties queries;

    // The interpretation must be selected before extraction, because the extractor reads the
    // values of the current item.
    ReportDicomFile dicomFileReport=(ReportDicomFile)m_dicomFile;
    dicomFileReport.setCurrentItem(2, itemID);

    String interpretationUID = dicomFileReport.getValueForDbName("INTSOPIUID");
    numOfKeyImages = dicomFileReport.getNumOfKeyImages();
    queries  = null;

    try
    {
        Set<String> tableNames;

        tableNames = new HashSet<String>();
        tableNames.add("Dcreport");

        // Only Dcreport columns are built, with no exclusions.
        SingleFileDataExtractor extractor = new SingleFileDataExtractor(m_dicomFile, m_storestate);
        queries = createQueries(extractor, tableNames, null);
    }
    catch (SQLException ex)
      {
      throw new RegisterException(15, m_genLogger,
        "SQL Exception in createQueries: "+ex.toString());
    }
    if( queries == null )
      throw new RegisterException(15, m_genLogger,
        "interpretation Queries are null");

    String query;

    // The leading comma is stripped, and the key-image count is appended by hand:
    // ",INTSOPIUID,ITYPE" with 2 key images gives columns "INTSOPIUID,ITYPE,IKEYIMAGE" and
    // "IKEYIMAGE=2" in the update.
    String key = queries.getProperty("KeyDcreport", "");
    String val = queries.getProperty("ValDcreport", "");
    String set = queries.getProperty("SetDcreport", "");

    String insertkey,insertval,update;
    if( key.length() > 0 )
      insertkey=key.substring(1)+",IKEYIMAGE";
    else
      insertkey="IKEYIMAGE";

    if( val.length() > 0 )
      insertval=val.substring(1)+","+numOfKeyImages;
     else
      insertval=""+numOfKeyImages;

    if( insertkey.length() > 0 )
      update=set.substring(1)+",IKEYIMAGE="+numOfKeyImages;
    else
      update="IKEYIMAGE="+numOfKeyImages;

    query="INSERT INTO "+IMEnvBase.getEnv("REPORTTBL")+
                       " ("+insertkey+") VALUES ("+insertval+")";

    String insertQuery=query;

    // Rows are matched by interpretation SOP Instance UID, which is bound at execution.
    query="UPDATE "+IMEnvBase.getEnv("REPORTTBL")+" SET "+update+
          " WHERE INTSOPIUID=?";
    String updateQuery=query;

    Syslog.debugLog(LOG_IDENT, "insertQuery="+insertQuery);
    Syslog.debugLog(LOG_IDENT, "updateQuery="+updateQuery);

    boolean insertsuccessful=false;
    try
    {
        PreparedStatement stmt;

      // After a successful insert the update still runs with the same values. A duplicate key on
      // insert leads to the update alone; other errors give code 16, and a failed update gives
      // code 17.
      stmt=IMEnv.getDB().prepareStatement(insertQuery);
      stmt.executeUpdate();
      stmt.close();

      stmt=IMEnv.getDB().prepareStatement(updateQuery);
      stmt.setString(1, interpretationUID);
      stmt.executeUpdate();
      stmt.close();

        insertsuccessful=true;
    }
    catch (SQLException ex)
    {
        // Any error other than a duplicate insert is fatal
        if (ex.getErrorCode()!=ER_DUP_ENTRY)
                throw new RegisterException(16, m_genLogger,
                  "EXCEPTION (report insert/update)"+ex.toString());

        // If the insert failed because of duplication error, do the update
        if (!insertsuccessful)
        {
              try
              {
            PreparedStatement stmt;
            stmt = IMEnv.getDB().prepareStatement(updateQuery);
            stmt.setString(1, interpretationUID);
            stmt.executeUpdate();
            stmt.close();
            }
        catch (SQLException ex2)
          {
            throw new RegisterException(17, m_genLogger,
              "EXCEPTION (report insert/update)"+ex2.toString());
        }
        }
    }

  }


  /**
  * Post-registration work for all DICOM file types.
  */

  private void postRegister() throws RegisterException
    {
    if (m_dicomFile instanceof PbRDicomFile)
    {  // Update the main status of the study record.
        if (!updateMainStatus())
          throw new RegisterException(16);

          // tmpdir is null when the study was not processed; then there is no obsinfo to move.
          String tmpdir= m_dicomFile.getDicomParser().getOutputDirectory();

          if(tmpdir!=null) {
            File obsinfo=new File(tmpdir+"/"+m_file+".obsinfo");
            if( !obsinfo.exists() )
                return;

            File obsinfoRec = new File(m_studyDir+"/.info/obsinfo.rec");
            try {
                // An identical record means nothing has changed; if the comparison fails with
                // IOException, the move is attempted anyway.
                if( obsinfoRec.exists() && Helper.filesAreIdentical(obsinfo, obsinfoRec) )
                  return;
            } catch (IOException e) {
            }

            boolean success = false;
            String cause = "";
            try {
                success = Helper.renameTo(obsinfo, obsinfoRec);
            } catch (IOException e) {
                cause = Helper.toString(e);
            }

            // A failed move is only logged. After a successful move, StudyRemover.postObsolete
            // runs, and an SQL error there gives code 17.
            if( !success )
            {
                Helper.ERRORLOG("RegisterDicomFile.postRegister", "Moving " + obsinfo.getAbsolutePath() +
                        " to " + obsinfoRec.getAbsolutePath() + " failed: " + cause);
            } else {
                try {
                    StudyRemover.postObsolete(m_study);
                } catch (SQLException ex) {
                    Helper.ERRORLOG("RegisterDicomFile.postRegister", "PostObsoleting  " +
                        m_study + " failed: " +   ex.getMessage());
                      throw new RegisterException(17);
                }
            }
          }
    } else  if( (m_dicomFile) instanceof ReportDicomFile )
    {
        // Report rows must be written before the main status is recomputed, since that reads the
        // report table.
        updateReportTable();

        if (!updateMainStatus())
          throw new RegisterException(16);

        String fullPath    = RepositoryHandler.getLocation(RepositoryHandler.PROCESSED, m_study);
        String fullPath2   = RepositoryHandler.getLocation(RepositoryHandler.CACHE, m_study);

        // After a report changes, files ending in .ima in the processed location are deleted.
        if( fullPath != null )
        {
            File studyLocation = new File(fullPath);

            // Load ima filenames.
            File[] imafiles= studyLocation.listFiles(new FilterNames(".ima", 0));
            if (null != imafiles)
                for (int i=0; i< imafiles.length; i++)
                    imafiles[i].delete();
        }

        // In the cache, only .jpg files whose name contains "r" are deleted; other cached images
        // stay.
        if (fullPath2 != null)
        {
            File cacheLocation = new File(fullPath2);
            // Load jpg filenames.
            File[] jpgfiles = cacheLocation.listFiles(new FilterNames(".jpg", FilterNames.FILES_ONLY));
            if (null != jpgfiles) {
                for (int i=0; i< jpgfiles.length; i++)
                    if(-1!=jpgfiles[i].getName().indexOf("r"))
                        jpgfiles[i].delete();
            }
        }
    }  else  if( (m_dicomFile) instanceof ImageDicomFile)
    {
          // Images move their parser output into the processed location; nothing moves when the
          // study was not processed.
          String tmpdir= m_dicomFile.getDicomParser().getOutputDirectory();
          if(tmpdir!=null)
            ImageDicomFile.moveTemp2Processed(m_study, m_file, new File(tmpdir));
    }
    else if( (m_dicomFile) instanceof DocumentDicomFile)
    {
          // Documents are handled the same way, through DocumentDicomFile.
          String tmpdir= m_dicomFile.getDicomParser().getOutputDirectory();
          if(tmpdir!=null)
            DocumentDicomFile.moveTemp2Processed(m_study, m_file, new File(tmpdir));
    }
  }


  /**
  * Returns dbValue associated with a column. Used for report Dcobject record.
  */

  private String getValue(String colID)
  {
    // Missing values become "-", so log entries always have a field.
    String value = m_dicomFile.getValueForDbName(colID);
    return (null == value) ? "-" : value;
  }


  /**
  * Updates the Dcstudy record of the the source of this object, based on the
  * contents of the Dcobject table.
  */

  private void updateStudy() throws SQLException, RegisterException
  {
    // Without a study or SOP Instance UID the study cannot be updated, so code 40 is thrown.
    String soppiuid = m_dicomFile.getValueForDbName("SOPIUID");

    if (m_study==null||soppiuid==null)
      throw new RegisterException(40, m_genLogger, "BAD dataset");

    boolean newstudy = true;
    String lock = "UpdateStudy_" + m_study;
    StringBuffer query = new StringBuffer();
    StringBuffer minSopIUID = new StringBuffer();

      String sourceStudy = m_storestate.getSourceStudy(true);
    // The per-study lock covers the whole update and is released in finally.
    // updateStudyOnObjectTable runs afterwards under its own, separate lock.
    LOCK_MGR.lock(lock);
    try{
        // Called here only to get the minimum SOP Instance UID; the returned SET fragment is not
        // used in this method.
        createUpdateStudyOnObjectTbl(m_study, minSopIUID);
        Syslog.debugLog(LOG_IDENT, "MIN SOP I UID='" + minSopIUID.toString() + "'");
        // An image counts as representative when its SOP Instance UID is the study's current
        // minimum. If the study holds 1.2.5 and 1.2.3 and this object is 1.2.3, the study columns
        // are rebuilt from it.
        newstudy = (m_dicomFile instanceof ImageDicomFile) && minSopIUID.toString().equals(soppiuid);

        // PbM and PbR objects always rebuild the study columns from DICOM, and representative
        // images do too; these are also the cases that decide whether shortcuts are refreshed.
        if (m_dicomFile instanceof PbMDicomFile ||
        m_dicomFile instanceof PbRDicomFile ||
        newstudy) {
        Syslog.debugLog(LOG_IDENT, "createStudyUpdateFromDicom() : "+ newstudy);
        query.append(createStudyUpdateFromDicom());
        m_updateShortcuts =   m_study.equals(sourceStudy);
        }

        String suffix = "";

        // Receive date and time go into the main update only for a representative image. For PbM
        // and PbR they fill RCVDATE only where it is still empty, through the second statement
        // below.
        String rcvdate=m_dicomFile.getValueForDbName("RCVDATE");
        String rcvtime=m_dicomFile.getValueForDbName("RCVTIME");
        if (null!=rcvdate&&!"".equals(rcvdate)) {
            if( rcvtime==null)
                rcvtime= "";

            suffix="" +
                ",RCVDATE='"+rcvdate+"'"+
                ", RCVTIME='"+rcvtime+"'";
        }
        if (newstudy)
            query.append(suffix);

        // FOLDER is written only when it is not empty, so the placeholder count varies and the
        // parameter counter n follows it.
        String folder = m_storestate.getAttribute("Folder", "");
        if (!"".equals(folder))
            query.append(",FOLDER=?");

        String derived = m_storestate.getAttribute("Derived", "no");
        query.append(",DERIVED=?");

        // Dcstudy_D becomes "yes" exactly when the store state's ProcessMode is "Deleted".
        query.append(",Dcstudy_D='").append("Deleted".equals(m_storestate.getAttribute("ProcessMode")) ? "yes" : "no").append("'");

    if( !"".equals(query) )
    {
    // substring(1) removes the leading comma of the first fragment.
    PreparedStatement stmt = IMEnv.getDB().prepareStatement("update "+IMEnvBase.getEnv("STUDYTBL")+
                                         " set "+query.substring(1)+
                                         " where STYIUID=?");
            // Binding order: FOLDER when present, then DERIVED, then the study UID.
            int n = 1;
            if (!"".equals(folder))
                stmt.setString(n++, folder);
            stmt.setString(n++, derived);
            stmt.setString(n, m_study);
            stmt.executeUpdate();
            stmt.close();
        }
        if ((m_dicomFile instanceof PbMDicomFile || m_dicomFile instanceof PbRDicomFile) && !"".equals(suffix)) {
            PreparedStatement stmt2 = IMEnv.getDB().prepareStatement("update "+IMEnvBase.getEnv("STUDYTBL")+
                                                                                " set "+suffix.substring(1)+
                                                                                " where STYIUID=? and (RCVDATE='' OR RCVDATE IS NULL)");
            stmt2.setString(1, m_study);
            stmt2.executeUpdate();
            stmt2.close();
        }
    }finally{
    LOCK_MGR.release(lock);
    }

    // Counts, sizes, modality and minimum SOP are recomputed for every study row whose source is
    // this study.
    updateStudyOnObjectTable(m_study);
  }

    /**
     * Inserts the study record into the study table.
     * @return true if a new row was inserted.
     */

    boolean insertStudy(Properties queries)
            throws RegisterException {
        // Inserts the study row with the extracted Dcstudy columns plus computed columns. The
        // counters start at 0 and are filled later by updateStudyOnObjectTable; the skip set keeps
        // these columns out of the extracted part, so none is listed twice.
        boolean retValue = true;

        // RETRIEVED is "yes" when the store state marks the study as retrieved or as coming from
        // query/retrieve.
        boolean isReceivedFromQR = ("yes".equals(m_storestate.getAttribute("Retrieved"))) || ("yes".equals(m_storestate.getAttribute("FromQR")));
        String mainStatus     = m_dicomFile.getValueForDbName("MAINST");
        String minSopIUID   = m_dicomFile.getValueForDbName("MINSOPIUID");

        String folder = m_storestate.getAttribute("Folder", "");
        String deleted = "Deleted".equals(m_storestate.getAttribute("ProcessMode")) ? "yes" : "no";
        String derived  = m_storestate.getAttribute("Derived", "no");

    String st     = IMEnvBase.getEnv("STUDYTBL");
        StringBuilder query1 = new StringBuilder(512);
        StringBuilder query2 = new StringBuilder(512);

        query1.append(queries.getProperty("Key"+st, "").substring(1));
        query2.append(queries.getProperty("Val"+st, "").substring(1));

        query1.append(",MAINST,MINSOPIUID,NUMOFOBJ,NUMOFIMG,SUMSIZE,NUMOFSER,RETRIEVED,DERIVED,FOLDER,Dcstudy_D");
        // Bound in order: MAINST, MINSOPIUID, DERIVED and FOLDER; RETRIEVED and Dcstudy_D are
        // inlined from values computed here.
        query2.append(",?"+
                ",?"+
                ",0,0,0,0"+
                ",'"+ (isReceivedFromQR ? "yes" : "no") +"'"+
                ",?"+
                ",?"+
                ",'"+ deleted +"'");

        // Non-order studies also start NUMOFATT at 0, since createQueries was told to skip it for
        // them.
        if (!StudyToolbox.isOrder(m_study)) {
            query1.append(",NUMOFATT");
            query2.append(",0");
        }

        String insertQuery = "INSERT INTO "+st+" ("+query1+") VALUES ("+query2+")";
        Syslog.debugLog(LOG_IDENT, "STUDY insert query was: " +  insertQuery);

        try {
            PreparedStatement stmt = IMEnv.getDB().prepareStatement(insertQuery);
            stmt.setString(1, mainStatus);
            stmt.setString(2, minSopIUID);
            stmt.setString(3, derived);
            stmt.setString(4, folder);
            // The result is true only when exactly one row was inserted. A duplicate key means the
            // study already exists and gives false; any other SQL error gives code 12.
            retValue = (1 == stmt.executeUpdate());
            stmt.close();
        }
      catch (SQLException ex)
      {
        // If sql error code is duplication than, the study has already
        // been inserted, but if it is another error than throw exception.
        if (ex.getErrorCode()!=ER_DUP_ENTRY)
        {
        throw new RegisterException(12, m_genLogger,
          "EXCEPTION (insert study): "+ex.toString()+insertQuery);

        }
        else
          retValue = false;
      }

    return retValue;
  }


  /**
  * This function creates the log entries in the log files.
  */
    private boolean createLogEntries(boolean newstudy) {
        boolean retValue = false;

        // Reindex takes precedence over retrieve, then import, then acquire; this type labels the
        // object entry.
        String logType = "acquire";
        if (m_isReindex)
            logType = "reindex";
        else
            if (m_isRetrieve)
                logType = "retrieve";
            else
                if (m_isImport)
                    logType = "import";

        String pname    = getValue("PNAME");
        String size     = getValue("SIZE");
        String author   = null;
        String reportStatus = null;
        String msgType  = "image";
        String modality = getValue("OMODALITY");
        String host     = m_receivedFrom;

        // An empty user becomes "system" for the study entry; the object entry below uses m_user
        // as it is.
        String user     = m_user;
        if( user == null || user.length() == 0 )
            user = "system";

        String patId      = getValue("PID");
        String accNumber  = getValue("ACCNO");
        String studyDate  = getValue("THEDATE");
        String instName   = getValue("INSTNAME");
        String studyDesc  = getValue("STYDESCR");
        String mainStatus = getValue("MAINST");
        String deriv      = m_storestate.getAttribute("Derived");

        // For objects that were not retrieved, only images can write the study-inserted entry, and
        // only once per study directory because of needLog. That case is also the only one that
        // returns true. An IOException from needLog means no entry.
        if (!m_isRetrieve) {
            // Print new study insertion
            if (m_dicomFile instanceof ImageDicomFile) {
                boolean okToLog = false;
                try {
                    okToLog = needLog(getStudyDir());
                } catch (IOException e) {
                }
                if (okToLog) {
                    String logStr = m_isReindex ? "reindex" :
                        m_isImport  ? "import" : "acquire";

                    // A "system" user is replaced by the user stored in the study's .info/user
                    // file, if there is one.
                    String userVal = checkAndReadUserFile(m_study, user);

                    OperLogEntry operEntry = new OperLogEntry(OperLogEntry.LEVEL.STUDY, logStr);
                    operEntry.setField(OperLogEntry.FIELD.USER, userVal);
                    operEntry.setField(OperLogEntry.FIELD.FNAME, m_file);
                    operEntry.setField(OperLogEntry.FIELD.STUDY, m_study);
                    operEntry.setField(OperLogEntry.FIELD.PNAME, pname);
                    operEntry.setField(OperLogEntry.FIELD.MODALITY, modality);
                    operEntry.setField(OperLogEntry.FIELD.HOST, host);
                    operEntry.setField(OperLogEntry.FIELD.DERIVED, deriv);
                    operEntry.setField(OperLogEntry.FIELD.MESSAGE, "study_inserted");
                    operEntry.setField(OperLogEntry.FIELD.PID, patId);
                    operEntry.setField(OperLogEntry.FIELD.ACCNO, accNumber);
                    operEntry.setField(OperLogEntry.FIELD.STUDYDATE, studyDate);
                    operEntry.setField(OperLogEntry.FIELD.INSTITUTION, instName);
                    operEntry.setField(OperLogEntry.FIELD.STUDYDESCR, studyDesc);
                    operEntry.setField(OperLogEntry.FIELD.STATUS, mainStatus);

                    operEntry.log(m_operLogger, 6);
                    retValue = true;
                }
            }
        } else if (newstudy) {
                // A retrieved object that created the study row writes a "retrieve" study entry.
                OperLogEntry operEntry = new OperLogEntry(OperLogEntry.LEVEL.STUDY, "retrieve");
                operEntry.setField(OperLogEntry.FIELD.USER, m_user);
                operEntry.setField(OperLogEntry.FIELD.FNAME, m_file);
                operEntry.setField(OperLogEntry.FIELD.STUDY, m_study);
                operEntry.setField(OperLogEntry.FIELD.PNAME, pname);
                operEntry.setField(OperLogEntry.FIELD.MODALITY, modality);
                operEntry.setField(OperLogEntry.FIELD.HOST, host);
                operEntry.setField(OperLogEntry.FIELD.DERIVED, deriv);
                operEntry.setField(OperLogEntry.FIELD.MESSAGE, "study_inserted");
                operEntry.setField(OperLogEntry.FIELD.PID, patId);
                operEntry.setField(OperLogEntry.FIELD.ACCNO, accNumber);
                operEntry.setField(OperLogEntry.FIELD.STUDYDATE, studyDate);
                operEntry.setField(OperLogEntry.FIELD.INSTITUTION, instName);
                operEntry.setField(OperLogEntry.FIELD.STUDYDESCR, studyDesc);
                operEntry.setField(OperLogEntry.FIELD.STATUS, mainStatus);

                operEntry.log(m_operLogger, 6);
        } else if (m_dicomFile instanceof ReportDicomFile) {
                // Item 2 supplies the author and item 0 the report status; the item that was
                // current before is restored afterwards.
                int curreport = ((ReportDicomFile)m_dicomFile).setCurrentItem(2);
            author = getValue("AUTHOR");
            author = Helper.URLEncode(author);

            ((ReportDicomFile)m_dicomFile).setCurrentItem(0);
            reportStatus = getValue("MAINST");  // for reports use status from report DS
            reportStatus = Helper.URLEncode(reportStatus);

            ((ReportDicomFile)m_dicomFile).setCurrentItem(curreport);
            msgType = "report";
        } else if (m_dicomFile instanceof PbRDicomFile) {
            msgType = "pbr";
        } else if (m_dicomFile instanceof PbDDicomFile) {
            msgType = "dictation";
        }

        // Print new object record insertion
        OperLogEntry operEntry = new OperLogEntry(OperLogEntry.LEVEL.OBJECT, logType);
        // Each call ends by writing exactly one object-level entry at level 6.
        operEntry.setField(OperLogEntry.FIELD.USER, m_user);
        operEntry.setField(OperLogEntry.FIELD.FNAME, m_file);
        operEntry.setField(OperLogEntry.FIELD.STUDY, m_study);
        operEntry.setField(OperLogEntry.FIELD.PNAME, pname);
        operEntry.setField(OperLogEntry.FIELD.DERIVED, deriv);
        operEntry.setField(OperLogEntry.FIELD.MODALITY, modality);
        operEntry.setField(OperLogEntry.FIELD.HOST, host);
        operEntry.setField(OperLogEntry.FIELD.SIZE, size);
        operEntry.setField(OperLogEntry.FIELD.MESSAGE, msgType);
        operEntry.setField(OperLogEntry.FIELD.AUTHOR, author);
        operEntry.setField(OperLogEntry.FIELD.ACCNO, accNumber);
        operEntry.setField(OperLogEntry.FIELD.MAINST, reportStatus);

        operEntry.log(m_operLogger, 6);

        return retValue;
    }

  /**
   * Computes the study's aggregates from the object table. It returns a SET fragment without a
   * leading comma, with one placeholder for MINSOPIUID, and appends the minimum SOP Instance UID
   * to minSOP when that is given. A result looks like "SUMSIZE=1024, NUMOFOBJ=3, NUMOFIMG=2,
   * NUMOFSER=1, NUMOFATT=0, MINSOPIUID=?, MODALITY='...'".
   */
  private static String createUpdateStudyOnObjectTbl(
    String styIUID, StringBuffer minSOP) throws SQLException
  {
    PreparedStatement stmt = null;
    ResultSet rs           = null;
    long sumSize           = 0;
    int numOfImages        = 0;
    int numOfSeries        = 0;
    int numOfObjects       = 0;   // Number of objects will be calculated using a query.
    String minSopIUID      = null;
    String numOfAtts       = "";

    Connection conn        = IMEnv.getDB();


    // Compute Sum size and number of objects.
    stmt = conn.prepareStatement("select sum(SIZE) as SUMSIZE, count(*) as NUMOBJS from "+
                                 IMEnvBase.getEnv("OBJECTTBL")+
                                 " where STYIUID=?");
    stmt.setString(1, styIUID);
    rs = stmt.executeQuery();
    // sum(SIZE) is SQL NULL when no rows match, and getLong turns that into 0.
    if (rs.next())
    {
      sumSize    = rs.getLong("SUMSIZE");
      numOfObjects = rs.getInt("NUMOBJS");
    }
    rs.close();
    stmt.close();

    // Compute number of images, when NOOFFRAMES is available 
    stmt = conn.prepareStatement("select sum(NOOFFRAMES) as NUMIMGS from "+
                                 IMEnvBase.getEnv("OBJECTTBL")+
                                 " where STYIUID=? AND IROWS<>0 AND ICOLUMNS<>0 AND NOT "+
                                 IMTypeATNM.isAttachmentClause());
    stmt.setString(1, styIUID);
    rs = stmt.executeQuery();
    if (rs.next())
    {
      // Counts frames, not objects, of objects with pixel rows and columns that are not
      // attachments.
      numOfImages = rs.getInt("NUMIMGS");

    }
    rs.close();
    stmt.close();

    // Compute number of attachments, if this is not an order
    if (!StudyToolbox.isOrder(styIUID)) {

      // Attachments count the frames of SC attachments plus the number of PDF attachments. For
      // orders the fragment stays empty, so NUMOFATT is not touched.
      int numberOfAtts = 0;
      String sql = "select sum(NOOFFRAMES) as NUMATTS from "+IMEnvBase.getEnv("OBJECTTBL")+
                                   " where STYIUID=? AND "+
                                    IMTypeATNM.isSCAttachmentClause();

      Syslog.debugLog(LOG_IDENT, sql);
      stmt = conn.prepareStatement(sql);
      stmt.setString(1, styIUID);
      rs = stmt.executeQuery();

      if (rs.next())
              numberOfAtts += rs.getInt("NUMATTS");
        rs.close();
        stmt.close();


        // Compute number of pdf attachments
        sql="select count(*) as NUMATTS from "+IMEnvBase.getEnv("OBJECTTBL")+
                " where STYIUID=? AND "+IMTypeATNM.isPDFAttachmentClause();

        Syslog.debugLog(LOG_IDENT, sql);
        stmt = conn.prepareStatement(sql);
        stmt.setString(1, styIUID);
        rs = stmt.executeQuery();
        if ( rs.next() )
                numberOfAtts += rs.getInt("NUMATTS");
        rs.close();
        stmt.close();

        numOfAtts = ", NUMOFATT="+numberOfAtts;
    }


    // calculate number of series
    stmt = conn.prepareStatement("select DISTINCT SERIUID from "+
                                 IMEnvBase.getEnv("OBJECTTBL")+
                                " where STYIUID=? AND IROWS<>0 AND ICOLUMNS<>0");
    stmt.setString(1, styIUID);
    rs = stmt.executeQuery();

    // Each row is one distinct series with pixel data, so the row count is the number of series.
    while (rs.next())
       numOfSeries = numOfSeries + 1 ;

    rs.close();
    stmt.close();


    // Compute minimum SOP Instance UID, trying in this order:
    // a) objects with pixels and a class other than secondary capture
    // b) secondary capture objects with pixels
    // c) any object of the study
    stmt = conn.prepareStatement(new StringBuilder().
                                 append("select  MIN(SOPIUID) as MSOP from ").
                                 append(IMEnvBase.getEnv("OBJECTTBL")).
                                 append(" where STYIUID=? AND SOPCLUID<>'").
				                 // 1.2.840.10008.5.1.4.1.1.7 is reserved for UID_SecondaryCaptureImageStorage
                                 append(SecondaryCapturedSOPClassUID).
                                 append("' AND IROWS<>0 AND ICOLUMNS<>0").
                                 toString());
    stmt.setString(1, styIUID);
    rs = stmt.executeQuery();
    if (rs.next()) {
        minSopIUID = rs.getString("MSOP");
    }
    rs.close();
    stmt.close();

    // The secondary-capture query runs only when no other pixel object gave a minimum.
    if (minSopIUID == null) {
      stmt = conn.prepareStatement(new StringBuilder().
                                   append("select  MIN(SOPIUID) as MSOP from ").
                                   append(IMEnvBase.getEnv("OBJECTTBL")).
                                   append(" where STYIUID=? AND SOPCLUID='").
                                   // 1.2.840.10008.5.1.4.1.1.7 is reserved for UID_SecondaryCaptureImageStorage
                                   append(SecondaryCapturedSOPClassUID).
                                   append("' AND IROWS<>0 AND ICOLUMNS<>0").
                                   toString());
      stmt.setString(1, styIUID);
      rs = stmt.executeQuery();
      if (rs.next()) {                                   
        minSopIUID = rs.getString("MSOP");
      }
      rs.close();
      stmt.close();
    }

    // The last fallback considers every object of the study, pixel data or not.
    if (minSopIUID == null) {
      stmt = conn.prepareStatement("select MIN(SOPIUID) as MSOP from "+
                                   IMEnvBase.getEnv("OBJECTTBL")+
                                  " where STYIUID=?");
      stmt.setString(1, styIUID);
      rs = stmt.executeQuery();

      if (rs.next())
        minSopIUID = rs.getString("MSOP");
      else
        minSopIUID = "ZZZZZZZ";

      rs.close();
      stmt.close();
    }

    if (minSOP != null) minSOP.append(minSopIUID);
    
    // calculate modality; objects without pixels (like KO and PR) and
    // attachments are left out
    String modality = "";
    // Distinct modalities come in descending order and are joined with backslashes, so rows "MR"
    // and "CT" give "\MR\CT" and then "MR\CT" once the first backslash is removed.
    stmt = conn.prepareStatement("select DISTINCT OMODALITY from "+
                                 IMEnvBase.getEnv("OBJECTTBL")+
                                 " where STYIUID=? AND OMODALITY is not NULL"+
                                 " AND IROWS<>0 AND ICOLUMNS<>0"+
				                 " AND NOT "+IMTypeATNM.isAttachmentClause()+
                                 " order by OMODALITY desc");
    stmt.setString(1, styIUID);
    rs = stmt.executeQuery();

    while (rs.next()) {
        String m = rs.getString("OMODALITY");
        if ((m != null) && (!"".equals(m))) {
            modality += "\\"+m;
        }
    }
    rs.close();
    stmt.close();

    // in the absence of a modality tag and image pixels we use the modality tag from the
    // corresponding report DS for study modality calculation
    if ("".equals(modality)) {
        // Without an image modality, the first report object's OMODALITY is used.
        stmt = conn.prepareStatement("select OMODALITY from "+
            IMEnvBase.getEnv("OBJECTTBL")+
            " where STYIUID=? AND OMODALITY is not NULL"+
            " AND SOPCLUID='"+IMEnvBase.getEnv("PBREPORT_SOPCLASS")+"'");
        stmt.setString(1, styIUID);
        rs = stmt.executeQuery();

        if (rs.next()) {
            String m = rs.getString("OMODALITY");
            if ((m != null) && (!"".equals(m))) {
                modality += "\\"+m;
            }
        }
        rs.close();
        stmt.close();
    }

    if (! "".equals(modality))
        modality = modality.substring(1); //Remove first '\'
    // The value is SQL-encoded before it goes inside quotes in the fragment.
    modality = Helper.sqlEncode(modality);

    StringBuilder result = new StringBuilder();

    result.append("SUMSIZE=").append(sumSize);
    result.append(", NUMOFOBJ=").append(numOfObjects);
    result.append(", NUMOFIMG=").append(numOfImages);
    result.append(", NUMOFSER=").append(numOfSeries);
    result.append(numOfAtts);
    result.append(", MINSOPIUID=?");
    result.append(", MODALITY='").append(modality).append("'");

    Syslog.debugLog(LOG_IDENT, "createUpdateStudyOnObjectTbl:" + result);

    return result.toString();
  }


  /**
  * Updates Dcstudy with values computed from the Dcobject table.
  */

  public static boolean updateStudyOnObjectTable(String study)
  {
    // Uses a lock name different from updateStudy's, so the two can be taken one after the other
    // without blocking each other.
    String lockName = "UpdateOnObject_" + study;
    LOCK_MGR.lock(lockName);
    try
    {
      StringBuffer minSOP = new StringBuffer();
      String updqueries = createUpdateStudyOnObjectTbl(study, minSOP);

      // An empty fragment leaves nothing to update and still counts as success.
      if (null==updqueries||"".equals(updqueries))
          return true;

      String query = "update "+IMEnvBase.getEnv("STUDYTBL")+" set "+updqueries+" where SRCSTUDY=?";

      PreparedStatement stmt;
      stmt = IMEnv.getDB().prepareStatement(query);
      // The minimum SOP Instance UID fills the MINSOPIUID placeholder, and the study fills
      // SRCSTUDY, so every row derived from this study gets the values.
      stmt.setString(1, minSOP.toString());
      stmt.setString(2, study);
      stmt.executeUpdate();
    }
    catch (Throwable ex)
    {
      // Any Throwable is logged and returns false; updateStudy does not check the result.
      m_genLogger.syslog(3, "RegisterDicomFile::updateStudyOnObjectTable() Exception: "+Helper.throwable2String(ex));
      return false;
    }
    finally {
    LOCK_MGR.release(lockName);
    }
    return true;
  }

    /**
     * Rebuilds the Dcstudy SET fragment from up to three parsed files, passed in this order: the
     * PbR of a derived study, the source study's report file, and the representative image. Types
     * other than image and PbR give "". The returned fragment keeps its leading comma.
     */
    private String createStudyUpdateFromDicom() throws RegisterException , SQLException
    {
        DicomFile firstImageDicomFile           = null;
    DicomFile newStyPbxDicomFile           = null;
    DicomFile oldStyPbxDicomFile           = null;

    if (m_dicomFile instanceof ImageDicomFile)
          firstImageDicomFile = m_dicomFile;
    if (m_dicomFile instanceof PbRDicomFile)
          newStyPbxDicomFile = m_dicomFile;

    if (null==firstImageDicomFile && null==newStyPbxDicomFile)
        return "";

    String srcStudy = m_storestate.getSourceStudy(false);

    // For a derived study, the new PbR is moved to the old slot, and the source study's own report
    // file is looked up instead.
    if (null!=srcStudy) { // Study is actually not a source, it is derived
      oldStyPbxDicomFile = newStyPbxDicomFile;
        newStyPbxDicomFile = null;

    }
    else
      srcStudy = m_study;

    if (null==firstImageDicomFile)//We don't know yet
      {
      String query;
      PreparedStatement stmt;
      ResultSet rs;

          // The representative image is the object whose SOP Instance UID equals the source
          // study's MINSOPIUID.
          query = "select FNAME from " + IMEnvBase.getEnv("OBJECTTBL") + " as o, " +IMEnvBase.getEnv("STUDYTBL") +
              " as s " + "where s.STYIUID=? AND s.MINSOPIUID=o.SOPIUID";

      stmt = IMEnv.getDB().prepareStatement(query);
      stmt.setString(1, srcStudy);
      rs = stmt.executeQuery();

      if(rs.next())
          firstImageDicomFile = readDicomFile(rs.getString("FNAME"), srcStudy);

      rs.close();
      stmt.close();
    }

    if (null==newStyPbxDicomFile)//We don't know yet
    {
      String query;
      PreparedStatement stmt;
      ResultSet rs;

          // The report file is found by the PBREPORT_SOPCLASS class UID; only the first match is
          // read.
          query = "select FNAME from " + IMEnvBase.getEnv("OBJECTTBL") +
              " where STYIUID=? AND SOPCLUID='" + IMEnvBase.getEnv("PBREPORT_SOPCLASS") + "'";

      stmt = IMEnv.getDB().prepareStatement(query);
      stmt.setString(1, srcStudy);
      rs = stmt.executeQuery();

      if(rs.next())
          newStyPbxDicomFile = readDicomFile(rs.getString("FNAME"), srcStudy);

      rs.close();
      stmt.close();

    }

    // Keep arrays of the parsed files
    // In some cases either newStyPbxDicomFile or oldStyPbxDicomFile is null.
    Vector<DicomFile> filearray = new Vector<DicomFile>();

    if (oldStyPbxDicomFile!=null)
        filearray.add(oldStyPbxDicomFile);

    if (newStyPbxDicomFile!=null)
        filearray.add(newStyPbxDicomFile);

    if (firstImageDicomFile!=null)
        filearray.add(firstImageDicomFile);

    // Elements left out of the update
    Set<String> notTheseElements = new HashSet<String>();

    // Receive date and time are excluded, because updateStudy handles them on its own.
    notTheseElements.add("RCVDATE");
    notTheseElements.add("RCVTIME");

        Set<String> tableNames = new HashSet<String>();
        tableNames.add("Dcstudy");

    return createQueries(
        new MultiFileDataExtractor(filearray.toArray(new DicomFile[0]), m_storestate),
        tableNames,
        notTheseElements).getProperty("SetDcstudy");
    }

  /**
   * Reads a stored object of a study with no output directory; any failure, parsing included,
   * gives code 1.
   */
  private static DicomFile readDicomFile(String dicomFileName, String srcStudy) throws RegisterException
  {
    DicomFile dicomFile = null;
    try
    {
        String filePathName = RepositoryHandler.getLocation(RepositoryHandler.DATA, srcStudy)+"/"+dicomFileName;
      DicomParser parser = new DicomParser(filePathName);
      if (!parser.parse())
        throw new Throwable("parse failed");
      dicomFile = DicomFile.createDicomFile(parser);
    }
    catch(Throwable e)
    {
      throw new RegisterException(1, m_genLogger,
          "Error reading DICOM file for study ("+srcStudy+"): "+dicomFileName);
    }

    return dicomFile;
  }


  private String checkAndReadUserFile(String study, String user)
  {
    // Only a "system" user is replaced by the stored one; any other user is returned as it is.
    if (!"system".equals(user))
      return user;

    String userFile = StudyToolbox.getStudyDir(study);
    userFile += "/.info/user";

    File file = new File(userFile);
    if (!file.exists())
      return user;

    Syslog.debugLog(LOG_IDENT, "Read "+file.getPath());

    String fileUser = Helper.readTextFile(file.getPath());
    Syslog.debugLog(LOG_IDENT, "User Read :"+fileUser);

    // An empty file gives "system" and the file stays in place; a non-empty one is deleted, so the
    // stored user is used once.
    if (fileUser    == null ||
        fileUser.length() == 0)
      return "system";

    file.delete();

    return fileUser;
  }

    private void checkCompleted()
            throws RegisterException
    {
  // An order is completed only when the study's MAINST is negative; a missing row or MAINST ≥ 0
  // returns without doing anything.
  try{
      int mainst=0;
      PreparedStatement stmt;
          stmt = IMEnv.getDB().prepareStatement("select MAINST from "+
                                            IMEnvBase.getEnv("STUDYTBL")+" where STYIUID=?");
      stmt.setString(1, m_study);
      ResultSet rs = stmt.executeQuery();

      if(rs.next())
    {
      mainst=rs.getInt("MAINST");
    } else {
      rs.close();
      stmt.close();
      return;
    }

    rs.close();
    stmt.close();

    if (mainst>=0) {
      return;
    }

      String[] cargv = new String[5];
      String cargenv[] = new String[1];
    String inifileName=IMEnvBase.getEnv("TMP")+"/completeorder."+
                      System.currentTimeMillis()+"."+Helper.getCounter();

    // The option file holds two tag lines: the Study Instance UID (0020,000d) and element
    // (f215,ba02) with value "0".
    Helper.writeTextFile(inifileName,
                   "-t \"(0020,000d)\" -r UI -v \""+m_study+"\"\n"+
                   "-t \"(f215,ba02)\" -r IS -v \"0\"\n");

    // Runs "processorder.sh -f <option file> -u SYSTEM_MERGE" with only HOME in the environment.
    cargv[0]=IMEnvBase.getEnv("IFACE_HOME")+"/processorder.sh";
    cargv[1]="-f";
    cargv[2]=inifileName;
    cargv[3]="-u";
    cargv[4]="SYSTEM_MERGE";

    cargenv[0] = "HOME="+IMEnvBase.getEnv("HOME");

    Helper.runCommand(cargv, cargenv);

    Helper.writeTextFile(inifileName, null);

    // Allow editing and deleting of the completed study
      StoreState prefetchStorestate = new StoreState(m_study);

      // The completed study is marked editable and deletable again through its store state.
      Vector<String> v = new Vector<String>();

        v.add("--dontedit");v.add("no");
        v.add("--dontdelete");v.add("no");

      prefetchStorestate.setMode(StoreState.MODE_CREATE);
      prefetchStorestate.modify(v);

  } catch(SQLException ex) {
            // SQL errors give code 101 and IMException gives code 102.
            throw new RegisterException(101, m_genLogger,
      "EXCEPTION in checkCompleted():"+Helper.throwable2String(ex));
    } catch(IMException ex) {
            throw new RegisterException(102, m_genLogger,
      "EXCEPTION in checkCompleted():"+Helper.throwable2String(ex));
  }

    return;
  }

  /** Issues a SQL query to find all the study UID that are shortcuts
        for the source object. Then calls dcreg for every one to
        update the metadata.
  */

    static void updateShortcuts (IMScriptContext taskContext,String source, String user) throws SQLException
  {
    // Shortcut studies are Dcstudy rows whose SRCSTUDY is the source but whose STYIUID differs;
    // the join yields one row per object in each of them.
    String query = "select o.STYIUID as STUDY,FNAME from "+
                   IMEnvBase.getEnv("STUDYTBL")+" as s, "+
                   IMEnvBase.getEnv("OBJECTTBL")+" as o "+
                   "where SRCSTUDY=? "+
                   "AND s.STYIUID != SRCSTUDY "+
                   "AND s.STYIUID=o.STYIUID";
    PreparedStatement stmt = IMEnv.getDB().prepareStatement(query);
    stmt.setString(1, source);
    ResultSet rs = stmt.executeQuery();

    while (rs.next())
    {
      String s = rs.getString("STUDY");
      String f = rs.getString("FNAME");

      Syslog.debugLog(LOG_IDENT, "Updating Shortcut: " + s + " / " + f);

      // Each object is re-registered synchronously as a reindex with no sender; only failures
      // become child tasks.
      startDcreg(taskContext, s, f, user, true /*reindex*/, null, true, null);
    }
    rs.close();
  }


    /**
     * Registers the DICOM object synchronously if register is true. If that is
     * not requested or fails, a Dcreg child task is created instead.
     *
     * @param dctrregSource the sender of the object, passed on as -H
     * @param childTaskParam passed on to the child task creation
     */
    public static void startDcreg(IMScriptContext context,
        String study, String file, String user, boolean isReindex, String dctrregSource, boolean register,
        String childTaskParam) {

       // Builds the child-task options; a reindex for user "u1" with no sender gives " -r -u
       // \"u1\"".
       StringBuffer argStr = new StringBuffer();
       if (isReindex)
           argStr.append(" -r");
       if ( dctrregSource!=null && dctrregSource.length()>0 )
           argStr.append(" -H \"").append(dctrregSource).append("\"");
       if ( user!=null )
           argStr.append(" -u \"").append(user).append("\"");

       // The file reference is taken before the attempt. It is removed only after a successful
       // synchronous registration; otherwise it stays for the child task.
       ReferenceCounter.addReference("OBJECTFILE", study+"/"+file, "dcreg");

       // A RegisterException gives its own code, and any other Throwable gives 1; cleanup runs in
       // both cases.
       if (register) {
           RegisterDicomFile dcreg = null;

           int returnvalue = 1;

           try
           {
            dcreg = new RegisterDicomFile(context, study, file, dctrregSource, user, isReindex);

            returnvalue = dcreg.registerDicomFile();
           }
           catch (RegisterException e)
           {
            returnvalue = e.getErrorCode();
            m_genLogger.syslog(3, "EXCEPTION in runDcreg: "+Helper.throwable2String(e));
           }
        catch (Throwable e )
           {
            returnvalue = 1;
            m_genLogger.syslog(3, "EXCEPTION in runDcreg: "+Helper.throwable2String(e));
           }

           if( dcreg != null )
            dcreg.cleanup();

           // Code 0 covers success, an obsolete object and a started conversion; none of these
           // queues a retry.
           if( returnvalue == 0 ) {
            ReferenceCounter.removeReference("OBJECTFILE", study+"/"+file, "dcreg");
            return;
           }
       }

           // When synchronous registration was not asked for or did not return 0, a "DCREG" child
           // task runs CASES+".Dcreg" with the file, study and options.
           context.createChildTask("DCREG", CASES + ".Dcreg -f \""+file+"\" -s \""+ study + "\""+argStr,
        "class", childTaskParam);
    }
}
