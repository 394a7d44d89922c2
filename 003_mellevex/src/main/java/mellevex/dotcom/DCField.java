package mellevex.dotcom;

import java.io.IOException;
import java.io.Writer;

/**
 * A named value of the .jcfg serialization, written as the line "name = value"
 * (a backslash and a line break of the value are written as \\ and \n).
 */
public class DCField {
  protected String m_name;
  protected String m_value;

  public DCField( String name, String value ) {
    m_name = name;
    m_value = value;
  }

  public String getName() {
    return m_name;
  }

  public String getValue() {
    return m_value;
  }

  void write( Writer out, String indent ) throws IOException {
    out.write( indent + m_name + " = " + m_value.replace( "\\", "\\\\" ).replace( "\n", "\\n" ) + "\n" );
  }

  /** the value of a written line */
  static String decode( String s ) {
    StringBuilder sb = new StringBuilder();
    for( int i = 0; i < s.length(); i++ ) {
      char c = s.charAt( i );
      if ( c == '\\' && i + 1 < s.length() )
        c = (s.charAt( ++i ) == 'n') ? '\n' : s.charAt( i );
      sb.append( c );
    }
    return sb.toString();
  }
}
