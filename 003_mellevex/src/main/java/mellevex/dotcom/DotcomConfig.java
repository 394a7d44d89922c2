/*
 * Holds the dotcom device tree as a table of devices keyed by id, plus the identity of the local
 * server, and answers topology questions over it. getConfig asks the static reader to check and
 * reload before returning its configuration. loadConfig collects and saves the structure when the
 * file is missing, then always deserializes from disk and calls process, which rewrites the
 * derived messageFlow.cfg and computes the scheduler-above flag. Queries walk parent links upward
 * from the self device or use DotcomDevice.getRouteTo, whose stack has the next hop on top. Most
 * list queries skip devices reached only through a DB-only server.
 */
package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.DotcomToolbox;
import mellevex.util.Configuration;
import mellevex.util.FilterNames;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.jsp.JspWriter;

public class DotcomConfig extends DCSerializableObject implements  Configuration {
  /**
   * Resolved from m_selfId by dcDeserialize or created by collect; most queries dereference it
   * without a null check, so a load must succeed first.
   */
  DotcomDevice                    m_selfDevice;
  /**
   * Read once from serverid.cfg by readSelfId and then cached; a non-null value stops any later
   * re-read.
   */
  String                                  m_selfId;
  /**
   * Null until deserialized or collected; entries may be plain Device objects, which is why
   * getDevice filters by type.
   */
  Hashtable<String,Device>                m_devices = null;
  /**
   * Set only by process; stays false when the self device has its own scheduler.
   */
  boolean                                 m_hasSchedulerAbove;
  public static final String      DOTCOM_CONFIG_FILE =
    IMEnvBase.getEnv( "CONF" ) + "/dotcom.jcfg";
  /**
   * Shared by every static accessor below, so they all see the same loaded instance.
   */
  static DotcomConfigReader       CONFIG_READER =
    new DotcomConfigReader( DOTCOM_CONFIG_FILE );

  public static DotcomConfig getConfig() {
    // Runs before every access, so callers get whatever configuration the reader holds after its
    // check.
    CONFIG_READER.checkAndLoad();
    return (DotcomConfig)CONFIG_READER.getConfiguration();
  }

  public static DotcomDevice selfDevice() throws IMException {
    return getConfig().getSelfDevice();
  }

  public static String selfId() {
    return getConfig().getSelfId();
  }
  
  public static String selfParent() throws IMException {
    return selfDevice().getParent();
  }
  
  public static String[] selfChildren() throws IMException {
    return selfDevice().getChildren();
  }
  
  public static boolean hasParentMultipleClusters() throws IMException {
    try {
      // With no parent, selfParent is null and Hashtable.get(null) throws NullPointerException; an
      // unknown parent id also ends here, through a null device.
      return getConfig().getDevice( selfParent() ).hasMultipleClusters();
    } catch( NullPointerException exc ) {}
    //exception happens when we are on the top-most device
    return false;
  }

  public static boolean isParentDbOnly() throws IMException {
    try {
      // Same pattern as above: no parent or an unknown parent gives false instead of an exception.
      return getConfig().getDevice( selfParent() ).isDbOnly();
    } catch ( NullPointerException exc ) {}
    return false;
  }

  public static boolean hasMultipleClusters() throws IMException {
    try {
      // Any NullPointerException while walking up to the root, such as from a missing parent
      // entry, makes the answer false.
      return getConfig().getTopMostDevice().hasMultipleClusters();
    }catch( NullPointerException exc ) {}
    return false;
  }

  public DotcomConfig() {
    super();

    m_selfId = null;
    m_selfDevice = null;
    m_hasSchedulerAbove = false;
    m_dcName = "DotcomConfig";
  }

  protected void dcSerialize(DCCompositeField field) {
    // Every device goes under one "DeviceTable" field, in Hashtable enumeration order, so the
    // saved order is not stable; m_devices must be non-null here.
    DCCompositeField devices = new DCCompositeField( "DeviceTable" );
    Device device;

    for( Enumeration e = m_devices.elements(); e.hasMoreElements(); ) {
      device = (Device)e.nextElement();
      devices.addSubField( device.dcSerialize() );
    }

    field.addSubField( devices );
  }

