/*
 * Copies an input stream on its own thread until end of stream, either dropping the bytes,
 * forwarding them to a given output stream, or buffering them in memory and appending them to a
 * text file under a header line.
 */
package mellevex.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lit d'un canal et dirige dans une canal
 *
 */
public class StreamRedirecter extends Thread
{
    InputStream  m_stream;
    OutputStream m_redirect;
    String       m_logFileName;
    String       m_logPrefix;

    public StreamRedirecter(InputStream stream)
    {
        m_stream   = stream;
        m_redirect = null;
    }

    public StreamRedirecter(InputStream stream, OutputStream redirect)
    {
        m_stream   = stream;
        m_redirect = redirect;
    }

    public StreamRedirecter(InputStream stream, String logFileName, String logPrefix)
    {
        m_stream   = stream;
        m_logFileName = logFileName;
        m_logPrefix = logPrefix;
        m_redirect = new ByteArrayOutputStream();
    }

    @Override
    public void run()
    {
        try (InputStream stream = m_stream)
        {
            byte[] buffer = new byte[2048];
            int nBytes    = 0;
            // A negative read marks end of stream. With m_redirect null, the bytes are drained and
            // dropped.
            while(0 <= (nBytes = stream.read(buffer)))
            {
                if(null != m_redirect) {
                    m_redirect.write(buffer, 0, nBytes);
                }
            }
        }
        catch(IOException ioe)
        {
            Helper.ERRORLOG("StreamRedirecter", Helper.throwable2String(ioe));
        }
        // This runs even after an IOException, so whatever was buffered still gets logged. The
        // cast holds because only the third constructor sets m_logFileName.
        if (m_logFileName != null)
        {
            // Without a prefix, the header shows the time of the write.
            String prefixString = m_logPrefix == null ? "---- " + Helper.getTimeDate() + " ----" : m_logPrefix;
            ByteArrayOutputStream buff = (ByteArrayOutputStream)m_redirect;
            Helper.appendTextFile(m_logFileName, prefixString + "\n" + buff.toString());
        }
    }
}
