package mellevex.dotcom;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeSet;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.DotcomToolbox;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

/**
 * A server of the dotcom topology: its parent, its settings and the DICOM devices it talks to.
 * A server's own part is collected from its settings file $CONF/dotcom.rec
 * (CHILD: the ids of its child servers, one a line; DB_ONLY, MULTIPLE_CLUSTERS, SCHEDULER: true|false;
 * Archive: no|yes|readonly; NO_DELETE: true|false; HL7_TOGGLE: on|off; SEND_COMPLETED: yes|no)
 * and from TARGETTBL/DEVSERVTBL; the part of each child from the child's page
 * &lt;URL&gt;/dotcom/remoteconfig.jsp?cHub=&lt;URL of the asking server&gt;, which prints writeRemoteConfig.
 * A server's URL ("http://host:port") is the URL key of its device settings $DICOM_VAR/devices/&lt;id&gt;.cfg.
 */
public class DotcomDevice extends Device {
  static final String REMOTE_ROOT = "DotcomRemoteConfig";

  String m_parent;
  IMProperties m_settings = new IMProperties();
  List<DicomInterface> m_interfaces = new ArrayList<DicomInterface>();

  public DotcomDevice() {
  }

  public DotcomDevice( String id ) {
    m_dcName = id;
  }

  /** The base URL of a server or peer ("http://host:port"), null if its device settings give none. */
  public static String getURL( String id ) {
    return IMProperties.readValueFromFile( IMEnvBase.getEnv( "DICOM_VAR" ) + "/devices/" + id + ".cfg", "URL" );
  }

  /**
   * Collects this server's own part and, from their pages, the parts of its children and their descendants.
   * @param hubURL the URL of the server asking for this one's part, null when the server collects for itself
   */
  public boolean collect( String hubURL, Hashtable<String, Device> devices )
    throws SQLException, IOException, IMException {
    m_settings.recRead( IMEnvBase.getEnv( "CONF" ) + "/dotcom.rec" );
    try ( Statement stmt = IMEnv.getDB().createStatement();
      ResultSet rs = stmt.executeQuery( "select s.DEVICE, s.SERVICE, t.AE from " + IMEnvBase.getEnv( "DEVSERVTBL" )
        + " s left join " + IMEnvBase.getEnv( "TARGETTBL" ) + " t on t.ID=s.DEVICE order by s.DEVICE" ) ) {
      DicomInterface di = null;
      while ( rs.next() ) {
        if ( di == null || !di.getDevice().equals( rs.getString( 1 ) ) ) {
          di = new DicomInterface( rs.getString( 1 ), rs.getString( 3 ) == null ? rs.getString( 1 ) : rs.getString( 3 ) );
          m_interfaces.add( di );
        }
        di.m_services.add( rs.getString( 2 ) );
      }
    }
    for( String child : getChildren() ) {
      String url = getURL( child );
      if ( url == null || url.equals( hubURL ) )
        throw new IMException( "cannot ask the child server " + child + " at " + url );
      DCRoot root = new DCRoot( REMOTE_ROOT );
      try ( BufferedReader in = DotcomToolbox.openURL( url + "/dotcom/remoteconfig.jsp?cHub="
        + Helper.URLEncode( getURL( getId() ) ) ) ) {
        root.load( in );
        if ( !child.equals( root.getValue( "SelfId" ) ) )
          throw new IMException( url + " is not the server " + child );
        for( DCField f : root.getSubFields() )
          if ( f instanceof DCCompositeField ) {
            Device d = (Device)createDCSerializableObjectFrom( f );
            devices.put( d.getId(), d );
          }
      } catch ( DCException e ) {
        throw new IMException( "bad configuration from " + url + ": " + e.getMessage() );
      }
      ((DotcomDevice)devices.get( child )).m_parent = getId();
    }
    return true;
  }

  /** Prints the configuration of a server for its hub: its id and its devices, as collect reads it. */
  public static void writeRemoteConfig( Writer out, String selfId, Map<String, Device> devices )
    throws IOException {
    DCRoot root = new DCRoot( REMOTE_ROOT );
    root.addSubField( new DCField( "SelfId", selfId ) );
    for( Device d : devices.values() )
      root.addSubField( d.dcSerialize() );
    root.write( out );
  }

  protected void dcSerialize( DCCompositeField field ) {
    if ( m_parent != null )
      field.addSubField( new DCField( "Parent", m_parent ) );
    DCCompositeField settings = new DCCompositeField( "Settings" );
    for( String key : m_settings.stringPropertyNames() )
      settings.addSubField( new DCField( key, m_settings.getProperty( key ) ) );
    field.addSubField( settings );
    DCCompositeField interfaces = new DCCompositeField( "Interfaces" );
    for( DicomInterface di : m_interfaces )
      interfaces.addSubField( di.dcSerialize() );
    field.addSubField( interfaces );
  }

