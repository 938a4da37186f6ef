/*
 * Holds StoredRecord slots by integer index in one of two forms: a plain array, where every index
 * below the size exists, or a synchronized sorted map that keeps only non-null slots. Each method
 * checks which field is non-null and runs the matching branch, and switchStorage converts between
 * the two while keeping indices. The size field is the logical length in both modes, but map-mode
 * get, set, clear and move do not check it, so only setSize and switchStorage rely on it.
 */
package beldetia.marvin.view;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Indexed storage of records, backed either by an array or by a sorted map.
 */
class StoredRecordArray {
    private int size;
    private StoredRecord[] array;
    private Map map;
    
    public StoredRecordArray(int size) {
        this.array = new StoredRecord[size];
        this.map = null;
        this.size = size;
    }
    
    /**
     * In map mode an index with no entry returns null, as an empty array slot would; in array mode
     * an index outside 0..size-1 throws.
     */
    public StoredRecord get(int i) {
        if (array != null) return array[i];
        return (StoredRecord)map.get(new Integer(i));
    }
    
    public void set(int index, StoredRecord v) {
        if (array != null) {
            array[index] = v;
            return;
        }
        // Storing null removes the key, so the map never holds null values and an absent key
        // stands for an empty slot.
        if (v != null) map.put(new Integer(index), v);
        else map.remove(new Integer(index));
    }
    
    public void clear(int i, int n) {
        if (array != null) {
            // The upper end is clamped to the array, so i=8, n=5 on a 10-slot array clears only
            // slots 8 and 9; the map branch removes keys with no clamp.
            int high = i + n;
            if (high > array.length) high = array.length;
            for (int ii = i; ii < high; ii++) array[ii] = null;
            return;
        }
        int high = i + n;
        for (int ii = i; ii < high; ii++) map.remove(new Integer(ii));
    }
    
    public void move(int source, int dest, int n) {
        if (source == dest) return;
        if (array != null) {
            // System.arraycopy copies overlapping ranges as if through a temporary buffer, so
            // shifts within one array keep every record.
            System.arraycopy(array, source, array, dest, n);
            return;
        }
        int delta = dest - source;
        // Moving up walks the range from its top so no record is overwritten before it moves:
        // source=2, dest=4, n=3 moves 4 to 6, then 3 to 5, then 2 to 4; moving down walks from the
        // bottom for the same reason.
        if (dest > source) {
            for (int i=source+n-1; i>=source; i--) {
                Integer isrc = new Integer(i);
                Integer idst = new Integer(i+delta);
                StoredRecord v = (StoredRecord)map.get(isrc);
                if (v != null) {
                    map.remove(isrc);
                    map.put(idst,v);
                } else {
                    // An empty source slot empties its destination, matching arraycopy copying a
                    // null; each source key is removed, so source slots outside the destination
                    // range end up empty.
                    map.remove(isrc);
                    map.remove(idst);
                }
            }
        } else {
            int lim = source + n;
            for (int i=source; i<lim; i++) {
                Integer isrc = new Integer(i);
                Integer idst = new Integer(i+delta);
                StoredRecord v = (StoredRecord)map.get(isrc);
                if (v != null) {
                    map.remove(isrc);
                    map.put(idst,v);
                } else {
                    map.remove(isrc);
                    map.remove(idst);
                }
            }
        }
    }
    
