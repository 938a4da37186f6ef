package beldetia.marvin.view;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.io.MDocSource;
import beldetia.struc.MDocument;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MMoleculeProp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The records of a view, each a document, kept in a {@link StoredRecordArray}.
 * Records come from the documents set into them or, on demand, from a
 * {@link MDocSource}. Listeners are told when the number of records changes.
 */
public class MDocStorage {
    /** Record states: read (cached). */
    private static final int READ = 1;

    /** The progress of counting records is shown as the part of the file scanned, in these steps. */
    private static final int PROGRESS_STEPS = 1000;

    private final StoredRecordArray records;
    private MDocSource docSource;
    private int offset = 0;
    private Listener[] listeners = new Listener[0];
    private final FieldAccessor fieldAccessor = new FieldAccessor();

    /** Told of changes of the number of records. */
    public interface Listener {
        void storageSizeChanged(int newSize, int oldSize);

        void storageSizeFinalized(int size);
    }

    /** Thrown when a record cannot be had (it is beyond the end of the source). */
    public static class RecordUnavailableException extends Exception {
        private static final long serialVersionUID = 1L;

        public RecordUnavailableException(String message) {
            super(message);
        }
    }

    public MDocStorage(int size) {
        records = new StoredRecordArray(size);
    }

    public synchronized int getSize() {
        return records.size();
    }

    /** Sets the number of records, dropping or adding empty ones. */
    public void setSize(int n) {
        int old;
        synchronized (this) {
            old = records.size();
            records.setSize(n);
        }
        if (old != n) {
            for (Listener l : listeners) {
                l.storageSizeChanged(n, old);
            }
        }
    }

    /** The index of the first record of the source that the storage holds. */
    public int getOffset() {
        return offset;
    }

    public MDocSource getDocSource() {
        return docSource;
    }

    /** Reads the records from the source from now on; the storage is emptied. */
    public void setDocSource(MDocSource src) {
        synchronized (this) {
            docSource = src;
            records.clear(0, records.size());
        }
        setSize(src != null ? src.getRecordCountMax() : 0);
    }

    public Listener[] getListeners() {
        return listeners.clone();
    }

    public void setListeners(Listener[] ls) {
        listeners = ls != null ? ls.clone() : new Listener[0];
    }

    public void addListener(Listener l) {
        Listener[] ls = new Listener[listeners.length + 1];
        System.arraycopy(listeners, 0, ls, 0, listeners.length);
        ls[listeners.length] = l;
        listeners = ls;
    }

    public void removeListener(Listener l) {
        List<Listener> ls = new ArrayList<>(java.util.Arrays.asList(listeners));
        ls.remove(l);
        listeners = ls.toArray(new Listener[0]);
    }

    /** Empties every record. */
    public synchronized void fillWithNulls() {
        for (int i = 0; i < records.size(); i++) {
            records.set(i, null);
        }
    }

    /** Sets the main document of a record; the record grows the storage if needed. */
    public void setMainDoc(int i, MDocument doc) {
        if (i >= getSize()) {
            setSize(i + 1);
        }
        synchronized (this) {
            StoredRecord r = records.get(i);
            if (r == null) {
                r = new StoredRecord(doc);
                records.set(i, r);
            }
            r.setDocument(doc);
            r.setState(READ);
            applyPendingSets(r); // the selection and set parameters given before the record was read
        }
    }

    /**
     * The document of a record if it is read already, or null.
     * @param key the field holding the document, or null for the main document
     */
    public synchronized MDocument getCachedDoc(int i, String key) {
        if (i < 0 || i >= records.size()) {
            return null;
        }
        StoredRecord r = records.get(i);
        if (r == null || r.getState() != READ) {
            return null;
        }
        return key == null ? r.getDocument() : fieldDocument(r.getDocument(), key);
    }

