package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.DBLDSEntry;
import mellevex.layout.datasource.DBLDSRecord;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.LayoutDescriptor;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.StrictFieldPointer;
import mellevex.layout.validator.Validator;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** a part of a layout, with its properties, in a tree under a LayoutRoot.
* A plain part (tag "field") shows the field given by its fieldid property.
*/
public class LayoutPart
{
  /** every layout type: the main types and their subtypes ("main.sub")
  */
  public static final List<String> LAYOUTTYPES = new ArrayList<String>();
  /** main type -> its subtypes (full names)
  */
  public static final Map<String,Set<String>> SUBTYPEMAP = new HashMap<String,Set<String>>();

  static {
    // the layouts shown from other data than a database layout (LayoutDescriptor)
    LAYOUTTYPES.addAll(Arrays.asList("report", "reportPart", "reportPart.external", "patientFolder", "pacsStudyEdit", "notify"));
    LAYOUTTYPES.addAll(LayoutDescriptor.getKnownLayoutTypes());
    for (String lt : LAYOUTTYPES)
      if (!lt.equals(getShortLayoutType(lt)))
        SUBTYPEMAP.computeIfAbsent(getShortLayoutType(lt), k -> new TreeSet<String>()).add(lt);
  }

  protected static final OperatingMode EDITING = OperatingMode.EDITING;
  protected static final OperatingMode XMLEDITING = OperatingMode.XMLEDITING;
  protected static final OperatingMode VIEWEREDITING = OperatingMode.VIEWEREDITING;
  protected static final OperatingMode BATCHAPPROVING = OperatingMode.BATCHAPPROVING;
  protected static final OperatingMode FAXFRIENDLY = OperatingMode.FAXFRIENDLY;

  /** valid properties of a field part
  */
  static final Map<String,Object> FIELDPROPS = new HashMap<String,Object>();
  static {
    FIELDPROPS.put("id", "");
    FIELDPROPS.put("fieldid", "");
  }