  protected void dcDeserialize(DCCompositeField field) throws DCException {
    DCField subfields[] = getSubFieldsFrom( field );
    DCField subfields2[];
    int i, j;
    Device device;

    for( i = 0; i < subfields.length; i++ ) {
      // Each DeviceTable subfield replaces the table with a fresh Hashtable, so if several are
      // present only the last one is kept.
      if( "DeviceTable".equals( subfields[i].getName() ) ) {
        m_devices = new Hashtable<>();

        subfields2 = getSubFieldsFrom( subfields[i] );

        for( j = 0; j < subfields2.length; j++ ) {
          device = (Device)createDCSerializableObjectFrom( subfields2[j] );
          // Keyed by the device's own id; a duplicate id overwrites the earlier entry.
          m_devices.put( device.getId(), device );
        }
      }
    }

    if( m_devices == null ) {
      throw new DCException("Dotcom Configuration contains no devices");
    }

    // The self id comes from serverid.cfg, not from the configuration file, so a file copied from
    // another server resolves to this server's entry.
    if( ! readSelfId() ) {
      throw new DCException("Could not determine self server ID");
    }

    // getDevice also returns null when the entry is not a DotcomDevice, and that case fails with
    // the same exception below.
    m_selfDevice = getDevice( m_selfId );

    if( m_selfDevice == null ) {
      throw new DCException(
        "Dotcom Configuration contains no device for Self ID"
      );
    }
  }

  public boolean collect( String configURL )
    throws SQLException, IOException, IMException
  {
    // Without a self id nothing is reset, and the existing device table stays as it was.
    if ( !readSelfId() ) return false;

      if ( m_devices == null ) m_devices = new Hashtable<>();
      else m_devices.clear();

    m_selfDevice = new DotcomDevice( m_selfId );
    m_devices.put( m_selfId, m_selfDevice );

    // DotcomDevice.collect fills the shared table with the rest of the structure, starting from
    // the self device already stored in it.
    if( ! m_selfDevice.collect( configURL, m_devices ) ) return false;

    // Only a local collection (null URL) writes dotcom.jcfg; a collection driven by a hub URL
    // leaves the file untouched.
    if( configURL == null ) save();

    return true;
  }

  /**
   * A derived file is rebuilt when it is missing or not strictly newer than the config; for
   * example, equal modification times still cause a rebuild.
   */
  private boolean needToCreateDerived( File configFile, String derived )
  {
    File derivedFile = new File( derived );
    if ( !derivedFile.exists() ) return true;
      if ( derivedFile.lastModified() <= configFile.lastModified() )
        return true;
      else
    return false;
  }
  
  private void checkAndCreateDeviceInfo( File configFile, 
                                         DotcomDevice d, 
                                         File infoDir )
  {
      if ( configFile == null ) return;
      if ( d == null ) return;
      File infoFile = new File( infoDir, 
                                d.getId() + ".info" );
      if ( !needToCreateDerived( configFile, infoFile.getAbsolutePath() ) ) return;
      
      // Only true flags are written; an absent key means false to anyone reading the file.
      IMProperties deviceInfo = new IMProperties();
      if ( d.isDbOnly() ) deviceInfo.setProperty( "DbOnly", "true" );
      if ( d.hasMultipleClusters() )
          deviceInfo.setProperty( "MultipleCluster", "true" );
      if ( d.hasScheduler() )
          deviceInfo.setProperty( "HasScheduler", "true" );
      IMProperties hl7Settings = d.getHL7ServerSettings();
      if( hl7Settings != null && "on".equals(hl7Settings.getProperty("HL7_TOGGLE")))
          deviceInfo.setProperty( "HasHL7", "true" );
      
      // The millisecond time plus Helper.getCounter gives a unique temp name, and the rename swaps
      // in a complete file; if the rename fails, the temp file is removed and the previous info
      // file stays.
      File tmpInfoFile = new File( infoFile.getAbsolutePath() + 
                                   ".tmp." + System.currentTimeMillis() + "." + Helper.getCounter() );
      deviceInfo.recWrite( tmpInfoFile.getPath(), 
                           "# Derived from var/conf/dotcom.jcfg\n" );
      if (!tmpInfoFile.renameTo(infoFile)) {
        tmpInfoFile.delete();
      }
  }
  
