/*
 * Checks that a viewer panel can save its records to structure files, render one cell to PNG and
 * SVG images, and print to PDF. Each test first calls open, which writes a SMILES file into the
 * JUnit temporary directory, builds a ViewPanel in a visible frame on the Swing event thread and
 * polls until the records have loaded. The results are checked by reading the written files back
 * with MolImporter, ImageIO or PdfReader. close disposes the frame after each test.
 */
package beldetia.marvin.view.swing;

import static beldetia.marvin.view.swing.ViewPanelEditTest.edt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.io.MolImporter;
import beldetia.marvin.modules.print.Print2Pdf;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.marvin.util.CancelPrintException;
import beldetia.struc.Molecule;

import com.lowagie.text.pdf.PdfReader;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Save All / Save Selected, Save Image and Print to PDF. */
class SaveAndPrintTest {
    /**
     * Records cycle through these five SMILES: record i gets SMILES[i % 5], so with 20 records
     * record 7 is "c1ccccc1O".
     */
    private static final String[] SMILES = {"CCO", "c1ccccc1O", "CC(=O)N", "CCN", "OCCO"};

    /**
     * JUnit gives each test a fresh directory, so the input file, the settings file and every
     * saved file stay apart between tests.
     */
    @TempDir
    Path tmp;
    /**
     * Set by open inside invokeAndWait and then read from the test thread and from close.
     */
    private ViewPanel vp;
    private JFrame frame;

