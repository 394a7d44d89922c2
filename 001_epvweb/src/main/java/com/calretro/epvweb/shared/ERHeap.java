/*
 * A priority queue of schedulable items, kept as an explicit binary tree whose nodes are also
 * chained in level order through next and prev, with m_last as the newest node. The smallest item
 * by IsLess sits at m_head. AddElement appends a node at the next free slot and sifts up;
 * GetElement and Remove move the last node's item into the emptied node and call Move to restore
 * order. Items, not nodes, are swapped, and each swap calls SetHeapNode, so every item can later
 * reach its current node to be moved or removed.
 */
package com.calretro.epvweb.shared;

public class ERHeap<T extends ERSchedulable> {

    public class HEAP_NODE {

        T data = null;
        ERHeap heap;
        HEAP_NODE father;
        HEAP_NODE left;
        HEAP_NODE right;
        HEAP_NODE next;
        HEAP_NODE prev;

        HEAP_NODE(ERHeap pheap) {
            heap = pheap;
            father = null;
            left = null;
            right = null;
            next = null;
            prev = null;
        }

        void Move() {
            heap.Move(this);
        }

        void Remove() {
            heap.Remove(this);
        }

        /**
         * Depth first from this node, returns the first node that has a child smaller than itself,
         * or null when the subtree is ordered.
         */
        HEAP_NODE Check() {
            HEAP_NODE pHeapNode = null;
            if (left != null && left.data.IsLess(data)
                    || right != null && right.data.IsLess(data)) {
                pHeapNode = this;
            }

            if (pHeapNode == null && left != null) {
                pHeapNode = left.Check();
            }

            if (pHeapNode == null && right != null) {
                pHeapNode = right.Check();
            }

            return pHeapNode;
        }
    }

    int GetCount() {
        return m_dwCount;
    }

    boolean IsEmpty() {
        return (m_dwCount == 0);
    }

    HEAP_NODE m_head;
    HEAP_NODE m_last;
    int m_dwCount;

    void ExchangeData(HEAP_NODE n1, HEAP_NODE n2) {
        T t = n1.data;
        n1.data = n2.data;
        n2.data = t;

        (n1.data).SetHeapNode(n1);
        (n2.data).SetHeapNode(n2);
    }

    /**
     * Sifts up while the item is smaller than its father; otherwise sifts down, swapping with the
     * left child only when it is less than the right one, else with the right.
     */
    void Move(HEAP_NODE n) {
        if (n.father != null && (n.data).IsLess(n.father.data)) {
            while (n.father != null && (n.data).IsLess(n.father.data)) {
                ExchangeData(n, n.father);
                n = n.father;
            }
        } else {
            while (n.left != null && (n.left.data).IsLess(n.data)
                    || n.right != null && (n.right.data).IsLess(n.data)) {
                HEAP_NODE r = null;
                if (n.left != null && (n.right == null || (n.left.data).IsLess(n.right.data))) {
                    r = n.left;
                } else {
                    r = n.right;
                }
                ExchangeData(n, r);
                n = r;
            }
        }
    }

    /**
     * If p is not the last node, the last item fills p and goes through Move, since it may be
     * smaller or larger than its new neighbours.
     */
    void Remove(HEAP_NODE p) {
        HEAP_NODE tomove = null;
        --m_dwCount;

        p.data.SetHeapNode(null);
        p.data = null;

        if (m_last != p) {
            p.data = m_last.data;
            p.data.SetHeapNode(p);
            m_last.data = null;
            tomove = p;
        }

        if (m_last == m_head) {
            m_head = null;
            m_last = null;
        } else {
            HEAP_NODE r = m_last;
            m_last = r.prev;
            m_last.next = null;
            if (r.father.left == r) {
                r.father.left = null;
            } else {
                r.father.right = null;
            }
            r = null;
        }
        if (tomove != null) {
            Move(tomove);
        }
    }

    void Clear() {
        HEAP_NODE n;
        HEAP_NODE next;

        // Only payloads are cleared along the level chain; the nodes are let go with m_head and
        // m_last.
        for (n = m_head; n != null;) {
            next = n.next;
            n.data = null;
            n = next;
        }

        m_dwCount = 0;
        m_head = null;
        m_last = null;
    }

    void AddElement(T t) {
        if (t == null) {
            return;
        }

        HEAP_NODE n = new HEAP_NODE(this);
        ++m_dwCount;
        n.data = t;
        n.data.SetHeapNode(n);

        if (m_head == null) {
            m_head = n;
            m_last = n;
        } else {
            // The new slot follows level order: the root's left if m_last is the root, else the
            // right of m_last's father if that is free, else the left of the node after that
            // father. With A, B, C in the heap, D becomes B's left child.
            HEAP_NODE lastfather = m_last.father;
            n.prev = m_last;
            m_last.next = n;
            m_last = n;

            if (lastfather == null) {
                m_head.left = n;
                n.father = m_head;
            } else if (lastfather.right == null) {
                lastfather.right = n;
                n.father = lastfather;
            } else {
                HEAP_NODE f = lastfather.next;
                f.left = n;
                n.father = f;
            }

            Move(n);
        }
    }

    public T GetElement() {
        if (m_head == null) {
            return null;
        }

        --m_dwCount;
        T elem = m_head.data;
        m_head.data = null;
        elem.SetHeapNode(null);

        if (m_head == m_last) {
            // last element on the heap
            m_head = null;
            m_last = null;
        } else {
            // The last item takes the root and the last node is detached; Move then only sifts
            // down, since the root has no father.
            m_head.data = m_last.data;
            m_head.data.SetHeapNode(m_head);
            m_last.data = null;
            HEAP_NODE p = m_last;
            m_last = p.prev;
            m_last.next = null;
            if (p.father.left == p) {
                p.father.left = null;
            } else {
                p.father.right = null;
            }
            p = null;
            Move(m_head);
        }

        return elem;
    }

}
