package mellevex.filters;

import mellevex.exception.IMException;
import mellevex.types.string.IMTypePN;
import mellevex.util.Helper;

/**
 * One criterion of a filter. Strictness and global negation are read from the parent.
 */
public class IMFilterStringPart {
    /*  the instance of IMFilterString which this Part belongs to.
     * Used to read the global strictness and negation.
     */
    private final IMFilterString m_parent;

    private boolean m_isNegated = false; /* whether this part represents an exclusion */
    private String  m_content;   /* the actual criterium of this part:
   may contain the wildcards * (any number of characters) and ? (a single character);
   a backslash protects the following character.
 */

    public IMFilterStringPart( IMFilterString parent) {
        m_parent = parent;
    }

    // translate key containing * and ? wildcards to an SQL LIKE pattern
    /* unprotected * and ? become % and _; unprotected %, _, ' and \ are escaped with a backslash;
       a protected character is kept, %, _, ' and \ stay escaped.
       Without wildcards % is added depending on the strictness.
     */
    public static String pattern2SQL(String key, int strict) {
        // Without * or ?, padding follows strictness. For "ab", LIKE gives "%ab%", STARTSWITH
        // gives "ab%" and STRICT gives "ab". With "a*b" the result is "a%b" whatever the
        // strictness.
        int  i;
        char c;
        boolean isSQLPattern;
        StringBuffer sb = new StringBuffer();

        isSQLPattern = false;
        int keyLength = key.length();
        for (i=0; i<keyLength; i++) {
            c=key.charAt(i);
            if (c == '\\'){
                // A trailing lone backslash is dropped.
                if ((++i)==keyLength)  break;
                if ( ((c=key.charAt(i))=='%')||(c=='_') || (c=='\'') || (c=='\\'))  sb.append("\\"+c);
                else  sb.append( c);
            }
            else if (c == '*') {
                isSQLPattern = true;
                sb.append("%");
            }
            else if (c == '?') {
                isSQLPattern = true;
                sb.append("_");
            } else if ( c == '%' || c == '_' || c == '\'' || c == '\\')
                      sb.append("\\"+c);
            else      sb.append(c);
        }
        if (!isSQLPattern) {
            // add % at start (LIKE) and end (LIKE, STARTSWITH)
            return((strict==IMFilterString.LIKE?"%":"")+sb.toString()+(strict!=IMFilterString.STRICT?"%":""));
        }
        else {
            // use given stars and question marks only
            return(sb.toString());
        }
    }
    // true if the SQL pattern contains an unescaped % or _
    public static boolean patternContainsSQLWildcard( String sqlPattern) {
        int  i;
        char c;

        int sqlPatternLength = sqlPattern.length();
        for (i=0; i<sqlPatternLength; i++) {
            c=sqlPattern.charAt(i);
            if (c == '\\') {
                // A trailing lone backslash ends the scan without a match.
                if ((++i)==sqlPatternLength) return false;
            }
            else if (c=='%') return true;
            else if (c=='_') return true;
        }
        return false;
    }

    private boolean containsWildcard() {return( m_content != null && containsWildcard( m_content));}
    private boolean containsWildcard( String s) {
        /*  returns true if the string s contains an unprotected
   * or ? in the syntax where * = unlimited wildcard, ? = 1 char wildcard.
   */
        int  i;
        char c;

        int sMaxIndx = s.length();
        for (i=0; i<sMaxIndx; i++) {
            c=s.charAt(i);
            if (c == '\\') {
                if ((++i)==sMaxIndx) return false;
            }
            else if (c=='*') return true;
            else if (c=='?') return true;
        }
        return false;
    }

    /*
     * Removes the protecting backslashes:
     * \x -> x, \\ -> \
     */
    public static String unProtectSQL( String ups) {
        int  i;
        char c;

        // For example a\%b becomes a%b. A trailing lone backslash is dropped.
        int upsMaxIndx = ups.length();
        StringBuilder sb = new StringBuilder(upsMaxIndx);
        for (i=0; i<upsMaxIndx; i++) {
            c=ups.charAt(i);
            if (c == '\\') {
                if ((++i)==upsMaxIndx) break;
                c = ups.charAt(i);
            }
            sb.append(c);
        }
        return sb.toString();
    }

