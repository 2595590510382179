/*
 * Keeps key/value entries in insertion order as a doubly linked chain of Node objects, and finds
 * keys by scanning from head with key equals. Every iterator it hands out is stored as a weak key
 * in iterators. Before remove unlinks a node, it calls onNodeRemoved on each live iterator, while
 * the neighbour links are still intact, so any cursor or end on that node can be moved. Appends
 * notify no iterator. Ascending and descending iterators fix their end when created, while
 * AppendAwareIterator follows head and next links at call time and so also reaches later appends.
 */
package app.collections;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class LinkedEntryMap implements Iterable {
    Node head;
    private Node tail;
    /**
     * Keys are the handed-out iterators and each value is Boolean.FALSE; only keySet is read.
     * Because keys are held weakly, an iterator the caller drops can be collected and then gets no
     * removal callbacks.
     */
    private final WeakHashMap iterators = new WeakHashMap<>();
    private int count = 0;

    // Starts lazily at the head, so it also reaches entries appended while iterating
    public class AppendAwareIterator extends RemovalListener implements Iterator {
        /**
         * Last entry returned by next; null before the first call or after stepping past the tail.
         */
        private Node cursor;
        /**
         * True until the first next, and set again when a removal leaves no predecessor, so the
         * next call starts over from head.
         */
        private boolean started = true;

        AppendAwareIterator() {}

        @Override
        void onNodeRemoved(Node node) {
            if (node == cursor) {
                cursor = cursor.previous;
                started = cursor == null;
            }
        }

        @Override
        public Map.Entry next() {
            if (started) {
                started = false;
                cursor = head;
            } else {
                Node node = cursor;
                cursor = node != null ? node.next : null;
            }
            return cursor;
        }

        @Override
        public boolean hasNext() {
            if (started) {
                return head != null;
            }
            Node node = cursor;
            return node != null && node.next != null;
        }
    }

    /**
     * Entry and chain link in one: key and value are fixed, and only next and previous change,
     * through appendNode and remove.
     */
    static class Node implements Map.Entry {
        final Object key;
        Node next;
        Node previous;
        final Object value;

        Node(Object key, Object value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Node)) {
                return false;
            }
            Node node = (Node) obj;
            return this.key.equals(node.key) && this.value.equals(node.value);
        }

        @Override
        public Object getKey() {
            return this.key;
        }

        @Override
        public Object getValue() {
            return this.value;
        }

        @Override
        public int hashCode() {
            // XOR of the key and value hashes, the formula Map.Entry specifies, so equal entries
            // hash alike.
            return this.key.hashCode() ^ this.value.hashCode();
        }

        @Override
        public Object setValue(Object obj) {
            // Entries cannot be edited in place. Changing a value means remove followed by
            // putIfAbsent, which moves the entry to the end of the order.
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        @Override
        public String toString() {
            return this.key + "=" + this.value;
        }
    }

    /**
     * Callback type every iterator extends, so remove can reach each one through the iterators map
     * without knowing its kind.
     */
    public abstract static class RemovalListener {
        abstract void onNodeRemoved(Node node);
    }

    static class AscendingIterator extends ListIteratorBase {
        AscendingIterator(Node start, Node end) {
            super(start, end);
        }

        @Override
        Node stepBack(Node node) {
            return node.previous;
        }

        @Override
        Node stepForward(Node node) {
            return node.next;
        }
    }

    /**
     * Shared logic for a bounded walk from a start node to an end node, both inclusive; subclasses
     * only choose which link counts as forward. cursor is the entry next will return, and end is
     * the last entry it may return.
     */
    private abstract static class ListIteratorBase extends RemovalListener implements Iterator {
        Node end;
        Node cursor;

        ListIteratorBase(Node start, Node end) {
            this.end = end;
            this.cursor = start;
        }

        /**
         * Returns the node after cursor, or null once cursor has reached end, so end itself is
         * returned and nothing beyond it. With a,b,c and end at c, next yields a, b, c, and then
         * hasNext is false.
         */
        private Node advance() {
            Node current = cursor;
            Node end = this.end;
            if (current == null || current == end || end == null) {
                return null;
            }
            return stepForward(current);
        }

        abstract Node stepBack(Node node);

        abstract Node stepForward(Node node);

        // Keeps the cursor and the end node valid when a node is unlinked
        @Override
        public void onNodeRemoved(Node node) {
            // When the removed node is both the pending entry and the end, nothing is left to
            // return, so both are cleared.
            if (end == node && node == cursor) {
                cursor = null;
                end = null;
            }
            Node node2 = end;
            // A removed end moves one step back toward the start, so the range still finishes on a
            // node that stays linked.
            if (node2 == node) {
                end = stepBack(node2);
            }
            // A removed cursor moves on to its successor in walk direction. This uses the end
            // already adjusted above, and links that are still intact.
            if (cursor == node) {
                cursor = advance();
            }
        }

        @Override
        public Map.Entry next() {
            Node node = cursor;
            cursor = advance();
            return node;
        }

        @Override
        public boolean hasNext() {
            return cursor != null;
        }
    }

    /**
     * Walks from tail toward head by swapping link roles: forward is previous and back is next.
     */
    private static class DescendingIterator extends ListIteratorBase {
        DescendingIterator(Node start, Node end) {
            super(start, end);
        }

        @Override
        Node stepBack(Node node) {
            return node.next;
        }

        @Override
        Node stepForward(Node node) {
            return node.previous;
        }
    }

    /**
     * Head entry, or null on an empty map; last() likewise returns tail.
     */
    public Map.Entry first() {
        return head;
    }

    /**
     * Linear scan from head that returns the first node whose key equals the argument, or null, so
     * lookup cost grows with size.
     */
    protected Node findNode(Object key) {
        Node node = head;
        while (node != null && !node.key.equals(key)) {
            node = node.next;
        }
        return node;
    }

    /**
     * Registering lets remove keep this iterator's cursor off an unlinked node. The registry is
     * weak, so the caller's reference is what keeps it registered.
     */
    public AppendAwareIterator appendAwareIterator() {
        AppendAwareIterator appendAwareIterator = new AppendAwareIterator();
        iterators.put(appendAwareIterator, Boolean.FALSE);
        return appendAwareIterator;
    }

    public Iterator descendingIterator() {
        // Covers tail back to head as they are at this call; entries appended later lie outside
        // the range and are not visited.
        DescendingIterator descendingIterator = new DescendingIterator(tail, head);
        iterators.put(descendingIterator, Boolean.FALSE);
        return descendingIterator;
    }

    public Map.Entry last() {
        return tail;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof LinkedEntryMap)) {
            return false;
        }
        LinkedEntryMap linkedEntryMap = (LinkedEntryMap) obj;
        if (size() != linkedEntryMap.size()) {
            return false;
        }
        Iterator it = iterator();
        Iterator it2 = linkedEntryMap.iterator();
        while (it.hasNext() && it2.hasNext()) {
            Map.Entry next = (Map.Entry) it.next();
            Object next2 = it2.next();
            if (next == null && next2 != null) {
                return false;
            }
            if (next != null && !next.equals(next2)) {
                return false;
            }
        }
        return (it.hasNext() || it2.hasNext()) ? false : true;
    }

    /**
     * Links a new node after tail, or makes it both head and tail on an empty map. It does not
     * check for an existing key and notifies no iterator; putIfAbsent is the path that keeps keys
     * unique.
     */
    Node appendNode(Object key, Object value) {
        Node node = new Node(key, value);
        this.count++;
        Node node2 = this.tail;
        if (node2 == null) {
            this.head = node;
        } else {
            node2.next = node;
            node.previous = node2;
        }
        this.tail = node;
        return node;
    }

    /**
     * If the key is present, returns its value and leaves the map unchanged. Otherwise it appends
     * and returns null, so null means the entry was added.
     */
    public Object putIfAbsent(Object key, Object value) {
        Node findNode = findNode(key);
        if (findNode != null) {
            return findNode.value;
        }
        appendNode(key, value);
        return null;
    }

    @Override
    public int hashCode() {
        Iterator it = iterator();
        int i = 0;
        while (it.hasNext()) {
            i += ((Map.Entry) it.next()).hashCode();
        } return i;
    }

    /**
     * Removes the first node with the key: notifies the listeners, then splices the node out,
     * moving head or tail when it sat at an end. Returns the removed value, or null when the key
     * is absent.
     */
    public Object remove(Object key) {
        Node findNode = findNode(key);
        if (findNode == null) {
            return null;
        } this.count--;
        // Listeners run before any link changes, so they can still read the removed node's
        // previous and next.
        WeakHashMap weakHashMap = this.iterators;
        if (!weakHashMap.isEmpty()) {
            Iterator it = weakHashMap.keySet().iterator();
            while (it.hasNext()) {
                ((RemovalListener) it.next()).onNodeRemoved(findNode);
            }
        } Node node = findNode.previous;
        // Bypasses the node from its predecessor, or moves head forward when the node was first.
        if (node != null) {
            node.next = findNode.next;
        } else {
            this.head = findNode.next;
        } Node node2 = findNode.next;
        // Points the successor back past the node, or moves tail back when the node was last.
        if (node2 != null) {
            node2.previous = node;
        } else {
            this.tail = node;
        } findNode.next = null;
        findNode.previous = null;
        return findNode.value;
    }

    @Override
    public Iterator iterator() {
        AscendingIterator ascendingIterator = new AscendingIterator(this.head, this.tail);
        this.iterators.put(ascendingIterator, Boolean.FALSE);
        return ascendingIterator;
    }

    public int size() {
        return this.count;
    }

    @Override
    public String toString() {
        // Produces text such as [a=1, b=2]; the separator is added only when another entry
        // follows.
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        Iterator it = iterator();
        while (it.hasNext()) {
            sb.append(((Map.Entry) it.next()).toString());
            if (it.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
