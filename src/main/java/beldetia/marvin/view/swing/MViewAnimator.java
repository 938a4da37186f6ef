package beldetia.marvin.view.swing;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.graphics.MMoleculeMovie;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.Timer;

/**
 * The animator of a view panel's cells. A Swing timer, ticking at the panel's
 * frame rate, steps the frames of movie documents (such as multi-frame XYZ
 * files) and turns spinning cells by their spin. A spin is
 * <code>{angular speed in radians per frame, axis x, y, z}</code>, the axis
 * in view coordinates. Runs on the event thread.
 * <p>
 * Commands ({@link #modfunc}): the panel; <code>"init"</code>;
 * <code>"animate i"</code> (start cell i, <code>-i-1</code> stops it);
 * <code>{cell, double[] spin}</code> (cell -1: every cell);
 * <code>{cell, "quantSpin"}</code>; <code>{cell, "stopSpin"}</code>;
 * <code>"destroy"</code>; <code>"cloneForSaving&lt;i&gt;"</code>.
 * Queries ({@link #getSomething}): an Integer cell (whether it is animated),
 * <code>"getAnimated"</code>, <code>"spinAnimLength&lt;i&gt;"</code>.
 */
public class MViewAnimator extends MarvinModule implements ActionListener {
    /** The spin of a cell played without one: 5 degrees a frame about the y axis. */
    private static final double[] DEFAULT_SPIN = {Math.PI / 36, 0, 1, 0};
    private static final double TURN = 2 * Math.PI;

    private ViewPanel panel;
    private final Map<Integer, double[]> spins = new HashMap<>();
    private final Set<Integer> animated = new TreeSet<>();
    /** Cells that the spin of every cell has already started. */
    private final Set<Integer> started = new HashSet<>();
    /** The ticks of the timer so far. */
    private long ticks;
    /** When a movie that has shown its last frame may go on (delay between loops); -1: all synchronized ones. */
    private final Map<Integer, Long> pauseUntil = new HashMap<>();
    private double[] allSpin;
    private Timer timer;

    public Object modfunc(Object arg) {
        if (arg instanceof ViewPanel) {
            panel = (ViewPanel) arg;
        } else if (arg instanceof Object[]) {
            Object[] a = (Object[]) arg;
            int cell = ((Integer) a[0]).intValue();
            if (a[1] instanceof String) {
                spinCommand(cell, (String) a[1]);
            } else {
                setSpin(cell, (double[]) a[1]);
            }
        } else if (arg instanceof String) {
            String s = (String) arg;
            if (s.equals("init") || s.equals("destroy")) {
                reset();
            } else if (s.startsWith("animate ")) {
                int n = Integer.parseInt(s.substring(8).trim());
                for (int c : syncCells(n >= 0 ? n : -n - 1)) {
                    setAnimated(c, n >= 0);
                }
            } else if (s.startsWith("cloneForSaving")) {
                int cell = Integer.parseInt(s.substring(14));
                ViewCanvas c = panel.getCanvas(cell);
                return animated.contains(cell) && c != null ? new FrameStepper(c, spinOf(cell)) : null;
            }
        }
        return null;
    }

    public Object getSomething(Object what) {
        if (what instanceof Integer) {
            return Boolean.valueOf(animated.contains(what));
        } else if ("getAnimated".equals(what)) {
            StringBuilder sb = new StringBuilder();
            for (int c : animated) {
                sb.append(sb.length() > 0 ? "," : "").append(c);
            }
            return sb.toString();
        } else if (what instanceof String && ((String) what).startsWith("spinAnimLength")) {
            return Integer.valueOf(spinAnimLength(spinOf(Integer.parseInt(((String) what).substring(14)))));
        }
        return null;
    }

    /** Frames of one full turn of the spin; 1 if it does not turn. */
    private static int spinAnimLength(double[] spin) {
        if (spin == null || spin[0] == 0) {
            return 1;
        }
        return (int) Math.ceil(TURN / Math.abs(spin[0]) - 1e-6);
    }

    private void reset() {
        if (timer != null) {
            timer.stop();
            timer = null;
        }
        animated.clear();
        spins.clear();
        started.clear();
        pauseUntil.clear();
        allSpin = null;
    }

    /** The cell alone, or every cell with a document when animSync is on. */
    private Set<Integer> syncCells(int cell) {
        Set<Integer> cells = new TreeSet<>();
        if (panel.isAnimSync()) {
            for (int i = 0; i < panel.getMolCount(); i++) {
                if (panel.getDocument(i) != null) {
                    cells.add(i);
                }
            }
        }
        cells.add(cell);
        return cells;
    }

    private void setAnimated(int cell, boolean on) {
        if (on) {
            double[] s = spinOf(cell);
            if (!isMovie(cell) && (s == null || s[0] == 0)) {
                spins.put(cell, DEFAULT_SPIN.clone());
            }
            animated.add(cell);
            startTimer();
        } else {
            animated.remove(cell);
            pauseUntil.remove(cell);
        }
        panel.setAnimatedIfNeeded(cell);
    }