    public String getSQLClause( String sqlTerm, boolean match) {
        String sqlPattern;
        int    strict = getStrictness( false);

        // strict match: compare for equality or for the content as a backslash-delimited element of the field
        if ( strict==IMFilterString.STRICT && match) {
            sqlPattern = sqlTerm+(m_isNegated?"!":"")+"='"+
                Helper.sqlEncode( m_content, false)+"'";
            return( sqlPattern+(m_isNegated?" AND":" OR")+" concat('\\\\', "+sqlTerm+",'\\\\') "+
                    (m_isNegated?"not ":"")+"like concat('%\\\\\\\\', '"+
                    Helper.sqlEncode( m_content, true)+"','\\\\\\\\%')");
        }
        // in all other cases we use the like operator
        sqlPattern = pattern2SQL( Helper.sqlEncode(Helper.replace( m_content, "\\", "\\\\")), strict);
        String L = " LIKE ";
        String N = " NOT";
        // Strict content with no unescaped SQL wildcard uses =, or != when negated, with the
        // encoded content instead of LIKE.
        if ( strict==IMFilterString.STRICT && !patternContainsSQLWildcard( sqlPattern)) {
            L = "=";
            N = "!";
            sqlPattern = Helper.sqlEncode( m_content);
        }
        sqlPattern = sqlTerm + (m_isNegated?N:"") + L +"'" + sqlPattern + "'";

        return(sqlPattern);
    }

    /**
     * Null becomes empty. "!" negates, and so does "!" right after "~". After "~", empty content
     * becomes "*" and content without wildcards is wrapped, e.g. "~ab" becomes "*ab*".
     */
    public void setContent(String s) {
        if (s==null) s="";
        if (s.startsWith("!")) {
            setNegated( true);
            s = s.substring(1);
        }
        if ( s.startsWith("~")) {
            s = s.substring(1);
            if ( s.startsWith("!")) {
                setNegated( true);
                s = s.substring(1);
            }
            if (s.length()==0) s = "*";
            else if (!containsWildcard(s))
                // surround with stars
                s = "*" + s + "*";
        }
        m_content = s;
    }
    /**
     * Raw content never carries "!". Stars are added only when isGlobal is true: otherwise local
     * strictness applies, which is STRICT for content without wildcards. For example a LIKE parent
     * with content "ab" and isGlobal true gives "*ab*".
     */
    public String getContent(boolean isRawContent, boolean isGlobal) {
        int  stringStrictness;
        // raw content or content with wildcards is returned as is (with ! if negated and not raw)
        if ( isRawContent || containsWildcard()) return((m_isNegated&&!isRawContent?"!":"")+m_content);

        // otherwise add wildcards according to the strictness
        stringStrictness = getStrictness( !isGlobal);
        return( (m_isNegated?"!":"")+
                (stringStrictness==IMFilterString.LIKE?"*":"")+
                m_content+
                (stringStrictness!=IMFilterString.STRICT?"*":""));
    }

    public void setNegated( boolean b) { m_isNegated = b; }
    /**
     * Content with wildcards counts as LIKE. A STRICT parent defers to the content's own
     * strictness.
     */
    private int getStrictness( boolean localStrictnessOnly) {
        int contentStrict;
        contentStrict = containsWildcard()?IMFilterString.LIKE:
                        IMFilterString.STRICT;
                        if ( localStrictnessOnly)  return( contentStrict);

        // use the global strictness unless it is strict, then the content strictness
        return( m_parent.m_globalStrictness==IMFilterString.STRICT?contentStrict:
                m_parent.m_globalStrictness);
    }
    // answers: would this return no results in any case ?
    public boolean isFalse() {
        // A negated "*" excludes everything. A negated empty content under non-strict strictness
        // also matches nothing.
        if ((("*".equals(m_content)) && (m_isNegated))) return true;
        return ((m_content!=null && m_content.length()!=0) || getStrictness(false)==IMFilterString.STRICT || !m_isNegated)?false:true;
    }
    // answers: would this differ from the empty input (nothing searched for)?
    public boolean isRestrictive() {return ((("*".equals(m_content))&&!m_isNegated)?false:
                                            ((m_content!=null&&m_content.length()!=0)||getStrictness(false)==IMFilterString.STRICT||m_isNegated)?true:false);}