  protected void dcDeserialize( DCCompositeField field ) throws DCException {
    m_parent = field.getValue( "Parent" );
    for( DCField f : field.getSubFields() ) {
      if ( "Settings".equals( f.getName() ) )
        for( DCField s : getSubFieldsFrom( f ) )
          m_settings.setProperty( s.getName(), s.getValue() );
      else if ( "Interfaces".equals( f.getName() ) )
        for( DCField i : getSubFieldsFrom( f ) )
          m_interfaces.add( (DicomInterface)createDCSerializableObjectFrom( i ) );
    }
  }

  public String getParent() {
    return m_parent;
  }

  public String[] getChildren() {
    String children = m_settings.getProperty( "CHILD", "" ).trim();
    return children.length() == 0 ? new String[0] : children.split( "\\s*\n\\s*" );
  }

  /** the parent and the children */
  public List<String> getNeighbors() {
    List<String> neighbors = new ArrayList<String>( List.of( getChildren() ) );
    if ( m_parent != null )
      neighbors.add( 0, m_parent );
    return neighbors;
  }

  public boolean isChild( String id ) {
    return List.of( getChildren() ).contains( id );
  }

  /** a server keeping the database only, its studies' objects lying on the servers below */
  public boolean isDbOnly() {
    return "true".equals( m_settings.getProperty( "DB_ONLY" ) );
  }

  public boolean hasMultipleClusters() {
    return "true".equals( m_settings.getProperty( "MULTIPLE_CLUSTERS" ) );
  }

  public boolean hasScheduler() {
    return "true".equals( m_settings.getProperty( "SCHEDULER" ) );
  }

  /** HL7_TOGGLE, SEND_COMPLETED */
  public IMProperties getHL7ServerSettings() {
    return m_settings;
  }

  /** Archive */
  public IMProperties getArchiveSettings() {
    return m_settings;
  }

  /** NO_DELETE */
  public IMProperties getLimitSettings() {
    return m_settings;
  }

  /** The devices that can be queried (QR_P), with all those also querying us (QR_A). */
  public String[] getQRDevices( boolean bAll ) {
    List<String> devices = new ArrayList<String>();
    for( DicomInterface di : m_interfaces )
      if ( di.supports( "QR_P" ) || (bAll && di.supports( "QR_A" )) )
        devices.add( di.getDevice() );
    return devices.toArray( new String[0] );
  }

  public DicomInterface[] getInterfacesSupporting( String service ) {
    List<DicomInterface> found = new ArrayList<DicomInterface>();
    for( DicomInterface di : m_interfaces )
      if ( di.supports( service ) )
        found.add( di );
    return found.toArray( new DicomInterface[0] );
  }

  /**
   * Pushes the route through the tree to the server id, the next server on top (nothing for this server).
   * False if the id cannot be reached.
   */
  public boolean getRouteTo( String id, Map<String, Device> devices, Stack<String> route ) throws IMException {
    return routeTo( id, devices, route, null );
  }

  private boolean routeTo( String id, Map<String, Device> devices, Stack<String> route, String from )
    throws IMException {
    if ( getId().equals( id ) )
      return true;
    for( String n : getNeighbors() ) {
      if ( n.equals( from ) )
        continue;
      if ( !(devices.get( n ) instanceof DotcomDevice) )
        throw new IMException( "the configuration holds no server " + n );
      if ( ((DotcomDevice)devices.get( n )).routeTo( id, devices, route, getId() ) ) {
        route.push( n );
        return true;
      }
    }
    return false;
  }

  /** Prints the subtree, one server a line indented by its depth; this server marked "(self)". */
  public void printTree( Writer out, Map<String, Device> devices, String selfId, int depth ) throws IOException {
    out.write( "\t".repeat( depth ) + getId() + (getId().equals( selfId ) ? " (self)" : "") + "\n" );
    for( String child : getChildren() )
      ((DotcomDevice)devices.get( child )).printTree( out, devices, selfId, depth + 1 );
  }

  public void print( Writer out ) throws IOException {
    out.write( getId() + ": parent " + m_parent + ", children " + String.join( " ", getChildren() ) + "\n" );
    for( String key : new TreeSet<String>( m_settings.stringPropertyNames() ) )
      if ( !"CHILD".equals( key ) )
        out.write( "\t" + key + "=" + m_settings.getProperty( key ) + "\n" );
    for( DicomInterface di : m_interfaces )
      out.write( "\tdevice " + di.getDevice() + " AE " + di.getAETitle() + " " + String.join( ",", di.m_services ) + "\n" );
  }
}
