package mellevex.dicom;

import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A DICOM data set, or an item of a sequence: its element values by tag and its sequences' items.
 * read takes the output of herelo (stubs/herelo: dcmdump's dump with UID numbers, values in full,
 * quoted as XML character references): one element a line "(gggg,eeee) VR value  # len, vm Name",
 * indented two spaces per sequence level, a string value in brackets, an empty one "(no value available)".
 */
public class DicomItem
{
    private static final Pattern LINE = Pattern.compile("^( *)\\(([0-9a-fA-F]{4}),([0-9a-fA-F]{4})\\) (\\S\\S) (.*)#[^#]*$");

    boolean                       m_isDataset;
    Map<Integer, String>          m_values = new HashMap<Integer, String>();
    Map<Integer, List<DicomItem>> m_items  = new HashMap<Integer, List<DicomItem>>();

    /** @param isDataset true for a whole data set (read leaves out the file meta information), false for an item */
    public DicomItem(boolean isDataset)
    {
        m_isDataset = isDataset;
    }

    /** Reads herelo's output; true if it held an element. */
    public boolean read(BufferedReader reader) throws IOException
    {
        List<Matcher> lines = new ArrayList<Matcher>();
        String line;
        while ((line = reader.readLine()) != null) {
            Matcher m = LINE.matcher(line);
            if (m.matches() && !(m_isDataset && "0002".equals(m.group(2))))
                lines.add(m);
        }
        parse(lines, 0, 0);
        String charset = CHARSETS.get(getElementValue(0x0008, 0x0005, ""));
        if (charset != null)
            recode(Charset.forName(charset));
        return !m_values.isEmpty();
    }

    /** Java's names of the character sets a Specific Character Set (0008,0005) names; others are read as Latin-1 */
    private static final Map<String, String> CHARSETS = Map.of("ISO_IR 192", "UTF-8", "ISO_IR 101", "ISO-8859-2",
        "ISO_IR 144", "ISO-8859-5", "ISO_IR 126", "ISO-8859-7", "ISO_IR 148", "ISO-8859-9", "GB18030", "GB18030", "GBK", "GBK");

    /** Reads the values (each character one byte of herelo's output) in the character set of the data set. */
    private void recode(Charset charset)
    {
        m_values.replaceAll((tag, value) -> new String(value.getBytes(StandardCharsets.ISO_8859_1), charset));
        for (List<DicomItem> items : m_items.values())
            for (DicomItem item : items)
                item.recode(charset);
    }

    /** Takes the elements at depth from lines[i] on, until a line less deep; returns the index after them. */
    private int parse(List<Matcher> lines, int i, int depth)
    {
        while (i < lines.size()) {
            Matcher m = lines.get(i);
            int d = m.group(1).length() / 2;
            if (d < depth)
                return i;
            i++;
            int tag = tag(Integer.parseInt(m.group(2), 16), Integer.parseInt(m.group(3), 16));
            if (d > depth || (tag >>> 16) == 0xfffe)
                continue;    // delimiters, pixel data fragments
            if ("SQ".equals(m.group(4))) {
                List<DicomItem> items = new ArrayList<DicomItem>();
                while (i < lines.size() && lines.get(i).group(1).length() / 2 == depth + 1) {
                    if ("e000".equalsIgnoreCase(lines.get(i).group(3))) {
                        DicomItem item = new DicomItem(false);
                        items.add(item);
                        i = item.parse(lines, i + 1, depth + 2);
                    } else
                        i++;
                }
                m_items.put(tag, items);
            } else
                m_values.put(tag, value(m.group(5).trim()));
        }
        return i;
    }

    private static String value(String text)
    {
        if (text.startsWith("[") && text.endsWith("]"))
            return Helper.htmlDecode(text.substring(1, text.length() - 1)).trim();
        if (text.startsWith("("))
            return "";    // (no value available), (not loaded)
        return text;
    }

    private static int tag(int group, int element)
    {
        return (group << 16) | element;
    }

    /** The element's value (multiple values separated by '\'), null if the element is absent. */
    public String getElementValue(int group, int element)
    {
        return m_values.get(tag(group, element));
    }

    public String getElementValue(int group, int element, String def)
    {
        String value = getElementValue(group, element);
        return (value == null) ? def : value;
    }

    /** The items of a sequence element, none if it is absent. */
    public List<DicomItem> getItems(int group, int element)
    {
        List<DicomItem> items = m_items.get(tag(group, element));
        return (items == null) ? new ArrayList<DicomItem>() : items;
    }
}
