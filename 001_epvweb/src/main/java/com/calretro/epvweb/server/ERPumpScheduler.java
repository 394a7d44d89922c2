/*
 * Pumps queued tasks for one ERDocServer, but only once that document has a socket connection.
 * While fewer than the maximum are running, it peeks at the heap's head, counts it as running,
 * removes it and runs it, and stops when nothing is left.
 */
package com.calretro.epvweb.server;

import com.calretro.epvweb.shared.ERSchedulable;
import com.calretro.epvweb.shared.ERSchedulerST;

public class ERPumpScheduler extends ERSchedulerST {

    private final ERDocServer doc;

    public ERPumpScheduler(int maxRun, ERDocServer _doc) {
        super(maxRun);
        doc = _doc;
    }

    @Override
    public void StartNextTask() {
        if (doc.connection == null) {
            return;
        }
        while (nRunning < nMaxRun) {
            ERSchedulable pTask = m_TaskHeap.GetHead();
            if (pTask == null) {
                break;                          //no more scheduled tasks
            }
            ++nRunning;
            m_TaskHeap.GetElement();
            pTask.Run();
        }
    }
}
