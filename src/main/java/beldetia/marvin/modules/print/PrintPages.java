/*
 * Lays out and paints the records of a view panel as printable pages, for the printer, the PDF
 * writer and the preview. The constructor fixes which records print and the grid on each page, and
 * reads the data field keys from the view handler's arguments. cells() loads each record's
 * document at the first call and prepares a painter that copies the view's transform and
 * background. getPageCount, print and writePdf all go through cells(). The page format used by
 * every print comes from a static field that is set after the printer dialog.
 */
package beldetia.marvin.modules.print;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.util.CancelPrintException;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The pages of a print: the molecules of the print mode (0 the selected
 * cell, 1 the visible cells, 2 all records) laid out in a grid as the view
 * shows them (a page holds the view's rows and columns; the cell mode one
 * molecule a page), each drawn by a painter with the panel's display options
 * and the record's data fields under it.
 */
class PrintPages implements Printable {
    private static final Font FIELD_FONT = new Font("SansSerif", Font.PLAIN, 9);
    /**
     * Shared by all instances and guarded by the class lock: it is set from the last printer
     * dialog and read by writePdf and the preview.
     */
    private static PageFormat pageFormat;

    private final ViewPanel panel;
    /**
     * Record indices to print, in order; null means every record in the storage.
     */
    private final int[] records;
    private final int rows;
    private final int cols;
    /**
     * Keys of the data fields drawn under each molecule, taken from the text after the first colon
     * of the view handler's name and arguments.
     */
    private final String[] fieldKeys;
    /**
     * One pair of document and painter per printed cell, in print order, built once by cells().
     */
    private List<Object[]> cells;

    /** @throws CancelPrintException if there is nothing to print */
    PrintPages(MolPanel molPanel, int mode) throws CancelPrintException {
        panel = (ViewPanel) molPanel;
        int count = panel.getMolCount();
        if (mode == 0) {
            int sel = panel.getVisibleSelectedCellIndex();
            // When nothing is selected, a panel holding a single molecule still prints that
            // molecule.
            if (sel < 0 && count == 1) {
                sel = 0;
            }
            if (sel < 0 || sel >= count) {
                throw new CancelPrintException("No molecule selected");
            }
            records = new int[] {sel};
            rows = cols = 1;
        } else {
            // Rows and columns are at least one, so rows * cols, which getPageCount divides by, is
            // never zero.
            rows = Math.max(1, panel.getVisibleRows());
            cols = Math.max(1, panel.getVisibleCols());
            if (mode == 1) {
                // The visible cells start at the absolute index of the first on-screen cell. n is
                // capped by the cell count and by the molecules left, and never drops below zero:
                // 10 cells starting at record 95 of 100 give 5 records.
                int first = panel.getAbsoluteCellIndex(0);
                int n = Math.max(0, Math.min(panel.getCellCount(), count - first));
                records = new int[n];
                for (int i = 0; i < n; i++) {
                    records[i] = first + i;
                }
            } else {
                records = null;
            }
        }
        String args = panel.getViewHandler().getNameAndArgs();
        // The keys are the text after the first colon. For example, "x: id, name " gives "id,
        // name", which is split at commas and their surrounding spaces into {"id", "name"}. With
        // no colon, or nothing after it, there are no fields.
        String keys = args.indexOf(':') < 0 ? "" : args.substring(args.indexOf(':') + 1).trim();
        fieldKeys = keys.isEmpty() ? new String[0] : keys.split("\\s*,\\s*");
    }

    /** The page format of the last print settings, or the default one. */
    static synchronized PageFormat getPageFormat() {
        if (pageFormat == null) {
            // Falls back to the default page when no printer dialog has set a format yet.
            pageFormat = PrinterJob.getPrinterJob().defaultPage();
        }
        return pageFormat;
    }

    static synchronized void setPageFormat(PageFormat pf) {
        pageFormat = pf;
    }

    /** Documents and painters of the cells, read (from the storage, if needed) at the first call. */
    private synchronized List<Object[]> cells() {
        if (cells != null) {
            return cells;
        }
        cells = new ArrayList<>();
        MDocStorage storage = panel.getViewHandler().getStorage();
        // In all-records mode the count is the storage size at the first cells() call, not at
        // construction.
        int n = records != null ? records.length : storage.getSize();
        for (int i = 0; i < n; i++) {
            int rec = records != null ? records[i] : i;
            MDocument doc;
            try {
                doc = storage.getMainDoc(rec);
            } catch (MDocStorage.RecordUnavailableException | IOException ex) {
                // An unreadable record is reported with its 1-based number and the loop stops, so
                // the print holds only the cells before that record.
                panel.getErrorDisplay().error("Cannot read record " + (rec + 1) + ": " + ex.getMessage(), ex);
                break;
            }
            MolPainter mp = null;
            // A null document still takes a cell; the cell stays empty apart from its border.
            if (doc != null) {
                mp = panel.createMolPainter(doc);
                MolPainter shown = panel.getPainter(rec);
                if (shown != null) {
                    // When the record has a painter on screen, copying its transform prints the
                    // molecule as it is oriented in the view.
                    mp.setRTransform(shown.getRTransform());
                }
                mp.setBackground(panel.getMolbg(panel.getCleanDim(), rec));
                mp.setBoundsFor(doc);
            }
            cells.add(new Object[] {doc, mp});
        }
        return cells;
    }

    int getPageCount() {
        int perPage = rows * cols;
        // Ceiling division: 7 cells in a 2x2 grid make (7 + 3) / 4 = 2 pages, and no cells make 0
        // pages.
        return (cells().size() + perPage - 1) / perPage;
    }