  private void checkAndCreateDeviceInfoFiles( File configFile )
  {
      if ( configFile == null ) return;
      
      // Info files are written only for the self device's neighbors, looked up by id in the device
      // table.
      List neighbors = m_selfDevice.getNeighbors();
      if ( neighbors == null ) return;
      
      File infoDir = new File( IMEnvBase.getEnv( "DICOM_VAR" ) + "/devices" );
      String neighbor;
      for( Iterator i = neighbors.iterator(); i.hasNext(); ) {
          neighbor = (String)i.next();
          checkAndCreateDeviceInfo( configFile, (DotcomDevice)m_devices.get( neighbor ), infoDir );
      }
      
      //remove extra files
      File[] infoFiles = infoDir.listFiles( new FilterNames( ".info", FilterNames.FILES_ONLY ) );
      for( int i = 0; i < infoFiles.length; i++ ) {
          // A file name minus its ".info" suffix is compared with the neighbor ids; for example,
          // B.info with neighbors [A] is deleted.
          if ( !neighbors.contains( infoFiles[i].getName().replaceFirst( "\\.info$", "" ) ) ) {
              //it is an ex-neighbor
              infoFiles[i].delete();
          }
      }
  }
  
  private void checkAndCreateMessageFlow( File configFile )
  {
    String derivedFile = 
      IMEnvBase.getEnv( "IFACE_VAR" ) + "/messageFlow.cfg";
    if ( !needToCreateDerived( configFile, derivedFile ) ) return;
    IMEnv.debugLog("DotcomConfig::process(): create messageFlow.cfg");

    IMProperties messageFlow = new IMProperties();

    // With no device table the file is still written, with no properties.
    if( m_devices != null ) {
        IMEnv.debugLog("DotcomConfig::process(): devices != null");
        DotcomDevice device;
        for(
            Enumeration e = m_devices.elements();
            e.hasMoreElements();
        ) {
            Object element = e.nextElement();
            // Plain Device entries are ignored; only DotcomDevice entries carry scheduler and HL7
            // settings.
            if(!(element instanceof DotcomDevice))
                continue;
            try {
              device = (DotcomDevice)element;
              IMEnv.debugLog("DotcomConfig::process(): device:" + device.getId());
                // A DB-only device is skipped only when it also has multiple clusters; a
                // single-cluster DB-only device is still examined below.
                if( device.isDbOnly() ) {
                    if( device.hasMultipleClusters() ) {
                        /* Multi-cluster CWL backup server */
                        IMEnv.debugLog("DotcomConfig::process(): Multi-cluster CWL server");
                        continue;
                    }
                } else if(  isDbOnlyServerOnRouteTo( device.getId() ) ) {
              /* intermediate CWL server */
                    IMEnv.debugLog("DotcomConfig::process(): CWL on route");
              continue;
            }

                // Keys are overwritten for each device, so with several scheduler devices the
                // DeviceTowardScheduler value comes from the last one in enumeration order.
                if( device.hasScheduler() ) {
                    IMEnv.debugLog("DotcomConfig::process(): Scheduler is enbaled");
                    messageFlow.setProperty( "HasScheduler", "true" );
                    // This is the next hop from this server toward the device; null when the
                    // device is this server or no route exists, and then the key is not set.
                    String me = getServerNameTowards( device.getId() );
                    if(null != me)
                        messageFlow.setProperty("DeviceTowardScheduler", me);
                }
                
                IMProperties hl7Settings = device.getHL7ServerSettings();
                if(null != hl7Settings && "on".equals(hl7Settings.getProperty("HL7_TOGGLE"))) {
                    IMEnv.debugLog("DotcomConfig::process(): HL7 is enbaled");
                    messageFlow.setProperty( "HasHL7", "true" );
                    String me = getServerNameTowards( device.getId() );
                    if(null != me)
                        messageFlow.setProperty("DeviceTowardHL7", me);
                    if("yes".equals(hl7Settings.getProperty("SEND_COMPLETED")))
                        messageFlow.setProperty("AlwaysSendCompletedMessage", "true");
            }
            } catch (Throwable t) {
                IMEnv.debugLog("DotcomConfig::process() Exception: " + Helper.throwable2String(t));
            }
        }
    }
    // The target directory is created first so that the temp file can be written.
    new File( derivedFile ).getParentFile().mkdirs();
    File tmpMessageFlow = new File( derivedFile + 
                                    ".tmp." + System.currentTimeMillis() + "." + Helper.getCounter() );
    messageFlow.recWrite( tmpMessageFlow.getPath(), "# Derived from var/conf/dotcom.jcfg\n" );
    if (!tmpMessageFlow.renameTo(new File(derivedFile))) {
      tmpMessageFlow.delete();
    }
  }

