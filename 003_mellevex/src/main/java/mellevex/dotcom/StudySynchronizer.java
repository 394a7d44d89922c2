package mellevex.dotcom;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;

/**
 * Hands a study's changed rows on to this server's parent, which keeps the database only:
 * the STUDYTBL row and the OBJECTTBL rows with DIRTY=1 are POSTed to
 * &lt;parent URL&gt;/dotcom/syncstudy.jsp?cStudy=&lt;study&gt;, a row a line of "&amp;COLUMN=value"
 * (values URL-encoded, the study row first); on success DIRTY is cleared.
 */
public class StudySynchronizer
{
	/**
	 * Starts the task synchronizing the study (it runs main in a child process).
	 * The flags removed and all are not used: registration passes false for both, and the changed objects
	 * are sent in every case.
	 */
	public static void startTask(IMScriptContext ctx, String study, boolean removed, boolean all)
	{
		ctx.createChildTask("STUDYSYNC", StudySynchronizer.class.getName() + " \"" + study + "\"", "class", null);
	}

	/** args: the study */
	public static void main(String[] args) throws Exception
	{
		String url = DotcomDevice.getURL(DotcomConfig.selfParent()) + "/dotcom/syncstudy.jsp?cStudy="
			+ Helper.URLEncode(args[0]);
		StringBuilder body = new StringBuilder();
		rows("select * from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?", args[0], body, null);
		List<String> objects = new ArrayList<String>();
		rows("select * from " + IMEnvBase.getEnv("OBJECTTBL") + " where STYIUID=? and DIRTY=1", args[0], body, objects);

		HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
			Helper.ERRORLOG("StudySynchronizer", url + ": HTTP " + c.getResponseCode());
			System.exit(1);
		}
		for (String id : objects)
			try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(
				"update " + IMEnvBase.getEnv("OBJECTTBL") + " set DIRTY=0 where DcobjectID=?")) {
				stmt.setString(1, id);
				stmt.executeUpdate();
			}
	}

	/** Appends the rows of the query as lines; the ids (DcobjectID) to ids if given. */
	private static void rows(String query, String study, StringBuilder body, List<String> ids) throws Exception
	{
		try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(query)) {
			stmt.setString(1, study);
			ResultSet rs = stmt.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				for (int i = 1; i <= md.getColumnCount(); i++)
					if (rs.getString(i) != null)
						body.append('&').append(md.getColumnLabel(i)).append('=').append(Helper.URLEncode(rs.getString(i)));
				body.append('\n');
				if (ids != null)
					ids.add(rs.getString("DcobjectID"));
			}
		}
	}
}
