package mellevex.imtables;

import java.util.HashSet;
import java.util.Set;

/**
 * A part of an SQL query and the tables it needs in the from clause.
 */
public class QueryPart {
	public String m_queryPart;
	public Set<String> m_neededTables;

	public QueryPart(String queryPart) {
		this(queryPart, new HashSet<String>());
	}

	public QueryPart(String queryPart, Set<String> neededTables) {
		m_queryPart = queryPart;
		m_neededTables = neededTables;
	}

	public QueryPart(String queryPart, String table) {
		this(queryPart);
		m_neededTables.add(table);
	}

	/** The SQL. */
	@Override
	public String toString() {
		return m_queryPart;
	}

	/** The SQL and the tables. */
	public String toStringFull() {
		return m_queryPart + " (tables " + m_neededTables + ")";
	}
}
