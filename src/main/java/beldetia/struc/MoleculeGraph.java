/*
 * Keeps a graph's atoms and bonds in two insertion-ordered lists, so an atom's index is its list
 * position. Adding an atom makes this graph its parent, while bonds are stored as given, without
 * checking that their atoms belong here. Bond lookups scan the whole bond list and compare atoms
 * by identity. The lists are protected, and subclasses and other classes of the package (Molecule,
 * Sgroup) edit them directly.
 */
package beldetia.struc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Atoms and bonds of a molecule, with its dimension (0, 2 or 3).
 */
public class MoleculeGraph implements Serializable {
    private static final long serialVersionUID = 1L;

    protected final List<MolAtom> atoms = new ArrayList<>();
    protected final List<MolBond> bonds = new ArrayList<>();
    /**
     * Starts at 2, and setDim stores any value unchecked.
     */
    private int dim = 2;
    /**
     * Transient, so it is null after deserialization; getLock recreates it on first use.
     */
    private transient Object lock = new Object();
    private MDocument document;

    public void add(MolAtom a) {
        a.parent = this;
        atoms.add(a);
    }

    public void add(MolBond b) {
        // Neither duplicates nor bonds whose atoms are outside this graph are rejected.
        bonds.add(b);
    }

    public void removeAtom(MolAtom a) {
        // Incident bonds go first so that no bond is left pointing at the removed atom; getBondsOf
        // returns a separate array, so removing from the list during this loop is allowed.
        for (MolBond b : getBondsOf(a)) {
            bonds.remove(b);
        }
        atoms.remove(a);
        a.parent = null;
    }

    public void removeBond(MolBond b) {
        bonds.remove(b);
    }

    public void removeAllBonds() {
        bonds.clear();
    }

    public int getAtomCount() {
        return atoms.size();
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolAtom getAtom(int i) {
        return atoms.get(i);
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    /**
     * MolAtom does not override equals, so this is an identity search; -1 if the atom is not here.
     */
    public int indexOf(MolAtom a) {
        return atoms.indexOf(a);
    }

    public MolAtom[] getAtomArray() {
        return atoms.toArray(new MolAtom[0]);
    }

    public MolBond[] getBondArray() {
        return bonds.toArray(new MolBond[0]);
    }

    public MolBond[] getBondsOf(MolAtom a) {
        List<MolBond> l = new ArrayList<>();
        for (MolBond b : bonds) {
            // A bond is collected once even if both its ends are the same atom.
            if (b.getAtom1() == a || b.getAtom2() == a) {
                l.add(b);
            }
        }
        return l.toArray(new MolBond[0]);
    }

    public MolBond getBondTo(MolAtom a1, MolAtom a2) {
        for (MolBond b : bonds) {
            // Argument order does not matter; with duplicate bonds the first in the list wins, and
            // null means the atoms are not bonded.
            if ((b.getAtom1() == a1 && b.getAtom2() == a2) || (b.getAtom1() == a2 && b.getAtom2() == a1)) {
                return b;
            }
        }
        return null;
    }

    public int getDim() {
        return dim;
    }

    public void setDim(int dim) {
        this.dim = dim;
    }

    public Object getLock() {
        if (lock == null) {
            lock = new Object();
        }
        return lock;
    }

    public MDocument getDocument() {
        return document;
    }

    public void setDocument(MDocument document) {
        this.document = document;
    }

    public boolean isEmpty() {
        return atoms.isEmpty();
    }

    /** Copies the atoms and bonds of this graph into g. */
    protected void copyGraphTo(MoleculeGraph g) {
        g.dim = dim;
        // Keyed by the original atoms; since MolAtom keeps Object's equals and hashCode, the
        // lookup is by identity, and a bond to an atom outside this graph gets a null end in the
        // copy.
        java.util.Map<MolAtom, MolAtom> map = new java.util.HashMap<>();
        for (MolAtom a : atoms) {
            MolAtom c = a.cloneAtom();
            map.put(a, c);
            g.add(c);
        }
        for (MolBond b : bonds) {
            MolBond c = new MolBond(map.get(b.getAtom1()), map.get(b.getAtom2()), b.getType());
            c.setStereo(b.getStereo());
            c.setSetSeq(b.getSetSeq());
            g.add(c);
        }
    }

    /** The center of the bounding box of the atoms. */
    public DPoint3 calcCenter() {
        // An empty graph yields the origin, not the extreme values below.
        if (atoms.isEmpty()) {
            return new DPoint3();
        }
        double[] min = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
        // The negated maximum is needed because Double.MIN_VALUE is the smallest positive double,
        // not the most negative one.
        double[] max = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (MolAtom a : atoms) {
            double[] p = {a.getX(), a.getY(), a.getZ()};
            for (int i = 0; i < 3; i++) {
                min[i] = Math.min(min[i], p[i]);
                max[i] = Math.max(max[i], p[i]);
            }
        }
        // For atoms at (0, 0, 0) and (2, 4, 0) the box runs from (0, 0, 0) to (2, 4, 0) and the
        // center is (1, 2, 0).
        return new DPoint3((min[0] + max[0]) / 2, (min[1] + max[1]) / 2, (min[2] + max[2]) / 2);
    }
}
