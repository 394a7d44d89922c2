package ep.clients;

import java.applet.Applet;
import java.awt.Color;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Static helpers shared by the applets
 */
public class Helper {

	// the stack trace of a throwable, for the debug frame
	public static String throwable2String(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	// decodes a URL-encoded (UTF-8) parameter; an absent one (null) is empty, as callers split the result
	public static String URLDecode(String s) {
		if (s == null)
			return "";
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	// HTTP GET: the whole body (UTF-8), or null on any error
	public static String readFromURL(URL url) {
		try {
			URLConnection conn = url.openConnection();
			conn.setUseCaches(false);
			InputStream in = conn.getInputStream();
			try {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} finally {
				in.close();
			}
		} catch (IOException ex) {
			return null;
		}
	}

	// the text of a file, or null if it can't be read
	public static String readTextFile(String path) {
		try {
			return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
		} catch (IOException ex) {
			return null;
		}
	}

	// writes a text file; a failure is only printed
	public static void writeTextFile(String path, String text) {
		try {
			Files.write(Paths.get(path), text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException ex) {
			System.err.println(throwable2String(ex));
		}
	}

	// the colours the page gives the applet as parameters <prefix>bgcolor and <prefix>fgcolor ("#rrggbb");
	// a missing or unreadable one maps to null
	public static Map<String, Color> getPageColors(Applet applet, String prefix) {
		Map<String, Color> colors = new HashMap<String, Color>();
		String[] keys = { "bgcolor", "fgcolor" };
		for (int i = 0; i < keys.length; i++) {
			String value = applet.getParameter((prefix == null ? "" : prefix) + keys[i]);
			Color color = null;
			try {
				if (value != null)
					color = Color.decode(value.startsWith("#") ? value : "#" + value);
			} catch (NumberFormatException ex) {
			}
			colors.put(keys[i], color);
		}
		return colors;
	}

	// calls a JavaScript function of the applet's page through a javascript: URL;
	// the arguments (null = none) are passed as strings
	public static void callJSFunc(Applet applet, String funcName, Object[] args) {
		StringBuilder call = new StringBuilder("javascript:" + funcName + "(");
		for (int i = 0; args != null && i < args.length; i++) {
			call.append(i > 0 ? "," : "").append('\'')
				.append(String.valueOf(args[i]).replace("\\", "\\\\").replace("'", "\\'")).append('\'');
		}
		call.append(")");
		try {
			// the JDK has no handler of its own for javascript: URLs, the browser opens them
			URL url = new URL(null, call.toString(), new URLStreamHandler() {
				protected URLConnection openConnection(URL u) throws IOException {
					throw new IOException("javascript: URLs are opened by the page");
				}
			});
			applet.getAppletContext().showDocument(url);
		} catch (IOException ex) {
			System.err.println(throwable2String(ex));
		}
	}

	// one radio button per label in one group; action command is cmdPrefix+label
	public static void addRadioButtons(JPanel panel, ActionListener listener, String[] labels, String cmdPrefix,
			String[] tooltips, String selectedLabel, boolean[] enabled) {
		ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < labels.length; i++) {
			JRadioButton button = new JRadioButton(labels[i]);
			button.setActionCommand(cmdPrefix + labels[i]);
			button.setToolTipText(tooltips[i]);
			button.setSelected(labels[i].equals(selectedLabel));
			if (enabled != null)
				button.setEnabled(enabled[i]);
			button.addActionListener(listener);
			group.add(button);
			panel.add(button);
		}
	}

	// deletes the files of a folder whose names start with a prefix
	public static void deleteFiles(String dir, String namePrefix) {
		File[] files = new File(dir).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isFile() && files[i].getName().startsWith(namePrefix))
				files[i].delete();
		}
	}

	// the DICOM date YYYYMMDD
	public static String calcDayStr(GregorianCalendar cal) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		format.setTimeZone(cal.getTimeZone());
		return format.format(cal.getTime());
	}

	// the DICOM time HHMMSS
	public static String calcTimeStr(GregorianCalendar cal) {
		SimpleDateFormat format = new SimpleDateFormat("HHmmss");
		format.setTimeZone(cal.getTimeZone());
		return format.format(cal.getTime());
	}

	// pads with '0' in front to 2 characters
	public static String fillToLength2(String s) {
		while (s.length() < 2)
			s = "0" + s;
		return s;
	}

	public static String fillToLength2(int i) {
		return fillToLength2(String.valueOf(i));
	}

	// e.g. "March 5, 2024" (month0: 0 = January)
	public static String formatHumanReadableDate(int year, int month0, int day) {
		GregorianCalendar cal = new GregorianCalendar(year, month0, day);
		return new SimpleDateFormat("MMMM d, yyyy", Locale.US).format(cal.getTime());
	}
}