  public void process( File configFile )
  {
      IMEnv.debugLog("DotcomConfig::process()");
    // This is a plain string comparison of paths, so an equivalent but differently written path
    // for dotcom.jcfg is treated as some other file.
    if ( ! DOTCOM_CONFIG_FILE.equals( configFile.getPath() ) ) {
        IMEnv.debugLog("DotcomConfig::process() NOT dotcom.jcfg");
        return;
    }

    checkAndCreateMessageFlow( configFile );
    
    boolean hasSchedulerAbove = false;

    if( ! m_selfDevice.hasScheduler() ) {
      DotcomDevice dev = m_selfDevice;

      // Walks parent ids up to the root, stopping at the first ancestor with a scheduler; every
      // parent id must resolve to a DotcomDevice, or the cast or the call fails.
      while( dev.getParent() != null ) {
        dev = (DotcomDevice)m_devices.get( dev.getParent() );

        if( dev.hasScheduler() ) {
          hasSchedulerAbove = true;
          break;
        }
      }
    }

    m_hasSchedulerAbove = hasSchedulerAbove;
  }

  public boolean loadConfig( File configFile ) 
    throws SQLException, IOException, DCException, IMException
  {
    // A missing file triggers a local collect, and collect(null) saves the file, so the load below
    // always reads from disk.
    if ( !configFile.exists() ) {
        IMEnv.debugLog("Load collects dotcom structure");
        if ( !collect( null ) ) {
            IMEnv.debugLog("DotcomConfig failed to collect dotcom structure");
            return false;
        }
    }
    
    DCRoot root = new DCRoot( "DotcomConfig" );
    root.load( configFile );
    // Must run before process, which relies on m_selfDevice and m_devices being set by this call.
    dcDeserialize( root );
    process( configFile );
    return true;
  }

  public boolean load ( File configFile )
  {
      boolean bLoaded = false;
      // Checked exceptions are logged and reported as false; runtime exceptions are not caught and
      // reach the caller.
      try {
          bLoaded = loadConfig ( configFile );
      } catch ( java.sql.SQLException exc ) {
          IMEnv.debugLog( "SQLException caught while collecting dotcom structure " + 
                          exc.getMessage() );
      } catch( java.io.IOException exc ) {
          IMEnv.debugLog( "IOException caught while collecting or loading dotcom structure " + 
                          exc.getMessage() );            
      } catch( DCException exc ) {
          IMEnv.debugLog( "DCException caught while loading dotcom configuration from " + 
                          configFile.getAbsolutePath() + " " + 
                          exc.getMessage() );            
      } catch( mellevex.exception.IMException exc ) {
          IMEnv.debugLog( "IMException caught while loading dotcom configuration from " + 
                          configFile.getAbsolutePath() + " " + 
                          exc.getMessage() );            
      }
      return bLoaded;

  }
  
