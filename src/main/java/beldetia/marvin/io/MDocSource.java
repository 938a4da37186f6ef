package beldetia.marvin.io;

import beldetia.struc.MDocument;

import java.io.File;
import java.io.IOException;

/**
 * The records of a multi-record file, read on demand: records are counted in
 * the background and each is read when it is asked for.
 */
public class MDocSource {
    public MDocSource(File file, String format) throws IOException {
        throw new UnsupportedOperationException("placeholder: The cell grid: parameters, keys, fields, and large files read on demand (J2, J3)");
    }

    /** The number of records found so far (all of them once the end is reached). */
    public int getRecordCountMax() {
        throw new UnsupportedOperationException("placeholder: The cell grid: parameters, keys, fields, and large files read on demand (J2, J3)");
    }

    public boolean isEndReached() {
        throw new UnsupportedOperationException("placeholder: The cell grid: parameters, keys, fields, and large files read on demand (J2, J3)");
    }

    /** Finds up to n more records; returns the number found. */
    public int countMore(int n) throws IOException {
        throw new UnsupportedOperationException("placeholder: The cell grid: parameters, keys, fields, and large files read on demand (J2, J3)");
    }

    /** Reads record i, which must have been counted. */
    public MDocument readRecord(int i) throws IOException {
        throw new UnsupportedOperationException("placeholder: The cell grid: parameters, keys, fields, and large files read on demand (J2, J3)");
    }
}
