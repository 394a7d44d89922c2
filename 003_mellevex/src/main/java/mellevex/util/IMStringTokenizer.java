package mellevex.util;

/**
 * Splits a string at a delimiter character, returning empty tokens too:
 * "a^^b^" gives "a", "", "b", "". An empty string gives no token.
 */
public class IMStringTokenizer
{
    String m_string;
    char   m_delim;
    int    m_pos;    // start of the next token, -1 when done

    public IMStringTokenizer(String s, char delim)
    {
        m_string = (s == null) ? "" : s;
        m_delim  = delim;
        m_pos    = (m_string.length() == 0) ? -1 : 0;
    }

    public boolean hasMoreTokens()
    {
        return m_pos >= 0;
    }

    public String nextToken()
    {
        if (m_pos < 0)
            throw new java.util.NoSuchElementException();
        int end = m_string.indexOf(m_delim, m_pos);
        String token;
        if (end < 0) {
            token = m_string.substring(m_pos);
            m_pos = -1;
        } else {
            token = m_string.substring(m_pos, end);
            m_pos = end + 1;
        }
        return token;
    }
}
