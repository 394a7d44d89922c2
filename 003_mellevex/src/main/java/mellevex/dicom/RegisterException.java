package mellevex.dicom;

import mellevex.util.Syslog;

/**
 * Registration of a DICOM object ended: the error code says why (see RegisterDicomFile.registerDicomFile;
 * 0 is no error: the object is obsolete or its conversion was started).
 */
public class RegisterException extends Exception
{
    int m_errorCode;

    public RegisterException(int errorCode)
    {
        super("registration error " + errorCode);
        m_errorCode = errorCode;
    }

    /** Also logs the message as an error to the log. */
    public RegisterException(int errorCode, Syslog log, String message)
    {
        super("registration error " + errorCode + ": " + message);
        m_errorCode = errorCode;
        log.syslog(3, getMessage());
    }

    public int getErrorCode()
    {
        return m_errorCode;
    }
}