    /** Opens a SMILES file of n records in a rows x 3 grid and waits until the first ones show. */
    private void open(int n, int rows) throws Exception {
        // Each line holds a SMILES and a name (m0, m1, ...), so the file has one record per line
        // and n lines in total.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(SMILES[i % SMILES.length]).append(" m").append(i).append('\n');
        }
        File in = tmp.resolve("in.smi").toFile();
        Files.writeString(in.toPath(), sb);
        Properties p = new Properties();
        p.setProperty("rows", String.valueOf(rows));
        p.setProperty("cols", "3");
        p.setProperty("mol", in.getPath());
        SwingUtilities.invokeAndWait(() -> {
            // The UserSettings file sits in the temporary directory, so settings such as the
            // recent-file list checked later start empty for each test.
            vp = new ViewPanel(null, 2, new UserSettings(tmp.resolve("settings").toFile()));
            frame = new JFrame();
            frame.add(vp);
            // The frame height scales with the grid: 250 pixels per row, so open(20, 2) gives a
            // 600 x 500 frame.
            frame.setSize(600, 250 * rows);
            vp.setProperties(p);
            vp.startstop(false);
            frame.setVisible(true);
        });
        // Besides the record count, cells 0 and 2 must have documents, so the first row of the
        // 3-column grid has actually loaded before any test uses it.
        waitFor(() -> vp.getMolCount() == n && vp.getDocument(0) != null && vp.getDocument(2) != null);
    }

    /**
     * Evaluates the condition on the event thread up to 100 times, 100 ms apart, so it waits about
     * 10 seconds at most before failing the test. The lambda writes its result into the
     * one-element array, because a lambda cannot assign a local variable.
     */
    private static void waitFor(Callable<Boolean> c) throws Exception {
        boolean[] r = new boolean[1];
        for (int i = 0; i < 100 && !r[0]; i++) {
            edt(() -> r[0] = c.call());
            if (!r[0]) {
                Thread.sleep(100);
            }
        }
        assertTrue(r[0]);
    }

    @AfterEach
    void close() throws Exception {
        // frame is still null if open failed before its event-thread block ran.
        if (frame != null) {
            SwingUtilities.invokeAndWait(() -> frame.dispose());
        }
    }

    @Test
    void saveAllAndSelectedReadBack() throws Exception {
        open(3, 1);
        // Each format is written to its own file and read back. The record count and every
        // record's atom count must match the panel's documents.
        for (String type : new String[] {"sdf", "mrv", "mol"}) {
            File f = tmp.resolve("all." + type).toFile();
            SwingUtilities.invokeAndWait(() -> vp.saveMolfile(f, type, "saveAll", null, null, false, false, true));
            // The test waits for the view's scheduler jobs to finish before it reads the file.
            vp.getViewHandler().getScheduler().waitForAll();
            Molecule[] back = MolImporter.readFile(f, null);
            assertEquals(3, back.length, type);
            for (int i = 0; i < 3; i++) {
                assertEquals(vp.getDocument(i).getPrimaryMolecule().getAtomCount(), back[i].getAtomCount(), type);
            }
        }
        // Saves a single molecule. Cell 1 holds SMILES[1], "c1ccccc1O", which has 7 heavy atoms;
        // that is where the expected 7 comes from.
        File mol = tmp.resolve("one.mol").toFile();
        SwingUtilities.invokeAndWait(() -> vp.saveMolfile(mol, "mol", "saveAs",
                vp.getDocument(1).getPrimaryMolecule(), null, false, false, false));
        Molecule[] back = MolImporter.readFile(mol, "mol");
        assertEquals(1, back.length);
        assertEquals(7, back[0].getAtomCount());
        assertTrue(vp.getUserSettings().getViewRecentFileList().contains(mol.getAbsolutePath()));
    }

    @Test
    void imagesOfACell() throws Exception {
        open(3, 1);
        File png = tmp.resolve("a.png").toFile();
        File svg = tmp.resolve("a.svg").toFile();
        // This is an array so that the event-thread lambda can hand the cell size out of the
        // block.
        Dimension[] cell = new Dimension[1];
        SwingUtilities.invokeAndWait(() -> {
            ViewCanvas c = vp.getCanvas(1);
            cell[0] = c.getSize();
            vp.setSaveImageTool(new SaveImageTool(png, "png", new Dimension(300, 200), 1, false, vp.getErrorDisplay()));
            c.saveImage();
            // With no explicit size and a factor of 2, the SVG is expected to be twice the cell
            // width, as the width assertion below checks.
            vp.setSaveImageTool(new SaveImageTool(svg, "svg", null, 2, false, vp.getErrorDisplay()));
            c.saveImage();
        });
        BufferedImage img = ImageIO.read(png);
        assertEquals(300, img.getWidth());
        assertEquals(200, img.getHeight());
        // Counts the pixels whose colour differs from the top-left corner. More than 100 such
        // pixels shows that a structure was drawn on the background.
        int bg = img.getRGB(0, 0), differing = 0;
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 300; x++) {
                differing += img.getRGB(x, y) != bg ? 1 : 0;
            }
        }
        assertTrue(differing > 100, "blank image");
        String text = Files.readString(svg.toPath());
        assertTrue(text.contains("width=\"" + cell[0].width * 2), text.substring(0, 400));
        assertTrue(text.contains("<path"), "blank svg");
    }

    @Test
    void printToPdf() throws Exception {
        open(20, 2);
        // chooseFile returns whatever target[0] currently holds, so the test can redirect output
        // between prints. Setting it to null later makes initSettings throw CancelPrintException.
        File[] target = {tmp.resolve("all.pdf").toFile()};
        Print2Pdf pdf = new Print2Pdf(vp) {
            protected File chooseFile() {
                return target[0];
            }
        };
        // Argument 2 prints all records. At 2 x 3 = 6 cells a page, 20 records need ceil(20 / 6) =
        // 4 pages.
        pdf.initSettings(2);
        pdf.doPrint();
        assertEquals(4, new PdfReader(target[0].getPath()).getNumberOfPages()); // 20 records, 2 x 3 a page

        target[0] = tmp.resolve("cell.pdf").toFile();
        // With cell 4 selected, initSettings(0) prints only that cell, which gives one page.
        SwingUtilities.invokeAndWait(() -> vp.setSelectedCellIndex(4));
        pdf.initSettings(0);
        pdf.doPrint();
        assertEquals(1, new PdfReader(target[0].getPath()).getNumberOfPages());

        // a cancelled dialog forgets the settings before it: nothing is written
        target[0].delete();
        // Valid single-cell settings are made first. The cancelled call must discard them, so the
        // following doPrint writes nothing.
        pdf.initSettings(0);
        target[0] = null;
        assertThrows(CancelPrintException.class, () -> pdf.initSettings(2));
        pdf.doPrint();
        assertFalse(tmp.resolve("cell.pdf").toFile().exists());
    }
}
