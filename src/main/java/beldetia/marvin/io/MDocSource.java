package beldetia.marvin.io;

import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The records of a multi-record file, read on demand: records are counted in
 * the background and each is read when it is asked for. In an SDF file the
 * records are found by scanning for <code>$$$$</code> lines and only their
 * byte offsets are kept; a file of another format is read at once, and its
 * molecules are the records. Thread-safe.
 */
public class MDocSource {
    /** How many bytes of the file the format detection looks at. */
    private static final int DETECT_SIZE = 64 * 1024;

    private final File file;
    private final String format;
    /** SDF: start and end offsets of the records found so far. */
    private final List<long[]> records = Collections.synchronizedList(new ArrayList<long[]>());
    /** SDF: where the scan goes on, the start of the next record. */
    private volatile long scanPos;
    /** Other formats: the documents of the molecules. */
    private final List<MDocument> docs = new ArrayList<>();
    private volatile boolean endReached;
    /** A counting step holds this lock, not the object's, so reading the count or a record does not wait for it. */
    private final Object countLock = new Object();

    /**
     * @param file the file
     * @param format its format, or null to detect it from the content and the name
     * @throws IOException if the file cannot be read or is no molecule file
     */
    public MDocSource(File file, String format) throws IOException {
        this.file = file;
        String fmt = format != null ? MolImporter.normalizeFormat(format) : detect(file);
        if (fmt == null) {
            throw new IOException(format != null ? "Unknown molecule format \"" + format + "\""
                    : file.getName() + " is not a molecule file in a known format (MOL, SDF, SMILES, MRV or XYZ)");
        }
        this.format = fmt;
        if (!this.format.equals("sdf")) {
            for (Molecule m : MolImporter.readFile(file, this.format)) {
                docs.add(m.getDocument());
            }
            endReached = true;
        }
    }

    private static String detect(File file) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            byte[] b = new byte[(int) Math.min(raf.length(), DETECT_SIZE)];
            raf.readFully(b);
            String head = new String(b, StandardCharsets.UTF_8);
            if (b.length < raf.length()) {
                int nl = head.lastIndexOf('\n');
                head = nl > 0 ? head.substring(0, nl + 1) : head;
            }
            return MolImporter.detectFormat(head, file.getName());
        }
    }

    /** The number of records found so far (all of them once the end is reached). */
    public synchronized int getRecordCountMax() {
        return format.equals("sdf") ? records.size() : docs.size();
    }

    public synchronized boolean isEndReached() {
        return endReached;
    }

    /** The part of the file scanned for records so far, from 0 to 1. */
    public synchronized double getScannedFraction() {
        long len = file.length();
        return endReached || len == 0 ? 1 : (double) scanPos / len;
    }

    /** Finds up to n more records; returns the number found. */
    public int countMore(int n) throws IOException {
        synchronized (countLock) {
            return scanMore(n);
        }
    }

    private int scanMore(int n) throws IOException {
        if (endReached || n <= 0) {
            return 0;
        }
        int before = records.size();
        try (FileInputStream fin = new FileInputStream(file)) {
            fin.getChannel().position(scanPos);
            InputStream in = new BufferedInputStream(fin, 64 * 1024);
            Scan sc = new Scan(scanPos);
            while (records.size() - before < n) {
                int c = in.read();
                if (c < 0) {
                    sc.endLine(records);
                    sc.endRecord(records);
                    endReached = true;
                    break;
                }
                sc.pos++;
                if (c == '\r') {
                    in.mark(1);
                    if (in.read() == '\n') {
                        sc.pos++;
                    } else {
                        in.reset();
                    }
                    sc.endLine(records);
                } else if (c == '\n') {
                    sc.endLine(records);
                } else if (c > ' ') {
                    sc.nonBlank++;
                    sc.dollars &= c == '$';
                }
            }
            scanPos = sc.start;
        }
        return records.size() - before;
    }

    /** Reads record i, which must have been counted. */
    public synchronized MDocument readRecord(int i) throws IOException {
        if (i < 0 || i >= getRecordCountMax()) {
            throw new IOException("Record " + (i + 1) + " of " + file.getName() + " has not been counted yet");
        }
        if (!format.equals("sdf")) {
            return docs.get(i);
        }
        long[] r = records.get(i);
        byte[] b = new byte[(int) (r[1] - r[0])];
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(r[0]);
            raf.readFully(b);
        }
        Molecule m;
        try {
            m = MdlImport.readRecord(new String(b, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IOException(file.getName() + ", record " + (i + 1) + ": " + e.getMessage(), e);
        }
        if (m == null) {
            throw new IOException(file.getName() + ", record " + (i + 1) + " is empty");
        }
        return m.getDocument();
    }

    /** The state of a scan for the "$$$$" lines that end SDF records. */
    private static final class Scan {
        /** The offset of the next byte. */
        long pos;
        /** The start of the record being scanned. */
        long start;
        /** Whether the record has a non-blank line. */
        boolean content;
        /** The number of non-blank characters of the line, and whether they are all '$'. */
        int nonBlank;
        boolean dollars = true;

        Scan(long pos) {
            this.pos = pos;
            start = pos;
        }

        /** At the end of a line (just after its terminator): a "$$$$" line ends the record. */
        void endLine(List<long[]> records) {
            if (nonBlank == 4 && dollars) {
                endRecord(records);
            } else if (nonBlank > 0) {
                content = true;
            }
            nonBlank = 0;
            dollars = true;
        }

        /** Adds the record from start to pos unless it is blank, and starts the next one. */
        void endRecord(List<long[]> records) {
            if (content) {
                records.add(new long[] {start, pos});
            }
            start = pos;
            content = false;
        }
    }
}