  public void save() throws java.io.IOException {
    DCRoot root;

    root = new DCRoot( "DotcomConfig" );
    dcSerialize( root );
    // The file is written to the fixed DOTCOM_CONFIG_FILE path whatever file was loaded, and is
    // then passed to DotcomToolbox.proliferateFile.
    root.save( DOTCOM_CONFIG_FILE );
      DotcomToolbox.proliferateFile( DOTCOM_CONFIG_FILE );
  }

  public DotcomDevice getDevice( String id ) {
    // Returns null for an unknown id or a non-DotcomDevice entry; a null id throws
    // NullPointerException from Hashtable.
    if( m_devices == null ) return null;

    Object obj = m_devices.get( id );

    if( obj instanceof DotcomDevice ) return (DotcomDevice)obj;

    return null;
  }

  public DotcomDevice getSelfDevice() throws IMException {
    DotcomDevice dev = getDevice( m_selfId );

    if( dev == null ) {
      throw new IMException("Dotcom configuration does not contain "+
                            "information on current device");
    }

    return dev;
  }

  public static DotcomConfig reCollect( JspWriter out, String hubURL )
    throws SQLException, IOException, IMException
  {
    // A new instance is built rather than the shared one from getConfig, so that instance is not
    // updated by this call.
    DotcomConfig config = new DotcomConfig();

    if( ! config.collect( hubURL ) )
      throw new IMException( "Could not determine self server ID or collect the devices" );

    // With a hub URL, collect does not save, and the result is written to the JSP output instead,
    // then flushed.
    if( hubURL != null ) {
      DotcomDevice.writeRemoteConfig(
        out, config.getSelfId(), config.getDevices()
      );
      out.flush();
    }

    return config;
  }

     boolean readSelfId() {
         // A cached id short-circuits, so the script and the file are consulted at most once per
         // instance after success.
         if ( m_selfId != null ) return true;
    File selfIdFile;
    IMProperties selfProps;

      selfIdFile = new File(IMEnvBase.getEnv( "CONF" ) + "/serverid.cfg");
      if (!selfIdFile.exists()) {
          // createselfid.sh runs only when serverid.cfg is missing, with only HOME in its
          // environment; the file is read afterwards whether or not the script created it.
          String[] command = {IMEnvBase.getEnv( "DOTCOM_HOME" ) + "/createselfid.sh"};
          String[] envp = {"HOME=" + IMEnvBase.getEnv( "HOME" )};
          Helper.runCommand(command, envp);
      }
    selfProps = new IMProperties();
    selfProps.recRead( selfIdFile.getAbsolutePath() );

    m_selfId = selfProps.getProperty( "SELF_SERVER_ID" );

    // False when SELF_SERVER_ID is absent, which makes dcDeserialize and collect fail.
    return m_selfId != null;
  }

  public String getSelfId() {
    return m_selfId;
  }

  public Map<String, Device> getDevices() {
    return m_devices;
  }

  public boolean isDbOnlyServerOnRouteTo(String device) throws IMException {
    Stack<String>   route = new Stack<>();
    boolean         dbRes = false;

    // An unreachable device counts as having no DB-only server on its route.
    if( ! m_selfDevice.getRouteTo( device, m_devices, route ) ) return false;

    // When this server is itself DB-only, the leading hops that are its own DB-only children are
    // popped, so they do not count; for example, route top C (DB-only child), then D: C is dropped
    // and only D is checked.
    if( m_selfDevice.isDbOnly() ) {
      String peer;

      for(;;) {
        if( route.isEmpty() ) break;

        peer = route.peek();

        if( ! m_selfDevice.isChild( peer ) ) break;

            if( ! getDevice( peer ).isDbOnly() ) break;

        route.pop();
      }
    }

    // Any remaining hop that is DB-only makes the result true; the loop stops at the first one.
    for(Iterator itPeers = route.iterator(); itPeers.hasNext()
          && !dbRes;) {
      dbRes |= getDevice((String)itPeers.next()).isDbOnly();
    }
    return dbRes;
  }

