/*
 * Holds a parsed filter value as a list of IMFilterStringPart plus a global negation and
 * strictness, and converts between its two text forms and query clauses. Select style is an
 * optional ! followed by parts separated by ;. Search style carries ! and a strictness mark (~
 * like, ^ starts-with), optionally wrapped in searchfilter tags. parseFilterString fills the state
 * by delegating each part to IMFilterStringPart, generateFilterString writes it back in the parsed
 * style, and getSQLClause and getQRClause combine the parts' clauses. Parts keep a reference to
 * this object and read its global fields directly.
 */
package mellevex.filters;

import mellevex.exception.IMException;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.List;

public class IMFilterString {
    /**
     * STRICT matches the content as given, STARTSWITH appends a wildcard and LIKE wraps the
     * content in wildcards, the latter two only when the content has no wildcard of its own.
     */
    public static final int STRICT = 0;
    public static final int STARTSWITH = 1;
    public static final int LIKE = 2;

    private static final String SEARCHFILTERPREFIX = "<searchfilter";
    private static final String SEARCHFILTERSUFFIX = "</searchfilter>";

    protected boolean m_isSelectStyle = true;
    /**
     * These two fields are read directly by the parts; a part's strictness is the global one
     * unless that is STRICT, in which case the part's own content decides.
     */
    protected boolean m_isGloballyNegated = false;
    protected int     m_globalStrictness = STRICT;
    /**
     * False means the filter restricts nothing: getSQLClause and getQRClause return neutral forms
     * and generateFilterString returns an empty string.
     */
    protected boolean m_isInUse = false;

    List<IMFilterStringPart> m_fspList = new ArrayList<IMFilterStringPart>();

    public static final boolean isFilterSearchStyle(String s) {
        char c;

        // Null, empty or a lone ! count as search style, which also keeps the charAt(1) below
        // within bounds.
        if (s==null || s.length()==0 || "!".equals(s)) return true; // this is an input with presumably no input so far
        c = s.charAt(0);
        if (c=='!') c = s.charAt(1);
        // For example !~abc and ^x are search style, !abc and abc are select style, and a value
        // wrapped in both searchfilter tags is search style whatever its first characters.
        return( c=='~' || c=='^' || ( s.startsWith(SEARCHFILTERPREFIX) &&  s.endsWith(SEARCHFILTERSUFFIX)));
    }

    public String getSQLClause( String sqlTerm, boolean match) {
        int i;
        IMFilterStringPart ifsp;

        // Returns a neutral conjunct, so the result can always be appended after existing
        // conditions.
        if (!m_isInUse)     return( " AND 1=1");
        StringBuffer buf = new StringBuffer("");
        for (i=0; i<m_fspList.size(); i++) {
            ifsp = m_fspList.get(i);
            if (buf.length() > 0) buf.append(" OR ");
            // Parts are ORed and global negation wraps the whole group: two parts give AND ((p1)
            // OR (p2)), or AND NOT ((p1) OR (p2)) when negated.
            buf.append( "("+ifsp.getSQLClause( sqlTerm, match)+")");
        }
        return( m_isGloballyNegated?(" AND NOT (" + buf.toString()+")"):(" AND ("+buf.toString()+")") );
    }

    public String getQRClause( String sqlTerm, boolean fullOnly) {
        if (!m_isInUse)     return( "(" + sqlTerm + ") []\n");
        // Only a single part contributes its own clause; terms containing _ give null and several
        // parts give empty brackets.
        if ( sqlTerm.indexOf("_") >-1)
            return(null);
        if (m_fspList.size()==1) return m_fspList.get(0).getQRClause( sqlTerm, fullOnly);
        else {
            return( "(" + sqlTerm + ") [" + "]\n");
        }
    }

