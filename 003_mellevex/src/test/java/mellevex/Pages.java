package mellevex;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;

/**
 * The web application of src/main/webapp in Jetty with JSP, as the README's start runs it,
 * started once for the page tests; get/post answer a page's text.
 */
public class Pages
{
	/**
	 * 0 means not started yet. Once started, the server runs until the JVM ends.
	 */
	static int s_port;

	public static synchronized String url(String path) throws Exception
	{
		if (s_port == 0) {
			// Port 0 lets the system pick a free port. The real one is read back from the
			// connector after start.
			Server server = new Server(0);
			WebAppContext context = new WebAppContext("src/main/webapp", "/");
			// The webapp then loads classes from the test classpath first, rather than from its
			// own WEB-INF copies.
			context.setParentLoaderPriority(true);
			context.setConfigurations(new Configuration[] {new WebInfConfiguration(), new WebXmlConfiguration(),
				new AnnotationConfiguration()});
			server.setHandler(context);
			server.start();
			s_port = ((ServerConnector)server.getConnectors()[0]).getLocalPort();
		}
		return "http://127.0.0.1:" + s_port + path;
	}

	public static String get(String path) throws Exception
	{
		return post(path, null);
	}

	/** The page's answer to the form (url-encoded) posted to it, or to a GET if form is null. */
	public static String post(String path, String form) throws Exception
	{
		return post(path, form, "application/x-www-form-urlencoded");
	}

	/** The page's answer to the body of that content type posted to it. */
	public static String post(String path, String form, String type) throws Exception
	{
		HttpURLConnection conn = (HttpURLConnection)new URL(url(path)).openConnection();
		if (form != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", type);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		// Any status but 200 fails the test, carrying the server's error body so the failing page
		// shows its message.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new AssertionError(path + ": HTTP " + conn.getResponseCode() + "\n"
				+ new String(conn.getErrorStream().readAllBytes(), StandardCharsets.UTF_8));
		return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
