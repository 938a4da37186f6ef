package beldetia.formats;

import beldetia.marvin.io.MolExport;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.SdfExport;
import beldetia.marvin.io.SmilesExport;
import beldetia.marvin.io.XyzExport;
import beldetia.marvin.io.formats.cml.MrvExport;

import java.util.Locale;

/**
 * Finds the export module of a file format.
 */
public class MFileFormatUtil {
    /**
     * @param type the format: mrv, mol, sdf, smiles or xyz (in any case)
     * @return a new export module for it, or null for an unknown format
     */
    public static MolExportModule createExportModule(String type) {
        if (type == null) {
            return null;
        }
        switch (type.trim().toLowerCase(Locale.ROOT)) {
            case "mrv":
                return new MrvExport();
            case "mol":
                return new MolExport();
            case "sdf":
                return new SdfExport();
            case "smiles":
                return new SmilesExport();
            case "xyz":
                return new XyzExport();
            default:
                return null;
        }
    }
}