    private void setSpin(int cell, double[] spin) {
        if (cell < 0) {
            allSpin = spin;
            spins.clear();
            if (spinsAll()) {
                startTimer();
            }
        } else {
            spins.put(cell, spin);
            if (spin != null && spin[0] != 0 && !animated.contains(cell)) {
                setAnimated(cell, true);
            }
        }
    }

    /**
     * quantSpin: the speed becomes a whole fraction of a turn, so that a turn
     * takes a whole number of frames. stopSpin: the cell stops turning, and a
     * cell that is no movie stops.
     */
    private void spinCommand(int cell, String cmd) {
        double[] s = spinOf(cell);
        if (cmd.equals("quantSpin") && s != null && s[0] != 0) {
            double[] q = s.clone();
            q[0] = Math.signum(s[0]) * TURN / Math.max(1, Math.round(TURN / Math.abs(s[0])));
            spins.put(cell, q);
        } else if (cmd.equals("stopSpin")) {
            spins.put(cell, new double[] {0, 0, 0, 1});
            if (!isMovie(cell)) {
                setAnimated(cell, false);
            }
        }
    }

    private boolean spinsAll() {
        return allSpin != null && allSpin[0] != 0;
    }

    private double[] spinOf(int cell) {
        return spins.containsKey(cell) ? spins.get(cell) : allSpin;
    }

    private boolean isMovie(int cell) {
        MDocument doc = panel.getDocument(cell);
        MMoleculeMovie m = doc != null ? doc.getMoleculeMovie() : null;
        return m != null && m.getMoleculeCount() > 1;
    }

    private int frameDelay() {
        double fps = panel.getAnimFPS();
        return fps > 0 ? (int) Math.max(1, Math.round(1000 / fps)) : 100;
    }

    private void startTimer() {
        if (timer == null) {
            timer = new Timer(frameDelay(), this);
            timer.start();
        }
    }

    /** A tick of the timer: steps every animated cell that is shown. */
    public void actionPerformed(ActionEvent e) {
        if (timer == null) {
            return;
        }
        timer.setDelay(frameDelay());
        if (spinsAll()) {
            for (int i = 0; i < panel.getMolCount(); i++) {
                if (panel.getDocument(i) != null && started.add(i)) {
                    setAnimated(i, true);
                }
            }
        } else if (animated.isEmpty()) {
            timer.stop();
            timer = null;
            return;
        }
        long now = System.currentTimeMillis();
        boolean sync = panel.isAnimSync();
        Long syncPause = pauseUntil.get(-1);
        if (sync && syncPause != null && now < syncPause) {
            return;
        }
        ticks++;
        for (int cell : new ArrayList<>(animated)) {
            ViewCanvas c = panel.getCanvas(cell);
            Long p = pauseUntil.get(cell);
            double[] spin = spinOf(cell);
            if (!isMovie(cell) && (spin == null || spin[0] == 0)) {
                setAnimated(cell, false); // its movie was replaced by a still molecule
                continue;
            }
            if (c == null || c.getDocument() == null || (!sync && p != null && now < p)) {
                continue;
            }
            MMoleculeMovie m = c.getDocument().getMoleculeMovie();
            if (m != null && m.getMoleculeCount() > 1) {
                int count = m.getMoleculeCount();
                // synchronized movies show the frame of the common tick count
                int next = (int) ((sync ? ticks : m.getCurrentFrameIndex() + 1) % count);
                c.setAnimIndex(next);
                if (next == count - 1 && panel.getAnimDelay() > 0) {
                    pauseUntil.put(sync ? -1 : cell, now + (long) (1000 * panel.getAnimDelay()));
                }
            }
            turn(c, spin);
        }
    }

    /** Turns the canvas's painter by the spin about the cell's transform center. */
    private static void turn(ViewCanvas c, double[] spin) {
        if (spin != null && spin[0] != 0) {
            CTransform3D t = new CTransform3D();
            t.setRotation(spin[1], spin[2], spin[3], spin[0]);
            t.setRotationCenter(c.calcTransformCenter());
            c.transform(t);
            c.repaint();
        }
    }

    /**
     * Steps one cell's animation one frame at each <code>modfunc("next")</code>,
     * for image export: the first call shows the first frame in the present
     * orientation, each later one the next frame turned by the spin.
     */
    private static class FrameStepper extends MarvinModule {
        private final ViewCanvas canvas;
        private final double[] spin;
        private int n;

        FrameStepper(ViewCanvas canvas, double[] spin) {
            this.canvas = canvas;
            this.spin = spin;
        }

        public Object modfunc(Object arg) {
            if ("next".equals(arg)) {
                MMoleculeMovie m = canvas.getDocument().getMoleculeMovie();
                if (m != null) {
                    m.setCurrentFrameIndex(n % m.getMoleculeCount());
                }
                if (n++ > 0) {
                    turn(canvas, spin);
                }
            }
            return null;
        }
    }
}
