/*
 * Checks LinkedEntryMap's insertion-ordered entries. putIfAbsent keeps the first value for a key.
 * Plain and descending iterators walk the entries in order and return null past the end instead of
 * throwing. Entries removed during iteration are skipped, and only the append-aware iterator
 * reaches entries added after it was made.
 */
package app.collections;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class LinkedEntryMapTest {
    /**
     * Drains the iterator and collects each entry's key, leaving the iterator exhausted.
     */
    private static List<Object> keys(Iterator it) {
        List<Object> keys = new ArrayList<>();
        while (it.hasNext()) {
            keys.add(((Map.Entry) it.next()).getKey());
        }
        return keys;
    }

    private static LinkedEntryMap mapOf(String... keys) {
        LinkedEntryMap map = new LinkedEntryMap();
        for (String key : keys) {
            map.putIfAbsent(key, key.toUpperCase());
        }
        return map;
    }

    @Test
    public void keepsInsertionOrderAndIgnoresDuplicateKeys() {
        LinkedEntryMap map = mapOf("a", "b", "c");
        // A duplicate key returns non-null and leaves both the size and the order unchanged.
        assertNotNull(map.putIfAbsent("b", "other"));
        assertEquals(3, map.size());
        assertEquals(List.of("a", "b", "c"), keys(map.iterator()));
        assertEquals(List.of("c", "b", "a"), keys(map.descendingIterator()));
        assertEquals("a", map.first().getKey());
        assertEquals("c", map.last().getKey());
    }

    @Test
    public void iteratorsReturnNullPastTheEnd() {
        LinkedEntryMap map = mapOf("a", "b");
        Iterator ascending = map.iterator();
        keys(ascending);
        // Past the end, next() returns null instead of throwing NoSuchElementException.
        assertNull(ascending.next());
        Iterator descending = map.descendingIterator();
        keys(descending);
        assertNull(descending.next());
    }

    @Test
    public void removalWhileIteratingSkipsTheRemovedEntry() {
        LinkedEntryMap map = mapOf("a", "b", "c", "d");
        Iterator it = map.iterator();
        assertEquals("a", ((Map.Entry) it.next()).getKey());
        map.remove("b");
        map.remove("d");
        // The iterator stands after "a". With "b" and "d" removed, only "c" is left for it.
        assertEquals(List.of("c"), keys(it));
    }

    @Test
    public void onlyTheAppendAwareIteratorSeesLaterEntries() {
        LinkedEntryMap map = mapOf("a");
        Iterator plain = map.iterator();
        Iterator aware = map.appendAwareIterator();
        map.putIfAbsent("b", "B");
        assertEquals(List.of("a"), keys(plain));
        // The plain iterator stops at the entries that existed when it was made.
        assertEquals(List.of("a", "b"), keys(aware));
    }
}
