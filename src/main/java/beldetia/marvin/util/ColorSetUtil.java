package beldetia.marvin.util;

import beldetia.struc.MDocument;

/**
 * Atom and bond set color helpers.
 */
public class ColorSetUtil {
    /** Copies the atom and bond set colors of one document to another. */
    public static void copySets(MDocument from, MDocument to) {
        for (int i = 0; i < MDocument.SET_COUNT; i++) {
            to.setAtomSetColorMode(i, from.getAtomSetColorMode(i));
            if (from.getAtomSetColorMode(i) == MDocument.SETCOLOR_SPECIFIED) {
                to.setAtomSetRGB(i, from.getAtomSetRGB(i));
            }
            to.setBondSetColorMode(i, from.getBondSetColorMode(i));
            if (from.getBondSetColorMode(i) == MDocument.SETCOLOR_SPECIFIED) {
                to.setBondSetRGB(i, from.getBondSetRGB(i));
            }
        }
    }
}
