package mellevex.dotcom;

/**
 * An object saved in a .jcfg file: it writes itself into a composite field named m_dcName
 * that holds its class, and is made again from such a field.
 */
public abstract class DCSerializableObject {
  protected String m_dcName;

  /** The object as a field named m_dcName that names its class. */
  public DCField dcSerialize() {
    DCCompositeField field = new DCCompositeField( m_dcName, getClass().getName() );
    dcSerialize( field );
    return field;
  }

  protected abstract void dcSerialize( DCCompositeField field );

  protected abstract void dcDeserialize( DCCompositeField field ) throws DCException;

  protected DCField[] getSubFieldsFrom( DCField field ) throws DCException {
    if ( !(field instanceof DCCompositeField) )
      throw new DCException( field.getName() + " holds no fields" );
    return ((DCCompositeField)field).getSubFields();
  }

  /** A new object of the class the field names, read from the field. */
  protected DCSerializableObject createDCSerializableObjectFrom( DCField field ) throws DCException {
    DCSerializableObject obj;
    try {
      obj = Class.forName( field.getValue(), false, DCSerializableObject.class.getClassLoader() )
        .asSubclass( DCSerializableObject.class ).getDeclaredConstructor().newInstance();
    } catch ( Exception e ) {
      throw new DCException( "cannot make " + field.getName() + " of class " + field.getValue() + ": " + e );
    }
    getSubFieldsFrom( field );
    obj.m_dcName = field.getName();
    obj.dcDeserialize( (DCCompositeField)field );
    return obj;
  }
}
