package mellevex.jsputil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

/**
 * Talks to the other servers of the dotcom topology: reads their pages, hands files on to them.
 */
public class DotcomToolbox
{
    static final int TIMEOUT = 30000;

    /** A page of another server, to read line by line. */
    public static BufferedReader openURL(String url) throws IOException
    {
        URLConnection c = new URL(url).openConnection();
        c.setConnectTimeout(TIMEOUT);
        c.setReadTimeout(TIMEOUT);
        return new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
    }

    /**
     * Hands a file under MELLEVEX_ROOT (written, or deleted) on to every other server of the topology:
     * POSTs its bytes to &lt;URL&gt;/dotcom/receivefile.jsp?cFile=&lt;path under the root&gt;,
     * with "&amp;cDelete=yes" and no bytes when the file is gone. Failures are logged.
     */
    public static void proliferateFile(String path)
    {
        DotcomConfig config = DotcomConfig.getConfig();
        String root = new File(IMEnvBase.getEnv("MELLEVEX_ROOT")).getAbsolutePath() + "/";
        File file = new File(path).getAbsoluteFile();
        if (config == null || !file.getPath().startsWith(root))
            return;
        String query = "/dotcom/receivefile.jsp?cFile=" + Helper.URLEncode(file.getPath().substring(root.length()))
            + (file.exists() ? "" : "&cDelete=yes");
        for (String id : config.getServers(false)) {
            if (id.equals(config.getSelfId()))
                continue;
            String url = DotcomDevice.getURL(id) + query;
            try {
                HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
                c.setConnectTimeout(TIMEOUT);
                c.setReadTimeout(TIMEOUT);
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/octet-stream");
                try (OutputStream out = c.getOutputStream()) {
                    if (file.exists())
                        Files.copy(file.toPath(), out);
                }
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
                    Helper.ERRORLOG("DotcomToolbox.proliferateFile", url + ": HTTP " + c.getResponseCode());
            } catch (IOException e) {
                Helper.ERRORLOG("DotcomToolbox.proliferateFile", url + ": " + e);
            }
        }
    }
}
