package mellevex.util;

import java.util.EnumMap;
import java.util.Map;

/**
 * One entry of the operator log: what happened (the action) to an object or a study, with
 * named fields. Logged as one line: "LEVEL action FIELD="value" ..." in the order of FIELD.
 */
public class OperLogEntry
{
    public enum LEVEL {OBJECT, STUDY}

    public enum FIELD {USER, FNAME, STUDY, MESSAGE, PNAME, MODALITY, HOST, DERIVED, PID, ACCNO,
                       STUDYDATE, INSTITUTION, STUDYDESCR, STATUS, SIZE, AUTHOR, MAINST}

    LEVEL              m_level;
    String             m_action;
    Map<FIELD, String> m_fields = new EnumMap<FIELD, String>(FIELD.class);

    public OperLogEntry(LEVEL level, String action)
    {
        m_level  = level;
        m_action = action;
    }

    /** Sets a field; null leaves it out. */
    public void setField(FIELD field, String value)
    {
        if (value == null)
            m_fields.remove(field);
        else
            m_fields.put(field, value);
    }

    public void log(Syslog log, int level)
    {
        log.syslog(level, toString());
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(m_level.name()).append(' ').append(m_action);
        for (Map.Entry<FIELD, String> e : m_fields.entrySet())
            sb.append(' ').append(e.getKey().name()).append("=\"").append(Helper.protect(e.getValue())).append('"');
        return sb.toString();
    }
}
