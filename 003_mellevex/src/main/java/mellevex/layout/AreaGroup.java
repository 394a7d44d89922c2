/*
 * Parses a container tag and its child parts from a character stream, and keeps the children in
 * m_parts in the order they were read. It then turns that tree back into XML, renders it as an
 * HTML table, builds a form for editing the group's properties, and passes mandatory checks and
 * aggregate collection down to every child. During parsing, each child's tag is only peeked at
 * through mark/reset, so the child object reads its own start tag and properties. The group's
 * properties are checked only after all its children have been read.
 */
package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.StrictFieldPointer;
import mellevex.layout.macro.button.UploadButtonMacro;
import mellevex.layout.validator.Validator;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/** areagroup representation, a container of parts shown in a table, one beside or below the other.
* The parts are created from their tags (PARTS).
*/
public class AreaGroup extends LayoutPart
{
  /** tag -> the part it is read into
  */
  private static final Map<String,Function<LayoutPart,LayoutPart>> PARTS = new LinkedHashMap<String,Function<LayoutPart,LayoutPart>>();
  static {
    // A "field" child is a plain LayoutPart limited to FIELDPROPS; "areagroup" recurses into this
    // class.
    PARTS.put("field", owner -> new LayoutPart(owner, FIELDPROPS));
    PARTS.put("areagroup", AreaGroup::new);
    PARTS.put("conditionalareagroup", ConditionalAreaGroup::new);
    PARTS.put("uploadbuttonmacro", UploadButtonMacro::new);
  }
  /**
   * A read-only view of the tag names, kept in the insertion order of the LinkedHashMap.
   */
  public static final Set<String> ALLPARTTYPES = Collections.unmodifiableSet(PARTS.keySet());

  /** valid properties of a plain areagroup
  */
  static final Map<String,Object> VALIDPROPS = new HashMap<String,Object>();
  static {
    // The kind of each value decides validation: Boolean allows "true"/"false", a Set is a fixed
    // choice, "" allows any text, and Long allows an integer string such as "-3".
    VALIDPROPS.put("reverseIterator", Boolean.TRUE);
    VALIDPROPS.put("placement", new HashSet<String>(Arrays.asList("horizontal", "vertical")));
    VALIDPROPS.put("contentStyleClass", "");
    VALIDPROPS.put("bgcolor", "");
    VALIDPROPS.put("border", Long.valueOf(0));
    VALIDPROPS.put("padding", Long.valueOf(0));
    VALIDPROPS.put("spacing", Long.valueOf(0));
    VALIDPROPS.put("id", "");
  }

  /**
   * A tag of up to this many characters can be peeked; if a longer one makes reset fail, the
   * IOException becomes an IMException.
   */
  private static final int MARKLIMIT = 65536;

  protected List<LayoutPart> m_parts = new ArrayList<LayoutPart>();

  public AreaGroup(LayoutPart owner)
  {
    this(owner, VALIDPROPS);
  }

  public AreaGroup(LayoutPart owner, Map<String,Object> validProps)
  {
    super(owner, validProps);
  }

  public void parseXML(String pre, BufferedReader reader) throws IMException
  {
    parseXML(pre, reader, "areagroup", VALIDPROPS);
  }

  /** Reads &lt;tag properties&gt; parts &lt;/tag&gt;, each part by its own tag.
  * @param pre - where the tag is in the layout, for the messages
  */
  public void parseXML(String pre, BufferedReader reader, String tag, Map<String,Object> validProps) throws IMException
  {
    // Set before readStartTag and check, so a LayoutRoot's extra "type" property is accepted.
    m_validProps = validProps;
    boolean closed = readStartTag(reader, tag);
    // Grows the context for messages, e.g. "" becomes "<layout>", then a child sees
    // "<layout><areagroup>".
    pre = pre + "<" + tag + ">";
    while (!closed) {
      String next;
      try {
        // Peek only: after reset, the child's parseXML reads the same start tag again with its
        // attributes.
        reader.mark(MARKLIMIT);
        next = readTag(reader);
        reader.reset();
      } catch (IOException e) {
        throw new IMException(pre + " cannot be read: " + e);
      }
      if (next == null)
        throw new IMException(pre + " is not closed.");
      // A self-closed start tag already set closed to true, so the loop is skipped and the group
      // stays empty.
      closed = next.equals("/" + tag);
      if (closed) {
        // Consumes the end tag that was only peeked.
        readTag(reader);
      } else {
        // getTagName drops attributes and '/', e.g. `field fieldid="X"/` gives "field".
        Function<LayoutPart,LayoutPart> maker = PARTS.get(getTagName(next));
        if (maker == null)
          throw new IMException(pre + " holds an unknown part <" + next + ">.");
        LayoutPart part = maker.apply(this);
        part.parseXML(pre, reader);
        m_parts.add(part);
      }
    }
    check();
  }

