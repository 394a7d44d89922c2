package mellevex.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import mellevex.imsession.IMEnvBase;

/**
 * A named lock shared by all processes of the server (registration also runs in its own process):
 * an OS lock on the file $TMP/locks/&lt;name&gt;, which names the owner while it is held.
 * The system frees it when the holding process ends. Within a process a name is first
 * reserved, so only one channel of the process is ever open on the file.
 */
public class Lock
{
    private static final Set<String> HELD = new HashSet<String>();

    String           m_name;
    String           m_owner;
    RandomAccessFile m_file;
    FileLock         m_lock;
    boolean          m_reserved;

    public Lock(String name, String owner)
    {
        m_name  = name.replace('/', '_');
        m_owner = owner;
    }

    /** Tries for up to timeout ms; returns the owner on success, null if the lock stays taken. */
    public synchronized String lock(long timeout)
    {
        if (m_lock != null)
            return m_owner;
        long end = System.currentTimeMillis() + timeout;
        try {
            while (!reserve()) {
                if (System.currentTimeMillis() >= end)
                    return null;
                Thread.sleep(5);
            }
            File dir = new File(IMEnvBase.getEnv("TMP"), "locks");
            dir.mkdirs();
            m_file = new RandomAccessFile(new File(dir, m_name), "rw");
            while ((m_lock = m_file.getChannel().tryLock()) == null) {
                if (System.currentTimeMillis() >= end)
                    break;
                Thread.sleep(5);
            }
            if (m_lock != null) {
                m_file.setLength(0);
                m_file.write(m_owner.getBytes(StandardCharsets.UTF_8));
                return m_owner;
            }
        } catch (IOException | InterruptedException e) {
            Helper.ERRORLOG("Lock.lock", m_name + ": " + e);
        }
        unlock();
        return null;
    }

    private boolean reserve()
    {
        synchronized (HELD) {
            m_reserved = HELD.add(m_name);
        }
        return m_reserved;
    }

    public synchronized void unlock()
    {
        if (!m_reserved)
            return;
        try {
            if (m_lock != null)
                m_lock.release();
            if (m_file != null)
                m_file.close();
        } catch (IOException e) {
            Helper.ERRORLOG("Lock.unlock", m_name + ": " + e);
        }
        m_lock = null;
        m_file = null;
        m_reserved = false;
        synchronized (HELD) {
            HELD.remove(m_name);
        }
    }
}
