package beldetia.util;

import beldetia.marvin.common.UserSettings;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;

import java.awt.Rectangle;
import java.util.Properties;

/**
 * Image export helpers for the EMF export.
 */
public class ImageExportUtil {
    /** The display settings and the image size as export parameters. */
    public static Properties mergeProperties(UserSettings us, MPropertyContainer gui, Rectangle size) {
        throw new UnsupportedOperationException("placeholder: Save molecules and save images (J13, J14)");
    }

    public static String createImageExporterParameter(Properties p, String format, MDocument doc) {
        throw new UnsupportedOperationException("placeholder: Save molecules and save images (J13, J14)");
    }

    /** Paints the MRV text into an EMF file; true if it was written. */
    public static boolean generateEMFToFile(String mrv, String settings, String path) {
        throw new UnsupportedOperationException("placeholder: Save molecules and save images (J13, J14)");
    }
}