  public String generateXML(String pre, String tag)
  {
    StringBuilder sb = new StringBuilder(pre + "<" + tag + getXMLAttributes() + ">\n");
    for (LayoutPart part : m_parts)
      sb.append(part.generateXML(pre + "  "));
    return sb.append(pre + "</" + tag + ">\n").toString();
  }

  /** the parts in a table: in one row (placement horizontal) or one below the other
  */
  public String getHtml(String pre, OperatingMode operatingMode, LayoutDataSource dataSource, String dataParam)
  {
    boolean horizontal = "horizontal".equals(getProperty("placement"));
    String bgcolor = getProperty("bgcolor");
    String styleClass = getProperty("contentStyleClass");
    StringBuilder sb = new StringBuilder(pre + "<TABLE border=" + getProperty("border", "0")
      + " cellpadding=" + getProperty("padding", "0") + " cellspacing=" + getProperty("spacing", "0")
      + (bgcolor == null ? "" : " bgcolor=\"" + Helper.htmlEncode(bgcolor) + "\"") + ">\n");
    // Works on a copy, so reversing never changes the stored order; with "true", the parts A, B, C
    // are shown as C, B, A.
    List<LayoutPart> parts = new ArrayList<LayoutPart>(m_parts);
    if ("true".equals(getProperty("reverseIterator")))
      Collections.reverse(parts);
    if (horizontal)
      sb.append(pre + "<TR>\n");
    for (LayoutPart part : parts) {
      // Vertical placement puts each part in its own row; horizontal placement puts all cells in
      // the single row opened above.
      sb.append(pre + (horizontal ? "" : "<TR>") + "<TD" + (styleClass == null ? "" : " class=\"" + Helper.htmlEncode(styleClass) + "\"") + ">\n");
      sb.append(part.getHtml(pre + "  ", operatingMode, dataSource, dataParam));
      sb.append(pre + "</TD>" + (horizontal ? "" : "</TR>") + "\n");
    }
    if (horizontal)
      sb.append(pre + "</TR>\n");
    return sb.append(pre + "</TABLE>\n").toString();
  }

  /** the editor of the properties: one input a property, in the order of propsList
  * @param extraHtml - HTML added after the inputs, or null
  */
  public String getPropertiesForm(String pre, IMSession imses, Map<String,Object> validProps, List<String> propsList, String extraHtml)
  {
    StringBuilder sb = new StringBuilder(pre + "<TABLE>\n");
    for (String key : propsList) {
      String value = getProperty(key, "");
      sb.append(pre + "<TR><TD>" + key + "</TD><TD>");
      // This is non-empty for choice properties, taken from m_validProps, possibly per layout
      // type; the empty first option lets the property be cleared. The checkbox case below instead
      // uses the validProps argument.
      Set<String> values = getValidValues(key);
      if (!values.isEmpty()) {
        sb.append("<SELECT name=\"p_" + key + "\"><OPTION value=\"\"></OPTION>");
        for (String v : values)
          sb.append("<OPTION" + (v.equals(value) ? " selected" : "") + ">" + Helper.htmlEncode(v) + "</OPTION>");
        sb.append("</SELECT>");
      } else if (validProps.get(key) instanceof Boolean) {
        sb.append("<INPUT type=checkbox name=\"p_" + key + "\" value=\"true\"" + ("true".equals(value) ? " checked" : "") + ">");
      } else {
        sb.append("<INPUT type=text name=\"p_" + key + "\" value=\"" + Helper.htmlEncode(value) + "\">");
      }
      sb.append("</TD></TR>\n");
    }
    return sb.append(pre + "</TABLE>\n" + (extraHtml == null ? "" : extraHtml)).toString();
  }

  public void checkMandatory(Validator v)
  {
    for (LayoutPart part : m_parts)
      part.checkMandatory(v);
  }

  public Set<StrictFieldPointer> getContainedAggregates()
  {
    // Starts from the aggregate of this group's own fieldid, if it has one, then unions each
    // child's; the HashSet drops duplicates.
    Set<StrictFieldPointer> all = super.getContainedAggregates();
    for (LayoutPart part : m_parts)
      all.addAll(part.getContainedAggregates());
    return all;
  }
}
