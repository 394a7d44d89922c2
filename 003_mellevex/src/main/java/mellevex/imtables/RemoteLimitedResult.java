package mellevex.imtables;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.jsputil.DotcomToolbox;
import mellevex.tables.FieldManager;
import mellevex.tables.TableParams;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.util.Map;

/**
 * The studies a peer server (another instance of this server) finds in its archive sources:
 * its page &lt;URL&gt;/archive/index.jsp?cWriteFor=yes&amp;cPeer=&lt;this server's id&gt; with the fields,
 * filters and sorts of the table parameters (cFields, qf_&lt;colid&gt;, cSorts) answers what
 * ArchivesResult.writeFor writes ("&amp;ISCOMPLETE=true|false", then a row a line of "&amp;COLID=value").
 * The peer's URL is that of its device settings (DotcomDevice.getURL).
 */
public class RemoteLimitedResult extends LimitedResult
{
	String m_peer;

	public RemoteLimitedResult(FieldManager fieldManager, TableParams tableParams, String[] requiredFields,
		String peer, int limit)
	{
		super(fieldManager, tableParams, requiredFields, limit, source(peer));
		m_peer = peer;
	}

	/** the source its rows read as, the one that selects them: "@peer" for an archive server, else the peer */
	static String source(String peer)
	{
		DotcomConfig config = DotcomConfig.getConfig();
		return config != null && config.getArchiveServers().contains("@" + peer) ? "@" + peer : peer;
	}

	protected void fetch() throws Exception
	{
		String url = DotcomDevice.getURL(m_peer);
		if (url == null)
			throw new IMException("no URL for the peer " + m_peer);
		url += "/archive/index.jsp?cWriteFor=yes&cPeer="
			+ Helper.URLEncode(DotcomConfig.getConfig() == null ? "" : DotcomConfig.selfId())
			+ m_tableParams.getPassFields() + m_tableParams.getPassFilters() + m_tableParams.getPassSort();
		try (BufferedReader in = DotcomToolbox.openURL(url)) {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.startsWith("&ISCOMPLETE=")) {
					m_isComplete = m_isComplete && line.equals("&ISCOMPLETE=true");
				} else if (line.startsWith("&")) {
					Map<String, String> row = addRow();
					if (row == null)
						break;
					row.putAll(Helper.decodeRow(line));
				}
			}
		}
	}
}
