/*
 * Tests the panel's grid view. The first test checks that a large SD file is counted in full but
 * only the records on screen are read as the grid scrolls. The second checks that a grid with room
 * for every record shares its records with the panel. The third covers arrow-key selection and
 * detaching a cell into a window and back. Each test writes molfile text built by ring, creates
 * the panel on the event thread through open, then polls with waitFor, since the results show up
 * only after the triggering call has returned.
 */
package beldetia.marvin.view.swing;

import static beldetia.marvin.view.swing.ViewCanvasNavigationTest.matrix;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.CTransform3D;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GridBagViewTest {
    @TempDir
    Path tmp;

    /** A six-membered ring whose last atom is the given element, with data fields. */
    static String ring(String name, String el) {
        // Atom positions lie on a regular hexagon: each is 1.5 from the origin, and neighbours are
        // 1.5 apart, e.g. (1.299, 0.75) to (0, 1.5) gives sqrt(1.687 + 0.5625) = 1.5.
        double[][] xy = {{1.299, 0.75}, {0, 1.5}, {-1.299, 0.75}, {-1.299, -0.75}, {0, -1.5}, {1.299, -0.75}};
        // The header is the name line, a program line and an empty comment line, then the counts
        // line giving 6 atoms and 6 bonds in V2000 format.
        StringBuilder sb = new StringBuilder(name + "\n  test\n\n  6  6  0  0  0  0  0  0  0  0999 V2000\n");
        for (int k = 0; k < 6; k++) {
            // Fixed-width atom lines: three coordinates of width 10 with 4 decimals, then the
            // symbol left-aligned in 3 columns; only the sixth atom gets the given element.
            sb.append(String.format("%10.4f%10.4f%10.4f %-3s 0  0  0  0  0  0  0  0  0  0  0  0%n",
                    xy[k][0], xy[k][1], 0.0, k == 5 ? el : "C"));
        }
        for (int k = 0; k < 6; k++) {
            // Bond k joins atom k+1 to (k+1)%6+1, so the sixth bond, 6 to 1, closes the ring;
            // orders alternate double, single from the first bond.
            sb.append(String.format("%3d%3d%3d  0  0  0  0%n", k + 1, (k + 1) % 6 + 1, k % 2 == 0 ? 2 : 1));
        }
        // The record ends at M  END, so callers append any data fields and the $$$$ separator
        // themselves.
        return sb.append("M  END\n").toString();
    }

    /**
     * The panel is built and configured on the event thread, with its settings file in the
     * temporary directory, and properties are set before startstop.
     */
    ViewPanel open(Properties p) throws Exception {
        // A one-element array lets the lambda pass the panel back out.
        ViewPanel[] vp = new ViewPanel[1];
        SwingUtilities.invokeAndWait(() -> {
            vp[0] = new ViewPanel(null, 2, new UserSettings(tmp.resolve("settings.properties").toFile()));
            vp[0].setProperties(p);
            vp[0].startstop(false);
        });
        return vp[0];
    }

    /**
     * Checks the condition on the event thread up to 200 times, 50 ms apart (about 10 s), and
     * fails the test if it never holds.
     */
    static void waitFor(BooleanSupplier cond) throws Exception {
        boolean[] ok = new boolean[1];
        for (int i = 0; i < 200 && !ok[0]; i++) {
            SwingUtilities.invokeAndWait(() -> ok[0] = cond.getAsBoolean());
            if (!ok[0]) {
                Thread.sleep(50);
            }
        }
        if (!ok[0]) {
            fail("timed out");
        }
    }

    /**
     * Depth-first search through nested containers; a matching label must itself be visible, but
     * its parents' visibility is not checked.
     */
    static boolean showsLabel(Container c, String text) {
        for (Component k : c.getComponents()) {
            if ((k instanceof JLabel && text.equals(((JLabel) k).getText()) && k.isVisible())
                    || (k instanceof Container && showsLabel((Container) k, text))) {
                return true;
            }
        }
        return false;
    }

    /** Presses a key as the panel's key binding does. */
    static void key(ViewPanel vp, int code) {
        // Modifier 0 means the plain key, with no Shift or Ctrl.
        KeyStroke ks = KeyStroke.getKeyStroke(code, 0);
        // Resolves the stroke the way the panel's bindings do: from the input map used when a
        // child has focus, then from the action map.
        Action a = vp.getActionMap().get(vp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(ks));
        // Invokes the action directly with a synthetic KEY_PRESSED event, so no component needs
        // keyboard focus.
        SwingUtilities.notifyAction(a, ks, new KeyEvent(vp, KeyEvent.KEY_PRESSED, 0, 0, code,
                KeyEvent.CHAR_UNDEFINED), vp, 0);
    }

    @Test
    void largeSdfIsReadAsTheGridScrolls() throws Exception {
        // 300 records, each a ring ending in nitrogen, with a NAME field holding name0 to name299.
        File f = tmp.resolve("big.sdf").toFile();
        try (PrintWriter w = new PrintWriter(f)) {
            for (int i = 0; i < 300; i++) {
                w.print(ring("rec" + i, "N") + "> <NAME>\nname" + i + "\n\n$$$$\n");
            }
        }
        Properties p = new Properties();
        p.setProperty("rows", "3");
        p.setProperty("cols", "4");
        // The handler spec after the colon names the data field shown under each cell, which is
        // what showsLabel later finds.
        p.setProperty("viewHandler", "GridBagView:NAME");
        ViewPanel vp = open(p);
        GridBagView gv = (GridBagView) vp.getViewHandler();
        SwingUtilities.invokeAndWait(() -> vp.openMolfile(f, null));
        // the first screen is read at once, the preread counts all the others without reading them
        waitFor(() -> gv.getNumRecords() == 300 && gv.hasVerticalScrollbar());
        // 3 rows times 4 columns gives 12 cells, so only the first 12 records are cached.
        assertEquals(12, gv.getStorage().getCachedDocIndices().length);
        // name11 is the twelfth record, the last cell of the first screen.
        assertTrue(showsLabel(vp, "name11"));
        // Row 70 times 4 columns puts record 280 at the top left, so the 3 visible rows hold
        // records 280 to 291.
        SwingUtilities.invokeAndWait(() -> gv.setScrollBarsValue(70, 0));
        waitFor(() -> showsLabel(vp, "name291"));
        // The cache now holds 24 documents: the first screen's 12 plus the 12 just shown.
        assertEquals(24, gv.getStorage().getCachedDocIndices().length);
    }

    @Test
    void theFetcherHandsOnTheRecordsOfAGridThatDoesNotScroll() throws Exception {
        File f = tmp.resolve("small.sdf").toFile();
        try (PrintWriter w = new PrintWriter(f)) {
            w.print(ring("a", "N") + "$$$$\n" + ring("b", "O") + "$$$$\n");
        }
        Properties p = new Properties();
        p.setProperty("rows", "2");
        p.setProperty("cols", "2");
        ViewPanel vp = open(p);
        GridBagView gv = (GridBagView) vp.getViewHandler();
        // The source is given to the view directly, with its format named.
        MDocSource src = new MDocSource(f, "sdf");
        SwingUtilities.invokeAndWait(() -> gv.setDocSource(src));
        waitFor(() -> gv.getVisibleDocs() != null);
        // Two records fit in a 2 by 2 grid, so no scrollbar appears.
        assertFalse(gv.hasVerticalScrollbar());
        // The panel's record and the view's visible document are the same object.
        assertSame(vp.getDocument(1), gv.getVisibleDocs().getMainDocument(1));
    }

    @Test
    void keysMoveTheSelectionAndEnterDetachesTheCell() throws Exception {
        StringBuilder sdf = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            sdf.append(ring("m" + i, "O")).append("$$$$\n");
        }
        Properties p = new Properties();
        p.setProperty("rows", "2");
        p.setProperty("cols", "2");
        p.setProperty("mol", sdf.toString());
        ViewPanel vp = open(p);
        GridBagView gv = (GridBagView) vp.getViewHandler();
        waitFor(() -> vp.getDocument(5) != null);
        SwingUtilities.invokeAndWait(() -> {
            // Down moves one row, that is 2 cells: 0 to 2 to 4, then right to 5.
            vp.setSelectedCellIndex(0);
            key(vp, KeyEvent.VK_DOWN);
            key(vp, KeyEvent.VK_DOWN);
            key(vp, KeyEvent.VK_RIGHT);
        });
        assertEquals(5, vp.getSelectedCellIndex());
        // Selecting cell 5 scrolls the grid one row, so cells 2 to 5 are visible.
        assertEquals(2, gv.getTopLeft());

        // Enter opens the selected cell in a window: its canvas there, the cell empty
        SwingUtilities.invokeAndWait(() -> key(vp, KeyEvent.VK_ENTER));
        CellWindow w = (CellWindow) gv.getFrame(5);
        assertNotNull(w);
        ViewCanvas wc = gv.getCanvas(5);
        assertTrue(wc.isInWin());
        assertFalse(gv.getCanvas(4).isInWin());
        // Waits until the window's canvas holds the molecule and has been laid out before mouse
        // events are sent to it.
        waitFor(() -> wc.getDocument() != null && wc.getWidth() > 0);
        SwingUtilities.invokeAndWait(() -> {
            long t = System.currentTimeMillis();
            // A press at (50, 50), then a 40-pixel drag to the right with Shift held, must change
            // the window canvas's rotation.
            wc.dispatchEvent(new MouseEvent(wc, MouseEvent.MOUSE_PRESSED, t, InputEvent.BUTTON1_DOWN_MASK,
                    50, 50, 1, false, MouseEvent.BUTTON1));
            wc.dispatchEvent(new MouseEvent(wc, MouseEvent.MOUSE_DRAGGED, t + 10, InputEvent.BUTTON1_DOWN_MASK
                    | InputEvent.SHIFT_DOWN_MASK, 90, 50, 1, false, MouseEvent.BUTTON1));
        });
        MolPainter mp = wc.getPainter();
        CTransform3D turned = mp.getRTransform();
        // The turned rotation must differ from a newly created transform.
        assertFalse(Arrays.equals(matrix(new CTransform3D()), matrix(turned)));
        // closing the window puts the cell back with the window's view
        SwingUtilities.invokeAndWait(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
        assertNull(gv.getFrame(5));
        assertFalse(w.isDisplayable());
        // The same painter object comes back to the cell, so the window's view is kept rather than
        // rebuilt.
        assertSame(mp, gv.getMolPainter(5));
        assertArrayEquals(matrix(turned), matrix(gv.getMolPainter(5).getRTransform()));
        assertTrue(gv.getCanvas(5).isVisible());
        assertFalse(gv.getCanvas(5).isInWin());
    }
}
