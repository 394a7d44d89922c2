package mellevex.layout.validator;

import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Messages of a validator, as HTML lines (size/get: every line, links and extra lines too)
 * and as plain text (sizeText/getText: the messages themselves, for the TextOnly form and the logs).
 * The list is state dependent once a message is added that depends on the record's state
 * (add); addNotStateDependant adds one that does not.
 */
public class MessageList {

  /** pages a link of a message may lead to, by the names the validators use */
  private static final Map<String, String> PAGES = new HashMap<String, String>();
  static {
    PAGES.put("orderPage", "/scheduler/orders.jsp");
    PAGES.put("patientPage", "/scheduler/patients.jsp");
    PAGES.put("devicePage", "/scheduler/devices.jsp");
    PAGES.put("facilityPage", "/scheduler/facilities.jsp");
    PAGES.put("procedurePage", "/scheduler/procedures.jsp");
    PAGES.put("insurerPage", "/scheduler/insurers.jsp");
    PAGES.put("referrerPage", "/scheduler/referrers.jsp");
    PAGES.put("ICD9Page", "/scheduler/ICD9.jsp");
    PAGES.put("doctypePage", "/imadmin/doctypes.jsp");
  }

  private final List<String> m_html = new ArrayList<String>();
  private final List<String> m_text = new ArrayList<String>();
  private boolean m_stateDependent = false;

  /** a message depending on the record's state */
  public void add(String msg) {
    addNotStateDependant(msg);
    m_stateDependent = true;
  }

  /** a message that stays true whatever the record's state */
  public void addNotStateDependant(String msg) {
    m_html.add(msg + "<BR>");
    m_text.add(msg);
  }

  /** an extra HTML line (details, spacing), not part of the text form */
  public void addEx(String html) {
    m_html.add(html + "<BR>");
  }

  /**
   * A link to a page ("edit": the record given by params, "list": the records matching params)
   * in the HTML form only; it carries the form's way back (cBack).
   */
  public void addLink(Validator v, String page, String action, Properties params, String label) {
    String url = PAGES.getOrDefault(page, page);
    StringBuilder query = new StringBuilder("edit".equals(action) ? "?cOp=Edit" : "?cOp=List");
    for (Enumeration<?> e = params.propertyNames(); e.hasMoreElements();) {
      String colid = (String)e.nextElement();
      query.append("edit".equals(action) ? "&c" : "&qf_").append(colid).append('=')
        .append(Helper.URLEncode(params.getProperty(colid)));
    }
    String back = v.getSession().request == null ? null : v.getSession().request.getParameter("cBack");
    if (back != null)
      query.append("&cBack=").append(Helper.URLEncode(back));
    m_html.add("<A HREF=\"" + url + query + "\">" + label + "</A><BR>");
  }

  public boolean isStateDependent() {
    return m_stateDependent;
  }

  public int size() {
    return m_html.size();
  }

  public String get(int i) {
    return m_html.get(i);
  }

  public int sizeText() {
    return m_text.size();
  }

  public String getText(int i) {
    return m_text.get(i);
  }
}
