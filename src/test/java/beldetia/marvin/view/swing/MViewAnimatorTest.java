/*
 * Tests the panel's animator on a panel shown in a 300 by 300 frame. The first test checks that a
 * multi-frame XYZ movie plays by itself, rewinds to frame 0, and holds its frame when paused. The
 * second checks that a spin property keeps turning the painter, and that a quantized spin, stepped
 * one full turn through the saving clone, ends where it started. The third checks that the
 * animation actions follow the selected cell. Each test opens the panel through open, and the
 * AfterEach method destroys it and disposes the frame, so no timer carries over into the next
 * test.
 */
package beldetia.marvin.view.swing;

import static beldetia.marvin.view.swing.ViewCanvasNavigationTest.matrix;
import static beldetia.marvin.view.swing.ViewPanelEditTest.edt;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.marvin.common.UserSettings;
import beldetia.struc.CTransform3D;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Movies and spins played by the panel's animator. */
class MViewAnimatorTest {
    /**
     * Three XYZ frames: an atom count, a title line, then oxygen and two hydrogens. The hydrogens
     * move out by 0.3 per frame (0.96, 1.26, 1.56), so every frame differs.
     */
    private static final String MOVIE = "3\nframe 0\nO 0 0 0\nH 0.96 0 0\nH -0.24 0.93 0\n"
        + "3\nframe 1\nO 0 0 0\nH 1.26 0 0\nH -0.24 1.23 0\n"
        + "3\nframe 2\nO 0 0 0\nH 1.56 0 0\nH -0.24 1.53 0\n";

    @TempDir
    Path tmp;
    /**
     * The frame and panel are shared by open and close.
     */
    private JFrame frame;
    private ViewPanel vp;

