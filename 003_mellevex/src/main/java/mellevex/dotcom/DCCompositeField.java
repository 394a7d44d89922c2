package mellevex.dotcom;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A field holding fields, written as "name [class] {", its fields indented, and "}".
 * The class names the DCSerializableObject the field was made from.
 */
public class DCCompositeField extends DCField {
  protected List<DCField> m_subFields = new ArrayList<DCField>();

  public DCCompositeField( String name ) {
    this( name, null );
  }

  public DCCompositeField( String name, String className ) {
    super( name, className );
  }

  public void addSubField( DCField field ) {
    m_subFields.add( field );
  }

  public DCField[] getSubFields() {
    return m_subFields.toArray( new DCField[0] );
  }

  /** The value of the named subfield, null if there is none. */
  public String getValue( String name ) {
    for( DCField f : m_subFields )
      if ( f.getName().equals( name ) )
        return f.getValue();
    return null;
  }

  void write( Writer out, String indent ) throws IOException {
    out.write( indent + m_name + (m_value == null ? "" : " " + m_value) + " {\n" );
    for( DCField f : m_subFields )
      f.write( out, indent + "\t" );
    out.write( indent + "}\n" );
  }
}