    private static MDocument fieldDocument(MDocument doc, String key) {
        if (doc == null) {
            return null;
        }
        Object v = doc.getProperties().get(key);
        if (v instanceof MMoleculeProp) {
            Molecule m = ((MMoleculeProp) v).getMolecule();
            return m != null ? m.getDocument() : null;
        }
        return null;
    }

    /** The indices of the records read already. */
    public synchronized int[] getCachedDocIndices() {
        List<Integer> l = new ArrayList<>();
        for (int i = 0; i < records.size(); i++) {
            StoredRecord r = records.get(i);
            if (r != null && r.getState() == READ) {
                l.add(i);
            }
        }
        int[] a = new int[l.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = l.get(i);
        }
        return a;
    }

    /** The main document of a record, read from the source if it is not read yet. */
    public MDocument getMainDoc(int i) throws RecordUnavailableException, IOException {
        return getDoc(i, null);
    }

    /** The document of a record's field (null key: the main document), read if needed. */
    public MDocument getDoc(int i, String key) throws RecordUnavailableException, IOException {
        synchronized (this) {
            if (i < 0 || i >= records.size()) {
                throw new RecordUnavailableException("No record " + i);
            }
            StoredRecord r = records.get(i);
            if (r != null && r.getState() == READ) {
                return key == null ? r.getDocument() : fieldDocument(r.getDocument(), key);
            }
        }
        if (docSource == null) {
            return null;
        }
        MDocument doc = docSource.readRecord(i + offset);
        synchronized (this) {
            StoredRecord r = records.get(i);
            if (r == null || r.getState() != READ) {
                records.set(i, r = new StoredRecord(doc));
                r.setState(READ);
            }
            return key == null ? r.getDocument() : fieldDocument(r.getDocument(), key);
        }
    }

    /**
     * Counts the records of the source, step records at a time, growing the
     * storage as they are found, until the end or the end record or until
     * the monitor is cancelled.
     */
    public void countRecords(MProgressMonitor pm, int step, Runnable updater, int endRecord) throws IOException {
        MDocSource src = docSource;
        if (src == null) {
            return;
        }
        if (pm != null) {
            pm.initProgressMonitor(null, 0, PROGRESS_STEPS);
        }
        while (!src.isEndReached() && src.getRecordCountMax() < endRecord) {
            if (pm != null && pm.isCanceled()) {
                return;
            }
            src.countMore(step);
            setSize(src.getRecordCountMax() - offset);
            if (pm != null) {
                pm.setProgressValue((int) (PROGRESS_STEPS * src.getScannedFraction()));
            }
            if (updater != null) {
                updater.run();
            }
        }
        int size = getSize();
        for (Listener l : listeners) {
            l.storageSizeFinalized(size);
        }
    }

    /** Marks a record as edited, so that it is kept. */
    public synchronized void setFixed(int i) {
        if (i >= 0 && i < records.size() && records.get(i) != null) {
            records.get(i).markDirty();
        }
    }

    public FieldAccessor getFieldAccessor() {
        return fieldAccessor;
    }

    /** Reads and writes the data fields of the records. */
    public class FieldAccessor {
        /** Sets a field of a record's main document. */
        public void setField(int rec, Molecule molOld, String key, Object value) {
            MDocument doc = getCachedDoc(rec, null);
            if (doc != null) {
                doc.getProperties().set(key, value);
            }
        }

        /** The text of a field of a record, or null. */
        public String getField(int rec, String key) {
            MDocument doc = getCachedDoc(rec, null);
            return doc != null ? doc.getProperties().getString(key) : null;
        }
    }

    //----OPERATIONS ON THE MOLECULES----

    /** The index of the selection among a record's pending atom sets. */
    private static final int SELECTION = MDocument.SET_COUNT;

    /**
     * Selects atoms of a record's molecule.
     * @param atoms 1-based atom numbers, comma separated
     */
    public void setSelectedAtoms(int rec, String key, String atoms) {
        putSet(rec, key, SELECTION, parseNumbers(atoms, ","), true);
    }

