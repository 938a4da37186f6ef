/*
 * Checks that clear leaves a record empty with no lists, and that after a three-slot
 * StoredRecordArray switches to map storage, its entry iterator removes entry 0 while slot 2 keeps
 * the very same record.
 */
package beldetia.marvin.view;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The record buffers of the document storage. */
class StoredRecordTest {
    @Test
    void clearEmptiesARecordAndTheEntryIteratorRemovesFromAMap() {
        StoredRecord r = new StoredRecord(null);
        // The record is marked dirty and given a matrix and a list, so clear has something to
        // empty.
        r.markDirty();
        r.setIntMatrix1(new int[1][1]);
        r.setLists(new List[] {new ArrayList()});
        r.clear();
        assertTrue(r.isEmpty());
        assertNull(r.getLists());

        StoredRecordArray a = new StoredRecordArray(3);
        StoredRecord kept = new StoredRecord(null);
        a.set(0, new StoredRecord(null));
        a.set(2, kept);
        // Slot 1 is never set; after the switch the array reports map storage, which the iterator
        // then walks.
        a.switchStorage(true);
        assertTrue(a.isMapBacked());
        for (Iterator it = a.entryIterator(); it.hasNext();) {
            if (((StoredRecordArray.Entry) it.next()).index() == 0) {
                it.remove();
            }
        }
        assertNull(a.get(0));
        assertSame(kept, a.get(2));
    }
}