    public Vector<String> getArchiveServers() {
        Vector<String> vArchiveDevices = new Vector<>();
    if ( m_devices == null ) return vArchiveDevices;
    Enumeration<Device> enDevices = m_devices.elements();
    while ( enDevices.hasMoreElements() ) {
        try {
            DotcomDevice dev = (DotcomDevice)enDevices.nextElement();
            if ( dev.isDbOnly() ) continue;
            // Only "yes" or "readonly" qualify; a device with no archive settings throws here and
            // is skipped by the empty catch.
            String sArchive = dev.getArchiveSettings().getProperty( "Archive", "no" );
            if ( !"yes".equals( sArchive ) && 
                 !"readonly".equals( sArchive ) ) continue;
            if ( isDbOnlyServerOnRouteTo( dev.getId() ) ) continue;
            // Ids are returned with a leading "@".
            vArchiveDevices.add( "@" + dev.getId() );
        } catch ( Throwable exc ) {}
    }
      return vArchiveDevices;
  }

    public Vector<String> getEnterpriseArchives( boolean bIncludeSelf ) {
    Vector<String> vRetVal = new Vector<>();
    if ( m_devices == null ) return vRetVal;
      Enumeration<Device> enDevices = m_devices.elements();
      Device d;
      DotcomDevice dev;
      IMProperties limitSettings;
      String sArchive;
      IMProperties archiveSettings;
      while ( enDevices.hasMoreElements() ) {
          d = enDevices.nextElement();
          if ( !( d instanceof DotcomDevice ) ) continue;
          dev = (DotcomDevice)d;
          if ( dev.isDbOnly() ) continue;
          limitSettings = dev.getLimitSettings();
          if ( limitSettings == null ) continue;
          sArchive = "no";
          archiveSettings = dev.getArchiveSettings();
          if ( archiveSettings != null )
              sArchive = archiveSettings.getProperty( "Archive", "no" );
          // Because "yes" is excluded, this reduces to Archive being "no" or "readonly" with
          // NO_DELETE "true"; for example, "readonly" plus "true" qualifies, and "yes" plus "true"
          // does not.
          if ( ( !"yes".equals( sArchive ) &&
                 ( ( "no".equals( sArchive ) || "readonly".equals( sArchive ) ) &&
                   "true".equals( limitSettings.getProperty( "NO_DELETE", "false" ) ) ) ) ) {
              //an enterprise archive
              if ( bIncludeSelf ) {
                  //always add
                  if ( m_selfId.equals( dev.getId() ) ) {
                      // The self device is added only when bIncludeSelf is set; isAbove never
                      // treats a device as its own ancestor, so otherwise it is left out.
                      vRetVal.add( dev.getId() );
                      continue;
                  }
              }
              //need to check if it is above the current device
              if ( isAbove( m_selfDevice, dev ) ) vRetVal.add( dev.getId() );
          }
      }
      return vRetVal;
  }

  /**
   * param: bAll, indicate whether all QR devices are needed.
   */
    public Vector<String> getQRDevices( boolean bAll ) {
    Vector<String> vRemote = new Vector<>();
    if( m_devices == null ) return vRemote;

      Enumeration<Device> enDevices = m_devices.elements();
    DotcomDevice dev;
    String id;
    String qrs[];
    int i;

    while( enDevices.hasMoreElements() ) {
      try {
          dev = (DotcomDevice)enDevices.nextElement();

          id = dev.getId();

          if( isDbOnlyServerOnRouteTo( id ) ) continue;

          qrs = dev.getQRDevices( bAll );
          if( qrs == null ) continue;

          for( i = 0; i < qrs.length; i++ ) {
              vRemote.add( qrs[i] + "@" + id );
          }
      } catch ( Throwable exc ) {}
    }

    return vRemote;
  }

