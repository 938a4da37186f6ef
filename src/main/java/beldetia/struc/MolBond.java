package beldetia.struc;

import java.io.Serializable;

/**
 * A bond between two atoms.
 */
public class MolBond implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int SINGLE = 1;
    public static final int DOUBLE = 2;
    public static final int TRIPLE = 3;
    public static final int AROMATIC = 4;

    /** Stereo flags of a single bond, as seen from its first atom. */
    public static final int UP = 1;
    public static final int DOWN = 6;

    private MolAtom atom1;
    private MolAtom atom2;
    private int type;
    private int stereo;
    private int setSeq;

    public MolBond(MolAtom a1, MolAtom a2, int type) {
        this.atom1 = a1;
        this.atom2 = a2;
        this.type = type;
    }

    public MolAtom getAtom1() {
        return atom1;
    }

    public MolAtom getAtom2() {
        return atom2;
    }

    /** Puts atom nu in the place of atom old. */
    public void replaceAtom(MolAtom old, MolAtom nu) {
        if (atom1 == old) {
            atom1 = nu;
        } else if (atom2 == old) {
            atom2 = nu;
        }
    }

    /** Exchanges the two atoms, so that a wedge starts at the other one. */
    public void swap() {
        MolAtom a = atom1;
        atom1 = atom2;
        atom2 = a;
    }

    public MolAtom getOther(MolAtom a) {
        return a == atom1 ? atom2 : atom1;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStereo() {
        return stereo;
    }

    public void setStereo(int stereo) {
        this.stereo = stereo;
    }

    public int getSetSeq() {
        return setSeq;
    }

    public void setSetSeq(int setSeq) {
        this.setSeq = setSeq;
    }

    public double getLength() {
        return atom1.getLocation().distance(atom2.getLocation());
    }
}
