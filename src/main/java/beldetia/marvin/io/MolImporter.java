package beldetia.marvin.io;

import beldetia.struc.Molecule;

import java.io.File;
import java.io.IOException;

/**
 * Reads molecules from text or files: MOL, SDF, SMILES, MRV and XYZ. Each
 * molecule read gets its own document, which keeps the input format and, for
 * SDF, the record's data fields.
 */
public class MolImporter {
    /**
     * Finds the format of molecule text.
     * @param text the text
     * @param nameHint a file name whose extension hints at the format, or null
     * @return mol, sdf, smiles, mrv or xyz; null if the text is no molecule
     */
    public static String detectFormat(String text, String nameHint) {
        throw new UnsupportedOperationException("placeholder: Open molecule files and see them in the cells (J1)");
    }

    /**
     * Reads every molecule of the text; the frames of a multi-frame XYZ text.
     * @param format the format, or null to detect it
     */
    public static Molecule[] importMols(String text, String format) throws IOException {
        throw new UnsupportedOperationException("placeholder: Open molecule files and see them in the cells (J1)");
    }

    /** Reads every molecule of a file. */
    public static Molecule[] readFile(File f, String format) throws IOException {
        throw new UnsupportedOperationException("placeholder: Open molecule files and see them in the cells (J1)");
    }
}