    public boolean isNegated() {return ( m_isNegated);} // this does not consider the global negation
    // parses the String s until it finds the first delimiter, returns the remaining String
    public String parseFilterStringPart( String s) throws IMException {
        int  i;
        String sr = "";

        m_isNegated = false;
        m_content = null;
        if ( s==null || s.length()==0)  return (sr);

        boolean like = true;
        // Two passes accept "~" and "!" in either order, e.g. "~!x" or "!~x". A found "~" is
        // passed on to setContent.
        for (i=0; i<2; i++) {
            if ( s.startsWith("~")) {
                like = false;
                s = s.substring(1);
            }
            if ( s.startsWith("!")) {
                m_isNegated = true;
                s = s.substring(1);
            }
        }

        if ( s.startsWith("\"")) {
            int j;

            sr = s.substring(1);
            j = Helper.findNextUnProtected( sr, '"');
            if ( j<0) throw new IMException( "error parsing quoted filter String (no closing quotation mark found): " + sr);
            // Content is unprotected before setContent sees it, so protected characters in the
            // quoted text lose their backslashes.
            setContent( (like?"":"~")+Helper.unprotect( sr.substring(0, j)));
            sr = sr.substring(j+1);
            // A closing quote must be followed by the end or by ';', otherwise an IMException is
            // thrown.
            if ( sr.length()>0) {
                if ( sr.startsWith(";"))  sr = sr.substring(1);
                else throw new IMException( "error parsing quoted filter String (no proper delimitation found): " + sr);
            }
        } else {
            int semicolonIndx = s.indexOf(";");
            if (semicolonIndx < 0) setContent((like?"":"~")+s);
            else {
                // A leading ';' yields an empty part, and any "~" is dropped for it.
                if (semicolonIndx ==0) { setContent(""); sr = s.substring(1); }
                else {
                    setContent((like?"":"~")+s.substring(0, semicolonIndx));
                    sr = s.substring(semicolonIndx + 1);
                }
            }
        }
        return(sr);
    }

    // gives the IMFilterStringPart as a String adhering to the standard
    public String generateFilterStringPart() {
        // Only the part's own negation is written. Strictness is not, so it must be restored from
        // the global modifiers when parsing back.
        return ((m_isNegated?"!":"")+"\""+
                 Helper.protect( m_content)+
                 "\"");
    }

    public String getQRClause( String sqlTerm, boolean fullOnly) {
        String result;
        int stringStrictness;

        Helper.DEBUG( "IMFilterString.getQRClause", Helper.throwable2String( new Throwable()));
        result = m_content;
        // fullOnly always wraps in stars, regardless of strictness.
        if ( fullOnly) result = "*"+m_content+"*";
        else
        {
            stringStrictness = getStrictness( false);
            if ( stringStrictness != IMFilterString.STRICT && !containsWildcard())
                result = ((stringStrictness==IMFilterString.STARTSWITH?"":"*")+result+"*");
        }

        // remove ** from result
        boolean changed = true;
        // Repeated until the length stops shrinking, so every run of stars ends as a single one.
        while (changed) {
            String s2 = Helper.replace( result, "**", "*");
            changed = s2.length() < result.length();
            if (changed) result = s2;
        }

        // A part whose negation differs from the global negation yields empty brackets.
        if (isNegated() != m_parent.m_isGloballyNegated)
            result = "";

        Helper.DEBUG( "IMFilterStringPart.getQRClause", "returning " + "(" + sqlTerm + ") [" + result + "]\n");
        return( "(" + sqlTerm + ") [" + result + "]\n");
    }

    // builds a quoted regular expression matching this part against the xValue-th element of a ^-separated value
    public String singleFilter2Regexp(int xValue){
     StringBuilder result = new StringBuilder("^");
     for (int i=0; i<xValue;i++)
         result.append("[^^]*\\\\^");
 
     String contentRegexp = "";
     boolean hasWildcard = false;
     for(int i=0; i < m_content.length(); i++) {
         char c = m_content.charAt(i);
         if (c == '*'){  contentRegexp+= "[^^]*";  hasWildcard= true;}
         else if (c == '?') {contentRegexp+= "[^^]";hasWildcard= true;}
         else contentRegexp+=IMTypePN.rlikeEncode( ""+c);
     }
     int strictness = getStrictness(false);
         // Strict content, or content with its own wildcards, is matched exactly. Otherwise it is
         // padded with [^^]* by strictness.
         if ( strictness==IMFilterString.STRICT || hasWildcard)
 result.append(contentRegexp);
     else
         result.append( (strictness==IMFilterString.LIKE?"[^^]*":"")+contentRegexp+"[^^]*");
     result.append( "(\\\\^.*)*$");
     String regexp = result.toString();
     // Merges padding that doubled up next to a leading or trailing star.
     return("'" + Helper.replace(regexp, "[^^]*[^^]*", "[^^]*") + "'");
}
}
