package mellevex.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import mellevex.imsession.IMEnvBase;

/**
 * A log in the manner of syslog(3): each message is one entry "time ident level: message",
 * appended to the file &lt;facility&gt;.log in the LOG_DIR folder (standard error when LOG_DIR
 * or the facility is not set).
 */
public class Syslog
{
    private static final String[] LEVELS = {"emerg", "alert", "crit", "err", "warning", "notice", "info", "debug"};

    String m_ident;
    String m_facility;

    /** option: the openlog(3) options; the callers set none (0). */
    public Syslog(String ident, int option, String facility)
    {
        m_ident    = ident;
        m_facility = facility;
    }

    public void syslog(int level, String msg)
    {
        write(m_facility, m_ident, level, msg);
    }

    /** A debug entry in the facility "debug". */
    public static void debugLog(String ident, String msg)
    {
        write("debug", ident, 7, msg);
    }

    static synchronized void write(String facility, String ident, int level, String msg)
    {
        String line = Helper.getTimeDate() + " " + ident + " " + LEVELS[Math.max(0, Math.min(7, level))] + ": " + msg + "\n";
        String dir = IMEnvBase.getEnv("LOG_DIR");
        if (dir != null && facility != null && facility.length() > 0) {
            new File(dir).mkdirs();
            try (Writer w = new FileWriter(dir + "/" + facility + ".log", true)) {
                w.write(line);
                return;
            } catch (IOException e) {
                // fall back to standard error
            }
        }
        System.err.print(line);
    }
}