  public String[] getMoveTargetDevices() {
    // The TreeSet sorts and removes duplicate AE titles.
    TreeSet<String> tsDevices = new TreeSet<>();
      if ( m_devices == null ) return tsDevices.toArray( new String[0] );
      Enumeration<Device> enDevices = m_devices.elements();
      while ( enDevices.hasMoreElements() ) {
          try {
                DotcomDevice dev = (DotcomDevice)enDevices.nextElement();
                if ( isDbOnlyServerOnRouteTo( dev.getId() ) ) continue;
                DicomInterface[] dis = dev.getInterfacesSupporting( "StrP" );
                if ( dis == null ) continue;
                String sDeviceId;
                for ( int i = 0; i < dis.length; i++ ) {
                    sDeviceId = dis[i].getDevice();
                    // Only interfaces whose device id is not a configured device are kept; the
                    // check uses the shared getConfig instance, not this one.
                    if ( getConfig().getDevice( sDeviceId ) == null )
                        //aetitle is indepedent from device name
                        tsDevices.add( dis[i].getAETitle() );
                }
          } catch ( Throwable exc ) {}
      }
    return tsDevices.toArray( new String[0] );
  }

  /**
   * DB-only children are replaced by their own non-DB-only descendants, found recursively; for
   * example, A with children [B (DB-only), C] and B with child [D] gives [D, C].
   */
  public List<String> getHubs( String sDeviceId ) {
      List<String> listRes = new ArrayList<>();
      String[] sChildren = getDevice( sDeviceId ).getChildren();
      String sChild;
      for ( int i = 0; i < sChildren.length; i++ ) {
          sChild = sChildren[i];
          if ( !( getDevice( sChild ).isDbOnly() ) ) listRes.add( sChild );
          else listRes.addAll( getHubs( sChild ) );
      }
      return listRes;
  }

    public String[] getServers( boolean bLocalOneShadowed ) {
    DotcomDevice topDevive = null;
    try {
          topDevive = getTopMostDevice();
    } catch ( IMException exc ) {}

    Vector<String> vServers = new Vector<>();
    if ( m_devices == null ) return vServers.toArray( new String[0] );

      Enumeration<Device> enDevices = m_devices.elements();
      while ( enDevices.hasMoreElements() ) {
          try {
              DotcomDevice dev = (DotcomDevice)enDevices.nextElement();
              // With bLocalOneShadowed, the top-most device is listed as an empty string in its
              // place; if getTopMostDevice failed, topDevive is null and no device is replaced.
              if ( bLocalOneShadowed && dev.equals( topDevive ) ) {
                  vServers.add( "" );
              } else {
                  vServers.add( dev.getId() );
              }
          } catch ( Throwable exc ) {}
      }
    return vServers.toArray( new String[0] );
  }

  /**
   * Returns root first and then each child's subtree in order (pre-order); every id must resolve
   * to a device.
   */
  public List<String> getSubtree( String root ) {
    List<String> subTree = new ArrayList<>();
    subTree.add( root ); //add root to the subTree

    DotcomDevice dev = getDevice( root );
    String[] children = dev.getChildren();

    for ( int i = 0; i < children.length; i++ )
      subTree.addAll( getSubtree ( children[i] ) );

    return subTree;
  }

  public String[] getHl7Servers() {
      Vector<String> vServers = new Vector<>();
      // Returns null rather than an empty array, both here and when no device has HL7 turned on.
      if ( m_devices == null ) return null;

      Enumeration<Device> enDevices = m_devices.elements();
      while ( enDevices.hasMoreElements() ) {
          try {
                DotcomDevice dev = (DotcomDevice)enDevices.nextElement();
                if ( isDbOnlyServerOnRouteTo( dev.getId() ) ) continue;

                IMProperties hl7Settings = dev.getHL7ServerSettings();
                // HL7_TOGGLE defaults to "off", so only an explicit "on" counts.
                if ( hl7Settings == null ||
                     !"on".equals( hl7Settings.getProperty( "HL7_TOGGLE", "off" ) ) ) continue;

                vServers.add( dev.getId() );
          } catch ( Throwable exc ) {}
      }
    if ( vServers.isEmpty() ) return null;
    return vServers.toArray( new String[0] );
  }

