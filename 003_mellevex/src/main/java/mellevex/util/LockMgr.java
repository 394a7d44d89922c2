package mellevex.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Named locks within this process: lock(name) waits until no other thread holds the name.
 * A thread may take a name it holds again; it is free after as many releases.
 */
public class LockMgr
{
    private final Map<String, Thread>  m_owners = new HashMap<String, Thread>();
    private final Map<String, Integer> m_counts = new HashMap<String, Integer>();

    public synchronized void lock(String name)
    {
        Thread me = Thread.currentThread();
        while (m_owners.containsKey(name) && m_owners.get(name) != me) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("interrupted while waiting for lock " + name);
            }
        }
        m_owners.put(name, me);
        m_counts.merge(name, 1, Integer::sum);
    }

    /** Releases a name the current thread holds; other names are left alone. */
    public synchronized void release(String name)
    {
        if (m_owners.get(name) != Thread.currentThread())
            return;
        if (m_counts.merge(name, -1, Integer::sum) <= 0) {
            m_owners.remove(name);
            m_counts.remove(name);
            notifyAll();
        }
    }
}
