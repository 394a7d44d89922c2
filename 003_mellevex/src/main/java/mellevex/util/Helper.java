package mellevex.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import mellevex.http.IMRequest;
import mellevex.imsession.IMEnvBase;

/**
 * Static helpers of the framework: logging, encoders, file helpers, commands and dates.
 */
public class Helper
{
    private static final AtomicInteger COUNTER = new AtomicInteger();
    private static Syslog              m_errorLog;

    /** Case-insensitive order; strings equal but for case keep a fixed order, so a set drops neither. */
    public static final Comparator<String> compareCaseInSensitive = new Comparator<String>()
    {
        public int compare(String a, String b)
        {
            int r = a.compareToIgnoreCase(b);
            return (r != 0) ? r : a.compareTo(b);
        }
    };

    //---- logging --------------------------------------------------------------------------

    public static void DEBUG(String msg)
    {
        Syslog.debugLog("mellevex", msg);
    }

    public static void DEBUG(String where, String msg)
    {
        Syslog.debugLog("mellevex", where + ": " + msg);
    }

    public static void ERRORLOG(String msg)
    {
        ERRORLOG("mellevex", msg);
    }

    public static synchronized void ERRORLOG(String where, String msg)
    {
        if (m_errorLog == null)
            m_errorLog = new Syslog("mellevex", 0, IMEnvBase.getEnv("LOG_FACILITY"));
        m_errorLog.syslog(3, where + ": " + msg);
    }

