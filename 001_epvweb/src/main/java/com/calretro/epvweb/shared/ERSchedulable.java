/*
 * A task that the single-threaded ERSchedulerST orders only by the integer m_nPriority, whose heap
 * node is asked to reposition it when that priority changes. Run by default just calls Finished,
 * which releases the task's running slot and starts the next queued task, so an override of Run
 * must reach Finished once or its slot stays counted.
 */
package com.calretro.epvweb.shared;

//----------------------------------------------------------------------------------------

public class ERSchedulable implements ERHeapElement
//=================================
{
/**
 * The comparisons cast rhs_ to ERSchedulable, so any other type throws ClassCastException.
 */
public boolean IsLess( Object rhs_ ) { return m_nPriority < ((ERSchedulable)rhs_).m_nPriority; }
public boolean IsMore( Object rhs_ ) { return m_nPriority > ((ERSchedulable)rhs_).m_nPriority; }
public boolean IsSame( Object rhs_ ) { return m_nPriority == ((ERSchedulable)rhs_).m_nPriority; }
public void SetHeapNode( ERHeap.HEAP_NODE hn ) { m_pHeapNode = hn; }

  protected int m_nPriority;
  ERHeap.HEAP_NODE m_pHeapNode;
  protected ERSchedulerST  m_pScheduler;
  public void SetPriority( int nPri_ )
  {
    // Skipping an unchanged priority avoids a needless heap reposition.
    if ( m_nPriority == nPri_ ) return; // done!
    m_nPriority = nPri_;
    MoveHeap();
  }
  void MoveHeap()
  {
    if ( m_pHeapNode!= null )
      m_pHeapNode.Move();
  }
  public void Run() { Finished(); }
  public void Finished()
  {
    // m_pScheduler is set by ERSchedulerST.AddTask, so only tasks added there may finish.
    m_pScheduler.nRunning--;
    m_pScheduler.StartNextTask();
  }
  void RemoveHeap() { if ( m_pHeapNode!= null )  m_pHeapNode.Remove(); }
  boolean IsInHeap() { return m_pHeapNode != null; }
}
