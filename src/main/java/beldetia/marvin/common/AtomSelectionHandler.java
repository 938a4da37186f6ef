package beldetia.marvin.common;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.BitSet;

/**
 * The atoms selected in one cell, applied to its molecule.
 */
public class AtomSelectionHandler {
    /** The index that stands for every atom. */
    public static final int ALL = -2;

    private final BitSet selected = new BitSet();
    private final BitSet unselected = new BitSet();
    private Boolean all;

    /** Selects or unselects atom index (0-based), or every atom for {@link #ALL}. */
    public void selectAtom(int index, boolean select) {
        if (index == ALL) {
            all = select;
            selected.clear();
            unselected.clear();
        } else {
            selected.set(index, select);
            unselected.set(index, !select);
        }
    }

    /** Sets the selection flags of the molecule's atoms. */
    public void apply(Molecule mol) {
        MolAtom[] atoms = mol.getAtomArray();
        for (int i = 0; i < atoms.length; i++) {
            boolean s = atoms[i].isSelected();
            if (all != null) {
                s = all;
            }
            if (selected.get(i)) {
                s = true;
            } else if (unselected.get(i)) {
                s = false;
            }
            atoms[i].setSelected(s);
        }
    }
}