  public DotcomDevice getServerTowards( String sId ) throws IMException {
      String sServerId = getServerNameTowards( sId );
      if ( null == sServerId ) return null;
      return getDevice( sServerId );
  }
  
  public String getServerNameTowards( String sId ) throws IMException {
      //null means the current server
      if ( m_selfDevice == null ) {
          IMEnv.debugLog("getServerNameTowards() selfDevice is null");
          return null;
      }
      Stack<String> route = new Stack<>();
      if ( !m_selfDevice.getRouteTo( sId, m_devices, route ) ) {
          return null;
      }
      // An empty route also returns null, the same as no route or a missing self device.
      if ( route.empty() ) return null;
      // The top of the route stack is the next hop from this server.
      return route.pop();
  }
  
  public DotcomDevice getTopMostDevice() throws IMException {
    if ( m_selfDevice == null ) 
        throw new IMException( "Self device is null" );
    DotcomDevice lastSeenDevice = m_selfDevice;
    // Follows parent ids to the root; a parent id that does not resolve makes getDevice return
    // null and the next getParent call fails.
    while ( lastSeenDevice.getParent() != null )
        lastSeenDevice = getDevice( lastSeenDevice.getParent() );
    return lastSeenDevice;
  }

  public DotcomDevice getTopMostDeviceInSingleEnterprise() throws IMException {
      //in single enterprise, the top-most from the view of current machine,
      //but not necessary the top-most of whole dotcom structure
      if ( m_selfDevice == null )
          throw new IMException( "Self device is null" );
      DotcomDevice lastSeenDevice = m_selfDevice;
      // Climbs only through parents without multiple clusters; for example, self S, parent P,
      // grandparent M with multiple clusters gives P.
      while ( lastSeenDevice.getParent() != null ) {
          if ( !getDevice( lastSeenDevice.getParent() ).hasMultipleClusters() )
              lastSeenDevice = getDevice( lastSeenDevice.getParent() );
          else
              break;
      }
      return lastSeenDevice;
  }

  public void print(Writer writer)
        throws java.io.IOException, mellevex.exception.IMException
  {
    writer.write( "Self ID: " + m_selfId + "\n" );
    writer.write( "Devices:\n" );

    // This listing runs before the null check below, so m_devices must already be loaded.
    for(Enumeration e = m_devices.elements(); e.hasMoreElements();)
      ((Device)e.nextElement()).print(writer);

    writer.write( "Tree:\n" );

    DotcomDevice rootDevice = m_selfDevice;

    if(rootDevice == null) {
        writer.write( "ERROR: Self Device is NULL\n" );
        return;
    }

    // Printing starts from the root of the whole tree, not from the self device.
    while ( rootDevice.getParent() != null )
      rootDevice = getDevice( rootDevice.getParent() );

    rootDevice.printTree( writer, m_devices, m_selfId, 0 );
  }

  public Stack<String> getRoute( DotcomDevice startDevice, DotcomDevice endDevice )
    throws IMException
  {
    Stack<String> route = new Stack<>();
    // The boolean result is ignored; when there is no route, the stack may end up holding only the
    // start id.
    startDevice.getRouteTo( endDevice.getId(), m_devices, route  );
    // The start id is pushed on top when getRouteTo did not already include it.
    if ( !route.contains( startDevice.getId() ) )
        route.push( startDevice.getId() );
    return route;
  }

  public boolean hasSchedulerAbove() {
    // Reflects the most recent process call; false before any process call.
    return m_hasSchedulerAbove;
  }
  
  // true if candidateAbove is an ancestor of device
  public boolean isAbove( DotcomDevice device, DotcomDevice candidateAbove ) {
      String parentId = device.getParent();
      String candidateAboveId = candidateAbove.getId();
      // The root has no parent, so nothing is above it; each recursion step moves up one parent
      // and needs that parent id to resolve.
      if ( parentId == null ) return false;
      if ( parentId.equals( candidateAboveId ) ) return true;
      return isAbove( getDevice( parentId ), candidateAbove );
  }
}
