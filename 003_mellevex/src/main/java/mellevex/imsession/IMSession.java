package mellevex.imsession;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

import mellevex.http.IMRequest;

/**
 * One page call of a user: the request, the page's writer, the browser's cookies and the user
 * logged in by the "sessionid" cookie (SESSIONTBL SID -> USERID, ACCESSTBL ID -> AGROUP, RIGHTS).
 * Without a request (internal use) the session has no user and no rights.
 */
public class IMSession
{
    public String regID;
    public String regRights = "";
    public String _sid;
    /** scheme, host and port the page was called on, e.g. "http://host:8080" */
    public String httpx_host;
    public IMRequest imRequest;
    public HttpServletRequest request;
    public JspWriter out;
    public Properties COOKIE = new Properties();

    protected String m_group;

    public IMSession(HttpServletRequest request)
    {
        this(request, null, "");
    }

    public IMSession(HttpServletRequest request, JspWriter out, String page)
    {
        this.request = request;
        this.out = out;
        if (request == null)
            return;
        imRequest = new IMRequest(request);
        httpx_host = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
        Cookie[] cookies = request.getCookies();
        for (int i = 0; cookies != null && i < cookies.length; i++)
            COOKIE.setProperty(cookies[i].getName(), cookies[i].getValue());
        _sid = COOKIE.getProperty("sessionid");
        if (_sid == null)
            return;
        try {
            PreparedStatement stmt = IMEnv.getDB().prepareStatement("SELECT USERID, AGROUP, RIGHTS FROM "
                + IMEnvBase.getEnv("SESSIONTBL") + " as s, " + IMEnvBase.getEnv("ACCESSTBL")
                + " as a WHERE SID=? AND s.USERID=a.ID");
            stmt.setString(1, _sid);
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                regID = rs.getString("USERID");
                m_group = rs.getString("AGROUP");
                regRights = rs.getString("RIGHTS") == null ? "" : rs.getString("RIGHTS");
            }
            stmt.close();
        } catch (SQLException e) {
            IMEnv.debugLog("IMSession: cannot read the session " + _sid + ": " + e);
        }
    }

    /** The owner of the profile that applies: the user if he has his own, else his group ("#group"). */
    public String getProfileUser()
    {
        if (regID == null || m_group == null
            || new File(IMEnvBase.getEnv("USERS_DATA") + '/' + regID + '/' + IMEnvBase.getEnv("PROFILE_FILE")).exists())
            return regID;
        return "#" + m_group;
    }

    /** true if the user holds one of the rights (letters) asked for */
    public boolean hasRight(String rights)
    {
        if (rights == null || rights.length() == 0)
            return true;
        for (int i = 0; i < rights.length(); i++)
            if (regRights.indexOf(rights.charAt(i)) >= 0)
                return true;
        return false;
    }

    /** true if the page is viewed by a logged-in user */
    public boolean isRegisteredViewer()
    {
        return regID != null;
    }

    /** true if the browser runs on Linux */
    public boolean isLinux()
    {
        String agent = request == null ? null : request.getHeader("User-Agent");
        return agent != null && agent.indexOf("Linux") >= 0;
    }

    /**
     * The value of the pressed button: the parameter itself, or for an image button
     * named name_value (sent as "name_value.x") the value.
     */
    public String getButtonParam(String name)
    {
        if (request == null)
            return null;
        String val = request.getParameter(name);
        if (val != null)
            return val;
        for (java.util.Enumeration<String> e = request.getParameterNames(); e.hasMoreElements(); ) {
            String param = e.nextElement();
            if (param.startsWith(name + "_")) {
                val = param.substring(name.length() + 1);
                return val.endsWith(".x") || val.endsWith(".y") ? val.substring(0, val.length() - 2) : val;
            }
        }
        return null;
    }
}
