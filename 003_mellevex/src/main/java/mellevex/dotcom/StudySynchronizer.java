package mellevex.dotcom;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;

/**
 * Hands a study's changed rows on to this server's parent, which keeps the database only:
 * the STUDYTBL row and the OBJECTTBL rows with DIRTY=1 are POSTed to
 * &lt;parent URL&gt;/dotcom/syncstudy.jsp?cStudy=&lt;study&gt;, a row a line of "&amp;COLUMN=value"
 * (values URL-encoded, the study row first); on success DIRTY is cleared. That page stores them (store).
 */
public class StudySynchronizer {
  /**
   * Starts the task synchronizing the study (it runs main in a child process).
   * The flags removed and all are not used: registration passes false for both, and the changed objects
   * are sent in every case.
   */
  public static void startTask( IMScriptContext ctx, String study, boolean removed, boolean all ) {
    ctx.createChildTask( "STUDYSYNC", StudySynchronizer.class.getName() + " \"" + study + "\"", "class", null );
  }

  /** args: the study */
  public static void main( String[] args ) throws Exception {
    String parent = DotcomConfig.selfParent(), base = DotcomDevice.getURL( parent );
    String url = base + "/dotcom/syncstudy.jsp?cStudy=" + Helper.URLEncode( args[0] );
    StringBuilder body = new StringBuilder();
    rows( IMEnvBase.getEnv( "STUDYTBL" ), "STYIUID=?", args[0], body, null );
    List<String> objects = new ArrayList<String>();
    rows( IMEnvBase.getEnv( "OBJECTTBL" ), "STYIUID=? and DIRTY=1", args[0], body, objects );

    try {
      if ( base == null )
        throw new IOException( "no URL for the parent " + parent );
      HttpURLConnection c = (HttpURLConnection)new URL( url ).openConnection();
      c.setRequestMethod( "POST" );
      c.setDoOutput( true );
      c.setRequestProperty( "Content-Type", "text/plain; charset=UTF-8" );
      try ( OutputStream out = c.getOutputStream() ) {
        out.write( body.toString().getBytes( StandardCharsets.UTF_8 ) );
      }
      if ( c.getResponseCode() != HttpURLConnection.HTTP_OK )
        throw new IOException( "HTTP " + c.getResponseCode() );
    } catch ( IOException e ) {
      Helper.ERRORLOG( "StudySynchronizer", url + ": " + e.getMessage() );
      System.exit( 1 );
    }
    for( String id : objects )
      try ( PreparedStatement stmt = IMEnv.getDB().prepareStatement(
        "update " + IMEnvBase.getEnv( "OBJECTTBL" ) + " set DIRTY=0 where DcobjectID=?" ) ) {
        stmt.setString( 1, id );
        stmt.executeUpdate();
      }
  }

  /**
   * Stores the rows main sends, the study row into STUDYTBL, the others into OBJECTTBL,
   * each replacing the row with the same keys.
   */
  public static void store( BufferedReader rows ) throws Exception {
    String table = IMEnvBase.getEnv( "STUDYTBL" ), line;
    while ( (line = rows.readLine()) != null ) {
      Map<String, String> row = Helper.decodeRow( line );
      List<String> columns = new ArrayList<String>(), values = new ArrayList<String>( row.values() );
      for( String column : row.keySet() )
        columns.add( "`" + column.replace( "`", "``" ) + "`" );
      try ( PreparedStatement stmt = IMEnv.getDB().prepareStatement( "replace into " + table + " ("
        + String.join( ",", columns ) + ") values (" + "?,".repeat( values.size() - 1 ) + "?)" ) ) {
        for( int i = 0; i < values.size(); i++ )
          stmt.setString( i + 1, values.get( i ) );
        stmt.executeUpdate();
      }
      table = IMEnvBase.getEnv( "OBJECTTBL" );
    }
  }

  /** Appends the rows of the table where the condition holds as lines, without their own ids (table + "ID") and DIRTY; the ids to ids if given. */
  private static void rows( String table, String where, String study, StringBuilder body, List<String> ids ) throws Exception {
    try ( PreparedStatement stmt = IMEnv.getDB().prepareStatement( "select * from " + table + " where " + where ) ) {
      stmt.setString( 1, study );
      ResultSet rs = stmt.executeQuery();
      ResultSetMetaData md = rs.getMetaData();
      while ( rs.next() ) {
        for( int i = 1; i <= md.getColumnCount(); i++ )
          if ( rs.getString( i ) != null && !md.getColumnLabel( i ).equals( table + "ID" ) && !md.getColumnLabel( i ).equals( "DIRTY" ) )
            body.append( '&' ).append( md.getColumnLabel( i ) ).append( '=' ).append( Helper.URLEncode( rs.getString( i ) ) );
        body.append( '\n' );
        if ( ids != null )
          ids.add( rs.getString( table + "ID" ) );
      }
    }
  }
}
