/*
 * Checks that ERSchedulerST holds queued tasks while its run limit is 0, reorders a task whose
 * priority changes in the queue, and then runs all of them, lowest value first.
 */
package com.calretro.epvweb.shared;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ERSchedulerSTTest
{
  static class RecordingTask extends ERSchedulable
  {
    final String m_name;
    final List<String> m_log;
    RecordingTask( String name, int nPri, List<String> log ) { m_name = name; m_nPriority = nPri; m_log = log; }
    @Override public void Run() { m_log.add( m_name ); super.Run(); }
  }

  @Test
  public void runsQueuedTasksLowestPriorityValueFirstAndEachOnce()
  {
    List<String> log = new ArrayList<String>();
    ERSchedulerST sch = new ERSchedulerST( 0 );           // hold everything in the queue
    int[] pris = { 250, -500, 40, -250, 500, 0 };
    RecordingTask changed = null;
    for ( int i = 0; i < pris.length; i++ )
    {
      RecordingTask t = new RecordingTask( "t" + pris[i], pris[i], log );
      sch.AddTask( t );
      if ( pris[i] == 40 ) changed = t;
    }
    // Although it was added third, t40 runs first after this change.
    changed.SetPriority( -1000 );                         // moved to the head while queued
    assertEquals( 0, log.size() );

    sch.SetMaxRun( 1 );
    // After one call with a limit of 1, the log holds all six tasks, so each finishing Run passes
    // on to the next.
    sch.StartNextTask();
    assertEquals( "[t40, t-500, t-250, t0, t250, t500]", log.toString() );
  }
}
