/*
 * Checks that PackedIntArray returns every stored value after the bit width per element has grown,
 * reads 0 at an index never set, returns false from a set that leaves a value as it was and true
 * from one that changes it, and keeps the neighbouring slots intact.
 */
package beldetia.marvin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PackedIntArrayTest {
    @Test
    void keepsValuesAcrossWidthGrowth() {
        PackedIntArray a = new PackedIntArray();
        int[] v = {5, -7, 9, 11, 5, 300};
        for (int i = 0; i < v.length; i++) {
            assertTrue(a.set(i, v[i]));
        }
        // six distinct codes with zero: the bits per value grew from 1 to 3
        for (int i = 0; i < v.length; i++) {
            assertEquals(v[i], a.get(i));
        }
        assertEquals(0, a.get(100));
        assertFalse(a.set(2, 9));
        assertTrue(a.set(2, 0));
        assertEquals(0, a.get(2));
        assertEquals(11, a.get(3));
    }
}
