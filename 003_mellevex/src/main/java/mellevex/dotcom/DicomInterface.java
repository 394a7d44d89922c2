package mellevex.dotcom;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

/**
 * A DICOM device a server talks to (a TARGETTBL partner): its AE title and the services
 * of DEVSERVTBL it offers (QR_P: can be queried, QR_A: queries us, StrP: can be sent to, ARtv: auto-retrieve).
 */
public class DicomInterface extends DCSerializableObject {
  String m_aeTitle;
  Set<String> m_services = new TreeSet<String>();

  public DicomInterface() {
  }

  public DicomInterface( String device, String aeTitle ) {
    m_dcName = device;
    m_aeTitle = aeTitle;
  }

  public String getDevice() {
    return m_dcName;
  }

  public String getAETitle() {
    return m_aeTitle;
  }

  public boolean supports( String service ) {
    return m_services.contains( service );
  }

  protected void dcSerialize( DCCompositeField field ) {
    field.addSubField( new DCField( "AETitle", m_aeTitle ) );
    field.addSubField( new DCField( "Services", String.join( ",", m_services ) ) );
  }

  protected void dcDeserialize( DCCompositeField field ) throws DCException {
    m_aeTitle = field.getValue( "AETitle" );
    String services = field.getValue( "Services" );
    if ( m_aeTitle == null || services == null )
      throw new DCException( "interface " + m_dcName + " lacks AETitle or Services" );
    if ( services.length() > 0 )
      m_services.addAll( Arrays.asList( services.split( "," ) ) );
  }
}