    @AfterEach
    void close() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // The panel is destroyed before its frame is disposed, on the event thread.
            vp.destroy();
            frame.dispose();
        });
    }

    private void open(Properties p) throws Exception {
        UserSettings us = new UserSettings(new File(tmp.toFile(), "settings.properties"));
        SwingUtilities.invokeAndWait(() -> {
            vp = new ViewPanel(null, 2, us);
            vp.setProperties(p);
            vp.startstop(false);
            frame = new JFrame();
            frame.add(vp);
            // Showing the frame gives the canvas a real size to paint in.
            frame.setSize(300, 300);
            frame.setVisible(true);
        });
    }

    /** Polls the condition on the event thread for up to 10 s. */
    private static boolean waitFor(Callable<Boolean> c) throws Exception {
        // Unlike a failing wait, this returns false after up to 200 polls 50 ms apart, so the
        // caller's assertTrue reports the failure.
        boolean[] r = new boolean[1];
        for (int i = 0; i < 200 && !r[0]; i++) {
            edt(() -> r[0] = c.call());
            if (!r[0]) {
                Thread.sleep(50);
            }
        }
        return r[0];
    }

    @Test
    void movieAdvancesRewindsAndStops() throws Exception {
        Properties p = new Properties();
        p.setProperty("mol", MOVIE);
        open(p);
        // a loaded movie starts by itself and steps its frames
        assertTrue(waitFor(() -> vp.getCanvas(0) != null && vp.getCanvas(0).getAnimIndex() > 0));
        edt(() -> {
            assertTrue(vp.isAnimated(0));
            // The length is the three frames of MOVIE.
            assertEquals(3, vp.getAnimLength(0));
        });
        // Rewind both stops the movie and returns it to frame 0.
        SwingUtilities.invokeAndWait(() -> vp.doRewind());
        edt(() -> {
            assertFalse(vp.isAnimated(0));
            assertEquals(0, vp.getCanvas(0).getAnimIndex());
        });
        // After 300 ms the frame is still 0, which shows that rewinding left the movie stopped.
        Thread.sleep(300);
        edt(() -> assertEquals(0, vp.getCanvas(0).getAnimIndex()));
        // play, then pause: the frame stays where it stopped
        SwingUtilities.invokeAndWait(() -> vp.doStartrot(true));
        assertTrue(waitFor(() -> vp.getCanvas(0).getAnimIndex() > 0));
        // Holds the frame read on the event thread for the later check.
        int[] stopped = new int[1];
        edt(() -> {
            vp.doStartrot(false);
            stopped[0] = vp.getCanvas(0).getAnimIndex();
        });
        Thread.sleep(300);
        edt(() -> assertEquals(stopped[0], vp.getCanvas(0).getAnimIndex()));
    }

    @Test
    void spinTurnsThePainter() throws Exception {
        Properties p = new Properties();
        // A SMILES string with a spin of 30.
        p.setProperty("mol", "CCO");
        p.setProperty("spin", "30");
        open(p);
        assertTrue(waitFor(() -> vp.getCanvas(0) != null && vp.getCanvas(0).getDocument() != null));
        CTransform3D[] t = new CTransform3D[1];
        edt(() -> t[0] = vp.getCanvas(0).getPainter().getRTransform());
        // Waits until the rotation differs from the snapshot, so the spin is running.
        assertTrue(waitFor(() -> !Arrays.equals(matrix(vp.getCanvas(0).getPainter().getRTransform()), matrix(t[0]))));
        edt(() -> {
            assertTrue(vp.isAnimated(0));
            // 12 frames, that is 360 / 30.
            assertEquals(12, vp.getSpinAnimLength(0));
        });
        // a quantized spin comes back to the start after one turn of frames, as image export steps them
        SwingUtilities.invokeAndWait(() -> {
            // The new spin values give 13 frames instead of 12.
            vp.setSpin(0, new double[] {0.5, 0, 1, 0});
            assertEquals(13, vp.getSpinAnimLength(0));
            vp.doQuantSpin();
            CTransform3D start = vp.getCanvas(0).getPainter().getRTransform();
            beldetia.marvin.util.MarvinModule frames = vp.cloneForSaving(0);
            // i runs from 0 to 13 inclusive, so next is called 14 times, and the panel's own
            // canvas must end where it began, within 1e-6.
            for (int i = 0; i <= vp.getSpinAnimLength(0); i++) {
                frames.modfunc("next");
            }
            CTransform3D end = vp.getCanvas(0).getPainter().getRTransform();
            assertArrayEquals(matrix(start), matrix(end), 1e-6);
        });
        // drag-to-spin off stops the spin of a molecule that is no movie
        SwingUtilities.invokeAndWait(() -> {
            vp.setSelectedCellIndex(0);
            // The selection must be set first, since the drag-to-spin setting is applied through
            // the selected cell.
            vp.doSetDragToSpin(false);
        });
        edt(() -> {
            assertFalse(vp.isAnimated(0));
            t[0] = vp.getCanvas(0).getPainter().getRTransform();
        });
        // After 300 ms the rotation must be unchanged, so the spin has stopped.
        Thread.sleep(300);
        edt(() -> assertArrayEquals(matrix(t[0]), matrix(vp.getCanvas(0).getPainter().getRTransform())));
    }

    @Test
    void animationMenuFollowsTheSelection() throws Exception {
        Properties p = new Properties();
        p.setProperty("mol", MOVIE);
        p.setProperty("cols", "2");
        open(p);
        edt(new ViewPanelEditTest.Step() {
            public void run() {
                // Puts a still molecule in cell 1, next to the movie in cell 0.
                vp.setM(1, "CCO", null);
            }
        });
        // Waits for both the still molecule and the running movie before reading the actions.
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return vp.getDocument(1) != null && vp.isAnimated(0);
            }
        }));
        edt(new ViewPanelEditTest.Step() {
            public void run() {
                ViewActions va = vp.getViewActions();
                // the playing movie: Pause, Rewind and Quantized Spin as its popup shows them
                vp.setSelectedCellIndex(0);
                // While the movie plays, the play action carries the stoprot command, so it works
                // as Pause.
                assertEquals("stoprot", va.getAnimPlay().getActionCommand());
                assertTrue(va.getAnimRewind().isEnabled());
                assertTrue(va.getAnimQuantSpin().isEnabled());
                // the still molecule: Play alone
                vp.setSelectedCellIndex(1);
                // For the still molecule the same action carries startrot and is the only enabled
                // one of the three.
                assertEquals("startrot", va.getAnimPlay().getActionCommand());
                assertTrue(va.getAnimPlay().isEnabled());
                assertFalse(va.getAnimRewind().isEnabled());
                assertFalse(va.getAnimQuantSpin().isEnabled());
            }
        });
    }
}
