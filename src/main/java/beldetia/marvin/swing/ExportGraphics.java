package beldetia.marvin.swing;

import beldetia.marvin.util.CallbackIface;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.freehep.graphicsio.AbstractVectorGraphicsIO;
import org.freehep.graphicsio.emf.EMFGraphics2D;
import org.freehep.graphicsio.svg.SVGGraphics2D;

/**
 * A vector graphics target of an image export: one SVG or EMF file (FreeHEP)
 * or one PDF page (OpenPDF) of the given size. {@link #getGraphics2D} starts
 * the file, {@link #close()} finishes it.
 */
public class ExportGraphics {
    private final File file;
    private final String format;
    private final Dimension size;
    private final AffineTransform transform;
    private Graphics2D graphics;
    private Document pdf;

    /**
     * @param format svg, emf or pdf
     * @param size the size of the image
     * @param transform applied to the graphics after the background is filled
     */
    public ExportGraphics(File file, String format, Dimension size, AffineTransform transform) {
        this.file = file;
        this.format = format;
        this.size = size;
        this.transform = transform;
    }

    /**
     * Starts the file and returns the graphics to paint into.
     * @param exportModule called back with "background" for the color filling
     *                     the image (null: transparent); may be null
     */
    public Graphics2D getGraphics2D(CallbackIface exportModule) {
        if (graphics != null) {
            return graphics;
        }
        try {
            if ("pdf".equals(format)) {
                pdf = new Document(new Rectangle(size.width, size.height), 0, 0, 0, 0);
                PdfWriter w = PdfWriter.getInstance(pdf, new FileOutputStream(file));
                pdf.open();
                graphics = w.getDirectContent().createGraphics(size.width, size.height);
            } else {
                AbstractVectorGraphicsIO g = "emf".equals(format)
                        ? new EMFGraphics2D(file, size) : new SVGGraphics2D(file, size);
                g.startExport();
                graphics = g;
            }
        } catch (IOException | DocumentException ex) {
            throw new UncheckedIOException(new IOException("Cannot write " + file + ": " + ex.getMessage(), ex));
        }
        Color bg = exportModule != null ? (Color) exportModule.callback("background", null) : null;
        if (bg != null) {
            graphics.setColor(bg);
            graphics.fillRect(0, 0, size.width, size.height);
        }
        if (transform != null) {
            graphics.transform(transform);
        }
        return graphics;
    }

    /** Finishes the file. */
    public void close() {
        if (graphics == null) {
            return;
        }
        if (graphics instanceof AbstractVectorGraphicsIO) {
            ((AbstractVectorGraphicsIO) graphics).endExport();
        } else {
            graphics.dispose();
            pdf.close();
        }
        graphics = null;
    }
}
