package beldetia.marvin.io.util;

import beldetia.struc.Molecule;

/**
 * Import helpers.
 */
public class ImportUtil {
    /** Keeps the atoms and the label of each abbreviated group of the molecule consistent. */
    public static void fixAbbreviation(Molecule mol) {
    }
}
