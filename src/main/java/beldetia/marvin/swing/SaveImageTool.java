package beldetia.marvin.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;

/**
 * Exports the image of a cell: the chosen file, format, size and options,
 * the images to paint into, and writing them.
 */
public class SaveImageTool {
    /**
     * The images (or vector graphics) to paint the frames into.
     * @return one per frame
     */
    public Object[] createInitialImages(Dimension size, Color bg, double scale, int frames) {
        throw new UnsupportedOperationException("placeholder: Save molecules and save images (J13, J14)");
    }

    public String getFormat() {
        throw new UnsupportedOperationException("placeholder: Save molecules and save images (J13, J14)");
    }

    public File getImageFile() {
        throw new UnsupportedOperationException("placeholder: Save molecules and save images (J13, J14)");
    }

    public Dimension getImageSize() {
        throw new UnsupportedOperationException("placeholder: Save molecules and save images (J13, J14)");
    }

    public boolean isTransparent() {
        throw new UnsupportedOperationException("placeholder: Save molecules and save images (J13, J14)");
    }

    public double getMagnification() {
        throw new UnsupportedOperationException("placeholder: Save molecules and save images (J13, J14)");
    }

    public Object getExportModule() {
        throw new UnsupportedOperationException("placeholder: Save molecules and save images (J13, J14)");
    }

    /** Writes the painted frames to the image file. */
    public void exportImage(Object[] images) {
        throw new UnsupportedOperationException("placeholder: Save molecules and save images (J13, J14)");
    }
}
