package mellevex.filters;

import mellevex.imsession.IMEnv;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Iterator;

/**
 * A select filter offering the values the column holds in the database (coded strings, VR CS).
 */
public class IMFilterDBSelect extends IMFilterSelect
{
	public IMFilterDBSelect( int mode ) { super( mode ); }

	public String input( String colname, String vr, String filter, Properties config )
	{
		String dbName = IMBaseFieldManager.staticGetDbName( colname );
		int i = 0;
		// the first of the column's tables that is a table of the database
		for ( Iterator<String> tables = IMBaseFieldManager.staticGetTableNames( colname ).iterator( ); dbName != null && i == 0 && tables.hasNext( ); )
		{
			try ( Statement stmt = IMEnv.getDB( ).createStatement( );
				  ResultSet rs = stmt.executeQuery( "SELECT DISTINCT " + dbName + " FROM " + tables.next( )
						+ " WHERE " + dbName + " IS NOT NULL ORDER BY " + dbName ) )
			{
				while ( rs.next( ) )
					config.setProperty( "Option_" + ( i++ ), rs.getString( 1 ) );
			}
			catch ( SQLException e )
			{
				Helper.DEBUG( "IMFilterDBSelect.input", e.toString( ) );
			}
		}
		config.setProperty( "OptionsCounter", String.valueOf( i ) );
		return super.input( colname, vr, filter, config );
	}
}