    /**
     * Puts atoms of a record's molecule into an atom set.
     * @param atoms 1-based atom numbers, comma separated
     */
    public void setAtomSetSeq(int rec, String key, String atoms, int set) {
        putSet(rec, key, set, parseNumbers(atoms, ","), true);
    }

    /**
     * Puts bonds of a record's molecule into a bond set.
     * @param bonds atom number pairs "a-b", comma separated
     */
    public void setBondSetSeq(int rec, String key, String bonds, int set) {
        putSet(rec, key, set, parseNumbers(bonds, "[,-]"), false);
    }

    private static int[] parseNumbers(String s, String separators) {
        String[] w = s.trim().split("\\s*" + separators + "\\s*");
        int[] a = new int[w.length];
        for (int i = 0; i < w.length; i++) {
            a[i] = Integer.parseInt(w[i]);
        }
        return a;
    }

    /**
     * Applies an atom set (or the selection) or a bond set to the record's
     * document; a record not read yet keeps it until its document is set.
     */
    private void putSet(int rec, String key, int set, int[] nums, boolean atoms) {
        MDocument doc = getCachedDoc(rec, key);
        if (doc != null) {
            applySet(doc, set, nums, atoms);
            return;
        }
        synchronized (this) {
            if (key != null || rec < 0 || rec >= records.size()) {
                return;
            }
            StoredRecord r = records.get(rec);
            if (r == null) {
                records.set(rec, r = new StoredRecord(null));
            }
            int[][] m = atoms ? r.getIntMatrix1() : r.getIntMatrix2();
            if (m == null) {
                m = new int[SELECTION + 1][];
                if (atoms) {
                    r.setIntMatrix1(m);
                } else {
                    r.setIntMatrix2(m);
                }
            }
            m[set] = nums;
        }
    }

    /** Applies the sets a record keeps to its new document, once. */
    private static void applyPendingSets(StoredRecord r) {
        MDocument doc = r.getDocument();
        int[][] am = r.getIntMatrix1(), bm = r.getIntMatrix2();
        if (doc == null || (am == null && bm == null)) {
            return;
        }
        for (int set = 0; set <= SELECTION; set++) {
            if (am != null && am[set] != null) {
                applySet(doc, set, am[set], true);
            }
            if (bm != null && bm[set] != null) {
                applySet(doc, set, bm[set], false);
            }
        }
        r.setIntMatrix1(null);
        r.setIntMatrix2(null);
    }

    private static void applySet(MDocument doc, int set, int[] nums, boolean atoms) {
        for (Molecule m : doc.getPrimaryMolecules()) {
            int n = m.getAtomCount();
            for (int i = 0; i < nums.length; i += atoms ? 1 : 2) {
                int a = nums[i] - 1;
                if (a < 0 || a >= n) {
                    continue;
                }
                if (!atoms) {
                    int b = nums[i + 1] - 1;
                    MolBond bond = b >= 0 && b < n ? m.getBondTo(m.getAtom(a), m.getAtom(b)) : null;
                    if (bond != null) {
                        bond.setSetSeq(set);
                    }
                } else if (set == SELECTION) {
                    m.getAtom(a).setSelected(true);
                } else {
                    m.getAtom(a).setSetSeq(set);
                }
            }
        }
    }

    /** An operation on a molecule. */
    private interface MolOp {
        /** @return whether the molecule changed */
        boolean apply(Molecule m) throws Exception;
    }