    public boolean isInUse() {return ( m_isInUse);}
    public void parseFilterString( String fstring) throws IMException {
        // On empty input the object ends not in use; on a parse error it stays in use and holds
        // the parts parsed before the failing one.
        m_isInUse = false;
        m_fspList.clear();

        // determine style and global modifiers
        if (fstring == null || fstring.length()==0) return;
        m_isInUse = true;
        if (isFilterSearchStyle(fstring) ) {
            boolean noprefix;

            m_isSelectStyle = false;
            // The wrapper is removed only if both tags are present; otherwise the modifiers are
            // read from the bare string.
            noprefix = ( !fstring.startsWith(SEARCHFILTERPREFIX) ||
                    ( !fstring.endsWith(SEARCHFILTERSUFFIX)));
            if ( noprefix);
            else  fstring = fstring.substring(SEARCHFILTERPREFIX.length(),
                                              fstring.length() - SEARCHFILTERSUFFIX.length());
            m_isGloballyNegated = fstring.startsWith("!");
            if (m_isGloballyNegated) fstring = fstring.substring(1);
            m_globalStrictness = fstring.startsWith("~")?IMFilterString.LIKE:
                                 fstring.startsWith("^")?IMFilterString.STARTSWITH:IMFilterString.STRICT;
            if (m_globalStrictness != STRICT) fstring = fstring.substring(1);
            // Trace: <searchfilter!~>"a"</searchfilter> becomes !~>"a", then ~>"a" (negated), then
            // >"a" (LIKE), and here "a"; the ! must precede the strictness mark, as
            // generateFilterString writes them.
            if ( !noprefix) fstring = fstring.substring(1); // remove the final ">"
            // A value made only of modifiers, such as !~ or an empty wrapper, filters nothing.
            if (fstring.length() == 0) {m_isInUse = false; return;} // we have no content?
        } else {
            m_isSelectStyle = true;
            // Select style carries no strictness mark, so values left from an earlier parse are
            // reset.
            m_globalStrictness = STRICT;
            m_isGloballyNegated = false;
            if (fstring.startsWith("!")) {
                m_isGloballyNegated = true;
                fstring = fstring.substring(1);
            }
        }

        // Each part consumes text up to its delimiting ; and returns the rest, so the loop ends
        // when the string is used up.
        while (fstring.length() > 0) {
            IMFilterStringPart ifsp  = new IMFilterStringPart( this);
            try {
                fstring = ifsp.parseFilterStringPart( fstring);
            } catch(IMException e) {
                Helper.DEBUG( "IMFilterString.parseFilterString", "error: " + e.getMessage());
                // Rethrown after logging; IMFilterSelect and IMFilterSearchSelect catch it and
                // fall back to splitting the raw text at ;.
                throw e;
            }
            m_fspList.add( ifsp);
        }
    }


    public String toString() {return( generateFilterString());}
    public String generateFilterString() {
        int        i;
        String     ifsps;
        IMFilterStringPart ifsp;
        StringBuilder fstring;
        boolean             first;

        // output nothing if nothing is filled in
        if (!m_isInUse) return("");
        fstring = new StringBuilder("");
        if ( m_isSelectStyle) {
            for (i=0; i<m_fspList.size(); i++) {
            ifsp = m_fspList.get(i);
            if (fstring.length() > 0) fstring.append(";");
            fstring.append( ifsp.generateFilterStringPart());
            }
            // Select style: an optional ! and then the parts joined with ;, e.g. !<part1>;<part2>
            // for a negated filter of two parts.
            return((m_isGloballyNegated ? "!" : "") + fstring.toString());
        }
        else {
            first = true;
            // Search style always writes the wrapper, with the modifiers before the >, in the
            // layout parseFilterString strips.
            fstring.append(SEARCHFILTERPREFIX);
            if ( m_isGloballyNegated)  fstring.append("!");
            if ( m_globalStrictness == IMFilterString.LIKE) fstring.append("~");
            else if ( m_globalStrictness == IMFilterString.STARTSWITH) fstring.append("^");

            fstring.append(">");
            for (i=0; i<m_fspList.size(); i++) {
            ifsp = m_fspList.get(i);
            if (!first) fstring.append(";");
            ifsps = ifsp.generateFilterStringPart();
            first = false;
            fstring.append(ifsps);
            }
            return fstring + SEARCHFILTERSUFFIX;
        }
    }
    public boolean isNegated() {return m_isGloballyNegated;}
    public void setNegated( boolean b) {
        m_isGloballyNegated = b;
    }
    public void setStrict( int strict) {
        m_globalStrictness = strict;
    }
    public int getStrictness() {return m_globalStrictness;}

    public void addFilterStringPart( IMFilterStringPart ifsp) {
        // Adding a part turns the filter on, even after clear or an empty parse.
        m_isInUse = true;
        m_fspList.add( ifsp);
    }
    public IMFilterStringPart[] getFilterStringParts() {
        // Returns a new array, but the parts themselves are shared, so changing one changes this
        // filter.
        return( m_fspList.toArray( new IMFilterStringPart[0]));
    }
    public void setSelectStyle( boolean style) {m_isSelectStyle = style;}
    public boolean isSelectStyle( ) {return(m_isSelectStyle);}
    /**
     * Restores the same defaults as the field initializers.
     */
    public void clear() {
        m_isSelectStyle = true;
        m_isGloballyNegated = false;
        m_isInUse = false;
        m_globalStrictness = STRICT;
        m_fspList.clear();
    }
}
