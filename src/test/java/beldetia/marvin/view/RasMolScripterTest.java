/*
 * Tests the script parameter of a view panel, which runs RasMol-style commands: load reads a file
 * into cell 0, rendering commands change the style and rotate turns the view. An unknown command
 * is reported through the error display, and the lines after it do not take effect. The run helper
 * writes ethanol as a molfile, puts its path in place of FILE, builds the panel on the event
 * thread with an error display that collects messages, and waits for the document.
 */
package beldetia.marvin.view;

import static beldetia.marvin.view.swing.ViewCanvasNavigationTest.matrix;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.util.ErrorDisplay;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.CTransform3D;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** RasMol scripts given as the script parameter. */
class RasMolScripterTest {
    @TempDir
    Path tmp;

    /**
     * Messages caught by the panel's error display; each test gets a new instance and so an empty
     * list.
     */
    private final List<String> errors = new ArrayList<>();

    private ViewPanel run(String script) throws Exception {
        Path mol = tmp.resolve("ethanol.mol");
        // A V2000 molfile of three heavy atoms, C-C-O, joined by two single bonds.
        Files.writeString(mol, "ethanol\n\n\n  3  2  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0\n    1.5400    0.0000    0.0000 C   0  0\n"
            + "    2.3100    1.3300    0.0000 O   0  0\n  1  2  1  0\n  2  3  1  0\nM  END\n");
        Properties p = new Properties();
        p.setProperty("script", script.replace("FILE", mol.toString()));
        ViewPanel[] vp = new ViewPanel[1];
        SwingUtilities.invokeAndWait(() -> {
            vp[0] = new ViewPanel(null, 2, new UserSettings(tmp.resolve("s.properties").toFile())) {
                {
                    // The instance initializer sets the errorDisplay field during construction, so
                    // it is in place before setProperties runs the script.
                    errorDisplay = new ErrorDisplay(this) {
                        public void error(String message, Throwable t) {
                            errors.add(message);
                        }
                    };
                }
            };
            vp[0].setProperties(p);
            vp[0].startstop(false);
        });
        for (int i = 0; i < 100 && vp[0].getDocument(0) == null; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> { });
        }
        // One more empty event-thread task after the document appears lets queued work finish
        // before the checks.
        SwingUtilities.invokeAndWait(() -> { });
        assertNotNull(vp[0].getDocument(0));
        return vp[0];
    }

    @Test
    void scriptLoadsTheCellAndRunsItsCommands() throws Exception {
        // Commands are separated by semicolons here and by newlines in the next test.
        ViewPanel vp = run("load FILE; spacefill; rotate y 90");
        assertTrue(errors.isEmpty(), errors.toString());
        assertEquals(3, vp.getDocument(0).getPrimaryMolecule().getAtomCount());
        assertEquals("spacefill", vp.getRendering());
        // After the turn of 90 degrees about y, matrix entry 0 is 0 and entry 8 has magnitude 1.
        CTransform3D t = vp.getPainter(0).getRTransform();
        assertEquals(0, matrix(t)[0], 1e-9); // x turned into the depth axis
        assertEquals(1, Math.abs(matrix(t)[8]), 1e-9);
    }

    @Test
    void unknownCommandIsReported() throws Exception {
        // spin 30 is unknown: it gives one error naming the line, and spacefill after it is not
        // applied, so the rendering stays wireframe.
        ViewPanel vp = run("load FILE\nwireframe\nspin 30\nspacefill");
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).contains("Unknown command: spin 30"), errors.get(0));
        assertEquals("wireframe", vp.getRendering());
    }

    @Test
    void renderingReachesA3dCell() throws Exception {
        // An XYZ file with explicit hydrogens; spacefill must ink more than three times as many
        // pixels as wireframe, showing the rendering reaches this cell as well.
        Path xyz = tmp.resolve("ethanol.xyz");
        Files.writeString(xyz, "9\nethanol\nC -0.001 -0.005 0.002\nC 1.515 -0.005 0.002\nO 1.991 1.337 0.002\n"
            + "H -0.391 -1.026 -0.045\nH -0.387 0.523 -0.873\nH -0.385 0.493 0.895\nH 1.884 -0.517 0.898\n"
            + "H 1.884 -0.517 -0.894\nH 2.951 1.317 0.002\n");
        int spacefill = inked(run("load " + xyz + "; spacefill"));
        int wireframe = inked(run("load " + xyz + "; wireframe"));
        assertTrue(spacefill > 3 * wireframe, spacefill + " / " + wireframe);
    }

    /** The number of pixels of another color than the background in a picture of cell 0. */
    private static int inked(final ViewPanel vp) throws Exception {
        // Paints cell 0 at 200 x 200 on the event thread and counts the pixels that differ from
        // the corner pixel (0, 0), taken as the background.
        final BufferedImage im = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                vp.getCanvas(0).paintGraphics(im.createGraphics(), new Dimension(200, 200), false, 1.0, 0);
            }
        });
        int n = 0;
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                if (im.getRGB(x, y) != im.getRGB(0, 0)) {
                    n++;
                }
            }
        }
        return n;
    }
}
