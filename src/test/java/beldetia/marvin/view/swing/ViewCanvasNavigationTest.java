/*
 * Drives a ViewCanvas with synthetic mouse events. It checks how each navigation mode turns a drag
 * into the painter's rotation transform, and how hovering and clicking highlight and mark atoms.
 * show builds a panel in a 400 x 400 frame. The tests wait until canvas 0 has a document, then
 * dispatch events and assert inside one event-thread block, reading results through
 * painter.getRTransform and matrix. The canvas and painter fields are set in that block and used
 * by press, drag and center. Atom marks arrive as "atomMarked" property changes whose value is
 * "cell,atom".
 */
package beldetia.marvin.view.swing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ViewCanvasNavigationTest {
    @TempDir
    Path tmp;

    /**
     * Assigned inside each test's event-thread block. press, drag and center all read these
     * fields, so they must be set first.
     */
    private ViewCanvas canvas;
    private MolPainter painter;

    /**
     * dispatchEvent delivers the event to the canvas on the calling thread, so its effect is
     * visible on the next line. The button is always BUTTON1, and mods supplies the masks.
     */
    private void press(int type, int mods, int x, int y, int clicks) {
        canvas.dispatchEvent(new MouseEvent(canvas, type, System.currentTimeMillis(), mods, x, y, clicks, false,
                MouseEvent.BUTTON1));
    }

    /** Resets the view, then drags from (100, 100) by (dx, dy) with the modifiers. */
    private CTransform3D drag(ViewPanel vp, int mods, int dx, int dy) {
        // Resetting first means every drag starts from the identity transform, so results never
        // accumulate between drags.
        vp.doResetView();
        int b = InputEvent.BUTTON1_DOWN_MASK | mods;
        press(MouseEvent.MOUSE_PRESSED, b, 100, 100, 1);
        press(MouseEvent.MOUSE_DRAGGED, b, 100 + dx, 100 + dy, 1);
        // The release event carries only the extra modifiers, without BUTTON1_DOWN_MASK, because
        // the button is up by then.
        press(MouseEvent.MOUSE_RELEASED, mods, 100 + dx, 100 + dy, 1);
        return painter.getRTransform();
    }

    /** The rows of the transformation's 3 x 4 matrix, from where it takes the origin and the axes. */
    public static double[] matrix(CTransform3D t) {
        double[] m = new double[12];
        DPoint3 o = new DPoint3();
        t.transform(o);
        for (int c = 0; c < 3; c++) {
            DPoint3 p = new DPoint3(c == 0 ? 1 : 0, c == 1 ? 1 : 0, c == 2 ? 1 : 0);
            t.transform(p);
            m[c] = p.x - o.x;
            m[4 + c] = p.y - o.y;
            m[8 + c] = p.z - o.z;
        }
        m[3] = o.x;
        m[7] = o.y;
        m[11] = o.z;
        return m;
    }

    /** The panel with the parameters, shown in a 400 x 400 frame. */
    private static ViewPanel show(Properties p, UserSettings us) throws Exception {
        // This is an array so that the lambda can return the panel. The frame is not kept; tests
        // reach it later through getWindowAncestor.
        ViewPanel[] vpa = new ViewPanel[1];
        SwingUtilities.invokeAndWait(() -> {
            JFrame f = new JFrame();
            vpa[0] = new ViewPanel(null, 2, us);
            vpa[0].setProperties(p);
            vpa[0].startstop(false);
            f.add(vpa[0]);
            f.setSize(400, 400);
            f.setVisible(true);
        });
        return vpa[0];
    }

    /** Where the molecule's center is on the screen. */
    private Point center() {
        // The document's centre in model coordinates, projected to a screen point by the painter.
        DPoint3 c = canvas.getDocument().calcCenter();
        return painter.calcGP(c.x, c.y, c.z);
    }

    @Test
    void dragsTransformAsTheModeSaysAndAClickMarksAnAtom() throws Exception {
        Properties p = new Properties();
        p.setProperty("rows", "1");
        p.setProperty("mol", GridBagViewTest.ring("m", "N"));
        UserSettings us = new UserSettings(tmp.resolve("settings.properties").toFile());
        ViewPanel vp = show(p, us);
        GridBagViewTest.waitFor(() -> vp.getCanvas(0).getDocument() != null);
        List<PropertyChangeEvent> marks = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            canvas = vp.getCanvas(0);
            painter = canvas.getPainter();
            vp.addPropertyChangeListener("atomMarked", marks::add);
            Point c0 = center();

            // Translation moves the molecule by exactly the drag: (40, -30) pixels.
            vp.doSetNavmode("translate"); // the pointer drags the molecule
            drag(vp, 0, 40, -30);
            assertEquals(new Point(c0.x + 40, c0.y - 30), center());

            // Dragging 30 pixels up gives a scale of e^0.3, i.e. e^(pixels / 100). m[1] = 0 shows
            // that nothing rotated, and the centre stays put.
            vp.doSetNavmode("zoom"); // up zooms in about the center; the cursor tells the mode
            assertEquals(Cursor.N_RESIZE_CURSOR, canvas.getCursor().getType());
            CTransform3D t = drag(vp, 0, 0, -30);
            assertEquals(Math.exp(0.3), t.getScale(), 1e-9);
            assertEquals(0, matrix(t)[1], 1e-12);
            assertEquals(c0, center());

            // The press is 100 pixels right of the middle and the drag ends 100 pixels above it: a
            // 90 degree turn. The y axis then maps to -x (m[1] = -1), and the x axis gains no z
            // part (m[8] = 0).
            vp.doSetNavmode("rotZ"); // a quarter turn round the middle turns it in plane
            int mx = canvas.getWidth() / 2, my = canvas.getHeight() / 2;
            vp.doResetView();
            press(MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_DOWN_MASK, mx + 100, my, 1);
            press(MouseEvent.MOUSE_DRAGGED, InputEvent.BUTTON1_DOWN_MASK, mx, my - 100, 1);
            t = painter.getRTransform();
            assertEquals(-1, matrix(t)[1], 1e-9);
            assertEquals(0, matrix(t)[8], 1e-12);
            assertEquals(c0, center());

            // 40 pixels sideways turns 0.4 radians (0.01 per pixel) about the vertical axis, so
            // the x part of the turned z axis is sin 0.4. The scale stays 1.
            vp.doSetNavmode("rot3d"); // sideways turns about the vertical axis
            t = drag(vp, 0, 40, 0);
            assertEquals(Math.sin(0.4), matrix(t)[2], 1e-9);
            assertEquals(1, t.getScale(), 1e-9);
            // The same drag with Ctrl leaves the axes unrotated (m[0] = 1) and moves the centre by
            // (40, -30), as in translate mode.
            t = drag(vp, InputEvent.CTRL_DOWN_MASK, 40, -30); // Ctrl translates
            assertEquals(1, matrix(t)[0], 1e-12);
            assertEquals(new Point(c0.x + 40, c0.y - 30), center());

            vp.doSetNavmode("zoomRotate");
            // The 30 pixels up zoom by e^0.3, and the 30 pixels right turn by 0.3 radians. The y
            // part of the image of the x axis is therefore -e^0.3 * sin 0.3.
            t = drag(vp, 0, 30, -30);
            assertEquals(Math.exp(0.3), t.getScale(), 1e-9);
            assertEquals(-Math.exp(0.3) * Math.sin(0.3), matrix(t)[4], 1e-9); // rightwards turns clockwise
            vp.doSetNavmode("rot3d");
            assertArrayEquals(matrix(t), matrix(drag(vp, InputEvent.SHIFT_DOWN_MASK, 30, -30))); // Shift zoom-rotates

            // With cell 0 selected, resetting the view must return the rotation transform to the
            // identity.
            vp.setSelectedCellIndex(0);
            vp.doResetView();
            assertArrayEquals(matrix(new CTransform3D()), matrix(painter.getRTransform()));

            // a move over an atom and a click mark it
            MolAtom a = canvas.getDocument().getMainMoleculeGraph().getAtomArray()[2];
            Point pa = painter.calcGP(a.getX(), a.getY(), a.getZ());
            // The move highlights atom 2, and the click at the same point marks it, firing "0,2"
            // (cell 0, atom 2).
            press(MouseEvent.MOUSE_MOVED, 0, pa.x, pa.y, 0);
            press(MouseEvent.MOUSE_CLICKED, 0, pa.x, pa.y, 1);
            assertEquals("0,2", marks.get(marks.size() - 1).getNewValue());
            assertEquals(2, canvas.getMarkedAtom());

            // viewAtomMarkEnabled off: the mark goes, no other is made
            us.setProperty("viewAtomMarkEnabled", "false");
            assertEquals("-1,-1", marks.get(marks.size() - 1).getNewValue());
            a = canvas.getDocument().getMainMoleculeGraph().getAtomArray()[4];
            pa = painter.calcGP(a.getX(), a.getY(), a.getZ());
            press(MouseEvent.MOUSE_MOVED, 0, pa.x, pa.y, 0);
            press(MouseEvent.MOUSE_CLICKED, 0, pa.x, pa.y, 1);
            assertEquals("-1,-1", marks.get(marks.size() - 1).getNewValue());
            assertTrue(canvas.getMarkedAtom() < 0);
            SwingUtilities.getWindowAncestor(vp).dispose();
        });
    }

    @Test
    void highlightAndMarkOutliveTheirCanvasDocument() throws Exception {
        Properties p = new Properties();
        p.setProperty("rows", "1");
        p.setProperty("cols", "1");
        // Two records separated by "$$$$" in a 1 x 1 grid, so only one record is on screen at a
        // time.
        p.setProperty("mol", GridBagViewTest.ring("m", "N") + "$$$$\n" + GridBagViewTest.ring("n", "O"));
        UserSettings us = new UserSettings(tmp.resolve("settings.properties").toFile());
        ViewPanel vp = show(p, us);
        GridBagViewTest.waitFor(() -> vp.getCanvas(0).getDocument() != null && vp.getDocument(1) != null);
        SwingUtilities.invokeAndWait(() -> {
            canvas = vp.getCanvas(0);
            painter = canvas.getPainter();
            MolAtom a = canvas.getDocument().getMainMoleculeGraph().getAtomArray()[2];
            Point pa = painter.calcGP(a.getX(), a.getY(), a.getZ());
            press(MouseEvent.MOUSE_MOVED, 0, pa.x, pa.y, 0);
            assertEquals(2, canvas.getHighlightedAtom());
            // The highlighted canvas loses its document. The exit event must still reset the
            // highlight to -1.
            canvas.setDocument(null, null, 0); // the cell is emptied while the pointer is over it
            press(MouseEvent.MOUSE_EXITED, 0, pa.x, pa.y, 0);
            assertEquals(-1, canvas.getHighlightedAtom());

            // an atom marked in a cell that is scrolled out of view
            ((GridBagView) vp.getViewHandler()).setScrollBarsValue(1, 0);
            vp.doFireAtomMarkLocationChange(0, 2);
            us.setProperty("viewAtomMarkEnabled", "false");
            assertFalse(vp.isAtomMarkAndHighlightEnabled());
            SwingUtilities.getWindowAncestor(vp).dispose();
        });
    }
}
