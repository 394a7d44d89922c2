package mellevex.layout;

import mellevex.exception.IMException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/** the root of a layout: an areagroup of a layout type, read from &lt;layout type="..."&gt; ... &lt;/layout&gt;.
* The shipped layouts are the resources /mellevex/layouts/&lt;layout type&gt;.xml.
*/
public class LayoutRoot extends AreaGroup
{
  private static final Map<String,Object> VALIDPROPS = new HashMap<String,Object>(AreaGroup.VALIDPROPS);
  static {
    VALIDPROPS.put("type", new HashSet<String>(LAYOUTTYPES));
  }

  public LayoutRoot()
  {
    super(null, VALIDPROPS);
  }

  /** the shipped layout of the layout type
  */
  public static LayoutRoot load(String layoutType) throws IMException
  {
    LayoutRoot root = new LayoutRoot();
    try (InputStream in = LayoutRoot.class.getResourceAsStream("/mellevex/layouts/" + layoutType + ".xml")) {
      if (in == null)
        throw new IMException("There is no layout of type " + layoutType + ".");
      root.parseXML("", new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
    } catch (IOException e) {
      throw new IMException("Cannot read the layout " + layoutType + ": " + e);
    }
    return root;
  }

  public void parseXML(String pre, BufferedReader reader) throws IMException
  {
    parseXML(pre, reader, "layout", VALIDPROPS);
  }

  public LayoutRoot getRoot()
  {
    return this;
  }

  /** the main layout type, e.g. schOrder for schOrder.CheckIn
  */
  public String getLayoutType()
  {
    return getShortLayoutType(getFullLayoutType());
  }

  public String getFullLayoutType()
  {
    return getProperty("type", "");
  }

  /** the part of that id in the layout, null if none
  */
  public LayoutPart getDescendant(String id)
  {
    return getDescendant(this, id);
  }

  private static LayoutPart getDescendant(AreaGroup group, String id)
  {
    for (LayoutPart part : group.m_parts) {
      if (id.equals(part.getID()))
        return part;
      LayoutPart found = (part instanceof AreaGroup) ? getDescendant((AreaGroup)part, id) : null;
      if (found != null)
        return found;
    }
    return null;
  }
}
