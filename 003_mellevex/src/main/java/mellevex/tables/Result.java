package mellevex.tables;

import java.io.IOException;
import java.io.Writer;

/**
 * The rows of a table view, read one after the other.
 */
public interface Result
{
	/** Moves to the next row; false when there is none. */
	boolean next();

	/** The value of a colid in the current row, null if the row has none. */
	String getValue(String colID);

	/** Where the current row comes from ("LOCAL" for this server's database). */
	String getRecordSource();

	/** The colids identifying a row. */
	String[] getIDFields();

	/** Writes the rows as lines of "&COLID=value" pairs (values URL-encoded), for a peer server. */
	void writeFor(Writer out) throws IOException;

	/** Frees what the rows hold. */
	void close();
}