    public int print(Graphics g, PageFormat pf, int page) {
        // The printing system asks for pages until it gets NO_SUCH_PAGE, which is what ends a
        // printer job.
        if (page >= getPageCount()) {
            return NO_SUCH_PAGE;
        }
        // Draws on a copy shifted to the imageable area, so the caller's Graphics keeps its
        // translation.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.translate(pf.getImageableX(), pf.getImageableY());
        paintPage(g2, (int) pf.getImageableWidth(), (int) pf.getImageableHeight(), page);
        g2.dispose();
        return PAGE_EXISTS;
    }

    /** Paints a page into the area of the given size at the origin. */
    private void paintPage(Graphics2D g, int width, int height, int page) {
        List<Object[]> cs = cells();
        // Integer division: a width of 500 with 3 columns gives cells 166 wide, leaving 2 pixels
        // unused at the right.
        int cw = width / cols, ch = height / rows;
        int border = panel.getBorderWidth();
        for (int k = 0; k < rows * cols; k++) {
            // Cells fill the page row by row: k / cols is the row, k % cols is the column, and i
            // is the cell's index across all pages.
            int i = page * rows * cols + k;
            if (i >= cs.size()) {
                break;
            }
            Graphics2D cg = (Graphics2D) g.create(k % cols * cw, k / cols * ch, cw, ch);
            MDocument doc = (MDocument) cs.get(i)[0];
            MolPainter mp = (MolPainter) cs.get(i)[1];
            int fh = 0;
            if (doc != null) {
                String[] values = new String[fieldKeys.length];
                for (int f = 0; f < fieldKeys.length; f++) {
                    values[f] = doc.getProperties().getString(fieldKeys[f]);
                }
                // The fields are painted first to learn their height, so the molecule gets the
                // part of the cell above them.
                fh = paintFields(cg, values, cw, ch);
                // The molecule area is at least one pixel high even when the fields fill the whole
                // cell.
                Dimension d = new Dimension(cw, Math.max(1, ch - fh));
                // The painter's screen and scale are changed for this size, and the lock stops
                // another thread that paints the same painter from changing them in between.
                synchronized (mp) {
                    mp.setScreen(d);
                    mp.setScale(mp.maxScale(d));
                    // Clipped to the molecule area so the drawing cannot cover the fields.
                    Graphics2D mg = (Graphics2D) cg.create(0, 0, d.width, d.height);
                    mp.paintDocument(mg, doc, null);
                    mg.dispose();
                }
            }
            if (border > 0) {
                cg.setColor(panel.getBorderColor());
                cg.drawRect(0, 0, cw - 1, ch - 1);
            }
            cg.dispose();
        }
    }

    /** Paints the data fields at the bottom of the cell; returns their height. */
    private int paintFields(Graphics2D g, String[] values, int cw, int ch) {
        int h = 0;
        // Runs from the last field upwards. h grows by each line's font height, so each line
        // stacks above the previous one and the first field ends up on top.
        for (int f = values.length - 1; f >= 0; f--) {
            // The field's own font is used first, then the panel's general field font, then the
            // built-in 9-point font.
            Font font = panel.getFieldFont(fieldKeys[f]);
            if (font == null) {
                font = panel.getFieldFont(null);
            }
            g.setFont(font != null ? font : FIELD_FONT);
            FontMetrics fm = g.getFontMetrics();
            h += fm.getHeight();
            // A missing value still takes its line height, so the other lines keep their places.
            if (values[f] != null) {
                g.setColor(Color.black);
                // Centered horizontally. The line's top is h above the cell's bottom, so adding
                // the ascent puts the baseline inside that line.
                g.drawString(values[f], (cw - fm.stringWidth(values[f])) / 2, ch - h + fm.getAscent());
            }
        }
        return h;
    }

    /** Writes the pages into a PDF file in the page format of the print settings. */
    void writePdf(File file) throws IOException {
        PageFormat pf = getPageFormat();
        int n = getPageCount();
        // An empty print fails before the file is opened, so no file is created.
        if (n == 0) {
            throw new IOException("Nothing to print");
        }
        // The page size in points comes from the page format, with zero margins; print itself
        // moves the drawing to the imageable area.
        Document pdf = new Document(new Rectangle((float) pf.getWidth(), (float) pf.getHeight()), 0, 0, 0, 0);
        try (OutputStream out = new FileOutputStream(file)) {
            PdfWriter w = PdfWriter.getInstance(pdf, out);
            pdf.open();
            for (int i = 0; i < n; i++) {
                pdf.newPage();
                // Each page gets a new Graphics2D over the writer's direct content, disposed
                // before the next page starts.
                Graphics2D g = w.getDirectContent().createGraphics((float) pf.getWidth(), (float) pf.getHeight());
                print(g, pf, i);
                g.dispose();
            }
            // The document is closed inside the try, so the PDF is complete before the stream
            // closes.
            pdf.close();
        } catch (DocumentException ex) {
            // Wrapped so that callers handle a single exception type.
            throw new IOException(ex.getMessage(), ex);
        }
    }

    /** Paints a whole page (white paper) of the page format at the origin. */
    void paintPaper(Graphics2D g, PageFormat pf, int page) {
        // The whole sheet is filled white first, because print draws only the cells inside the
        // imageable area.
        g.setColor(Color.white);
        g.fillRect(0, 0, (int) pf.getWidth(), (int) pf.getHeight());
        print(g, pf, page);
    }
}
