package com.calretro.epvweb.shared;

/**
 * Needed to support doing stuff in the heap.
 *
 */
interface ERHeapElement {
    boolean IsLess(Object b);

    boolean IsMore(Object b);

    boolean IsSame(Object b);

    /**
     * Gives the element the heap node that now holds it.
     */
    void SetHeapNode(ERHeap.HEAP_NODE nNode);
}
