package beldetia.marvin.util;

import java.util.BitSet;
import java.util.Map;
import java.util.TreeMap;

/**
 * An int array that stores each distinct value as a code packed into a bit set,
 * using only as many bits per element as the number of distinct values needs.
 */
public class PackedIntArray {
    /** Map Integer values to codes */
    private Map valueToCode;

    /** Map codes to Integer values */
    private Map codeToValue;

    /** Encoding bits per value */
    private int bitsPerValue;

    /** Logical array length */
    private int length;

    /** The bits */
    private BitSet bits;

    /**
     * Creates an empty array.
     */
    public PackedIntArray() {
        Integer zero = new Integer(0);
        valueToCode = new TreeMap();
        valueToCode.put(zero, zero);

        codeToValue = new TreeMap();
        codeToValue.put(zero, zero);

        bitsPerValue = 0;
        bits = null;
    }

    /**
     * Get a value.
     *
     * @param argi index
     * @return value
     */
    public int get(int argi) {
        if (argi >= length) return 0;

        int code = 0,
            bitpos = argi * bitsPerValue;

        for (int i = 0; i < bitsPerValue; i ++) {
            if (bits.get(bitpos + i)) code |= 1 << i;
        }

        return ((Integer) codeToValue.get(new Integer(code))).intValue();
    }

    /**
     * Set a value.
     *
     * @param argi index
     * @param argv value
     * @return true if there was any change in array state
     */
    public boolean set(int argi, int argv) {
        Integer value = new Integer(argv),
                _code = (Integer) valueToCode.get(value);

        int code = (_code != null)? _code.intValue(): -1;
        if (code == 0) {
            boolean change = false;
            if (argi < length) {
                int bitpos = argi * bitsPerValue;
                for (int n = 0; n < bitsPerValue; n ++) {
                    if (bits.get(bitpos + n)) {
                        bits.set(bitpos + n, false);
                        change = true;
                    }
                }
            }
            return change;
        }

        if (code < 0) {
            valueToCode.put(value, code = valueToCode.size());
            codeToValue.put(code, value);

            if (bitsPerValue == 0) { // initialize
                bitsPerValue = 1;
                bits = new BitSet(length = (argi + 1));
            }
            else if (code >= (1 << bitsPerValue)) { // expand words
                int oldbitpos,
                    newbitpos = length * (bitsPerValue + 1);
                
                for (int i = length - 1; i >= 0; i --) {
                    oldbitpos = i * bitsPerValue;
                    newbitpos -= bitsPerValue + 1;

                    bits.set(newbitpos + bitsPerValue, false); // clear expanded part
                    for (int j = bitsPerValue - 1; j >= 0; j --) {
                        boolean b = bits.get(oldbitpos + j);
                        bits.set(newbitpos + j, b);
                    }
                }
                bitsPerValue ++;
            }
        }

        if (argi >= length) length = argi + 1;

        int bitpos = argi * bitsPerValue;
        boolean changed = false;
        for (int i = 0; i < bitsPerValue; i ++) {
            boolean bitval = bits.get(bitpos + i),
                    newBit = (code & (1 << i)) != 0;
            if (bitval != newBit) {
                bits.set(bitpos + i, newBit);
                changed = true;
            }
        }

        return changed;
    }
}
