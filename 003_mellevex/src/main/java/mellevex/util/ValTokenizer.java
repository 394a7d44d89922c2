package mellevex.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a value the user typed into the values it lists: at each delimiter character that is
 * neither inside double quotes nor protected by a backslash. The quotes are removed, protecting
 * backslashes are kept (the filter parts read them), and each value is trimmed.
 * Empty values are returned only if returnEmpty is true.
 */
public class ValTokenizer
{
    List<String> m_tokens = new ArrayList<String>();
    int          m_next   = 0;

    public ValTokenizer(String s, char delim, boolean returnEmpty)
    {
        if (s == null)
            return;
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i <= s.length(); i++) {
            char c = (i < s.length()) ? s.charAt(i) : delim;
            if (i == s.length() || (c == delim && !quoted)) {
                String token = sb.toString().trim();
                if (returnEmpty || token.length() > 0)
                    m_tokens.add(token);
                sb.setLength(0);
            } else if (c == '\\' && i + 1 < s.length()) {
                sb.append(c).append(s.charAt(++i));
            } else if (c == '"') {
                quoted = !quoted;
            } else {
                sb.append(c);
            }
        }
    }

    public boolean hasMoreTokens()
    {
        return m_next < m_tokens.size();
    }

    public String nextToken()
    {
        return m_tokens.get(m_next++);
    }
}