    /**
     * Applies an operation to the molecule of a record and marks the record
     * edited if it changed.
     * @param key the field holding the molecule, or null for the main one
     * @param rerr its element 0 gets the failure message, if it has none yet
     * @return whether the molecule changed
     */
    private boolean apply(int rec, String key, MolOp op, String what, String[] rerr) {
        try {
            MDocument doc = getDoc(rec, key);
            if (doc == null || doc.getPrimaryMolecule() == null || !op.apply(doc.getPrimaryMolecule())) {
                return false;
            }
            setFixed(rec);
            return true;
        } catch (Exception e) {
            if (rerr[0] == null) {
                String msg = e.getMessage() != null ? e.getMessage() : e.toString();
                rerr[0] = "Cannot " + what + (getSize() > 1 ? " record " + (rec + 1) : "") + ": " + msg;
            }
            return false;
        }
    }

    /** Applies an operation to every record, until the monitor is canceled. */
    private boolean applyAll(MolOp op, String what, MProgressMonitor pm, String[] rerr) {
        boolean changed = false;
        for (int i = 0; i < getSize() && (pm == null || !pm.isCanceled()); i++) {
            changed |= apply(i, null, op, what, rerr);
        }
        return changed;
    }

    /**
     * Cleans a record's molecule in 2D or 3D (see {@link StructureOps#clean}).
     * @param pm shows the progress and can cancel the clean, or null
     * @return whether the molecule got new coordinates
     */
    public boolean clean(int rec, String key, int dim, String opts, MProgressMonitor pm, String[] rerr) {
        return apply(rec, key, new MolOp() {
            public boolean apply(Molecule m) throws Exception {
                return StructureOps.clean(m, dim, opts, pm);
            }
        }, "clean", rerr);
    }

    /** Cleans the molecule of every record. */
    public boolean cleanAll(int dim, String opts, MProgressMonitor pm, String[] rerr) {
        return applyAll(new MolOp() {
            public boolean apply(Molecule m) throws Exception {
                return StructureOps.clean(m, dim, opts, pm);
            }
        }, "clean", pm, rerr);
    }

    /**
     * Aromatizes or dearomatizes a record's molecule.
     * @param method the aromaticity model: 1 Daylight, 2 CDK, 3 pi bonds only
     */
    public boolean aromatize(int rec, String key, boolean aromatize, int method, String[] rerr) {
        return apply(rec, key, new MolOp() {
            public boolean apply(Molecule m) throws Exception {
                return StructureOps.aromatize(m, aromatize, method);
            }
        }, aromatize ? "aromatize" : "dearomatize", rerr);
    }

    public boolean aromatizeAll(boolean aromatize, int method, String[] rerr) {
        return applyAll(new MolOp() {
            public boolean apply(Molecule m) throws Exception {
                return StructureOps.aromatize(m, aromatize, method);
            }
        }, aromatize ? "aromatize" : "dearomatize", null, rerr);
    }

    /** Adds (add true) or removes explicit hydrogens of a record's molecule. */
    public boolean hydrogenize(int rec, String key, boolean add, String[] rerr) {
        return apply(rec, key, new MolOp() {
            public boolean apply(Molecule m) throws Exception {
                return StructureOps.hydrogenize(m, add);
            }
        }, "change hydrogens of", rerr);
    }

    public boolean hydrogenizeAll(boolean add, String[] rerr) {
        return applyAll(new MolOp() {
            public boolean apply(Molecule m) throws Exception {
                return StructureOps.hydrogenize(m, add);
            }
        }, "change hydrogens of", null, rerr);
    }

    /**
     * Shows the abbreviated groups of a record's molecule as their labels
     * (contract true) or as their atoms.
     * @return whether the molecule has abbreviated groups
     */
    public boolean contractOrExpandSgroups(int rec, String key, boolean contract) {
        return apply(rec, key, new MolOp() {
            public boolean apply(Molecule m) throws Exception {
                return StructureOps.contractOrExpand(m, contract);
            }
        }, "contract or expand groups", new String[1]);
    }

    public boolean contractOrExpandSgroupsAll(boolean contract) {
        return applyAll(new MolOp() {
            public boolean apply(Molecule m) throws Exception {
                return StructureOps.contractOrExpand(m, contract);
            }
        }, "contract or expand groups", null, new String[1]);
    }
}
