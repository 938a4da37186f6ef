/*
 * Wraps one molecule as a property value whose text form is the molecule's name, or an empty
 * string when the molecule is null.
 */
package beldetia.struc.prop;

import beldetia.struc.Molecule;

/**
 * A property value that holds a molecule.
 */
public class MMoleculeProp {
    private final Molecule molecule;

    public MMoleculeProp(Molecule m) {
        molecule = m;
    }

    public Molecule getMolecule() {
        return molecule;
    }

    public String toString() {
        return molecule != null ? molecule.getName() : "";
    }
}
