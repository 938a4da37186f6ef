/*
 * Tests opening molecule files into a three-column panel. SD and SMILES files each add one cell
 * per record, files fill records in the order they were opened even when a later one is ready
 * sooner, and a file with no molecule is reported by name without adding a record. The panel built
 * by panel replaces its error display with one that collects messages into errors, so the tests
 * can assert on what was reported. Example files are read from the examples directory, and waitFor
 * polls on the event thread for up to 20 s.
 */
package beldetia.marvin.view.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.util.ErrorDisplay;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Opening molecule files and seeing them in the cells. */
class OpenFilesTest {
    @TempDir
    Path tmp;

    /**
     * Messages passed to the error display, in the order they were reported.
     */
    private final List<String> errors = new ArrayList<>();
    private ViewPanel vp;

    private void panel() throws Exception {
        UserSettings us = new UserSettings(tmp.resolve("settings.properties").toFile());
        SwingUtilities.invokeAndWait(() -> {
            // The instance initializer runs after the ViewPanel constructor, so it replaces the
            // error display the panel set up with one that records into errors.
            vp = new ViewPanel(null, 2, us) {
                {
                    errorDisplay = new ErrorDisplay(this) {
                        public void error(String message, Throwable t) {
                            errors.add(message);
                        }
                    };
                }
            };
            Properties p = new Properties();
            p.setProperty("cols", "3");
            vp.setProperties(p);
            // Gives the panel a size so its cells get room to lay out.
            vp.setSize(600, 400);
            vp.startstop(false);
        });
    }

    /**
     * Deadline-based polling: the condition runs on the event thread every 50 ms until 20 s have
     * passed, then the test fails with an AssertionError.
     */
    private static void waitFor(BooleanSupplier cond) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        boolean[] ok = new boolean[1];
        while (System.currentTimeMillis() < end) {
            SwingUtilities.invokeAndWait(() -> ok[0] = cond.getAsBoolean());
            if (ok[0]) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    private File example(String name) {
        // The path is relative to the working directory the tests run in.
        return new File("examples", name);
    }

    @Test
    void sdfAndSmilesFilesFillOneCellARecord() throws Exception {
        panel();
        SwingUtilities.invokeAndWait(() -> vp.openMolfile(example("drugs.sdf"), null));
        // drugs.sdf adds records 0 to 2; waiting for document 2 ensures the third has been read.
        waitFor(() -> vp.getMolCount() >= 3 && vp.getDocument(2) != null);
        SwingUtilities.invokeAndWait(() -> vp.openMolfile(example("ethanol.smi"), null));
        // Five records in total, so ethanol.smi added two, in cells 3 and 4.
        waitFor(() -> vp.getMolCount() == 5 && vp.getDocument(4) != null);
        SwingUtilities.invokeAndWait(() -> {
            // The expected atom counts per cell: the first three come from the SD file and the
            // last two from the SMILES file.
            int[] heavyAtoms = {13, 14, 6, 3, 6};
            for (int i = 0; i < heavyAtoms.length; i++) {
                assertEquals(heavyAtoms[i], vp.getDocument(i).getPrimaryMolecule().getAtomCount(), "cell " + i);
            }
            assertEquals("caffeine", vp.getDocument(1).getProperties().getString("NAME"));
            assertEquals("sdf", vp.getDocument(0).getInputFormat());
            assertEquals("smiles", vp.getDocument(3).getInputFormat());
            // The most recently opened file is first in the recent-file list.
            assertTrue(vp.getUserSettings().getViewRecentFileList().get(0).toString().endsWith("ethanol.smi"));
        });
        BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> vp.getCanvas(0).paintGraphics(img.createGraphics(),
                new Dimension(200, 200), false, 1.0, 0));
        // Counts the pixels that differ from white; more than 100 must be drawn.
        int bg = Color.white.getRGB(), drawn = 0;
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                drawn += img.getRGB(x, y) != bg ? 1 : 0;
            }
        }
        assertTrue(drawn > 100, "the molecule is painted");
        assertTrue(errors.isEmpty(), errors.toString());
    }

    @Test
    void filesFillTheRecordsInTheOrderGiven() throws Exception {
        panel();
        // the SMILES need a 2D layout: they are read last, but are shown first
        File smiles = tmp.resolve("steroids.smi").toFile();
        // Twenty copies of the same SMILES line, so this file alone adds 20 records.
        Files.writeString(smiles.toPath(), "CC12CCC3C(CCC4=CC(=O)CCC34C)C1CCC2O\n".repeat(20));
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                vp.openMolfile(smiles, null);
                vp.openMolfile(example("benzoic_acid.mol"), null);
            }
        });
        waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                // 20 SMILES records plus the one molfile record make 21.
                return vp.getMolCount() == 21 && vp.getDocument(20) != null;
            }
        });
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                assertEquals("smiles", vp.getDocument(0).getInputFormat());
                assertEquals("mol", vp.getDocument(20).getInputFormat());
            }
        });
    }

    @Test
    void aFileThatIsNoMoleculeIsReportedByNameAndAddsNoRecord() throws Exception {
        panel();
        File prose = tmp.resolve("letter.txt").toFile();
        // Plain text with no molecule in it.
        Files.writeString(prose.toPath(), "Dear colleague,\nthis file holds no molecule at all.\n");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                vp.openMolfile(example("drugs.sdf"), null);
                vp.openMolfile(prose, null);
            }
        });
        waitFor(() -> !errors.isEmpty());
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // The first reported message names the file that failed.
                assertTrue(errors.get(0).contains("letter.txt"), errors.get(0));
                // Three records, all from drugs.sdf; the text file added none.
                assertEquals(3, vp.getMolCount(), "no record for the file");
            }
        });
    }
}
