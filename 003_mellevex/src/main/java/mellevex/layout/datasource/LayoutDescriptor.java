package mellevex.layout.datasource;

import mellevex.imsession.IMEnvBase;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** a layout of database records: its type, its main table, its list page, and the tree of its tables.
* Holds the known layouts.
*/
public class LayoutDescriptor
{
  public final String m_slayoutType;
  public final String m_stable;
  public final String m_spage;
  /** table -> its parent in the record tree, the main table first (parent null)
  */
  public final Map<String,String> m_parents = new LinkedHashMap<String,String>();

  private static final Map<String,LayoutDescriptor> BYTYPE = new LinkedHashMap<String,LayoutDescriptor>();
  private static final Map<String,LayoutDescriptor> BYPAGE = new LinkedHashMap<String,LayoutDescriptor>();
  private static final Map<String,LayoutDescriptor> BYTABLE = new LinkedHashMap<String,LayoutDescriptor>();

  static {
    register("pacsStudy", null, "STUDYTBL");
    register("doctype", "/imadmin/doctypes.jsp", "DOCTYPETBL", "DOCTYPEGROUPTBL", "DOCTYPEUSERTBL");
    register("schOrder", "/scheduler/orders.jsp", "SCHEDULERORDERTBL", "SCHEDULERPATIENTTBL",
      "SCHEDULERPROCEDURETBL", "SCHEDULERDEVICETBL", "SCHEDULERFACILITYTBL", "SCHEDULERORDERREFERRERTBL");
    // the referrers (0XNA on the orders page) hang below the order's referrer links
    BYTYPE.get("schOrder").m_parents.put(IMEnvBase.getEnv("SCHEDULERREFERRERTBL"), IMEnvBase.getEnv("SCHEDULERORDERREFERRERTBL"));
    register("schOrder.CheckIn", null, "SCHEDULERORDERTBL");
    register("schOrder.CheckOut", null, "SCHEDULERORDERTBL");
    register("schOrder.Cancel", null, "SCHEDULERORDERTBL");
  }

  /** a layout of the main table (the setting key of its name) and its child tables; a subtype has the tables of its main type
  */
  private static void register(String layoutType, String page, String mainTableKey, String... childTableKeys)
  {
    LayoutDescriptor ld = new LayoutDescriptor(layoutType, IMEnvBase.getEnv(mainTableKey), page);
    int dot = layoutType.indexOf('.');
    if (dot > 0)
      ld.m_parents.putAll(BYTYPE.get(layoutType.substring(0, dot)).m_parents);
    ld.m_parents.put(ld.m_stable, null);
    for (String key : childTableKeys)
      ld.m_parents.put(IMEnvBase.getEnv(key), ld.m_stable);
    BYTYPE.put(layoutType, ld);
    if (page != null)
      BYPAGE.put(page, ld);
    if (!BYTABLE.containsKey(ld.m_stable))
      BYTABLE.put(ld.m_stable, ld);
  }

  private LayoutDescriptor(String layoutType, String table, String page)
  {
    m_slayoutType = layoutType;
    m_stable = table;
    m_spage = page;
  }

  public static Collection<String> getKnownLayoutTypes()
  {
    return BYTYPE.keySet();
  }

  public static Collection<String> getKnownPages()
  {
    return BYPAGE.keySet();
  }

  public static Collection<String> getKnownTables()
  {
    return BYTABLE.keySet();
  }

  /** null if unknown
  */
  public static LayoutDescriptor getLD4LayoutType(String layoutType)
  {
    return BYTYPE.get(layoutType);
  }

  public static LayoutDescriptor getLD4Page(String page)
  {
    return BYPAGE.get(page);
  }

  public static LayoutDescriptor getLD4Table(String table)
  {
    return BYTABLE.get(table);
  }

  public static boolean isLayoutTypeSchedulerType(String layoutType)
  {
    return layoutType.startsWith("sch");
  }
}
