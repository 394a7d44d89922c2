/*
 * Turns a tree of fields into the indented .jcfg text and back. save and write(Writer) render the
 * tree through the inherited indented writer. load(File) opens the file as UTF-8 and hands it to
 * load(BufferedReader), which rebuilds the tree line by line and replaces any fields held before.
 */
package mellevex.dotcom;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Stack;

import mellevex.util.Helper;

/**
 * The outermost field of a .jcfg file (e.g. "DotcomConfig"): saves its fields to a file
 * and loads them from a file or a stream in the same format.
 */
public class DCRoot extends DCCompositeField {
  public DCRoot( String name ) {
    super( name );
  }

  public void save( String path ) throws IOException {
    StringWriter out = new StringWriter();
    write( out );
    if ( !Helper.writeTextFile( path, out.toString() ) )
      throw new IOException( "cannot write " + path );
  }

  public void write( Writer out ) throws IOException {
    write( out, "" );
  }

  public void load( File file ) throws IOException, DCException {
    try ( BufferedReader in = new BufferedReader( new FileReader( file, StandardCharsets.UTF_8 ) ) ) {
      load( in );
    }
  }

  /** Reads the fields of a root of this name; DCException if the text is not one. */
  public void load( BufferedReader in ) throws IOException, DCException {
    // Holds the composite fields still open. The root itself is pushed first, so an empty stack
    // means the reader is outside the root.
    Stack<DCCompositeField> open = new Stack<DCCompositeField>();
    m_subFields.clear();
    String line;
    while ( (line = in.readLine()) != null ) {
      line = line.stripLeading();
      // For "Key = v", eq is 3, the name is "Key" and the value starts at eq + 3; "Key =" and "Key
      // = " give "".
      int eq = line.indexOf( " =" );
      if ( line.trim().length() == 0 || line.startsWith( "#" ) )
        continue;
      if ( line.trim().equals( "}" ) ) {
        if ( open.isEmpty() )
          throw new DCException( "unbalanced '}'" );
        open.pop();
        // Closing the root ends the read, so any text after it is never looked at.
        if ( open.isEmpty() )
          return;
      } else if ( eq > 0 && !open.isEmpty() ) {
        // Lines with " =" are fields only inside the root; before it they fall through to the "{"
        // test.
        open.peek().addSubField( new DCField( line.substring( 0, eq ),
          decode( line.length() > eq + 3 ? line.substring( eq + 3 ) : "" ) ) );
      } else if ( line.trim().endsWith( "{" ) ) {
        // "Series a.B {" gives ["Series", "a.B"], and the second word is kept as the field's
        // class.
        String[] head = line.trim().replaceFirst( "\\s*\\{$", "" ).split( "\\s+" );
        if ( open.isEmpty() ) {
          if ( !m_name.equals( head[0] ) )
            throw new DCException( "not a " + m_name + ": " + line );
          open.push( this );
        } else {
          DCCompositeField f = new DCCompositeField( head[0], head.length > 1 ? head[1] : null );
          open.peek().addSubField( f );
          open.push( f );
        }
      } else {
        throw new DCException( "bad line: " + line );
      }
    }
    throw new DCException( m_name + " is not complete" );
  }
}
