package beldetia.marvin.common.swing;

import beldetia.struc.Molecule;

/**
 * Provides the molecule that a sketcher edits, and takes the edited one back.
 */
public interface MoleculeProvider {
    Molecule getMolecule(int rec);

    void setMolecule(int rec, Molecule mol, boolean strucChanged);
}
