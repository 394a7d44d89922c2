package mellevex.imtables;

import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.tables.TableParams;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The rows of several limited results in one, in the order of the sorts: a row whose unique fields
 * equal those of a row of an earlier result is left out. Complete if every result is.
 */
public class LimitedMergeResult extends LimitedResult
{
	LimitedResult[] m_results;
	String[] m_unique;
	StringBuilder m_debug = new StringBuilder();

	public LimitedMergeResult(Result[] results, FieldManager fieldManager, TableParams tableParams, String[] unique)
	{
		super(fieldManager, tableParams, null, -1, null);
		m_results = new LimitedResult[results.length];
		for (int i = 0; i < results.length; i++)
			m_results[i] = (LimitedResult)results[i];
		m_unique = unique;
	}

	protected void fetch()
	{
		Set<String> seen = new HashSet<String>();
		for (LimitedResult r : m_results) {
			int rows = 0;
			while (r.next()) {
				Map<String, String> row = new HashMap<String, String>(r.getRow());
				StringBuilder key = new StringBuilder();
				for (String colID : m_unique)
					key.append(row.get(colID)).append('\t');
				if (!seen.add(key.toString()))
					continue;
				row.put("RSRC", r.getValue("RSRC"));
				m_rows.add(row);
				rows++;
			}
			m_isComplete &= r.isComplete();
			m_debug.append(r.getClass().getSimpleName()).append(' ').append(r.m_source).append(": ").append(rows)
				.append(" rows, limit ").append(r.getLimit()).append(r.isComplete() ? ", complete\n" : ", incomplete\n");
		}
		String[] sorts = m_tableParams.getSort();
		Comparator<Map<String, String>> order = (a, b) -> 0;
		for (String sort : sorts == null ? new String[0] : sorts) {
			String colID = sort.substring(2);
			Comparator<Map<String, String>> c = (a, b) -> compare(a.get(colID), b.get(colID));
			order = order.thenComparing(sort.startsWith("d_") ? c.reversed() : c);
		}
		m_rows.sort(order);
	}

	/** numbers by value, other values ignoring case; no value first */
	static int compare(String a, String b)
	{
		if (a == null || b == null)
			return (a == null ? 0 : 1) - (b == null ? 0 : 1);
		try {
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		} catch (NumberFormatException e) {
			return a.compareToIgnoreCase(b);
		}
	}

	/** what each result gave */
	public String getDebug()
	{
		isComplete();
		return m_debug.toString();
	}

	public void close()
	{
		super.close();
		for (LimitedResult r : m_results)
			r.close();
	}
}
