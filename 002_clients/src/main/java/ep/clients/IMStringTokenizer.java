package ep.clients;

/**
 * Splits a string on one character. Unlike java.util.StringTokenizer it also returns the empty
 * tokens between adjacent separators (and after a trailing one), so tokens keep their positions.
 * An empty string has no tokens.
 */
public class IMStringTokenizer {

	private final String m_str;
	private final char m_separator;
	// start of the next token, -1 when there is none
	private int m_pos;

	public IMStringTokenizer(String str, char separator) {
		m_str = str;
		m_separator = separator;
		m_pos = str.length() > 0 ? 0 : -1;
	}

	public boolean hasMoreTokens() {
		return m_pos >= 0;
	}

	public String nextToken() {
		if (m_pos < 0)
			throw new java.util.NoSuchElementException();
		int end = m_str.indexOf(m_separator, m_pos);
		String token;
		if (end < 0) {
			token = m_str.substring(m_pos);
			m_pos = -1;
		}
		else {
			token = m_str.substring(m_pos, end);
			m_pos = end + 1;
		}
		return token;
	}
}
