package mellevex.imtables;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.filters.IMFilterDate;
import mellevex.filters.IMFilterString;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.tables.FieldManager;
import mellevex.tables.TableParams;
import mellevex.util.Helper;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The studies of a DICOM query/retrieve device, asked with a study-level C-FIND by dcmtk's findscu:
 * the device's AE title, host and port from TARGETTBL (AE, HOST, PORT), this server's AE title from
 * $DICOM_VAR/pb-scp.cfg AE_TITLE (else DICOM_AE_TITLE). The fields with a DICOM tag are the keys;
 * the filters findscu can carry (IMFilterString.getQRClause, a date filter's range) are their values.
 * The device is asked to stop after limit + 1 answers.
 */
public class QRResult extends LimitedResult
{
	static final String TAG = "[0-9A-Fa-f]{4},[0-9A-Fa-f]{4}";
	static final Pattern QR_CLAUSE = Pattern.compile("\\((" + TAG + ")\\) \\[(.*)\\]");

	String m_device;
	boolean m_cleanupOnClose;
	/** the answers, as findscu extracted them */
	File m_responses;

	public QRResult(FieldManager fieldManager, TableParams tableParams, String[] requiredFields, String device,
		int limit)
	{
		super(fieldManager, tableParams, requiredFields, limit,
			DotcomConfig.getConfig() == null ? device : device + "@" + DotcomConfig.selfId());
		m_device = device;
	}

	/** delete the file of the answers on close */
	public void setCleanupOnClose(boolean cleanup)
	{
		m_cleanupOnClose = cleanup;
	}

	protected void fetch() throws Exception
	{
		IMBaseFieldManager fm = (IMBaseFieldManager)m_fieldManager;
		List<String> cmd = new ArrayList<String>(List.of("findscu", "-S", "-aet",
			IMEnv.getConfigProperty(IMEnvBase.getEnv("DICOM_VAR") + "/pb-scp.cfg", "AE_TITLE",
				IMEnvBase.getEnv("DICOM_AE_TITLE"))));
		try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(
			"select AE, HOST, PORT from " + IMEnvBase.getEnv("TARGETTBL") + " where ID=?")) {
			stmt.setString(1, m_device);
			ResultSet rs = stmt.executeQuery();
			if (!rs.next())
				throw new IMException("no device " + m_device + " in " + IMEnvBase.getEnv("TARGETTBL"));
			cmd.addAll(List.of("-aec", rs.getString("AE"), rs.getString("HOST"), rs.getString("PORT")));
		}
		if (m_limit >= 0)
			cmd.addAll(List.of("--cancel", "" + (m_limit + 1)));
		m_responses = new File(IMEnvBase.getEnv("TMP"), "qr." + System.currentTimeMillis() + "." + Helper.getCounter() + ".xml");
		m_responses.getParentFile().mkdirs();
		cmd.addAll(List.of("-Xs", m_responses.getPath(), "-k", "0008,0052=STUDY"));

		// the keys: a tag of each field, its value from the filter
		Set<String> fields = new LinkedHashSet<String>(Arrays.asList(m_tableParams.getFields()));
		if (m_requiredFields != null)
			fields.addAll(Arrays.asList(m_requiredFields));
		fields.add("SYUI");
		Map<String, String> keys = new LinkedHashMap<String, String>();
		Map<String, String> colIDs = new HashMap<String, String>();
		for (String colID : fields) {
			String tag = fm.getDicomTag(colID);
			if (tag != null && tag.matches(TAG)) {
				keys.put(tag.toLowerCase(), "");
				colIDs.put(tag.toLowerCase(), colID);
			}
		}
		Properties filters = m_tableParams.getFilters();
		for (String colID : filters.stringPropertyNames()) {
			String tag = fm.getDicomTag(colID);
			if (tag == null || !tag.matches(TAG))
				continue;
			if (IMFilterDate.isDateFilter(filters.getProperty(colID))) {
				keys.put(tag.toLowerCase(), IMFilterDate.getQRRange(filters.getProperty(colID), fm.getVR(colID)));
				continue;
			}
			IMFilterString filter = new IMFilterString();
			try {
				filter.parseFilterString(filters.getProperty(colID));
			} catch (IMException e) {
				continue; // not a string filter: the device is asked without it
			}
			Matcher m = QR_CLAUSE.matcher(String.valueOf(filter.getQRClause(tag, false)));
			if (m.find())
				keys.put(tag.toLowerCase(), m.group(2));
		}
		for (Map.Entry<String, String> key : keys.entrySet())
			cmd.addAll(List.of("-k", key.getKey() + "=" + key.getValue()));

		int rc = Helper.runCommand(cmd.toArray(new String[0]), null);
		if (rc != 0)
			throw new IMException("findscu asking " + m_device + " ended with " + rc + ": " + cmd);
		if (!m_responses.exists())
			return;
		NodeList dataSets = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(m_responses)
			.getElementsByTagName("data-set");
		for (int i = 0; i < dataSets.getLength(); i++) {
			Map<String, String> row = addRow();
			if (row == null)
				break;
			NodeList elements = ((Element)dataSets.item(i)).getElementsByTagName("element");
			for (int j = 0; j < elements.getLength(); j++) {
				Element e = (Element)elements.item(j);
				String colID = colIDs.get(e.getAttribute("tag").toLowerCase());
				if (colID != null)
					row.put(colID, e.getTextContent());
			}
		}
	}

	public void close()
	{
		super.close();
		if (m_cleanupOnClose && m_responses != null)
			m_responses.delete();
	}
}