  private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*\"([^\"]*)\"");

  protected LayoutPart m_owner;
  /** property -> its kind of values: "" any, a Set its values, a Map layout type -> values, Boolean, Long
  * (null for a macro, which checks its properties itself)
  */
  protected Map<String,Object> m_validProps;
  protected Map<String,String> m_props = new LinkedHashMap<String,String>();
  /** the tag the part was read from
  */
  protected String m_tag = "field";

  public LayoutPart(LayoutPart owner, Map<String,Object> validProps)
  {
    m_owner = owner;
    m_validProps = validProps;
  }

  /** "main.sub" -> "main"
  */
  public static String getShortLayoutType(String layoutType)
  {
    int i = layoutType.indexOf('.');
    return i < 0 ? layoutType : layoutType.substring(0, i);
  }

  public String getProperty(String key)
  {
    return m_props.get(key);
  }

  public String getProperty(String key, String dflt)
  {
    String value = m_props.get(key);
    return value == null ? dflt : value;
  }

  public String getID()
  {
    return getProperty("id");
  }

  public LayoutRoot getRoot()
  {
    return m_owner == null ? null : m_owner.getRoot();
  }

  /** true if the layout of this part is of the type, main type or subtype given
  */
  public boolean isInType(String type)
  {
    String full = getRoot() == null ? "" : getRoot().getFullLayoutType();
    return full.equals(type) || getShortLayoutType(full).equals(type) || full.endsWith("." + type);
  }

  /** Checks the properties against the valid ones.
  */
  public void check() throws IMException
  {
    for (Map.Entry<String,String> e : m_props.entrySet()) {
      if (!m_validProps.containsKey(e.getKey()))
        throw new IMException("Unknown property " + e.getKey() + " in " + getClass().getSimpleName() + ".");
      if (!getValidValues(e.getKey()).contains(e.getValue()) && !isValidValue(m_validProps.get(e.getKey()), e.getValue()))
        throw new IMException("Invalid value " + e.getValue() + " of property " + e.getKey() + ".");
    }
  }

  /** the values the property may have, empty if it is not a choice
  */
  protected Set<String> getValidValues(String key)
  {
    Object kind = m_validProps.get(key);
    if (kind instanceof Map) {
      String lt = getRoot() == null ? null : getShortLayoutType(getRoot().getFullLayoutType());
      kind = ((Map<?,?>)kind).get(lt);
    }
    Set<String> values = new TreeSet<String>();
    if (kind instanceof Set)
      for (Object o : (Set<?>)kind)
        values.add(o.toString());
    return values;
  }

  private static boolean isValidValue(Object kind, String value)
  {
    if (kind instanceof String)
      return true;
    if (kind instanceof Boolean)
      return "true".equals(value) || "false".equals(value);
    if (kind instanceof Long)
      return value.matches("-?\\d+");
    return false;
  }

  /** parses a part without content: &lt;tag property="value" .../&gt;
  */
  public void parseXML(String pre, BufferedReader reader) throws IMException
  {
    if (!readStartTag(reader, null))
      throw new IMException(pre + "<" + m_tag + "> must be closed in itself.");
    check();
  }

  /** Reads the next tag, which must be the start of tag (null: any), into the properties.
  * @return true if the tag is closed in itself (&lt;tag .../&gt;)
  */
  protected boolean readStartTag(BufferedReader reader, String tag) throws IMException
  {
    String text = readTag(reader);
    if (text == null || text.startsWith("/") || (tag != null && !tag.equals(getTagName(text))))
      throw new IMException("Expected <" + tag + "> instead of <" + text + ">.");
    m_tag = getTagName(text);
    Matcher m = ATTRIBUTE.matcher(text);
    while (m.find())
      m_props.put(m.group(1), Helper.htmlDecode(m.group(2)));
    return text.endsWith("/");
  }

  /** the text between the next &lt; and &gt; (comments and declarations skipped), null at the end
  */
  protected static String readTag(BufferedReader reader) throws IMException
  {
    try {
      int c;
      while ((c = reader.read()) != -1 && c != '<');
      if (c == -1)
        return null;
      StringBuilder sb = new StringBuilder();
      boolean quoted = false;
      while ((c = reader.read()) != -1 && (c != '>' || quoted)) {
        if (c == '"')
          quoted = !quoted;
        sb.append((char)c);
      }
      String text = sb.toString().trim();
      return (text.startsWith("!") || text.startsWith("?")) ? readTag(reader) : text;
    } catch (IOException e) {
      throw new IMException("Cannot read the layout: " + e);
    }
  }

  protected static String getTagName(String tagText)
  {
    return tagText.split("[\\s/]", 2)[0];
  }

  /** the part as XML, by the tag it was read from (a group's too)
  */
  public String generateXML(String pre)
  {
    return generateXML(pre, m_tag);
  }

  /** the part as a tag closed in itself
  */
  public String generateXML(String pre, String tag)
  {
    return pre + "<" + tag + getXMLAttributes() + "/>\n";
  }

  protected String getXMLAttributes()
  {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String,String> e : m_props.entrySet())
      sb.append(" " + e.getKey() + "=\"" + Helper.htmlEncode(e.getValue()) + "\"");
    return sb.toString();
  }

  public boolean isVisible(OperatingMode operatingMode, LayoutDataSource dataSource)
  {
    return true;
  }

  /** the label and value of the field, an input for it when editing
  */
  public String getHtml(String pre, OperatingMode operatingMode, LayoutDataSource dataSource, String dataParam)
  {
    FieldPointer fp = getFieldPointer();
    if (fp == null)
      return "";
    String colid = fp.m_sfieldID;
    String value = dataSource.getValue(fp);
    IMType type = IMType.getTypeForColid(colid);
    String html = pre + "<SPAN class=FieldLabel>" + Helper.htmlEncode(IMBaseFieldManager.staticGetUiName(colid)) + "</SPAN> ";
    if (!operatingMode.equals(EDITING) || fp.m_sAggregateFunction != null || !isEditable(fp, dataSource))
      return html + type.displayField(value, colid, null, new Properties(), dataSource.getSession()) + "\n";
    try {
      return html + type.inputField(colid, value, new Properties(), IMBaseFieldManager.DEFAULTFIELDMANAGER, false, dataSource.getSession());
    } catch (IOException e) {
      throw new RuntimeException(Helper.throwable2String(e));
    }
  }

  /** only the fields of the main record are edited, but for its auto increment ids and those set non-editable
  */
  private static boolean isEditable(FieldPointer fp, LayoutDataSource dataSource)
  {
    if (!(dataSource instanceof DBLayoutDataSource))
      return true;
    DBLDSEntry entry = ((DBLayoutDataSource)dataSource).getEntry();
    DBLDSRecord root = entry.getRootRecord();
    String table = fp.m_source != null ? fp.m_source.m_stable : ((DBLayoutDataSource)dataSource).getTableFor(fp.m_sfieldID);
    return root.m_stable.equals(table) && !IMBaseFieldManager.AUTOINCFIELDS.contains(fp.m_sfieldID)
      && entry.isEditable(new FieldInstancePointer(table, root.m_rowID, fp.m_sfieldID));
  }

  /** the field this part shows, null if none
  */
  protected FieldPointer getFieldPointer()
  {
    String fieldID = getProperty("fieldid");
    return fieldID == null || fieldID.length() == 0 ? null : new FieldPointer(this, fieldID);
  }

  /** Lets the validator check the field of this part.
  */
  public void checkMandatory(Validator v)
  {
    FieldPointer fp = getFieldPointer();
    if (fp != null)
      v.checkMandatory(fp);
  }

  /** the fields of aggregate functions shown in this part
  */
  public Set<StrictFieldPointer> getContainedAggregates()
  {
    Set<StrictFieldPointer> all = new HashSet<StrictFieldPointer>();
    FieldPointer fp = getFieldPointer();
    if (fp != null && fp.m_sAggregateFunction != null)
      all.add(new StrictFieldPointer(fp));
    return all;
  }
}
