package beldetia.formats;

import beldetia.marvin.io.MolExportModule;

/**
 * Finds the export module of a file format.
 */
public class MFileFormatUtil {
    /**
     * @param type the format: mrv, mol, sdf, smiles or xyz
     * @return its export module, or null for an unknown format
     */
    public static MolExportModule createExportModule(String type) {
        throw new UnsupportedOperationException("placeholder: Save molecules and save images (J13, J14)");
    }
}
