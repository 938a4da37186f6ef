package beldetia.marvin.swing;

import beldetia.marvin.util.CallbackIface;

import java.awt.Graphics2D;

/**
 * A vector graphics target of an image export.
 */
public class ExportGraphics {
    public Graphics2D getGraphics2D(CallbackIface exportModule) {
        throw new UnsupportedOperationException("placeholder: Save molecules and save images (J13, J14)");
    }
}