    public static String throwable2String(Throwable t)
    {
        if (t == null)
            return "null";
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /** Readable form of arrays, collections, maps and throwables (null gives "null"). */
    public static String toString(Object o)
    {
        if (o instanceof Throwable)
            return throwable2String((Throwable)o);
        if (o instanceof Object[])
            return Arrays.deepToString((Object[])o);
        return String.valueOf(o);
    }

    //---- strings ----------------------------------------------------------------------------

    /** The values of a line "&KEY=value&..." (values URL-encoded, as the servers hand rows on), in their order. */
    public static Map<String, String> decodeRow(String line)
    {
        Map<String, String> row = new LinkedHashMap<String, String>();
        for (String pair : line.substring(1).split("&")) {
            int eq = pair.indexOf('=');
            row.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return row;
    }

    public static String URLEncode(String s)
    {
        return (s == null) ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    public static String replace(String s, String from, String to)
    {
        return (s == null || from.length() == 0) ? s : s.replace(from, to);
    }

    /** Escapes a value for a quoted SQL string: backslash and quote get a backslash. */
    public static String sqlEncode(String s)
    {
        return sqlEncode(s, false);
    }

    /**
     * As sqlEncode(s); forLike also prepares the value for a LIKE pattern, where the value stands
     * for itself: backslash, % and _ are escaped once more for the pattern.
     */
    public static String sqlEncode(String s, boolean forLike)
    {
        if (s == null)
            return null;
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (forLike && c == '\\')
                sb.append("\\\\\\\\");
            else if (forLike && (c == '%' || c == '_'))
                sb.append('\\').append(c);
            else if (c == '\\' || c == '\'')
                sb.append('\\').append(c);
            else
                sb.append(c);
        }
        return sb.toString();
    }

    public static String htmlEncode(String s)
    {
        return htmlEncode(s, false);
    }

    /** Escapes markup characters; with nbsp, spaces also become &amp;nbsp; (the text does not wrap). */
    public static String htmlEncode(String s, boolean nbsp)
    {
        if (s == null)
            return "";
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&':  sb.append("&amp;");  break;
                case '<':  sb.append("&lt;");   break;
                case '>':  sb.append("&gt;");   break;
                case '"':  sb.append("&quot;"); break;
                case '\'': sb.append("&#39;");  break;
                case ' ':  sb.append(nbsp ? "&nbsp;" : " "); break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Reverses htmlEncode: the named entities it writes and numeric ones. */
    public static String htmlDecode(String s)
    {
        if (s == null || s.indexOf('&') < 0)
            return s;
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi = s.indexOf(';', i);
            if (c != '&' || semi < 0 || semi - i > 8) {
                sb.append(c);
                i++;
                continue;
            }
            String ent = s.substring(i + 1, semi);
            String rep = null;
            if ("amp".equals(ent)) rep = "&";
            else if ("lt".equals(ent)) rep = "<";
            else if ("gt".equals(ent)) rep = ">";
            else if ("quot".equals(ent)) rep = "\"";
            else if ("apos".equals(ent)) rep = "'";
            else if ("nbsp".equals(ent)) rep = " ";
            else if (ent.startsWith("#")) {
                try {
                    rep = String.valueOf((char)(ent.startsWith("#x") ? Integer.parseInt(ent.substring(2), 16)
                                                                    : Integer.parseInt(ent.substring(1))));
                } catch (NumberFormatException e) {
                }
            }
            if (rep == null) {
                sb.append(c);
                i++;
            } else {
                sb.append(rep);
                i = semi + 1;
            }
        }
        return sb.toString();
    }

    /** Protects a filter value for its quoted form: backslash and double quote get a backslash. */
    public static String protect(String s)
    {
        if (s == null)
            return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /** Removes the protecting backslashes: \x gives x. */
    public static String unprotect(String s)
    {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length())
                c = s.charAt(++i);
            sb.append(c);
        }
        return sb.toString();
    }

    /** Index of the first c not protected by a backslash, -1 if none. */
    public static int findNextUnProtected(String s, char c)
    {
        for (int i = 0; i < s.length(); i++) {
            char x = s.charAt(i);
            if (x == '\\')
                i++;
            else if (x == c)
                return i;
        }
        return -1;
    }

    /** Sorts the array in place, ignoring case; null stays null. */
    public static String[] sortCaseInSensitive(String[] values)
    {
        if (values != null)
            Arrays.sort(values, compareCaseInSensitive);
        return values;
    }

    /** The title row of a framed box (a table with one column). */
    public static String header3D(String title)
    {
        return "<TR><TD class=BgContrast align=center nowrap><B>&nbsp;" + title + "&nbsp;</B></TD></TR>";
    }

    /**
     * The request's parameters as "&amp;name=value" pairs, without the names listed in except
     * (separated by commas, semicolons or spaces).
     */
    public static String passParamsExcept(IMRequest req, String except)
    {
        Set<String> skip = new HashSet<String>();
        if (except != null)
            skip.addAll(Arrays.asList(except.split("[,; ]+")));
        StringBuilder sb = new StringBuilder();
        for (String name : req.digUpParameterNames()) {
            if (skip.contains(name))
                continue;
            String[] vals = req.digUpVals(name);
            if (vals == null)
                continue;
            for (String v : vals)
                sb.append('&').append(URLEncode(name)).append('=').append(URLEncode(v));
        }
        return sb.toString();
    }

    //---- files ----------------------------------------------------------------------------

    /** A number unique in this process, for temporary file names. */
    public static int getCounter()
    {
        return COUNTER.incrementAndGet();
    }

    public static String getTimeDate()
    {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** The text of a file, its lines joined by "\n" (no trailing line break); null if unreadable. */
    public static String readTextFile(String path)
    {
        try {
            return String.join("\n", Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
    }

    /** Writes text to the file; null text deletes it. False on failure. */
    public static boolean writeTextFile(String path, String text)
    {
        File f = new File(path);
        if (text == null)
            return f.delete() || !f.exists();
        try {
            Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            ERRORLOG("Helper.writeTextFile", path + ": " + e);
            return false;
        }
    }

    public static boolean appendTextFile(String path, String text)
    {
        try {
            Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            return true;
        } catch (IOException e) {
            ERRORLOG("Helper.appendTextFile", path + ": " + e);
            return false;
        }
    }

    public static void copy(File from, File to) throws IOException
    {
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Moves a file, replacing the target; true on success. */
    public static boolean renameTo(File from, File to) throws IOException
    {
        Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return true;
    }

    public static boolean filesAreIdentical(File a, File b) throws IOException
    {
        return Files.mismatch(a.toPath(), b.toPath()) == -1L;
    }

    /** Deletes a folder with all it holds; null or a missing folder is ignored. */
    public static void removeDirectoryRecursively(String path)
    {
        if (path != null)
            remove(new File(path));
    }

    private static void remove(File f)
    {
        File[] children = Files.isSymbolicLink(f.toPath()) ? null : f.listFiles();
        if (children != null)
            for (File c : children)
                remove(c);
        f.delete();
    }

    //---- commands ---------------------------------------------------------------------------

    /** Runs a command and waits for it; env entries ("NAME=value") are added to this process's environment. Returns the exit code, -1 if it could not run. */
    public static int runCommand(String[] cmd, String[] env)
    {
        return run(cmd, env, null);
    }

    /** As runCommand, and returns what the command wrote on stdout and stderr (null if it could not run). */
    public static String runCommandEx(String[] cmd, String[] env)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int rc = run(cmd, env, out);
        String text = out.toString();
        DEBUG("Helper.runCommandEx", cmd[0] + " exit " + rc + "\n" + text);
        return (rc == -1 && text.length() == 0) ? null : text;
    }

    private static int run(String[] cmd, String[] env, ByteArrayOutputStream out)
    {
        try {
            ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
            if (env != null)
                for (String e : env) {
                    int eq = e.indexOf('=');
                    if (eq > 0)
                        pb.environment().put(e.substring(0, eq), e.substring(eq + 1));
                }
            if (out == null)
                pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            Process p = pb.start();
            p.getOutputStream().close();
            if (out != null) {
                InputStream in = p.getInputStream();
                in.transferTo(out);
                in.close();
            }
            return p.waitFor();
        } catch (IOException | InterruptedException e) {
            ERRORLOG("Helper.runCommand", Arrays.toString(cmd) + ": " + e);
            return -1;
        }
    }

    //---- dates ------------------------------------------------------------------------------

    /**
     * Reads a date-time given as digits yyyyMMdd[HHmm[ss]] (other characters are skipped,
     * so "2024-05-06 13:45" works too). Null, empty or unreadable gives the current time.
     */
    public static GregorianCalendar getCalendarFromDate(String s)
    {
        GregorianCalendar cal = new GregorianCalendar();
        String d = (s == null) ? "" : s.replaceAll("[^0-9]", "");
        if (d.length() < 8)
            return cal;
        int[] f = new int[6];
        for (int i = 0, pos = 0; i < 6 && pos + (i == 0 ? 4 : 2) <= d.length(); i++) {
            int len = (i == 0) ? 4 : 2;
            f[i] = Integer.parseInt(d.substring(pos, pos + len));
            pos += len;
        }
        cal.clear();
        cal.set(f[0], f[1] - 1, f[2], f[3], f[4], f[5]);
        return cal;
    }

    /** The calendar's date and time as yyyyMMddHHmmss. */
    public static String calcDayTimeStr(GregorianCalendar cal)
    {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
        fmt.setTimeZone(cal.getTimeZone());
        return fmt.format(cal.getTime());
    }

    /**
     * Adds an amount to a date-time (see getCalendarFromDate): "[+-]n [unit]" with unit
     * minutes (the default), hours, days, weeks, months or years (singular or plural).
     * Returns yyyyMMddHHmmss; an unreadable amount adds nothing.
     */
    public static String addTimes(String time, String amount)
    {
        GregorianCalendar cal = getCalendarFromDate(time);
        String a = (amount == null) ? "" : amount.trim();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("([+-]?\\d+)\\s*([a-zA-Z]*)").matcher(a);
        if (m.matches()) {
            int n = Integer.parseInt(m.group(1).startsWith("+") ? m.group(1).substring(1) : m.group(1));
            String unit = m.group(2).toLowerCase();
            int field = Calendar.MINUTE;
            if (unit.startsWith("h")) field = Calendar.HOUR_OF_DAY;
            else if (unit.startsWith("d")) field = Calendar.DATE;
            else if (unit.startsWith("w")) field = Calendar.WEEK_OF_YEAR;
            else if (unit.startsWith("mo")) field = Calendar.MONTH;
            else if (unit.startsWith("y")) field = Calendar.YEAR;
            cal.add(field, n);
        }
        return calcDayTimeStr(cal);
    }
}
