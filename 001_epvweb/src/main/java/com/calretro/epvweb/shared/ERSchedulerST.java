/*
 * Starts queued ERSchedulable tasks on one thread, with at most nMaxRun counted as running at
 * once. AddTask binds the task to this scheduler, pushes it into the heap and calls StartNextTask,
 * which pops heap heads and calls Run while a slot is free. Finished or ScratchOne frees a slot
 * and re-enters StartNextTask, so a task that finishes inside Run recurses before the outer loop
 * continues.
 */
package com.calretro.epvweb.shared;

//=======================

//----------------------------------------------------------------------------------------

public class ERSchedulerST
{
/**
 * The constructor body runs after the field initializer, so nMaxRun_ replaces the default of 1; a
 * value of 0 or less lets no task start.
 */
public ERSchedulerST( int nMaxRun_ ) { nMaxRun = nMaxRun_; }

  public class ERTaskHeap extends ERHeap
  {
    public ERSchedulable GetHead() { if ( m_head == null ) return null;  return m_head.data; }
    boolean IsInHeap( ERSchedulable pTask )
    {
      HEAP_NODE hn;
      for ( hn = m_head;  hn!= null;  hn = hn.next )
        if ( hn.data == pTask ) break;
      return ( hn != null ) ;
    }
    ERHeap.HEAP_NODE CheckTaskHeap() { return m_head != null ? m_head.Check() : null; }
  };

  protected ERTaskHeap    m_TaskHeap = new ERTaskHeap();  // contains all pending task
  int           m_nTaskCounter;                            // incremented when ever new task is added
  int           m_nDisableCnt;

  void AddToQueue( ERSchedulable pTask )        {  m_TaskHeap.AddElement(pTask); }
  void RearrangeQueue()
  {
    if ( m_TaskHeap.IsEmpty() ) return;
    StartNextTask();
  }

  public void AddTask( ERSchedulable pTask )
  {
    if ( pTask== null ) return;
    pTask.m_pScheduler = this;
    AddToQueue( pTask );            //   add new task to the queue
    m_nTaskCounter++;
    StartNextTask();
  }

//------------ data-related -------------------------------------
  protected int nMaxRun = 1;

  public void SetMaxRun( int nMaxRun_ ) { nMaxRun = nMaxRun_; }

//------------ execution-related -------------------------------
  protected  int nRunning = 0;
  public void ScratchOne()
  {
    // The guard keeps nRunning from going below zero when no slot is held.
    if ( nRunning > 0 )
    {
       nRunning--;
    }
    StartNextTask();
  }

  public void StartNextTask()
    {
      // With nMaxRun 2, nothing running and three queued tasks that do not finish inside Run, two
      // tasks start and the third waits for a Finished call.
      while (nRunning < nMaxRun)
       {
         ERSchedulable pTask = m_TaskHeap.GetHead();

         if ( pTask == null ) break;

         nRunning++;
         // The head must leave the heap before Run, because Run may re-enter StartNextTask, which
         // would otherwise start the same task again.
         m_TaskHeap.GetElement();           // remove the started task from the heap
         pTask.Run();
       }
     }
   };
