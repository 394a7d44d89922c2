package mellevex.http;

import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import mellevex.lists.ListDescriptor;

/**
 * The parameters of one page request. getVal/getVals and the digUp forms read the request itself
 * (no page of this build leaves parameters in a context, cContext).
 */
public class IMRequest
{
    /** the id of the context that carries this page's parameters, or null */
    public String m_context;

    protected HttpServletRequest m_request;

    public IMRequest(HttpServletRequest request)
    {
        m_request = request;
        // Read here, but getVal and the digUp forms do not use it.
        m_context = request.getParameter("cContext");
    }

    public String getVal(String name)
    {
        return m_request.getParameter(name);
    }

    public String getVal(String name, String dflt)
    {
        String val = getVal(name);
        return val == null ? dflt : val;
    }

    public String[] getVals(String name)
    {
        return m_request.getParameterValues(name);
    }

    public String digUpVal(String name)
    {
        String[] vals = digUpVals(name);
        // An empty array counts as a missing parameter.
        return (vals == null || vals.length == 0) ? null : vals[0];
    }

    public String digUpVal(String name, String dflt)
    {
        String val = digUpVal(name);
        return val == null ? dflt : val;
    }

    public String[] digUpVals(String name)
    {
        return getVals(name);
    }

    public Set<String> digUpParameterNames()
    {
        // A TreeSet sorts the names as strings, so cList_10 is checked before cList_2.
        Set<String> names = new TreeSet<String>();
        for (Enumeration<String> e = m_request.getParameterNames(); e.hasMoreElements(); )
            names.add(e.nextElement());
        return names;
    }

    public String getQueryString()
    {
        return m_request.getQueryString();
    }

    /** The list this page shows (cList_<type>=<owner>/<name>, cListState), see ListDescriptor. */
    public ListDescriptor getListDescriptor()
    {
        for (String param : digUpParameterNames()) {
            // substring(6) is the digits after "cList_", so cList_12 gives type 12.
            String val = param.matches("cList_\\d+") ? digUpVal(param) : null;
            int slash = (val == null) ? -1 : val.indexOf('/');
            // slash > 0 needs a non-empty owner: "/name" and values without a slash are skipped.
            // The name may be empty.
            if (slash > 0)
                return new ListDescriptor(Integer.parseInt(param.substring(6)), val.substring(0, slash),
                        val.substring(slash + 1), digUpVal("cListState", ListDescriptor.STATE_SAVED));
        }
        // Without a cList_ parameter the descriptor is the default one.
        return new ListDescriptor();
    }

    /** A list view shown in an expansion mode (cExpMode other than "none") keeps its own fields, sorts and filters. */
    public boolean isListExpanded()
    {
        // A missing cExpMode counts as "none".
        return !"none".equals(digUpVal("cExpMode", "none"));
    }
}
