package mellevex.imtables;

import mellevex.imsession.IMEnvBase;
import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * A result kept in the text file $TMP/results/&lt;result id&gt; between the pages showing it,
 * one row a line, the values URL-encoded and separated by tabs in the order of the meta value Fields;
 * its meta values (Fields, Sorts, Filter_&lt;colid&gt; and what a subclass adds) in &lt;file&gt;.rec.
 * The file is made again (createTextFile) when it is missing or does not fit the table parameters.
 * next() goes through the rows of the page the table parameters ask for.
 */
public abstract class TextFileResult implements Result {

	/** The meta values of the file. */
	public static class MetaData extends IMProperties {
		public void setMetaValue(String key, String value) { setProperty(key, value); }
		public String getMetaValue(String key) { return getProperty(key); }
		public void setFields(String[] fields) { setProperty("Fields", String.join("\n", fields)); }
		public void setSorts(String[] sorts) { setProperty("Sorts", String.join("\n", sorts)); }
		public void setFilters(Properties filters) {
			for (String colID : filters.stringPropertyNames())
				setProperty("Filter_" + colID, filters.getProperty(colID));
		}
	}

	protected FieldManager m_fieldManager;
	protected TableParams m_tableParams;
	protected String[] m_requiredFields;
	/** the fields of the rows */
	protected String[] m_fields;
	protected String[][] m_content;
	protected MetaData m_metaData = new MetaData();
	/** delete the file on close */
	protected boolean m_cleanupOnClose;
	File m_file;
	int m_row;
	int m_end;

	public TextFileResult(TableDescriptor tableDescriptor)
	{
		this(tableDescriptor.getFieldManager(), tableDescriptor.getTableParams(), null);
	}

	public TextFileResult(FieldManager fieldManager, TableParams tableParams, String[] requiredFields)
	{
		m_fieldManager = fieldManager;
		m_tableParams = tableParams;
		m_requiredFields = requiredFields;
		Set<String> fields = new LinkedHashSet<String>(Arrays.asList(tableParams.getFields()));
		if (requiredFields != null)
			fields.addAll(Arrays.asList(requiredFields));
		fields.addAll(Arrays.asList(getIDFields()));
		m_fields = fields.toArray(new String[0]);
	}

	/** Fills m_content (and m_metaData) and writes the file; false if the rows could not be had. */
	protected abstract boolean createTextFile();

	/** Reads the file if it fits, else makes it; then stands before the first row of the page. */
	protected void objectInit()
	{
		String id = m_tableParams.getResultID();
		if (id == null || id.length() == 0) {
			id = System.currentTimeMillis() + "." + Helper.getCounter();
			m_tableParams.setResultID(id);
		}
		m_file = new File(IMEnvBase.getEnv("TMP") + "/results/" + id);
		if (checkTextFile()) {
			readContent();
		} else {
			m_metaData = new MetaData();
			if (!createTextFile())
				m_content = new String[0][];
		}
		int size = m_tableParams.getPageSize();
		m_row = (size > 0) ? Math.max(m_tableParams.getPage() - 1, 0) * size - 1 : -1;
		m_end = (size > 0) ? Math.min(m_row + 1 + size, m_content.length) : m_content.length;
	}

	protected void DEBUG(String msg)
	{
		Helper.DEBUG(getClass().getSimpleName(), msg);
	}

	/** Reads the meta values of the file: true if the file holds all the fields. */
	protected boolean checkTextFile()
	{
		m_metaData = new MetaData();
		if (!m_file.exists() || !m_metaData.recRead(m_file + ".rec"))
			return false;
		String fields = m_metaData.getMetaValue("Fields");
		return fields != null && Arrays.asList(fields.split("\n")).containsAll(Arrays.asList(m_fields));
	}

	/** true if the file was made with the filters of the table parameters */
	protected boolean isFilteredCorrectly()
	{
		MetaData now = new MetaData();
		now.setFilters(m_tableParams.getFilters());
		for (String key : m_metaData.stringPropertyNames())
			if (key.startsWith("Filter_") && now.getProperty(key) == null)
				return false;
		for (String key : now.stringPropertyNames())
			if (!now.getProperty(key).equals(m_metaData.getProperty(key)))
				return false;
		return true;
	}

	/** true if the file was made with the sorts of the table parameters */
	protected boolean isSortedCorrectly()
	{
		String[] sorts = m_tableParams.getSort();
		return String.valueOf(m_metaData.getMetaValue("Sorts")).equals(sorts == null ? "null" : String.join("\n", sorts));
	}

	/** Reads the rows of the file; the fields become those of the file. */
	protected void readContent()
	{
		m_fields = m_metaData.getMetaValue("Fields").split("\n");
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Helper.readTextFile(m_file.getPath()).split("\n")) {
			if (line.length() == 0)
				continue;
			String[] row = line.split("\t", -1);
			for (int i = 0; i < row.length; i++)
				row[i] = URLDecoder.decode(row[i], StandardCharsets.UTF_8);
			rows.add(row);
		}
		m_content = rows.toArray(new String[0][]);
	}

	/** Writes the meta values and m_content to the file. */
	protected void writeContent()
	{
		StringBuilder sb = new StringBuilder();
		for (String[] row : m_content) {
			for (int i = 0; i < row.length; i++)
				sb.append(i > 0 ? "\t" : "").append(Helper.URLEncode(row[i]));
			sb.append('\n');
		}
		m_file.getParentFile().mkdirs();
		m_metaData.recWrite(m_file + ".rec");
		Helper.writeTextFile(m_file.getPath(), sb.toString());
	}

	/** The fields asked of the sources: the given ones and the id fields, without the hidden ones. */
	protected String[] getFields(String[] fields)
	{
		Set<String> set = new LinkedHashSet<String>(Arrays.asList(fields));
		set.addAll(Arrays.asList(getIDFields()));
		set.removeAll(getHiddenFields());
		return set.toArray(new String[0]);
	}

	/** the fields no source gives (a subclass adds to them) */
	protected List<String> getHiddenFields()
	{
		return new ArrayList<String>();
	}

	public boolean next()
	{
		return ++m_row < m_end;
	}

	public String getValue(String colID)
	{
		int i = Arrays.asList(m_fields).indexOf(colID);
		return (i < 0 || m_row < 0 || m_row >= m_end) ? null : m_content[m_row][i];
	}

	/** null: the rows came from sources that are not kept */
	public String getRecordSource()
	{
		return null;
	}

	public void close()
	{
		if (m_cleanupOnClose && m_file != null) {
			m_file.delete();
			new File(m_file + ".rec").delete();
		}
	}
}