    public void setSize(int newSize) {
        if (size == newSize) return;
        if (array != null) {
            // Copies only the first min(old, new) slots, so growing pads with nulls and shrinking
            // drops the tail; the map branch drops keys at or above newSize.
            int min = Math.min(size,newSize);
            StoredRecord[] newstored = new StoredRecord[newSize];
            System.arraycopy(array,0,newstored,0,min);
            array = newstored;
        } else {
            Iterator it = map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry)it.next();
                Integer k = (Integer)e.getKey();
                if (k.intValue() >= newSize) it.remove();
            }
        }
        size = newSize;
    }
    
    public int size() { return size; }
    
    public Iterator iterator() {
        if (array != null) {
            // Walks every slot, nulls included; remove clears the slot returned by the last next
            // and may run only once per next.
            return new Iterator() {
                private int index = 0;
                private boolean removed = false;
                
                public boolean hasNext() {
                    return index < array.length;
                }
                
                public StoredRecord nextRecord() {
                    removed = false;
                    return array[index++];
                }
                
                public void remove() {
                    if (removed) throw new IllegalStateException("StoredRecordArray iterator: remove() already called for index "+index);
                    else if (index < 1) throw new IllegalStateException("StoredRecordArray iterator: remove() called before any next()");
                    array[index-1] = null;
                    removed = true;
                }

                public Object next() {
                    return nextRecord();
                }
            };
        }
        // Map mode yields only stored records, in ascending index order from the sorted map, and
        // removes through the live values view.
        return new Iterator() {
            private Iterator it = map.values().iterator();
            
            public boolean hasNext() {
                return it.hasNext();
            }
            
            public StoredRecord nextRecord() {
                return (StoredRecord)it.next();
            }
            
            public void remove() {
                it.remove();
            }

            public Object next() {
                return nextRecord();
            }
        };
    }
    
    public Iterator entryIterator() {
        if (array != null) {
            return new Iterator() {
                private int index = 0;
                private boolean removed = false;
                
                public boolean hasNext() {
                    return index < array.length;
                }
                
                public Entry nextEntry() {
                    removed = false;
                    Entry ent = new Entry(index,array[index]);
                    index++;
                    return ent;
                }
                
                public void remove() {
                    if (removed) throw new IllegalStateException("StoredRecordArray entryIterator: remove() already called for index "+index);
                    else if (index < 1) throw new IllegalStateException("StoredRecordArray entryIterator: remove() called before any next()");
                    array[index-1] = null;
                    removed = true;
                }

                public Object next() {
                    return nextEntry();
                }
            };
        }
        return new Iterator() {
            // Iterates a HashSet copy of the entries, so order is not by index and the map may
            // change while iterating; remove drops the copied entry, then deletes the last
            // returned key from the map itself.
            private Iterator it = new HashSet(map.entrySet()).iterator();
            private Object key;
            
            public boolean hasNext() {
                return it.hasNext();
            }
            
            public Entry nextEntry() {
                Map.Entry e = (Map.Entry)it.next();
                key = e.getKey();
                return new Entry((Integer)e.getKey(),(StoredRecord)e.getValue());
            }
            
            public void remove() {
                it.remove();
                map.remove(key);
            }

            public Object next() {
                return nextEntry();
            }
        };
    }
    
    public boolean isMapBacked() { return map != null; }
    
    public void switchStorage(boolean toMap) {
        if (toMap == isMapBacked()) return;
        if (array != null) {
            TreeMap sm = new TreeMap();
            for (int i=0; i<array.length; i++) {
                StoredRecord v = array[i];
                if (v != null) sm.put(new Integer(i),v);
            }
            array = null;
            map = Collections.synchronizedSortedMap(sm);
            return;
        }
        // Back to an array of the logical size; every map key must be below size, otherwise this
        // throws ArrayIndexOutOfBoundsException.
        StoredRecord[] ar = new StoredRecord[size];
        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry)it.next();
            ar[((Integer)e.getKey()).intValue()] = (StoredRecord)e.getValue();
        }
        array = ar;
        map = null;
    }
    
    /**
     * Pairs an index with the record that was in that slot when the entry iterator produced it;
     * later changes to the store do not update it.
     */
    public class Entry {
        private int index;
        private StoredRecord value;
        
        private Entry(int index, StoredRecord value) {
            this.index = index;
            this.value = value;
        }
        
        public int index() {
            return index;
        }
        
        public StoredRecord value() {
            return value;
        }
    }
}
